/*
 * Runs the screen where the user enters a four-digit verification code, sends it through
 * getVCCB(), and follows the account-creation state to react to the outcome. While the state is
 * Validating, a progress dialog that cannot be cancelled is shown. A move to Created finishes with
 * RESULT_OK, and a move from Validating back to Asking_Validate_Code shows a failure alert. The
 * receivers registered in onSetupReceivers drive these changes from broadcasts. mShowInProgress is
 * saved and restored so that a recreated screen can compare it with the current state and catch up
 * on a transition it did not see. The new-code button stays disabled from a successful request
 * until the broadcast carrying that request's result enables it again.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import shared.MobileVoip.Debug;

public class VerifyActivity extends ScydoTabActivity {


    private EditText             mEditTextCode;
    private Button               mButtonVerify;
    private Button               mButtonNewVerify;
    private TextView             mTextViewInfo;
    private boolean              mWaitingForVerificationResult;


    /**
     * True while showProgress last asked for the dialog to be visible; only showProgress writes
     * it, and it is persisted under "inprogress".
     */
    private boolean             mShowInProgress = false;

    @Override
    protected void saveVisibleState(Bundle aSaveVisibleState)  {

        // Saved so restoreVisibleState knows whether a validation was in progress before the
        // activity was recreated.
        aSaveVisibleState.putBoolean("inprogress", mShowInProgress);

    }
    @Override
    protected void restoreVisibleState(Bundle aRestoreVisibleState) {

        mShowInProgress =aRestoreVisibleState.getBoolean("inprogress", false);

        // Reads the live state from the application rather than the bundle, so a transition that
        // happened between save and restore is still acted on.
        ScydoApplication.ECreationState aState = getVCCB().getCreationState();

        // Reopens the dialog only while still validating; if mShowInProgress was false, this call
        // just builds and discards a dialog, leaving progressBarCreating null.
        if(aState == ScydoApplication.ECreationState.Validating)
            showProgress(mShowInProgress);

        // Progress was showing but validation has ended, so it closes. Created means the code was
        // accepted; Asking_Validate_Code means it went back to asking for a code.
        if(mShowInProgress && aState != ScydoApplication.ECreationState.Validating)
        {
            showProgress(false);
            if(aState==ScydoApplication.ECreationState.Created)
            {
                setResult(RESULT_OK);
                finish(); //been here before from what this state shows.
            }else if(aState==ScydoApplication.ECreationState.Asking_Validate_Code)
            {
                //was wrong probably
                showVerificationFailed();
            }
        }
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {

        Debug.Trace(this,"onCreate - savedInstanceState=%s", aSavedInstanceState);

        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.verifycode);


        mEditTextCode = (EditText) findViewById(R.id.VerifyEditTextCode);
        mButtonVerify = (Button) findViewById(R.id.VerifyButtonVerify);
        mButtonNewVerify = (Button) findViewById(R.id.VerifyButtonNewVerify);
        mTextViewInfo = (TextView) findViewById(R.id.VerifyTextViewInfo);

        // A value of 2 selects the phone-call wording and 1 the text-message wording; any other
        // value, including the default -1, leaves the layout's own text.
        int aType = getIntent().getIntExtra("type", -1);
        if(aType == 2)
        {
            mTextViewInfo.setText("Please wait while the phone number is called. When you are called and you pick up the phone, you will hear a four digit code. Please enter this four digit code.");
        }else if(aType == 1)
        {
            mTextViewInfo.setText("A code has been sent to your phone in a text message and will arrive soon. Enter the code that you received on phone number in the textbox below. It may take a few minutes before you receive the message. Please be patient.");
        }


        mButtonVerify.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String aValidationCode = mEditTextCode.getText().toString();

                // Only the length is tested here, so "123" or "12345" get the toast while any
                // four-character entry is passed on.
                if(aValidationCode == null || aValidationCode.contentEquals("") || aValidationCode.length()!=4)
                    Toast.makeText(VerifyActivity.this, "Please enter a four digit verification code", 2000).show();
                else{
                    // A return of 0 means the check was started, not that the code is correct; the
                    // verdict arrives later as a CREATION broadcast, which also closes this
                    // progress dialog.
                    int aError = getVCCB().CheckVerificationCode(aValidationCode);

                    if(aError == 0)
                    {
                        showProgress(true);
                    }else{
                        Toast.makeText(VerifyActivity.this, "An error occured during verification. Please try again.", 2000).show();
                    }
                }

            }
        });


        mButtonNewVerify.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // On success the button is disabled so that no second request is made before the
                // result broadcast enables it again; on error it stays enabled for a retry.
                int aError = getVCCB().RequestNewVerificationCode();
                if(aError == 0)
                {
                    mButtonNewVerify.setEnabled(false);
                }else{
                    Toast.makeText(VerifyActivity.this, "An error occured during verification. Please try again.", 2000).show();
                }

            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The dialog can still be open when the activity goes away; dismissing it here keeps
        // Android from reporting a leaked window.
        if(progressBarCreating != null)
        {
            progressBarCreating.dismiss();
        }
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription aRegistrar){
        aRegistrar.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver()
        {
            public void receive(Intent message)
            {

                IUserAccount.UserState aCurrentState = IUserAccount.UserState.parse(message.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE",0));

                switch(aCurrentState)
                {
                    //TODO: If logged on with result: then finish

                    //TODO: All other states deal with

                }
            }
        });


        // Each broadcast carries a from state and a to state, and the checks below are
        // independent, so one message can trigger several of them, e.g. Validating to Created
        // hides the progress and then finishes.
        aRegistrar.add("solredor.Scydo.BroadCastId.CREATION", new IntentReceiver()
        {
            public void receive(Intent message)
            {

                ScydoApplication.ECreationState aFrom = ScydoApplication.ECreationState.parse(message.getIntExtra("solredor.Scydo.Value.CREATION_FROM_STATE",0));

                ScydoApplication.ECreationState aTo = ScydoApplication.ECreationState.parse(message.getIntExtra("solredor.Scydo.Value.CREATION_TO_STATE",0));

                Debug.Trace(this,"receive - fromState=%s, toState=%s",aFrom, aTo);

                // Entering Validating shows the dialog; leaving Validating hides it, whatever the
                // new state is.
                if(aTo == ScydoApplication.ECreationState.Validating){
                    //start showing progress

                    showProgress(true);
                }else if(aFrom == ScydoApplication.ECreationState.Validating){
                    //stop showing progress

                    showProgress(false);
                }

                if(aTo == ScydoApplication.ECreationState.Created)
                {
                    setResult (RESULT_OK);
                    finish();

                }

                // A return from Validating to asking for a code means the submitted code was
                // refused.
                if(aFrom == ScydoApplication.ECreationState.Validating && aTo == ScydoApplication.ECreationState.Asking_Validate_Code)
                {
                    //rejected previous validation
                    showVerificationFailed();
                }

                // from state is  ECreationState.Wait_Request_New_Validate_Code_Result
                // to state is  ECreationState.Asking_Validate_Code
                if(aFrom == ScydoApplication.ECreationState.Wait_Request_New_Validate_Code_Result && aTo == ScydoApplication.ECreationState.Asking_Validate_Code)
                {

                    // The wording is refreshed because the new code may arrive by a different
                    // route than the one named in the starting intent's "type" extra.
                    int aType = message.getIntExtra("solredor.Scydo.Value.VALIDATION_TYPE", -1);
                    if(aType == 2)
                    {
                        mTextViewInfo.setText("Please wait while the phone number is called. When you are called and you pick up the phone, you will hear a four digit code. Please enter this four digit code.");
                    }else if(aType == 1)
                    {
                        mTextViewInfo.setText("A code has been sent to your phone in a text message and will arrive soon. Enter the code that you received on phone number in the textbox below. It may take a few minutes before you receive the message. Please be patient.");
                    }

                    // A missing result extra defaults to true, so it is reported as a successful
                    // request.
                    boolean aResult = message.getBooleanExtra("solredor.Scydo.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", true);
                    if(aResult)
                    {
                        Toast.makeText(VerifyActivity.this, "New verificationcode requested", 2000).show();
                    }else{
                        Toast.makeText(VerifyActivity.this, "An error occured requesting new verification code. Please try again.", 2000).show();
                    }

                    // The button is enabled again on failure too, so the user can try once more.
                    mButtonNewVerify.setEnabled(true); //enable because we been here


                }



            }
        });

    }

    //Shown when the entered code was rejected
    private void showVerificationFailed()
    {


        AlertDialog.Builder adb = new AlertDialog.Builder( this);

        adb.setTitle("Verification failure");
        adb.setMessage("Verification code was invalid. Please check and try again.");

        // A null listener means "Ok" only closes the alert and leaves the code field as it was for
        // another attempt.
        adb.setPositiveButton("Ok", null);

        adb.show();
    }

    // For showing progress
    private ProgressDialog progressBarCreating = null;
    /**
     * Builds the dialog lazily on first use; hiding it also dismisses it and drops the reference,
     * so the next show always gets a fresh dialog and onDestroy finds nothing left to dismiss.
     */
    private void showProgress(boolean aShow) {

        mShowInProgress = aShow;

        if(progressBarCreating == null)
        {
            progressBarCreating = new ProgressDialog(this);

            progressBarCreating.setTitle("Verifying account");
            progressBarCreating.setIcon(R.drawable.icon);
            // Back presses cannot close it; only a state change that calls showProgress(false)
            // does.
            progressBarCreating.setCancelable(false);
        }

        if(aShow)
        {
            progressBarCreating.show();

        }else{
            progressBarCreating.hide();
            progressBarCreating.dismiss();
            progressBarCreating = null;
        }

    }

}
