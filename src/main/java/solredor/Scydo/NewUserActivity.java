/*
 * Collects a phone number, country and password, checks them locally, then asks getVCCB() to
 * create the account and follows its progress through broadcasts. onCreate wires the views, fills
 * the country spinner from PhoneValidation and preselects the SIM card's country. The create
 * button builds an international number and validates the inputs; an accepted request raises
 * mWaitingForCreationResult and shows a progress dialog. The receivers set up in onSetupReceivers
 * end the wait on disconnection, on a registration result or on a creation-state change, and a
 * request for a code opens VerifyActivity, whose result arrives in onActivityResult. Only the
 * waiting flag survives visible-state saves, and the rest is read back from getVCCB() on restore.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Selection;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import shared.MobileVoip.Debug;

public class NewUserActivity extends ScydoTabActivity {
	private Button mButtonCreate;
	private Button mButtonCountry;
	private Spinner mCountrySpinner;
	private EditText mPhoneNumber;
	private EditText mPassword;
	private EditText mVerifyPassword;
	/**
	 * Zero means no country is known yet, and the create button refuses to proceed then. It is set
	 * by the spinner, the SIM lookup or the country picker's result.
	 */
	private int mCountryIsoCode;
	private String mCountryName;
	/**
	 * Holds digits without the "+", which the create button compares against the start of the
	 * built number.
	 */
	private String mPrefix = "";
	private TextView mTextViewPrefix;
	/**
	 * True from an accepted CreateNewUserAccountCountry call until creation stops. Disconnect
	 * broadcasts count as failures only while it is set.
	 */
	private boolean mWaitingForCreationResult = false;
	/**
	 * Built lazily by showCreatingProgress, and set back to null whenever the dialog is closed.
	 */
	private ProgressDialog progressBarCreating = null;
	/**
	 * Copied from the CREATION broadcast's VALIDATION_TYPE extra, which defaults to -1, and
	 * forwarded to the verify screen only when positive.
	 */
	int mLastValidationType;

	// Show some kind of dialog representing the progression
	// of registering in the Scydo network
	private void showCreatingProgress(boolean show) {
		// A call with show false and no dialog yet builds one only to dismiss it, so the field
		// ends null either way.
		if (progressBarCreating == null) { // Create a new dialog
			progressBarCreating = new ProgressDialog(this);
			progressBarCreating.setTitle("Creating account");
			progressBarCreating.setIcon(R.drawable.icon);
			progressBarCreating.setMessage("Creating account");
			progressBarCreating.setCancelable(false);
		}
		if (show)
			progressBarCreating.show();
		else {
			progressBarCreating.hide();
			progressBarCreating.dismiss();
			// Dropping the reference makes the next show build a fresh dialog and lets onDestroy
			// skip the dismiss.
			progressBarCreating = null;
		}
	}

	// Save the state of the activity when the window goes down
	@Override
	protected void saveVisibleState(Bundle b) {
		// Only the flag is stored, because the outcome itself is asked of getVCCB() again on
		// restore.
		b.putBoolean("waiting", mWaitingForCreationResult);
	}

	// Restore the state of the activity when the window comes back
	@Override
	protected void restoreVisibleState(Bundle b) {
		mWaitingForCreationResult = b.getBoolean("waiting", false);
		// Set up all the pertinent fields based on
		// the last known state of the registration
		IUserAccount.RegistrationResult result = this.getVCCB().getRegistrationState();
		// Only a creation started from this screen is reconciled: a finished success closes with
		// RESULT_OK, a finished failure clears the flag and reports, and an unfinished creation
		// shows progress again.
		if (mWaitingForCreationResult) {
			if (!result.mCreating) {
				showCreatingProgress(false);
				mWaitingForCreationResult = false;
				if (result.mSuccess) {
					// It finished and was successful!
					// We can return to any callers now
					setResult(RESULT_OK);
					finish();
				} else {
					// Registration failed
					showCreationResult(false, "Registration failed, please try again");
				}
			} else {
				// Still creating
				showCreatingProgress(true);
			}
		}
	}

	/**
	 * Both branches set the same message, and only the title depends on success. The Ok button has
	 * no listener, so it just closes the dialog.
	 */
	private void showCreationResult(boolean success, String errMsg) {
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		if (success) {
			adb.setTitle("Registration success");
			adb.setMessage(errMsg);
		} else {
			adb.setTitle("Registration failure");
			adb.setMessage(errMsg);
		}
		adb.setPositiveButton("Ok", null);
		adb.show();
	}

	/**
	 * A null selection leaves the previous country values in place. The prefix view set here is
	 * the text the create button puts before the typed number.
	 */
	private void setCurrentSelectedPrefix() {
		Country c;
		c = (Country) mCountrySpinner.getSelectedItem();
		if (c != null) {
			mTextViewPrefix.setText("+" + c.Prefix);
			mCountryIsoCode = c.Iso;
			mPrefix = c.Prefix;
			mCountryName = c.Name;
		}
	}

	/**
	 * Strips every leading '0' and returns null unchanged. For example, "0032471" stops at index 2
	 * and gives "32471", "123" stays as it is, and "000" runs to index 3 and gives "".
	 */
	static String removeLeadingZeros(String str) {
		if (str != null) {
			char c[] = str.toCharArray();
			int i;
			for (i = 0; i < str.length(); i++)
				if (c[i] != '0')
					break;
			if (i != 0)
				str = str.substring(i);
		}
		return str;
	}

	@Override
	protected void onCreate(Bundle savedState) {
		Debug.Trace(this, "onCreate - savedInstanceState=%s", savedState);
		super.onCreate(savedState);
		setContentView(R.layout.newuser);
		mPhoneNumber = (EditText) findViewById(R.id.NewUserEditTextPhoneNumber);
		mPassword = (EditText) findViewById(R.id.NewUserEditTextPassword);
		mVerifyPassword = (EditText) findViewById(R.id.NewUserEditTextVerifyPassword);
		mButtonCreate = (Button) findViewById(R.id.NewUserButtonCreateUser);
		mButtonCountry = (Button) findViewById(R.id.NewUserButtonSelectCountryPrefix);
		mCountrySpinner = (Spinner) findViewById(R.id.NewUserSpinnerCountry);
		mTextViewPrefix = (TextView) findViewById(R.id.NewUserTextViewPrefix);
		// Automatically clear the password fields
		// once the user focus on it
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPassword.setText("");
					mVerifyPassword.setText("");
				}
			}
		});

		// Fill the country spinner with all our known countries
		mCountrySpinner.setPrompt("Select your country");
		// Calling setCurrentSelectedPrefix right after setting the adapter fills the prefix view
		// from the initial item before any selection event arrives.
		CountryArrayAdapter adapter = new CountryArrayAdapter(getApplicationContext(), R.layout.countryspinitem,
				PhoneValidation.instance.GetCountryList());
		mCountrySpinner.setAdapter(adapter);
		setCurrentSelectedPrefix();
		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				setCurrentSelectedPrefix();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Set the default country from the SIM card
		try {
			// Any Throwable during the SIM lookup is only traced, so the spinner keeps whatever
			// selection it already had.
			TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String countryIsoLetters = tMgr.getSimCountryIso();
			if (countryIsoLetters != null && !countryIsoLetters.contentEquals("")) {
				Country c = PhoneValidation.instance.GetCountry(countryIsoLetters);
				if (c != null) {
					mCountryIsoCode = c.Iso;
					mPrefix = c.Prefix;
					mCountryName = c.Name;
					int i;
					// Finds the position by reference, comparing the Country object that
					// GetCountry returned with the adapter's items.
					for (i = 0; i < mCountrySpinner.getAdapter().getCount(); i++)
						if (mCountrySpinner.getAdapter().getItem(i) == c)
							break;
					mCountrySpinner.setSelection(i);
					setCurrentSelectedPrefix();
				}
			}
		} catch (Throwable t) {
			Debug.Trace(this, "onCreate - Exception caught: %s", t.toString());
		}
		// Create the user if everything works fine
		mButtonCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trimmed text is written back so the field shows the exact value being
				// validated.
				String phoneNumber = mPhoneNumber.getText().toString();
				phoneNumber = phoneNumber.trim();
				mPhoneNumber.setText(phoneNumber);
				// The prefix view text already starts with "+", and a national leading zero goes. For
				// example, "+32" and "0471123456" give "+32471123456".
				phoneNumber = mTextViewPrefix.getText().toString() + removeLeadingZeros(phoneNumber);
				final String passWord = mPassword.getText().toString();
				final String passWordVerify = mVerifyPassword.getText().toString();
				int creationError;
				if (phoneNumber == null || phoneNumber.contentEquals("")) {
					Toast.makeText(NewUserActivity.this, "Please enter your phone number", 2000).show();
					return;
				} else {
					// Checks that the shown prefix agrees with mPrefix, the selected country's
					// prefix.
					if (phoneNumber.startsWith("+" + mPrefix) == false) {
						Toast.makeText(NewUserActivity.this, "Please enter a valid phone number in international format that starts with +" + mPrefix,
								2000).show();
						return;
					}
				}

				// Passwords must be non-empty, equal and at least 4 characters long. The checks
				// run in this order, so "abc" typed twice reports "Password too small", while
				// "abcd" and "abce" report the mismatch first.
				if (passWord == null || passWordVerify == null || passWord.contentEquals("") || passWordVerify.contentEquals("")) {
					Toast.makeText(NewUserActivity.this, "Please enter a password", 2000).show();
					return;
				}
				if (!passWord.contentEquals(passWordVerify)) {
					Toast.makeText(NewUserActivity.this, "Password and verify password are different", 2000).show();
					return;
				}
				if (passWord.length() < 4) {
					Toast.makeText(NewUserActivity.this, "Password too small", 2000).show();
					return;
				}
				// Reaching here means the number already passed the prefix check, so this catches
				// only a zero ISO code.
				if (mCountryIsoCode == 0) {
					Toast.makeText(NewUserActivity.this, "Please select your country", 2000).show();
					return;
				}
				// A return of 0 means the request was accepted and its outcome will come later
				// through the REGISTRATION or CREATION broadcasts. Any other value is an error
				// code, shown at once through getErrorDescription.
				creationError = getVCCB().CreateNewUserAccountCountry(phoneNumber, passWord, mCountryIsoCode);
				if (creationError == 0) {
					mWaitingForCreationResult = true;
					showCreatingProgress(true);
				} else {
					showCreationResult(false, getErrorDescription(creationError));
				}
			}
		});

		mButtonCountry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewUserActivity.this, CountryPicker.class);
				// Request code 3 is the value matched by the first case of onActivityResult.
				startActivityForResult(intent, 3);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing here would outlive the activity's window, so it is dismissed.
		if (progressBarCreating != null)
			progressBarCreating.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
		case 3:
			// Cancelling the picker while getVCCB() reports Validating reopens the verify screen
			// instead of cancelling the validation.
			if (resultCode == RESULT_CANCELED) {
				if (getVCCB().getCreationState() == ScydoApplication.ECreationState.Validating) {
					Toast.makeText(this, "You cannot cancel while validating", 2000).show();
					startValidation();
				} else {
					Toast.makeText(this, "Country selection was cancelled", 2000).show();
					getVCCB().ValidationCancelled();
				}
			} else {
				// The picker returns the extras iso, name and prefix, and a missing iso becomes 0,
				// which the create button treats as no country.
				mCountryIsoCode = resultData.getIntExtra("iso", 0);
				mCountryName = resultData.getStringExtra("name");
				mPrefix = resultData.getStringExtra("prefix");
				mButtonCountry.setText(mCountryName + " (+" + mPrefix + ")");
				// The spinner and the prefix view follow the picked country; the number field is
				// emptied, since the create button puts the prefix before the typed digits.
				mCountrySpinner.setSelection(PhoneValidation.instance.GetCountryList().indexOf(PhoneValidation.instance.GetCountry(mCountryIsoCode)));
				setCurrentSelectedPrefix();
				mPhoneNumber.setText("");
				// Move cursor at end of input
				Selection.setSelection(mPhoneNumber.getText(), mPhoneNumber.getText().toString().length());
			}
			break;
		// A cancelled verification tells getVCCB() about it, and success closes this screen with
		// RESULT_OK. Any other result code does nothing.
		case ScydoApplication.ACTIVITY_REQUEST_NEW_USER_VERIFY: {
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Verification was cancelled", 2000).show();
				getVCCB().ValidationCancelled();
			} else if (resultCode == RESULT_OK) {
				Toast.makeText(this, "Verification was completed", 2000).show();
				// Validation done with no errors: return to the application !
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
		}
	}

	/**
	 * The flag is cleared before the dialog closes, so later disconnect broadcasts no longer
	 * report a failure.
	 */
	private void creationStopFailure(String errMsg) {
		mWaitingForCreationResult = false;
		showCreatingProgress(false);
		showCreationResult(false, errMsg);
	}

	/**
	 * Shows no dialog, and the callers then either finish or open validation.
	 */
	private void creationStopSuccess() {
		mWaitingForCreationResult = false;
		showCreatingProgress(false);
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription rec) {
		rec.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver() {
			public void receive(Intent intent) {
				// A missing extra reads as 0 before it is parsed into a state.
				final IUserAccount.UserState state = IUserAccount.UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
				switch (state) {
				case Disconnected:
				case NoInternet: {
					// A disconnection outside a pending creation is ignored.
					if (mWaitingForCreationResult) {
						creationStopFailure("Connection with Scydo was interrupted");
					}
					break;
				}
				default: {
					break;
				}
				}
			}
		});
		rec.add("solredor.Scydo.BroadCastId.REGISTRATION", new IntentReceiver() {
			public void receive(Intent intent) {
				// Missing extras default to false, false and 0. A bare broadcast therefore counts
				// as a finished failure: getErrorDescription(0) falls to the default and shows
				// "Registration failed".
				boolean creating = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_STATE", false);
				boolean success = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
				int error = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
				if (creating) {
					showCreatingProgress(true);
				} else {
					if (success) {
						// It finished and was successful!
						// We can return to any callers now
						creationStopSuccess();
						setResult(RESULT_OK);
						finish();
					} else {
						// Registration failed
						creationStopFailure(getErrorDescription(error));
					}
				}
			}
		});
		rec.add("solredor.Scydo.BroadCastId.CREATION", new IntentReceiver() {
			public void receive(Intent intent) {
				// Both states are parsed from int extras that default to 0.
				ScydoApplication.ECreationState fromState = ScydoApplication.ECreationState.parse(intent.getIntExtra("solredor.Scydo.Value.CREATION_FROM_STATE", 0));
				ScydoApplication.ECreationState toState = ScydoApplication.ECreationState.parse(intent.getIntExtra("solredor.Scydo.Value.CREATION_TO_STATE", 0));
				Debug.Trace(this, "receive - fromState=%s, toState=%s", fromState, toState);
				// A request for a code closes progress, records the validation type and opens
				// VerifyActivity. Only the step from Validating to Created finishes the screen,
				// and every other transition is ignored.
				if (toState == ScydoApplication.ECreationState.Asking_Validate_Code) {
					creationStopSuccess();
					mLastValidationType = intent.getIntExtra("solredor.Scydo.Value.VALIDATION_TYPE", -1);
					startValidation();
				} else if (fromState == ScydoApplication.ECreationState.Validating && toState == ScydoApplication.ECreationState.Created) {
					creationStopSuccess();
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	private void startValidation() {
		Intent intent = new Intent(NewUserActivity.this, VerifyActivity.class);
		// Zero and the -1 default leave the type extra off the intent.
		if (mLastValidationType > 0)
			intent.putExtra("type", mLastValidationType);
		startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_NEW_USER_VERIFY);
	}

	// Returns the message shown to the user for every outcome
	// of a user creation or of the validation flow
	private String getErrorDescription(int errorCode) {
		// Maps error codes both from the creation call and from the REGISTRATION_ERROR extra.
		// Several codes share one message, for example 2001, 2002, 2006 and 2007. Any code not
		// listed, 0 included, gives "Registration failed".
		String dialogText = "";
		switch (errorCode) {
		case 2001:
		case 2002:
		case 2006:
		case 2007: {
			dialogText = "Communication problem occurred during registration. Please try again.";
			break;
		}
		case 2003: {
			dialogText = "No user account present. Please provide an account.";
			break;
		}
		case 2004:
		case 2005: {
			dialogText = "Failed to data store on your device. Please try again.";
			break;
		}
		case 2008: {
			dialogText = "Invalid input. Please check your input and try again.";
			break;
		}
		case 2009: {
			dialogText = "Verification code is too short. Please try again.";
			break;
		}
		case 2010: {
			dialogText = "Verification code is wrong. Please try again.";
			break;
		}
		case 2011: {
			dialogText = "Password and verification password are different. Please try again.";
			break;
		}
		case 2012: {
			dialogText = "Your phone number is not in a valid format. Please correct and try again.";
			break;
		}
		case 2013: {
			dialogText = "Your phone number is already registered.";
			break;
		}
		case 2014: {
			dialogText = "Your phone number is already being registered.";
			break;
		}
		case 2016: {
			dialogText = "Verification code is tried too many times. Please restart creation.";
			break;
		}
		case 2017: {
			dialogText = "Communication problem occurred during registration. Please try again";
			break;
		}
		case 2018: {
			dialogText = "Your phone was busy during verification. Please clear the line.";
			break;
		}
		case 2019: {
			dialogText = "Your phone did not answer during verification. Please pick up the phone.";
			break;
		}
		case 2020: {
			dialogText = "Your phone could not be dailed. Please check the phone number you provided.";
			break;
		}
		case 2100: {
			dialogText = "Your chosen password is too short. Please choose an other password.";
			break;
		}
		case 2101: {
			dialogText = "Your chosen password is too long. Please choose an other password.";
			break;
		}
		case 2102: {
			dialogText = "Your chosen password contains forbidden characters. Please choose an other password.";
			break;
		}
		case 2015:
		case 2103:
		case 2104:
		case 2105:
		case 2106: {
			dialogText = "Your chosen password is too weak. Please choose an other password.";
			break;
		}
		default: {
			dialogText = "Registration failed";
			break;
		}
		}

		return dialogText;
	}
}
