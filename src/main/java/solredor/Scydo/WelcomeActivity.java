/*
 * Runs the first-time screen that offers account creation or sign-in, starting the chosen screen
 * for a result. If either child returns anything but RESULT_CANCELED, this screen finishes with
 * RESULT_OK; a cancellation shows a toast and the screen stays open. When started with the
 * "autosignin" extra, it checks the current user state: a user who is already LoggedOn makes it
 * finish at once, and otherwise it opens SignInActivity straight away with this intent's extras. A
 * warning layout is shown only below API level 8.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import shared.MobileVoip.Debug;

public class WelcomeActivity extends ScydoTabActivity {

    private Button mButtonCreate;
    private Button mButtonSignIn;

    private LinearLayout mWarningLayout;

    /**
     * Set from the starting intent; when true, onCreate skips waiting for a button press.
     */
    private boolean mAutoSignIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        Debug.Trace(this, "onCreate - savedInstanceState=%s", savedInstanceState);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_time);

        mAutoSignIn = getIntent().getBooleanExtra("autosignin", false);

        mButtonCreate = (Button)findViewById(R.id.WelcomeButtonCreate);
        mButtonSignIn = (Button)findViewById(R.id.WelcomeButtonSignIn);

        mWarningLayout = (LinearLayout)findViewById(R.id.WarningLayout);

        // API level 8 is the cut-off; level 7 and lower see the warning, and 8 and higher have it
        // removed from layout entirely.
        if (Build.VERSION.SDK_INT < 8)
        {
            mWarningLayout.setVisibility(android.view.View.VISIBLE);
        }else{
            mWarningLayout.setVisibility(android.view.View.GONE);
        }

        mButtonCreate.setOnClickListener(new View.OnClickListener(){

            public void onClick(View aView) {

                Intent intent = new Intent(WelcomeActivity.this, NewUserActivity.class);
                startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_WELCOME_NEW_USER); //Like startActivity, but waits for a result from the "child" activity
            }

        });

        mButtonSignIn.setOnClickListener(new View.OnClickListener(){

            public void onClick(View aView) {

                Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);

                startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_WELCOME_SIGIN); //Like startActivity, but waits for a result from the "child" activity
            }

        });

        if(mAutoSignIn)
        {
            // If the user is already signed in, there is nothing for this screen to do, so it
            // reports success to its caller without showing anything.
            IUserAccount.UserState aState = getVCCB().getCurrentUserState();

            if(aState == IUserAccount.UserState.LoggedOn)
            {
                Debug.Trace(this, "onCreate - User already logged on, aborting auto signin UI.");

                //We are logged on
                setResult(RESULT_OK);
                finish();   //been here before
            }else{
                //We are not logged on

                //Lets bring up the sign in ui

                Intent intent = new Intent(this, SignInActivity.class);
                // Every extra is forwarded, including "autosignin", so SignInActivity receives the
                // same options this screen was started with; the result comes back through the
                // same request code as a manual sign-in.
                intent.putExtras(getIntent().getExtras());

                startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_WELCOME_SIGIN); //Like startActivity, but waits for a result from the "child" activity
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both request codes follow the same rule: a cancellation keeps this screen open for
        // another choice, and any other result closes it with RESULT_OK; unknown codes are
        // ignored.
        switch(requestCode)
        {
        case ScydoApplication.ACTIVITY_REQUEST_WELCOME_NEW_USER:
            if(resultCode == RESULT_CANCELED)
            {
                Toast.makeText(WelcomeActivity.this, "Account creation was cancelled", 2000).show();
            }else{
                setResult(RESULT_OK);
                finish(); // close this screen
            }

            break;
        case ScydoApplication.ACTIVITY_REQUEST_WELCOME_SIGIN:
            if(resultCode == RESULT_CANCELED)
            {
                Toast.makeText(WelcomeActivity.this, "Sign in was cancelled", 2000).show();
            }else{
                setResult(RESULT_OK);
                finish(); // close this screen
            }

            break;
        }


    }


}
