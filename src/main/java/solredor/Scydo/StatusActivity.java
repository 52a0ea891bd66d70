/*
 * Status screen that shows the signed-in account, the user's connection state, the current
 * internet connection type and the app version. It also offers one button that signs out or opens
 * sign-in, and another that opens new-user registration. onCreate looks up the views, wires the
 * buttons and fills every display once. restoreVisibleState and the receivers registered in
 * onSetupReceivers refresh the same views later, so those fields must be set by onCreate before
 * any show or set method runs. Sign-in and new-user screens are launched for a result, and
 * onActivityResult answers them with toasts.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.UserAccountInfo;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import shared.MobileVoip.Debug;

public class StatusActivity extends ScydoTabActivity {

	// View UI updates
	private TextView mTextViewUserAccount;
	private ImageView mImageViewAccountIcon;
	private TextView mTextViewUserState;
	private ImageView mImageViewUserStateIcon;
	private TextView mTextViewInternet;
	private ImageView mImageViewInternetIcon;
	/**
	 * One button serves both actions; switchButtons sets its label to Sign in or Sign out, and its
	 * click handler picks the action from the live user state.
	 */
	private Button mButtonSigning;
	private Button mButtonNewUser;
	private TextView mTextViewVersion;

    /**
     * The account's user name is treated as the phone number; null when there is no current
     * account info, which callers use to skip their work.
     */
    private String getCurrentPhoneNumber()
    {
    	String sPhoneNbr = null;
    	IUserAccount.UserAccountInfo uai = getVCCB().getCurrentAccountInfo();
    	if (uai != null)
    	{
    		sPhoneNbr = uai.sUserName;
    	}
    	return sPhoneNbr;
    }
    
	/**
	 * Does nothing when there is no current account. The dialog is not cancelable, so only Yes or
	 * No closes it.
	 */
	private void showForgotPasswordDlg()
	{
		String sPhoneNbr = getCurrentPhoneNumber();
		if (sPhoneNbr!=null)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setTitle("Forgot password");

			alertDialogBuilder
				.setMessage("Do you want to receive a text message with a new temporary password on " + sPhoneNbr + "?")
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) 
					{
						// The number is read again at click time rather than reused from the
						// prompt. The request therefore goes to whichever account is current when
						// Yes is pressed, and is skipped if none is.
						String sPhoneNbr = getCurrentPhoneNumber();
						if (sPhoneNbr != null)
						{
							UserAccount.getInstance().ForgotPassword(sPhoneNbr);
						}
					}
				  })
				.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) 
					{
						// Do nothing
					}
				});
 
				// create alert dialog
				AlertDialog alert = alertDialogBuilder.create();
 
				// show it
				alert.show();
		}
	}
	
    /**
     * Order matters here: the window feature, layout and view lookups must all come before the
     * listeners and the show calls, because those write into the view fields found below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

		Debug.Trace(this, "onCreate - Start");
    	
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds content, so
        // this line cannot move below the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.status);

        mImageViewUserStateIcon = (ImageView) findViewById(R.id.StatusImageViewState);
        mImageViewAccountIcon = (ImageView) findViewById(R.id.StatusImageViewAccount);
        mImageViewInternetIcon = (ImageView) findViewById(R.id.StatusImageViewInternet);
        mTextViewInternet = (TextView) findViewById(R.id.StatusTextViewInternet);
        mTextViewUserAccount = (TextView) findViewById(R.id.StatusTextViewAccount);
        mTextViewUserState = (TextView) findViewById(R.id.StatusTextViewUserState);
        mTextViewVersion = (TextView) findViewById(R.id.TextViewStatusVersion);

	    mButtonSigning = (Button) findViewById(R.id.StatusButtonSignOut);
	    mButtonSigning.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {

	            	// The choice is made from the state at click time, not from the button's
	            	// label, so a stale label still triggers the right action.
	            	if (getVCCB().getCurrentUserState() == UserState.LoggedOn)
	            	{
	            		// SignOut
	            		getVCCB().SignOut();
	            	}
	            	else
	            	{
	            		// Goto SignIn-dialog
	            		Intent intent = new Intent(StatusActivity.this, SignInActivity.class);
	            		// The request code routes the outcome to the sign-in branch of
	            		// onActivityResult.
	            		startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_STATUS_SIGIN);
	            	}
	            	
	            	
	            }
	    });

	    mButtonNewUser = (Button) findViewById(R.id.StatusButtonNewUser);
	    mButtonNewUser.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
            		Intent intent = new Intent(StatusActivity.this, NewUserActivity.class);
            		startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_STATUS_NEW_USER);
	            	
	            }
	    });

	    // Fills all three status areas once at creation; after this, broadcasts and
	    // restoreVisibleState keep them current.
	    showCurrentUserAccount();
	    showUserState(getVCCB().getCurrentUserState());
	    
	    // get internet connection-type
	    setCurrentInternetConnectionType();

	    // show application version
	    try
	    {
	    	// Shown as "v." plus the manifest versionName; if the package lookup fails, the text
	    	// stays as the layout defines it.
	    	mTextViewVersion.setText("v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    	// Leave the version text unset
	    }

	    
	    
	    
	   	Debug.Trace(this, "onCreate - Einde");

    }

    /**
     * Repeats the display part of onCreate without rebinding views or listeners, refreshing
     * account, user state and connection type from current values.
     */
    @Override
    protected void restoreVisibleState(Bundle savedInstanceState)
    {
	    showCurrentUserAccount();
	    showUserState(getVCCB().getCurrentUserState());
	    setCurrentInternetConnectionType();
    }    
    
    @Override
	protected void onResume()
	{
		Debug.Trace(this, "onResume");
		// Only the buttons are refreshed here; the state text and icons keep their last values
		// until a broadcast or restoreVisibleState updates them.
		super.onResume();
		
	    // State handling code.
	    switchButtons(getVCCB().getCurrentUserState());

	}
    
    /**
     * LoggedOn offers Sign out and hides New user. LoggedOff, LoggedOnFailed and NoInternet offer
     * Sign in plus New user. Every other state, for example Connecting or LoggingOn, hides both
     * buttons.
     */
    private void switchButtons(UserState state)
    {
    	switch (state)
	    {
		    	case LoggedOn:
		    		mButtonSigning.setText("Sign out");
		    		mButtonNewUser.setVisibility(View.GONE);
		    		mButtonSigning.setVisibility(View.VISIBLE);
		    		break;
		    	case LoggedOff:
				case LoggedOnFailed:
				case NoInternet:
						mButtonSigning.setText("Sign in");
						mButtonNewUser.setVisibility(View.VISIBLE);
						mButtonSigning.setVisibility(View.VISIBLE);
						break;
		    	default:
		    		mButtonSigning.setVisibility(View.GONE);
		    		mButtonNewUser.setVisibility(View.GONE);
		    		break;
	    }
	    
    }
    
    /**
     * Reads the active network from the system; a missing or not-connected network maps to -1,
     * which setInternetConnectionType shows as "No connectivity". Any exception is only traced,
     * leaving the display unchanged.
     */
    private void setCurrentInternetConnectionType()
    {
	    
	    try
	    {

		    ConnectivityManager conn_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
	
		    if (network_info != null && network_info.isConnected())
		    {
		    	setInternetConnectionType(network_info.getType());
		    }
		    else
		    {
		        // -1: no connectivity
		        setInternetConnectionType(-1);
		    }
		    
	    }
	    catch (Throwable t)
	    {
	    	Debug.Trace(this, "onCreate - Exception caught: %s", t.toString());
	    }
    }
    
    /**
     * Maps a ConnectivityManager type, or -1 for none, to a label and icon. Only -1 gets the off
     * icon. Any type not listed, such as TYPE_MOBILE, falls to the default "Mobile".
     */
    private void setInternetConnectionType(final int iConnectionType)
    {
    	switch (iConnectionType)
    	{
			case ConnectivityManager.TYPE_WIFI:
			    mTextViewInternet.setText("WiFi");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
			case ConnectivityManager.TYPE_MOBILE_MMS:
			    mTextViewInternet.setText("Mobile(MMS)");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
			    mTextViewInternet.setText("Mobile(DUN)");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			    mTextViewInternet.setText("Mobile(HiPri)");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			    mTextViewInternet.setText("Mobile(SUPL)");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
			case ConnectivityManager.TYPE_WIMAX:
			    mTextViewInternet.setText("WiMax");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
			case -1:
			    mTextViewInternet.setText("No connectivity");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_off);
			    break;
			default:
			    mTextViewInternet.setText("Mobile");
	            mImageViewInternetIcon.setImageResource(R.drawable.btn_check_buttonless_on);
			    break;
				
    	}    	
    }
    
    
    @Override 	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Request codes other than the two launched from this screen are ignored.
	  switch(requestCode)
	  {
	  	case ScydoApplication.ACTIVITY_REQUEST_STATUS_NEW_USER:
	  		// Any result other than RESULT_CANCELED counts as a created account, including custom
	  		// result codes.
	  		if (resultCode == RESULT_CANCELED)
	  		{	  			
			    Toast.makeText(this, "Account creation was cancelled", 2000).show();
	  		}
	  		else
	  		{
	  			Toast.makeText(this, "New account was created", Toast.LENGTH_LONG).show();
	  		}
	  		break;	

	  	case ScydoApplication.ACTIVITY_REQUEST_STATUS_SIGIN:
	  		// A successful sign-in shows no toast and does not refresh the status text here.
	  		if (resultCode == RESULT_CANCELED)
	  		{	  			
			    Toast.makeText(this, "Sign in was cancelled", 2000).show();
	  		}
	  		break;	

	  	default:
	  		break;	
	  	
	  	}	
	}	
    
	
    

    
    
	/**
	 * States not listed in the switch leave the text and icon as they were. The buttons are still
	 * switched at the end, so they always follow the state passed in.
	 */
	void showUserState(UserState state)
    {
	    switch (state)
	    {
	        case Connecting:
	            mTextViewUserState.setText("Connecting");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case Disconnected:
	            mTextViewUserState.setText("Disconnected");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case LoggedOff:
	            mTextViewUserState.setText("Signed off");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case LoggingOn:
	            mTextViewUserState.setText("Signing in");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case LogonRequest:
	            mTextViewUserState.setText("Sign in requested");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case LoggedOn:
	            mTextViewUserState.setText("Signed in");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_on);
	            break;
	        case LoggedOnFailed:
	            mTextViewUserState.setText("Sign in failed");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case StartCalibrating:
	            mTextViewUserState.setText("Start calibrating");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case ReadyCalibrating:
	            mTextViewUserState.setText("End calibrating");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	        case NoInternet:
	            mTextViewUserState.setText("Internet unavailable");
	            mImageViewUserStateIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	            break;
	    }

	    switchButtons(state);
    }

    @Override
	protected void onSetupReceivers(BroadcastSubscription subscription)
    {
    	// Each user-state broadcast refreshes the state and the account name, because a change of
    	// state can also change the current account.
    	subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver() {			
			@Override
			public void receive(Intent intent) {
				// The state arrives as an int extra and is converted by UserState.parse. A
				// broadcast without the extra passes 0.
				UserState userState = UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
				
				showUserState(userState);
				showCurrentUserAccount();
			}
		});
    	
    	
    	subscription.add(ConnectivityManager.CONNECTIVITY_ACTION, new IntentReceiver() {			
			@Override
			public void receive(Intent intent) {
				// A missing EXTRA_NO_CONNECTIVITY reads as false, so such a broadcast goes on to
				// inspect the attached network info.
				boolean noConnectivity =
				    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if (noConnectivity) {
				    setInternetConnectionType(-1);
				} else {
				    NetworkInfo aNetworkInfo = intent
				            .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				    // If the broadcast reports connectivity but carries no network info, the
				    // current display is left as it is. A network that is not connected (one lost
				    // while another takes over) gives way to the active one.
				    if (aNetworkInfo != null) {

					    if (aNetworkInfo.isConnected())
					        setInternetConnectionType(aNetworkInfo.getType());
					    else
					        setCurrentInternetConnectionType();

					}
				}				
			}
		});
    	
    }

    
    
    /**
     * Shows the user name with the on icon when account info exists. Otherwise it shows "n.a."
     * with the off icon, so a stale name never stays after sign-out.
     */
    private void showCurrentUserAccount()
    {
	    UserAccountInfo uai = getVCCB().getCurrentAccountInfo();
	    
	    if (uai != null)
	    {
	        mTextViewUserAccount.setText(uai.sUserName);
	        mImageViewAccountIcon.setImageResource(R.drawable.btn_check_buttonless_on);
	    }
	    else
	    {
	        mTextViewUserAccount.setText("n.a.");
	        mImageViewAccountIcon.setImageResource(R.drawable.btn_check_buttonless_off);
	    }

    }


}
