/*
 * Shows the message from the intent extra "info" and closes when OK is tapped. If the boolean
 * extra "ask" is false, it hides the button and closes itself five seconds later instead. "ask"
 * defaults to true, so a caller that sets only "info" gets a confirmation button.
 */
package solredor.Scydo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertActivity extends Activity {
	private Handler mHandler = new Handler();
	private TextView mMessage;
    private Button mButtonOk;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scydoalert);
        
        mMessage = (TextView) findViewById(R.id.ScydoAlertMessage);
        
        String sMessage = getIntent().getStringExtra("info");
        boolean bAskConfirmation = getIntent().getBooleanExtra("ask", true);

        // finish() only schedules the close, so the rest of onCreate still runs, here with null or
        // empty text.
        if (sMessage == null || sMessage.contentEquals(""))
        	finish();

        mMessage.setText(sMessage);
        
        mButtonOk = (Button)findViewById(R.id.ScydoAlertOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        if (bAskConfirmation)
        {
        	mButtonOk.setVisibility(View.VISIBLE);
        }
        else 
        {
        	mButtonOk.setVisibility(View.GONE);
        	// mHandler was created with the activity on the main thread, so this finish runs on
        	// that thread 5000 ms later.
        	mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 5000);
        }
    }
    
}
