/*
 * Shows an invite screen for one contact, built from the intent extras "email" and "numbers". The
 * email button opens InviteEMailActivity for a result, and onActivityResult answers that result
 * with a toast while this screen stays open. For each phone number a button is built at runtime.
 * Tapping one sends an SMS invitation through the UserAccount singleton, signed with the current
 * account's user name, then closes this screen with RESULT_OK.
 */
package solredor.Scydo;

import GarleLin.UserAccount.UserAccount;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class InviteActivity extends ScydoTabActivity {
    View mInviteSMSScydoView;
    Button mEmailButton;
    String mEmailAddress;
    String mFullName;
    LinearLayout mPhoneNumbersViewGroup; // holds one SMS invite button per phone number
    String[] arrPhoneNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);

        mEmailAddress = getIntent().getStringExtra("email");
        mFullName = getIntent().getStringExtra("fullname");
        // The caller must supply this extra, because the loop below reads its length without a
        // null check.
        arrPhoneNumbers = getIntent().getStringArrayExtra("numbers");

        mInviteSMSScydoView = findViewById(R.id.InviteLinearLayoutPhoneNumbers);

        mEmailButton = (Button) findViewById(R.id.InviteEMailButton);
        mEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent inviteEMailIntent = new Intent(InviteActivity.this, InviteEMailActivity.class);
                inviteEMailIntent.putExtra("email", mEmailAddress);
                // This request code is the only one onActivityResult handles.
                startActivityForResult(inviteEMailIntent, ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE);
            }
        });

        // invite via sms
        mPhoneNumbersViewGroup = (LinearLayout) findViewById(R.id.InviteLinearLayoutPhoneNumbers);

        // Buttons are appended in array order, so the first number in the extra appears at the top
        // of the list.
        for (int nIndex = 0; nIndex < arrPhoneNumbers.length; nIndex++) {
            ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            Button bt = new Button(this);
            bt.setLayoutParams(lparams);
            bt.setText("Sms: " + arrPhoneNumbers[nIndex]);
            bt.setClickable(true);
            bt.setTextSize(17);
            bt.setTextColor(Color.BLACK);
            // Each listener keeps its own copy of the number, so every button sends to the number
            // printed on it.
            bt.setOnClickListener(new OnClickPhoneSelector(
                    arrPhoneNumbers[nIndex]));
            mPhoneNumbersViewGroup.addView(bt);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        Toast.makeText(this, "Invitation was cancelled.", 2000).show();
                        break;
                    // Any result other than RESULT_CANCELED, including custom codes, counts as a
                    // sent invitation.
                    default:
                        Toast.makeText(this, "Thank you for sending an invitation!", 2000).show();
                }
                break;
        }
    }

    /**
     * Click handler bound to one phone number; it uses the outer activity's getVCCB, setResult and
     * finish.
     */
    private class OnClickPhoneSelector implements View.OnClickListener {
        private String mPhoneNumber;

        public OnClickPhoneSelector(String sPhoneNumber) {
            this.mPhoneNumber = sPhoneNumber;
        }

        @Override
        public void onClick(View v) {
            UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeSms,
                    mPhoneNumber, getVCCB().getCurrentAccountInfo().sUserName);
            // The result is set before finish so the activity that started this screen receives
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }
}
