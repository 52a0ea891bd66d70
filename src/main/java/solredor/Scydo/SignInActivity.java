/*
 * Runs the sign-in screen: it builds the phone number from a country spinner and typed digits,
 * checks it has a '+' and a known prefix, and hands the credentials to the account layer from
 * getVCCB(). It then follows user-state broadcasts, showing a progress dialog and error toasts,
 * and finishes with RESULT_OK once the state is LoggedOn. The fields mFakePassword and
 * mRealPassword track a placeholder password used when credentials come from the intent or a
 * stored account; editing the number or focusing the password field drops it. onCreate fills the
 * form in order: intent extras, then the SIM country, then the stored account, so later steps
 * override earlier ones.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount.UserAccountInfo;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import shared.MobileVoip.Debug;
import shared.MobileVoip.VCCBError;

public class SignInActivity extends ScydoTabActivity
{

	private Button	mButtonSignIn;
	private Button	mButtonForgot;
	private EditText		mPhoneNumber;
	private EditText		mPassword;
	/**
	 * Number used by the forgot-password dialog; starts empty, is set from the "usr" extra, and is
	 * replaced only by a sign-in attempt that passes every check and has a password.
	 */
	private String			mLastPhoneNumber;

	private String		mPrefix;
	private Spinner		mCountrySpinner;
	private TextView	mTextViewPrefix;

	private boolean					mAutoSignIn	= false;
	private Country		mSelectedCountry	= null;
	/**
	 * True while the password field holds a placeholder instead of a password the user typed; a
	 * sign-in click then calls StartSignIn rather than passing the field's text.
	 */
	private boolean					mFakePassword = false;
	private String					mRealPassword;
	/**
	 * Created on demand by showUserStateProgress and set back to null when a final state is
	 * reached, so the next call builds a fresh dialog.
	 */
	private ProgressDialog			progressBarLogOn = null;

	/**
	 * Acts only when the spinner's item differs by reference from the one last seen, so
	 * reselecting the same country changes nothing. A change also empties the phone number field,
	 * so digits typed for the previous country are not kept.
	 */
	private void setCurrentSelectedPrefix()
	{
		Country currentCountry = (Country) mCountrySpinner.getSelectedItem();
		if (currentCountry != mSelectedCountry)
		{
			mSelectedCountry = currentCountry;
			if (mSelectedCountry != null)
			{
				mTextViewPrefix.setText("+"+ mSelectedCountry.Prefix);
				mTextViewPrefix.setVisibility(View.VISIBLE);
				mPhoneNumber.setText("");
			}
			else
			{
				mTextViewPrefix.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Either answer hides the forgot button; only Yes asks the account singleton to send a
	 * temporary password to mLastPhoneNumber.
	 */
	private void showForgotPasswordDlg()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Forgot password");
        builder.setMessage("Do you want to receive a text message with a new temporary password on "+mLastPhoneNumber+"?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener()
               {
                   public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                   {
                	   UserAccount.getInstance().ForgotPassword(mLastPhoneNumber);
                	   mButtonForgot.setVisibility(View.GONE);
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener()
               {
                   public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                   {
                       //dialog cancelled!
                	   mButtonForgot.setVisibility(View.GONE);
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		Debug.Trace(this, "onCreate - savedInstanceState=%s", savedInstanceState);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signin);

		mLastPhoneNumber = "";

		mPhoneNumber	= (EditText) findViewById(R.id.SignInEditTextPhoneNumber);
		mPassword		= (EditText) findViewById(R.id.SignInEditTextPassword);
		mCountrySpinner = (Spinner)  findViewById(R.id.SignInSpinnerCountry);
		mTextViewPrefix = (TextView)  findViewById(R.id.SignInTextViewPrefix);
		mButtonForgot = (Button)findViewById(R.id.SignInForgotPassword);
		mButtonForgot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(@SuppressWarnings("unused") final View v)
			{
				showForgotPasswordDlg();
			}
		});


		// Any edit to the phone number discards a placeholder password, so it is never submitted
		// with a number other than the one it came with.
		mPhoneNumber.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged( @SuppressWarnings("unused") final Editable s)
			{
			}

			@Override
			public void beforeTextChanged(@SuppressWarnings("unused") final CharSequence s,
					@SuppressWarnings("unused") final int start,
					@SuppressWarnings("unused") final int count,
					@SuppressWarnings("unused") final int after)
			{
			}

			@Override
			public void onTextChanged(@SuppressWarnings("unused") final CharSequence s,
					@SuppressWarnings("unused") final int start,
					@SuppressWarnings("unused") final int before,
					@SuppressWarnings("unused") final int count)
			{
				if ( mFakePassword )
				{
					mPassword.setText("");
					mFakePassword = false;
				}
			}
		});

		// Gaining focus clears the field even for a typed password, so the user always starts the
		// password over here.
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(@SuppressWarnings("unused") final View v, final boolean hasFocus)
			{
				//If password has focus, clear the password field to avoid logging on with the fake password
				if ( hasFocus )
				{
					mPassword.setText("");
					mFakePassword = false;
				}

			}
		});

		mCountrySpinner.setPrompt("Select your country");
		// The adapter gets its own list filled from PhoneValidation's country list.
		final ArrayList<Country> countries = new ArrayList<Country>();
		countries.addAll(PhoneValidation.instance.GetCountryList());
		//We use our own adapter, we have to provide it with the Context, the layout of the item (countryspinitem),
		//and the arraylist that it will retrieve the data from.
		CountryArrayAdapter aa = new CountryArrayAdapter(this.getApplicationContext(), R.layout.countryspinitem, countries);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountrySpinner.setAdapter(aa);
		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(@SuppressWarnings("unused") final AdapterView<?> parent, @SuppressWarnings("unused") final View view, @SuppressWarnings("unused") final int position, @SuppressWarnings("unused") final long id)
			{
				setCurrentSelectedPrefix();
			}
			@Override
			public void onNothingSelected(@SuppressWarnings("unused") final AdapterView<?> parent)
			{
			}
		});

		// With autosignin the passed password is kept in mRealPassword and the field is left
		// empty; without it the "pwd" extra is shown in the field as is. Nothing is read when
		// "usr" is missing or empty.
		mAutoSignIn = getIntent().getBooleanExtra("autosignin", false);
		String usr = getIntent().getStringExtra("usr");
		if (usr != null && !usr.contentEquals(""))
		{
			mLastPhoneNumber = usr;
			mPhoneNumber.setText(usr);
			if ( mAutoSignIn )
			{
				mPassword.setText("");
				mFakePassword = true;
				mRealPassword = getIntent().getStringExtra("pwd");
			}
			else
			{
				mPassword.setText(getIntent().getStringExtra("pwd"));
			}
		}

		mButtonSignIn = (Button) findViewById(R.id.SignInButtonSignIn);
		mButtonSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( @SuppressWarnings("unused") final View v )
			{
				// The progress dialog is updated for the current state before any input check
				// runs.
				final UserState userState = getVCCB().getCurrentUserState();
				showUserStateProgress(userState);

				String phonenumber = mPhoneNumber.getText().toString();
				phonenumber = phonenumber.trim();

				if (	phonenumber != null &&
						!phonenumber.contentEquals(""))
				{
					if ( mSelectedCountry != null )
					{
						// The selected prefix is prepended to the typed digits, less a national
						// leading zero. For example, prefix "44" and input "07700900123" give
						// "+447700900123". With no country selected, the user must type the full
						// '+' form.
						phonenumber = "+"+mSelectedCountry.Prefix + NewUserActivity.removeLeadingZeros(phonenumber);
					}

					// Checks run in order: leading '+', then a known country prefix, then a
					// non-empty password; the first failure shows a toast and stops.
					if ( !phonenumber.startsWith("+") )
					{
						Toast.makeText(SignInActivity.this, "A valid international phone number should start with a '+'. Please correct.",3000).show();
					}
					else if ( !PhoneValidation.instance.hasAnyValidPrefix(phonenumber) )
					{
						Toast.makeText(SignInActivity.this, "Phone number has no known country prefix. Please correct.",3000).show();
					}
					else
					{
						final String passWord = mPassword.getText().toString();
						if (	passWord != null &&
								!passWord.contentEquals(""))
						{
							// mLastPhoneNumber takes the full '+' form here, which is what the
							// forgot-password dialog later shows.
							mLastPhoneNumber = phonenumber;
							if ( mFakePassword )
							{
								//We have a starred out password which means we don't know the real password
								//Just wait for user account to sort out login
								getVCCB().StartSignIn();
							}
							else
							{
								//We have a valid password, set it in the user account
								getVCCB().SetChangedUserAccount(phonenumber, passWord, (mSelectedCountry == null) ? 0 : mSelectedCountry.Iso);
							}
						}
						else
						{
							Toast.makeText(SignInActivity.this, "Please enter a password",3000).show();
						}
					}
				}
				else
				{
					Toast.makeText(SignInActivity.this, "Please enter your phone number",3000).show();
				}
			}
		});

		//Preselect the country of the SIM card
		try
		{
			// Any failure while reading the SIM country is traced and leaves the spinner's
			// selection unchanged.
			final TelephonyManager tMgr = (TelephonyManager)this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String countryIsoLetters = tMgr.getSimCountryIso();
			if (	countryIsoLetters != null &&
					!countryIsoLetters.contentEquals(""))
			{
				final Country country = PhoneValidation.instance.GetCountry(countryIsoLetters);
				if ( country != null )
				{
					mPrefix = country.Prefix;
					int i;
					// Items are matched by identity, so GetCountry must return the same Country
					// object the list holds; if none matches, i ends equal to the item count.
					for (i=0; i < mCountrySpinner.getAdapter().getCount(); ++i)
					{
						if ( mCountrySpinner.getAdapter().getItem(i) == country )
						{
							break;
						}
					}
					// Calling setCurrentSelectedPrefix directly updates the prefix label now
					// instead of waiting for the selection listener.
					mCountrySpinner.setSelection(i);
					setCurrentSelectedPrefix();
				}
			}
		}
		catch(final Throwable t)
		{
			Debug.Trace(this, "onCreate - Exception caught: %s", t.toString());
		}

		// This runs after the SIM-based preselection, so a stored account's country and number
		// take precedence over the SIM's. A country the list does not hold counts as none.
		final UserAccountInfo uai = getVCCB().getCurrentAccountInfo();
		if ( uai != null &&
				uai.mPhoneNumber != null &&
				PhoneValidation.instance.GetCountry(uai.mPhoneNumber.mCountry) != null)
		{
			final Country country = PhoneValidation.instance.GetCountry(uai.mPhoneNumber.mCountry);
			mPrefix = country.Prefix;
			int i;
			for (i=0; i < mCountrySpinner.getAdapter().getCount(); ++i)
			{
				if ( mCountrySpinner.getAdapter().getItem(i) == country )
				{
					break;
				}
			}
			mCountrySpinner.setSelection(i);
			setCurrentSelectedPrefix();

			// The number is shown without its prefix, since the spinner now supplies the prefix.
			mPhoneNumber.setText(uai.mPhoneNumber.mPhoneNumberWithoutPrefix);
			mFakePassword = true;
			mRealPassword = uai.sPassword;
			// The four placeholder characters pass the non-empty password check, so a click with
			// this placeholder goes through StartSignIn.
			mPassword.setText("1234");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// finish() does not return from onStart; for LoggedOn the second check still runs and
		// showUserStateProgress only closes the dialog.
		final UserState userState = getVCCB().getCurrentUserState();
		if (	mAutoSignIn &&
				userState == UserState.LoggedOn )
		{
			Debug.Trace(this, "onCreate - User already logged on, aborting auto signin UI.");
			setResult(RESULT_OK);
			finish();
		}

		// During auto sign-in, any state other than LoggedOff or LoggedOnFailed means a sign-in
		// may be under way, so its progress is shown.
		if ( 	mAutoSignIn &&
				userState != UserState.LoggedOff &&
				userState != UserState.LoggedOnFailed )
		{
			showUserStateProgress(getVCCB().getCurrentUserState());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Dismisses a dialog still open so it does not outlive the activity.
		if ( progressBarLogOn != null )
		{
			progressBarLogOn.dismiss();
		}
	}

	
	@Override
	protected
	void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Request code 4 returns a "prefix" extra; for example "31" sets the field to "+31" with
		// the cursor after it at position 3, while a missing or empty prefix empties the field.
		switch (requestCode)
		{
			case 4:
				if ( resultCode == RESULT_CANCELED )
				{
					Toast.makeText(SignInActivity.this, "Country selection was cancelled", 2000).show();
				}
				else	//RESULT_OK
				{
					mPrefix = data.getStringExtra("prefix");
					if ( mPrefix == null ||
						 mPrefix.contentEquals("") )
					{
						mPhoneNumber.setText("");
					}
					else
					{
						mPhoneNumber.setText("+" + mPrefix);
					}

					Selection.setSelection(mPhoneNumber.getText(),mPhoneNumber.getText().toString().length());
				}
				break;

			default:
		}
	}

	@Override
	protected void onSetupReceivers(final BroadcastSubscription subscription)
	{
		// Missing extras read as 0, which is then parsed into a state and an error code.
		subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver()
		{
			@Override
			public void receive(final Intent intent)
			{
				//Retrieve the new state
				final UserState userState = UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
				VCCBError eVCCBError = VCCBError.parse(intent.getIntExtra("solredor.Scydo.Value.VCCB_ERROR_NUMBER",0));
				final String sVCCBError = intent.getStringExtra("solredor.Scydo.Value.VCCB_ERROR_STRING");

				//Show it
				showUserStateProgress(userState);

				//Actions on state changed
				switch (userState)
				{
				case Disconnected:
					break;

				case LoggedOnFailed:
				case LoggedOff:
					// Message choice: the mapped text for the error code first, then the raw error
					// string from the broadcast, then a generic failure text.
					final String errorStr = VCCBError.getUserString(eVCCBError);
					if (	errorStr.length() == 0)
					{
						if ( sVCCBError != null &&
							 sVCCBError.length() != 0)
						{
							Toast.makeText(SignInActivity.this, sVCCBError,2000).show();
						}
						else
						{
							Toast.makeText(SignInActivity.this, "Log on failed!",2000).show();
						}
					}
					else
					{
						Toast.makeText(SignInActivity.this, VCCBError.getUserString(eVCCBError),2000).show();
					}
					//Show an extra button to request a password
					mButtonForgot.setVisibility(View.VISIBLE);
					break;

				case LoggedOn:
					mButtonForgot.setVisibility(View.GONE);
					// An empty result intent is returned; the caller learns only that sign-in
					// succeeded.
					final Intent resultIntent = new Intent();
					SignInActivity.this.setResult(RESULT_OK, resultIntent);
					finish();
					break;

				default:
				}
			}
		});
	}
	
	/**
	 * The first switch sets the dialog's message and the second decides whether to show it or tear
	 * it down; states in neither list only create or keep the dialog without changing it.
	 */
	private void showUserStateProgress(final UserState userState)
	{
		if (progressBarLogOn == null)
		{
			progressBarLogOn = new ProgressDialog(SignInActivity.this);
			progressBarLogOn.setTitle("Signing into Scydo");
			progressBarLogOn.setIcon(R.drawable.icon);
			progressBarLogOn.setCancelable(false);
		}

		switch(userState)
		{
		case Connecting:
			progressBarLogOn.setMessage("Connecting...");
			break;
		case Disconnected:
			progressBarLogOn.setMessage("Disconnected");
			break;
		case LoggedOff:
			progressBarLogOn.setMessage("Logged off");
			break;
		case LoggingOn:
			progressBarLogOn.setMessage("Logging on...");
			break;
		case LogonRequest:
			progressBarLogOn.setMessage("Logon requested...");
			break;
		case LoggedOn:
			progressBarLogOn.setMessage("Logged on");
			break;
		case LoggedOnFailed:
			progressBarLogOn.setMessage("Log on failed");
			break;
		case StartCalibrating:
			progressBarLogOn.setMessage("Calibrating...");
			break;
		case ReadyCalibrating:
			progressBarLogOn.setMessage("Calibration finished");
			break;
		case NoInternet:
			progressBarLogOn.setMessage("No internet");
			break;
		}

		switch(userState)
		{
		case Connecting:
		case Disconnected:
		case LoggingOn:
		case LogonRequest:
		case StartCalibrating:
		case ReadyCalibrating:
			progressBarLogOn.show();
			break;
		// Final states hide and dismiss the dialog and drop the reference, so a later in-progress
		// state builds a new one.
		case LoggedOff:
		case LoggedOn:
		case LoggedOnFailed:
		case NoInternet:
			progressBarLogOn.hide();
			progressBarLogOn.dismiss();
			progressBarLogOn = null;
			break;
		}
	}
}
