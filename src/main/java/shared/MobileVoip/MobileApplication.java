/*
 * Forms the abstract Android application object that answers every callback interface of the lower
 * layers by forwarding each call to one of a set of App*Control objects it builds and wires
 * together. A subclass's init hook hands resource ids, activity classes and product values to
 * Init, which only stores them; onCreate then runs that hook once and builds the controls from
 * those stored fields, so Init has to have run by the time onCreate reaches the constructors.
 * After the controls are built, SetDependencies links them, because several of them refer to one
 * another. Start and Stop, guarded by mStarted, bring the shared resolvers, the event store,
 * connectivity and the VCCB control up and down around the user's stored account.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

/**
 * Implementing all ten interfaces lets this one object stand in for every role at once, which is
 * how Start can pass this ten times to mVCCBControl.Start; each interface method then routes the
 * call to the matching control field.
 */
public abstract class MobileApplication extends Application 
                     implements ICallControl, 
                                IConfigurationStorage, 
                                IConnections, 
                                IMedia, 
                                IUserAlert, 
                                IUserAccount,
                                IP2P, 
                                IChat,
                                IStorage,
                                ICharge
{
	
	/**
	 * Static, so it is shared by every instance and reachable without one; Init writes it, and
	 * reads before Init runs see null.
	 */
	public static Class<?> mAppTabActivityClass;
	
	/**
	 * Layout id for one event row, copied in by Init and kept static so the class itself carries
	 * it.
	 */
	public static int mR_layout_eventrow;
    /**
     * View ids inside that event row layout, set together with mR_layout_eventrow by Init.
     */
    public static int mR_id_event_when, mR_id_event_type, mR_id_event_info, mR_id_event_row;	
    /**
     * Static view ids for the app name and icon; onCreate also passes them, through these fields,
     * to AppTabControl.
     */
    public static int mR_id_appName, mR_id_icon;
    
	/**
	 * Kept from Init until onCreate hands it to the AppCallControl constructor.
	 */
	private Class<?> mCallActivityClass;
    /**
     * Menu ids kept from Init until onCreate hands all three to the AppTabControl constructor.
     */
    private int mNumpadMenuId,mSettingMenuOptionId,mExitMenuOptionId;
	public Class<?> mEntryActivity;

	
	//Properties and their methods -------------------------------------------------------------------------------------
	
	private int mWxxProductNumber;
	/**
	 * Platform, description and application type are read only by onCreate, which passes them to
	 * the AppConfigurationControl constructor.
	 */
	private Platform mPlatform;
	private String mApplicationDescription;
	/**
	 * Label passed to AppCallControl when onCreate builds it.
	 */
	private String mCallLogLabel;    
	private ApplicationType mApplicationType;
	
	/**
	 * Resource ids for the call notification, all five handed in this order to the AppCallControl
	 * constructor.
	 */
	private int mR_drawable_sym_action_call;
	private int mR_layout_custom_notification;
	private int mR_drawable_ic_dial_phone_number_green;
	private int mR_id_custom_content_text;
	private int mR_id_custom_content_image;
	
    /**
     * Makes onCreate call init only the first time on this instance, even if onCreate were entered
     * again.
     */
    private boolean mInited = false;
    /**
     * True from the end of a completed Start until the next Stop; it keeps Start and Stop from
     * running twice in a row.
     */
    private boolean mStarted = false;
    /**
     * Counts how many times Start got past its guard; a value above 1 means the app was restarted
     * after a Stop, which Start traces.
     */
    private int mStarts = 0;
	
    /**
     * Reports mStarted, so it is false before the first Start and after any Stop.
     */
    public boolean IsStarted () { return mStarted; }
	
	//-------------------------------------------------------------------------------------------------------------------
	// Controls
	public AppCallControl mCallControl;
	/**
	 * Each control stays null until onCreate builds it, so the delegating interface methods depend
	 * on onCreate having run first.
	 */
	public AppUserControl mUserControl;
	public AppMediaControl mMediaControl;
	public AppConnectivityControl mConnectivityControl;
	public AppTabControl mTabControl;
	public AppConfigurationControl mConfigurationControl;
	/**
	 * Set to null in onCreate and passed as null into mUserControl.SetDependencies.
	 */
	public PushControl mPushControl;
	public AppContactsControl mContactsControl;
	public AppToneControl mToneControl;
	/**
	 * Built in onCreate, then started and stopped by Start and Stop together with the shared
	 * resolvers.
	 */
	public AppVCCBControl mVCCBControl;
	
	/**
	 * Only copies its arguments into fields and builds nothing; the controls are built later in
	 * onCreate from these fields, so calls made after onCreate are not seen by the controls
	 * already built.
	 */
	protected void Init (int iWxxProductNumber, 
			ApplicationType eApplicationType, 
			Platform ePlatForm, 
			String sApplicationDescription, 
			String sCallLogLabel, 
			Class<?> AppTabActivityClass, 
			Class<?> callActivityClass, 
			int iR_drawable_sym_action_call, 
			int iR_layout_custom_notification, 
			int iR_drawable_ic_dial_phone_number_green, 
			int iR_id_custom_content_text, 
			int iR_id_custom_content_image, 
			int iR_layout_eventrow, 
			int iR_id_event_when,
			int iR_id_event_type,  
			int iR_id_event_info,  
			int iR_id_event_row,
			int iNumpadMenuId, int iSettingMenuOptionId, int iExitMenuOptionId, 
			int iR_id_appName, int iR_id_icon,
			Class<?> entryActivity)
	{	
		
		// AppTabActivityClass is written here and again below; the two writes store the same
		// value.
		mAppTabActivityClass = AppTabActivityClass;
		
		mWxxProductNumber = iWxxProductNumber;
		mPlatform = ePlatForm;
		mApplicationType = eApplicationType;
		mApplicationDescription = sApplicationDescription;
		mCallLogLabel = sCallLogLabel;
		
		mAppTabActivityClass = AppTabActivityClass;
		mCallActivityClass = callActivityClass;
		mR_drawable_ic_dial_phone_number_green = iR_drawable_ic_dial_phone_number_green;
		mR_drawable_sym_action_call = iR_drawable_sym_action_call;
		mR_id_custom_content_image = iR_id_custom_content_image;
		mR_id_custom_content_text = iR_id_custom_content_text;
		mR_layout_custom_notification = iR_layout_custom_notification;
		
		mR_layout_eventrow = iR_layout_eventrow; 
		mR_id_event_when = iR_id_event_when; 
		mR_id_event_type = iR_id_event_type; 
		mR_id_event_info = iR_id_event_info; 
		mR_id_event_row = iR_id_event_row;
	
	    mNumpadMenuId = iNumpadMenuId; 
	    mSettingMenuOptionId = iSettingMenuOptionId; 
	    mExitMenuOptionId = iExitMenuOptionId;
	    
	    mR_id_appName = iR_id_appName;
	    mR_id_icon = iR_id_icon;
	    
		mEntryActivity = entryActivity;
    }
	
	/**
	 * Subclass hook run by onCreate before any control is built, so it is where the subclass
	 * supplies the values that Init stores.
	 */
	protected abstract void init (); 
    
	@Override
	public void onCreate()
	{   
	    // With mInited set after the first run, a repeated onCreate keeps the values already
	    // stored instead of calling init again.
	    if ( !mInited )
	    {
	    	init ();	    	
	    	mInited = true;		 	    	
	    }
	            
        Debug.Trace (this, "onCreate - ************** MobileApplication **************");        

		// Called after init, so the subclass's values are in place before the framework's onCreate
		// and before any control is constructed.
		super.onCreate();		
		
		// No push control is created here; mUserControl below receives this null as its push
		// dependency.
		mPushControl = null;
		// The contacts, tone and VCCB controls are built first; each gets only this application as
		// its argument.
		mContactsControl = new AppContactsControl (this);
		mToneControl = new AppToneControl (this);

		mVCCBControl = new AppVCCBControl (this);

		// AppCallControl gets the call log label, the call activity class and the notification
		// resource ids that Init stored.
		mCallControl = new AppCallControl(
			this,	
			mCallLogLabel, mCallActivityClass, mR_drawable_sym_action_call, mR_layout_custom_notification, mR_drawable_ic_dial_phone_number_green, 
			mR_id_custom_content_text, mR_id_custom_content_image);
		// The product number given to Init reaches the user control here, and
		// IUserAccountGetWxxProductNumber later reads it back from that control.
		mUserControl = new AppUserControl (this, mWxxProductNumber);
		mMediaControl = new AppMediaControl (this);
		mConnectivityControl = new AppConnectivityControl (this);
		
		// Tab control receives the three menu ids, the app name id, the entry activity and the
		// icon id in this order.
		mTabControl = new AppTabControl (this, mNumpadMenuId, mSettingMenuOptionId, mExitMenuOptionId, 
				mR_id_appName, mEntryActivity, mR_id_icon);
		mConfigurationControl  = new AppConfigurationControl (this, 
				mApplicationType, 
				mPlatform, 
				mApplicationDescription);		

		// ------------------------------------------------------- 
		// Tie different controls together
		mCallControl.SetDependencies( mToneControl, mUserControl, mConnectivityControl, CallLogResolver.instance);
		// mPushControl is still null at this point, so the user control receives no push control.
		mUserControl.SetDependencies( mCallControl, mTabControl, mConfigurationControl, mConnectivityControl, mPushControl, mContactsControl);
		// Connectivity gets the call and user controls, and those two also receive
		// mConnectivityControl above, so the three are linked both ways.
		mConnectivityControl.SetDependencies( mCallControl, mUserControl);
		// Configuration control depends only on the user control.
		mConfigurationControl.SetDependencies (mUserControl);
	}
	
		
	//------------------------------------------------------------------------------------------------------

	public boolean Start ()
	{
		// Stays false, and is returned as false, when Start finds the application already started.
		boolean bStarted = false;
		
		if ( !mStarted )
		{
			// Incremented only when the guard passes, so after a Start, Stop, Start sequence the
			// count is 2 and the restart trace fires.
			mStarts++;
			if ( mStarts > 1 ) Debug.Trace (this, "Start - ************** APPLICATION IS STARTED MORE THAN ONCE **************");	    		        	
			Debug.Trace (this, "Start - ************** APPLICATION IS STARTING **************");	    		        	

			//Stop Notification.
			CancelAllNotifications ();		
			// These three singletons are started with the application context rather than an
			// activity, so they are not tied to any one screen.
			ContactResolver.instance.Start (getApplicationContext());	    	
			EventDbs.instance.Start (getApplicationContext());	    			    	
			CallLogResolver.instance.Start (getApplicationContext());
			
			// Connectivity is started before the stored account is loaded and the VCCB control is
			// started.
			mConnectivityControl.Start ();

			//-------------------------------------------------------------------------------------------
			// Hand the stored user account to the user control
			IConfigurationStorage.CAccount cAccount = new IConfigurationStorage.CAccount ();
			// Reads the stored account into cAccount in place, with null given as the encryption
			// key; the boolean result is not used.
			mConfigurationControl.IConfigurationStorageGetUserAccount (null, cAccount);
			// Only the user name and password are copied from the stored account into the info
			// given to the user control.
			UserAccountInfo uai = new UserAccountInfo ();
			uai.sPassword = cAccount.sPassword;
			uai.sUserName = cAccount.sUserName;
			mUserControl.SetCurrentAccountInfo (uai);
			// The same object is passed ten times, once for each interface it implements, so every
			// callback from the VCCB control comes back into this class and is routed to a
			// control.
			mVCCBControl.Start (this, this, this, this, this, this, this, this, this, this);

			// Set only after every step above has finished, so an exception part way through
			// leaves mStarted false and a later Start runs all the steps again.
			mStarted = true;
			
	        Debug.Trace (this, "Start - ************** APPLICATION WAS STARTED **************");	    		        	
			bStarted = true;
		}
		
		// True only for the call that actually started the application; a repeated call returns
		// false and changes nothing.
		return bStarted;
	}
	
	//------------------------------------------------------------------------------------------------------

	public void Stop ()
	{
		// Does nothing unless Start has completed, so calling Stop twice, or before Start, has no
		// effect.
		if ( mStarted )
		{
	        Debug.Trace (this, "Stop - ************** APPLICATION IS STOPPING **************");	    		        	

			// Resolvers and the VCCB control stop first, then the event store and connectivity,
			// and notifications are cleared last.
			ContactResolver.instance.Stop ();
			CallLogResolver.instance.Stop ();
			mVCCBControl.Stop();

	    	EventDbs.instance.Stop ();

	    	mConnectivityControl.Stop ();
		
			//Stop Notification.
			CancelAllNotifications ();
			
	        Debug.Trace (this, "Stop - ************** APPLICATION WAS STOPPED **************");	    		        	
	        	    	
            // Cleared last so that the next Start call passes its guard again and adds to mStarts.
            mStarted = false;
		}
	}
	
	
	//------------------------------------------------------------------------------------------------------

	void CancelAllNotifications ()
	{
		// Uses the system notification service of this context; cancelAll removes every
		// notification this app has posted, as Start and Stop both need.
		NotificationManager mNotificationManager;				
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancelAll();
	}	
	
	//------------------------------------------------------------------------------------------------------
    //
	// IUserAccount - calls originating from other layers to IUserAccount. 
	// User Control is handling the requests

	@Override	
	public void IUserAccountCreateAccountResult (ConnectionType eConnectionType, boolean bSuccess, int iErrorType, int iErrorCode)
	{
		// Each IUserAccount method passes its arguments straight to mUserControl and returns its
		// result unchanged, so nothing is checked or changed at this level.
		mUserControl.IUserAccountCreateAccountResult(eConnectionType, bSuccess, iErrorType, iErrorCode);
	}

	@Override	
	public void IUserAccountUserLogonResult (ConnectionType eConnectionType, UserState eUserState, int iErrorType, String sErrorInfo)
	{
		mUserControl.IUserAccountUserLogonResult(eConnectionType, eUserState, iErrorType, sErrorInfo);
	}

	@Override	
	public void IUserAccountUserBalanceInformationString (String sInformationString)
	{
		mUserControl.IUserAccountUserBalanceInformationString(sInformationString);		
	}

	@Override	
	public void IUserAccountRegistrationFailed ( int iResultType, int iResultCode)
	{
		mUserControl.IUserAccountRegistrationFailed(iResultType, iResultCode);	
	}

	
	@Override	
	public void IUserAccountValidateVerificationCodeResult (ConnectionType eConnectionType, boolean bSuccess, int iErrorType, int iErrorCode)
	{
		mUserControl.IUserAccountValidateVerificationCodeResult(eConnectionType, bSuccess, iErrorType, iErrorCode);
	}

	
	@Override	
	public void IUserAccountNewVerificationCodeResult (int iVerificationType, int iRequestId, int iResult)
	{
		mUserControl.IUserAccountNewVerificationCodeResult (iVerificationType, iRequestId, iResult);
	}

	
	@Override	
	public void IUserAccountCallRegistrationUrl (String sUrlFriendlyPhoneNumber)
	{
		mUserControl.IUserAccountCallRegistrationUrl (sUrlFriendlyPhoneNumber);
	}	

	
	@Override	
	public void IValidateVerificationCode (int iVerificationCode)
	{
		mUserControl.IValidateVerificationCode(iVerificationCode);
	}

	
	@Override	
	public int IUserAccountGetWxxProductNumber ()
	{
		// Returns the product number that onCreate gave to AppUserControl, as reported by that
		// control.
		return mUserControl.IUserAccountGetWxxProductNumber();
	}

	
	@Override	
	public String IUserAccountGetDeviceIdentifier ()
	{
		return mUserControl.IUserAccountGetDeviceIdentifier();
	}

	
	@Override	
	public void IUserAccountGetPushToken ()
	{
		mUserControl.IUserAccountGetPushToken ();	
	}

	
	
	
	@Override	
	public int IUserAccountGetConnectionType ()
	{
		return mUserControl.IUserAccountGetConnectionType ();
	}

	
	@Override	
	public void IUserAccountGetContactList ()
	{
		mUserControl.IUserAccountGetContactList();
	}

	
	@Override	
	public void IUserAccountVoipClientContact( String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, 
			String[] arrPhoneNrArray, int [] arrPhoneNrType)
	{
		mUserControl.IUserAccountVoipClientContact (sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);	
	}

	
	@Override	
	public void IUserAccountProviderListResult (int iWxxSystemNumberFirsCapi, 
			int iProviderListCount, int[]arrWxxProduct, int [] arrProduct, int [] arrBrand, 
			String[] arrSPDescription)	
	{
		mUserControl.IUserAccountProviderListResult (iWxxSystemNumberFirsCapi, iProviderListCount, arrWxxProduct, arrProduct, arrBrand, arrSPDescription );
	}


	/**
	 * Alert and status messages are handled by the user control, not by a separate alert control.
	 */
	@Override	
	public void IUserAlertAlert (String sAlertMessage)
	{
		mUserControl.IUserAlertAlert(sAlertMessage);
	}

	@Override	
	public void IUserAlertStatus (String sAlertMessage)
	{
		mUserControl.IUserAlertStatus(sAlertMessage);		
	}	
	
	/**
	 * Starting and stopping the audio path are passed to the media control with the sample rates
	 * and the calibrating flag unchanged.
	 */
	@Override	
	public void IMediaStartMicrophoneAndSpeaker (int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		mMediaControl.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);		
	}

	
	@Override	
	public void IMediaStopMicrophoneAndSpeaker ()
	{
		mMediaControl.IMediaStopMicrophoneAndSpeaker ();
	}

	//------------------------------------------------------------------------------------------------------
    //
	// IConnections - calls originating from other layers to IConnections. 
	// Requests a connection and routes the results

	@Override	
	public boolean IConnectionsStartTcpConnection (int iConnectionStorageReference, String sTargetIpAddress, int iTargetPort)
	{
		// Every IConnections call is passed to mConnectivityControl, and its boolean result is
		// returned unchanged.
		return mConnectivityControl.IConnectionsStartTcpConnection (iConnectionStorageReference, sTargetIpAddress, iTargetPort);
	}
	
	
	@Override	
	public boolean IConnectionsStartSslConnection (int iTcpConnectionId, String sTargetIpAddress, int iTargetPort, String sSslServerName)
	{
		return mConnectivityControl.IConnectionsStartSslConnection (iTcpConnectionId, sTargetIpAddress, iTargetPort, sSslServerName );
	}
	
	
	@Override	
	public boolean IConnectionsStartUdpConnection (int iConnectionStorageReference, String sTargetIpAddress, int iTargetPort)
	{
		return mConnectivityControl.IConnectionsStartUdpConnection (iConnectionStorageReference, sTargetIpAddress, iTargetPort);
	}
	
	
	/**
	 * Cancelling takes only the connection id and is forwarded without a result.
	 */
	@Override	
	public void IConnectionsCancelConnection (int iTcpConnectionId)
	{
		mConnectivityControl.IConnectionsCancelConnection (iTcpConnectionId);
	}
	
	
	/**
	 * The buffer and size are passed on unchanged; how many bytes are sent is decided by the
	 * connectivity control.
	 */
	@Override	
	public void IConnectionsSendData (int iConnectionId, byte [] barrData, int iDataSize)
	{
		mConnectivityControl.IConnectionsSendData (iConnectionId, barrData, iDataSize);
	}
	
	
	/**
	 * DNS queries and web requests also go through the connectivity control, keyed by the TCP
	 * connection id.
	 */
	@Override	
	public boolean IConnectionsDnsQuery(int iTcpConnectionId, String sDnsName)
	{
		return mConnectivityControl.IConnectionsDnsQuery (iTcpConnectionId, sDnsName);
	}	


	@Override	
	public boolean IConnectionsStartWebRequest (int iTcpConnectionId,  String sUrl)
	{
		return mConnectivityControl.IConnectionsStartWebRequest (iTcpConnectionId, sUrl);
	}
	
	
	@Override	
	public void IConnectionsCancelWebRequest (int iTcpConnectionId)
	{
		mConnectivityControl.IConnectionsCancelWebRequest (iTcpConnectionId);
	}


	//------------------------------------------------------------------------------------------------------
    //
	// IConfigurationStorage - calls originating from other layers to IConfigurationStorage. 
	// Configuration Control is handling the requests

	@Override	
	public int IConfigurationStorageGetMsTimestamp ()
	{
		// Every IConfigurationStorage call is handed to mConfigurationControl; output objects such
		// as CSetting, CAccount and the address lists are filled in by that control.
		return mConfigurationControl.IConfigurationStorageGetMsTimestamp();
	}	

	
	@Override	
	public Language IConfigurationStorageGetLanguage ()
	{
		return mConfigurationControl.IConfigurationStorageGetLanguage();
	}

	
	@Override	
	public void IConfigurationStorageGetApplicationInfo (CApplicationInfo cApplicationInfo)
	{
		mConfigurationControl.IConfigurationStorageGetApplicationInfo (cApplicationInfo);		
	}	

	
	/**
	 * The encryption key array is passed through unchanged.
	 */
	@Override	
	public boolean IConfigurationStorageSettingGet( byte [] barrEncryptionKey, CSetting cSetting)
	{
		return mConfigurationControl.IConfigurationStorageSettingGet (barrEncryptionKey, cSetting);		
	}

	@Override	
	public void IConfigurationStorageSettingSet( byte [] barrEncryptionKey, CSetting cSetting)
	{
		mConfigurationControl.IConfigurationStorageSettingSet (barrEncryptionKey, cSetting);		
	}

	
	@Override	
	public boolean IConfigurationStorageGetUniqueNr( CUniqueNr cUniqueNr)
	{
		return mConfigurationControl.IConfigurationStorageGetUniqueNr (cUniqueNr);		
	}
	
	
	@Override	
	public boolean IConfigurationStorageGetUserAccount( byte [] barrEncryptionKey, CAccount cAccount)
	{
		return mConfigurationControl.IConfigurationStorageGetUserAccount (barrEncryptionKey, cAccount);		
	}

	@Override	
	public boolean IConfigurationStorageStoreUserAccount( byte [] barrEncryptionKey, CAccount cAccount)
	{
		return mConfigurationControl.IConfigurationStorageStoreUserAccount (barrEncryptionKey, cAccount);		
	}


	/**
	 * The load methods fill the list the caller supplies and return the control's boolean, while
	 * the store methods take arrays.
	 */
	@Override	
	public boolean IConfigurationStorageLoadProxyIpAddressArray (byte [] barrEncryptionKey, List<CProxyAddress> listProxyAddress)
	{
		return mConfigurationControl.IConfigurationStorageLoadProxyIpAddressArray (barrEncryptionKey, listProxyAddress);		
	}
	
	
	@Override	
	public void IConfigurationStorageStoreProxyIpAddressArray (byte [] barrEncryptionKey, CProxyAddress [] listProxyAddress)
	{
		mConfigurationControl.IConfigurationStorageStoreProxyIpAddressArray (barrEncryptionKey, listProxyAddress);		
	}	


	@Override	
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray (byte [] barrEncryptionKey, String sServerName, List<CWellKnownAddress> listWellKnownAddress)
	{
		return mConfigurationControl.IConfigurationStorageLoadWellKnownIpAddressArray (barrEncryptionKey, sServerName, listWellKnownAddress);		
	}
	
	
	@Override	
	public void IConfigurationStorageStoreWellKnownIpAddressArray (byte [] barrEncryptionKey, String sServerName, CWellKnownAddress [] listWellKnownAddress)
	{
		mConfigurationControl.IConfigurationStorageStoreWellKnownIpAddressArray (barrEncryptionKey, sServerName, listWellKnownAddress);		
	}	
	

	//------------------------------------------------------------------------------------------------------
    //
	// ICallControl - calls originating from other layers to ICallControl. 
	
	@Override	
	public void	Ringing (int iSystemReference)
	{
		// The call state events Ringing, Connected and End, together with charge reports, are
		// passed to mCallControl with the system reference that identifies the call.
		mCallControl.Ringing (iSystemReference);		
	}
	
	
	@Override	
	public void	Connected (int iSystemReference)
	{
		mCallControl.Connected (iSystemReference);		
	}


	@Override	
	public void	End (int iSystemReference, int iResult)
	{
		mCallControl.End (iSystemReference, iResult);		
	}
	
	
	/**
	 * The total charge and tariff values are long, and the duration and interval are int; all are
	 * passed on as received.
	 */
	@Override	
	public void TotalCharge  (int iSystemReference, long iCentCents, int iCallDuration)
	{
		mCallControl.TotalCharge (iSystemReference, iCentCents, iCallDuration);		
	}

	
	@Override	
	public void Charge  (int iSystemReference, long iSetupCharge, long iTariff, int iTariffInterval)	
	{
		mCallControl.Charge (iSystemReference, iSetupCharge, iTariff, iTariffInterval);		
	}


	//------------------------------------------------------------------------------------------------------
    //
	// IP2P - calls originating from other layers to IP2P. 
	
	@Override	
	public void IP2PIncommingSession (int iSystemReference, SessionType iSessionType, String strOtherParty, String strOtherPartyName, String strSessionInfo)
	{
		// Peer-to-peer session events go to mCallControl too, so calls and sessions are handled by
		// one control.
		mCallControl.IP2PIncommingSession (iSystemReference, iSessionType, strOtherParty, strOtherPartyName, strSessionInfo);		
	}	

	
	@Override	
	public void IP2PEndSession (int iSystemReference, SessionType iSessionType, String strOtherParty, SessionResult iResult, String strSessionInfo)
	{
		mCallControl.IP2PEndSession (iSystemReference, iSessionType, strOtherParty, iResult, strSessionInfo);		
	}
	
	
	@Override	
	public void IP2PSessionAlerting (int iSystemReference, SessionType iSessionType, String strOtherParty, String strSessionInfo)
	{
		mCallControl.IP2PSessionAlerting(iSystemReference, iSessionType, strOtherParty, strSessionInfo);		
	}
	
	
	@Override	
	public void IP2PSessionAccepted (int iSystemReference, SessionType iSessionType, String strOtherParty, String strSessionInfo)
	{
		mCallControl.IP2PSessionAccepted (iSystemReference, iSessionType, strOtherParty, strSessionInfo);		
	}

	
	@Override	
	public void IP2PSessionError (int iSystemReference, SessionType iSessionType, String strOtherParty, int iErrorCode, String strErrorInfo)
	{
		mCallControl.IP2PSessionError (iSystemReference, iSessionType, strOtherParty, iErrorCode, strErrorInfo);		
	}

	
	@Override	
	public void IP2PSessionServerInformation (int iSystemReference, SessionType iSessionType, String strOtherParty, String strUrl)
	{
		mCallControl.IP2PSessionServerInformation (iSystemReference, iSessionType, strOtherParty, strUrl);		
	}	

	
	/**
	 * Statistics carry no system reference, only the session type, the parties and the result.
	 */
	@Override	
	public void IP2PCallStatistics (SessionType iSessionType, String strOtherParty, String strOtherParty2, SessionResult iSessionResult)		
	{
		mCallControl.IP2PCallStatistics (iSessionType, strOtherParty, strOtherParty2, iSessionResult);		
	}	

	//------------------------------------------------------------------------------------------------------
    // IMedia 
	
	@Override	
	public void IMediaStreamPlayoutQuality (int iQualityPercentage)		
	{
		// Playout quality is passed to mMediaControl as a percentage.
		mMediaControl.IMediaStreamPlayoutQuality (iQualityPercentage);		
	}		
	
	//------------------------------------------------------------------------------------------------------
    //
	// IChat - calls originating from other layers to IChat. 
	@Override
	public void IChatMessageDeliveryFailed ( Long i64UniqueReference, int  iErrorNumber, String strDeliveryFailedDescription )
    {
		
    }

	@Override
	public void IChatMessageDelivering( Long i64UniqueReference, UtcDate sAlarmDateTime )
    {

    }
	
	@Override
	public void IChatMessageDelivered( Long i64UniqueReference, UtcDate sDeliveryDateTime )
    {

    }

	@Override
	public void IChatMessageRead( long [] arrI64UniqueReference, UtcDate sDeliveryDateTime )
    {

    }

	@Override
	public void IChatMessage( MessageInfo MesInfo, MessageData MesData, boolean bQueued, boolean bQueuedFirst )
    {
		
    }
	
	@Override
	public void IChatAllConversations( int iSystemReference, Conversation [] arrConversation )
    {

    }
	
	@Override
	public void IChatMessagesResult( int iSystemReference, MessageInfo [] arrMesInfo, MessageData [] arrMesData )
    {

    }
	
	@Override
	public void IChatDeleteConverationResult( int iSystemReference, boolean bConverationDeleted )
    {

    }
	
	@Override
	public void IChatDeleteMessageResult( int iSystemReference, boolean bMessageDeleted )
    {

    }

	@Override
	public void IChatGetUnreadMessageCountResult( int iSystemReference, boolean bSuccess, int iCount )
    {

    }
	
	//------------------------------------------------------------------------------------------------------
    //
	// IStorage - calls originating from other layers to IStorage. 
	@Override
	public void IStorageGetAllConversations( int iSystemReference, String sSelfId )
    {
		
    }
	
	@Override
	public void IStorageDeleteConversation( int iSystemReference, String sSelfId, String sPartnerId )
    {
		
    }

	@Override
	public void IStorageGetMessage( int iSystemReference, String sSelfId, long iMessageReference )
    {
    	
    }
	
	@Override
	public void IStorageGetMessages( int iSystemReference, String sSelfId, String sPartnerId  )
    {
    	
    }
	
	@Override
	public void IStorageInsertMessage( int iSystemReference, String sSelfId, MessageInfo Info, MessageData Data )
    {
    	
    }

	@Override
	public void IStorageUpdateMessageStatus( int iSystemReference, String sSelfId, long [] arrI64MessageReference, int iStatus,
											UtcDate sDateTime, int iErrorNumber, String sErrorDescription )
    {
  
    }
	
	@Override
	public void IStorageDeleteMessage( int iSystemReference, String sSelfId, long iMessageReference )
    {
		
    }
	
	@Override
	public void IStorageGetUnreadMessageCount( int iSystemReference, String sSelfId )
    {
  
    }
	
	@Override
	public void IStorageCancel( int iSystemReference )
    {

    }
	
	//------------------------------------------------------------------------------------------------------
	// ICharge
	//------------------------------------------------------------------------------------------------------

	@Override	
	public void IChargeInfoSuccess (int iSystemReference, long iSetupCharge, long iTariff, int iTariffInterval)
	{
		// Charge info results are sent to the call control, the same place that gets the Charge
		// and TotalCharge events.
		mCallControl.IChargeInfoSuccess (iSystemReference, iSetupCharge, iTariff, iTariffInterval);		
	}

	
	@Override	
	public void IChargeInfoFailed (int iSystemReference)
	{
		mCallControl.IChargeInfoFailed (iSystemReference);		
	}



	/**
	 * The auto-login URL result is forwarded to the user control, like the other IUserAccount
	 * results.
	 */
	@Override	
	public void IUserAccountGetAutoLoginUrlResult (int iErrorCode, int iSystemReference, String sAutoLoginUrl)
	{
		mUserControl.IUserAccountGetAutoLoginUrlResult (iErrorCode, iSystemReference, sAutoLoginUrl);
	}


}
