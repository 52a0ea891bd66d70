/*
 * Collects an email address and the sender's name, with the address prefilled from the "email"
 * extra when one is given. Send checks both fields. If they pass, it calls UserAccount to send an
 * email invitation and finishes with RESULT_OK; otherwise it shows a toast and stays open. Leaving
 * by Back returns Android's default RESULT_CANCELED.
 */
package solredor.Scydo;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class InviteEMailActivity extends ScydoTabActivity {
    EditText mEmailAddress;
    EditText mName;

    Button mEmailButton;
    String mSelectedEmailAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_email);
        
        mEmailButton = (Button)findViewById(R.id.InviteEMailSendEMailButton);
        mName = (EditText)findViewById(R.id.InviteEMailName);
        mEmailAddress = (EditText)findViewById(R.id.InviteEMailMailAddress);
        mSelectedEmailAddress = getIntent().getStringExtra("email");

        // Only a null extra skips the prefill; an empty string still replaces the field's text.
        if (mSelectedEmailAddress != null) {
            mEmailAddress.setText(mSelectedEmailAddress);
        }

        mEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email_address = mEmailAddress.getText().toString();
                String name = mName.getText().toString();
				 if (email_address != null &&  email_address.contains("@")
                            && email_address.contains(".")) {
					 // The address is checked first, so a bad address and an empty name together
					 // produce only the address message.
					 if (name != null && !name.contentEquals("")) {
				     // Unlike the SMS paths, the third argument here is the typed name rather than
				     // the account's user name.
				     UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeEmail,
                                email_address, name);
					     setResult(Activity.RESULT_OK);
					     finish();
					} else {
					Toast.makeText(InviteEMailActivity.this,
					        "Please enter your name.", 2000).show();
				  }
			    } else {
				Toast.makeText(InviteEMailActivity.this,
				        "Please enter a valid email address.", 2000).show();
			 }
			}
				});
    }
}
