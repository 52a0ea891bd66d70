/*
 * Lets the user invite someone who is not in their contacts, by email or by SMS. The email button
 * opens InviteEMailActivity with an empty address and passes that activity's result back to its
 * own caller, closing itself either way. The SMS button works in two taps. The first widens the
 * number field and hides the email button. The second checks the typed number, sends the SMS
 * invitation through the UserAccount singleton and finishes with RESULT_OK.
 */
package solredor.Scydo;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import shared.MobileVoip.Debug;

public class InviteAnybodyActivity extends ScydoTabActivity {
    private Button mButtonEmail;
    private Button mButtonSMS;
    private LinearLayout mLinearLayout;
    private EditText mPhoneNumber;

    /**
     * Stays false until the first SMS tap; after that the same button sends instead of revealing
     * the field.
     */
    private boolean mSMSWanted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.Trace(this, "onCreate - savedInstanceState=%s", savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_anybody);

        mButtonEmail = (Button)findViewById(R.id.InviteAnybodyEMailButton);
        mButtonSMS = (Button)findViewById(R.id.InviteAnybodySMSButton);
        mLinearLayout = (LinearLayout)findViewById(R.id.InviteAnybodyLinearLayout);
        mPhoneNumber = (EditText)findViewById(R.id.InviteAnybodyPhonenumber);

        mButtonEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent inviteEMailIntent = new Intent(InviteAnybodyActivity.this, InviteEMailActivity.class);
                // An empty string is not null, so InviteEMailActivity still writes it into its
                // address field, which leaves it blank.
                inviteEMailIntent.putExtra("email", "");
                startActivityForResult(inviteEMailIntent, ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE);
            }
        });
        mButtonSMS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mSMSWanted == false) {
                    mSMSWanted = true;
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Reveal step: the number field is given full width and the email path is
                    // hidden, so from here only SMS can be chosen.
                    mPhoneNumber.setLayoutParams(lparams);
                    mButtonSMS.setText("Send SMS");
                    mButtonEmail.setVisibility(View.GONE);
                } else {
                    String phone_number = mPhoneNumber.getText().toString();
                    // A number counts as valid only when it is non-empty and begins with "+". For
                    // example, "+441234" is sent, while "01234" or "" shows the toast and keeps
                    // the screen open for another try.
                    if (phone_number != null && !phone_number.contentEquals("")
                             && phone_number.startsWith("+") ) {
                        UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeSms,
                                phone_number, getVCCB().getCurrentAccountInfo().sUserName);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(InviteAnybodyActivity.this,
                                "Please enter a valid phone number in international format starting with +",
                                2000).show();
                    }

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE:
                // The child's result is forwarded unchanged in kind. Cancel becomes
                // RESULT_CANCELED and anything else becomes RESULT_OK, and this screen closes in
                // both cases.
                switch (resultCode) {
                    case RESULT_CANCELED:
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                    default:
                        setResult(Activity.RESULT_OK);
                        finish();
                }
                break;
        }
    }
}
