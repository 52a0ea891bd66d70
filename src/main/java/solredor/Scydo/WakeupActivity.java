/*
 * Logs its creation and finishes at once, so launching it shows no screen of its own.
 */
package solredor.Scydo;

import android.app.Activity;
import android.os.Bundle;

import shared.MobileVoip.Debug;

public class WakeupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.Trace(this, "onCreate");

        finish();


    }


}
