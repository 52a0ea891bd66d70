package solredor.Scydo;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.WakeUp.IWakeUp;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.MobileVoip.VCCBError;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * Receives the account, P2P, web and contact callbacks and turns them into registration,
 * call-state and P2P events for the rest of the app.
 */
public class ScydoApplication extends Application implements ICallControl, IConfigurationStorage, IConnections, IMedia, IAsyncTcp, IAsyncUdp, IAsyncSsl,
									    					  IUserAlert, IDns, IAsyncContacts, IUserAccount, IWebRequest, IP2P, ChatDAO.Callback,
									    					  IStorage, IChat, ICharge
{
	private static int[] $SWITCH_TABLE$solredor$Scydo$ScydoApplication$EInternetConnectionType;

	private boolean mBlockCallStart = false;

	private String mIncomingName = null;
	private String mIncomingPhoneNumber = null;
	private boolean mPhoneBusy = false;
	private int mP2PSessionSystemReference;

	private int validationType = 0;
	private boolean newValidateCodeRequestResult = false;
	

    public enum ECallState {
        Idle        (0),
        Dialing     (1),
        Ringing     (2),
        Connected   (3),
        Ended       (4);
        private final int id;

        private ECallState(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }
        /**
         * Ids 0 to 4 map to the states above; any other id throws InvalidParameterException.
         */
        public static ECallState parse(int id) {
        	ECallState result;
            switch(id) {
                case 0: result = Idle;
                		break;
                case 1: result = Dialing;
                		break;
                case 2: result = Ringing;
                		break;
                case 3: result = Connected;
                		break;
                case 4: result = Ended;
                		break;
                default: throw new InvalidParameterException();
            }
            return( result );
        }
    }
    private ECallState m_eCurrentCallState = ECallState.Idle;

    public enum ECallType {
    	P2PIncoming (0),
    	P2POutgoing (1),
    	VoIPOut     (2),
    	None     	(3);
        private final int id;

        private ECallType(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }
        /**
         * Only ids 0 to 2 are accepted; any other id throws InvalidParameterException.
         */
        public static ECallType parse(int id) {
        	ECallType result;
            switch(id) {
                case 0: result = P2PIncoming;
                		break;
                case 1: result = P2POutgoing;
                		break;
                case 2: result = VoIPOut;
                		break;
                default: throw new InvalidParameterException();
            }
            return( result );
        }
    }

    enum ECreationEvent {
    	disconnected,
    	create_requested,
    	create_failed,
    	ask_validation,
    	validation_requested,
    	validation_ok,
    	validation_wrong,
    	validation_cancelled,
    	request_new_validate_code,
    	request_new_validate_code_result
    }

//=======================================================================================================
// >>> User account
	//-----------------------------------------------------------------------------------------------------
	public void IUserAccountUserBalanceInformationString(String sUserBalanceInformationString)
	{
		Debug.Trace(this, "IUserAccountCreateUserResult - sUserBalanceInformationString=%s", sUserBalanceInformationString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountUserBalanceInformationString");

		setCurrentUserBalanceInformation(sUserBalanceInformationString);
	}

	/**
	 * Sends the registration id of a wake-up id to the account on its own thread; a null id does
	 * nothing.
	 */
	class AsyncSetPushToken implements Runnable
	{
		IWakeUp.WakeUpIdentifier wakeUpId;

		public AsyncSetPushToken(IWakeUp.WakeUpIdentifier wakeUpId)
		{
			this.wakeUpId = wakeUpId;
		}

		public void run()
		{
			if (wakeUpId != null)
			{
	        	Debug.Trace(this, "wakeUpId=%s", wakeUpId);
	        	UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
	        }
		}
	}

	public int CreateNewUserAccountCountry(String sUserName, String sPassword, int iCountry)
	{
		Debug.Trace(this, "CreateNewUserAccountCountry - sUserName=%s, iCountry=%d", sUserName, iCountry);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "CreateNewUserAccountCountry");

		int iResult = UserAccount.getInstance().CreateNewUserAccountCountry(sUserName, sPassword, iCountry);
		// Registration state and the create_requested event follow only when the request was
		// accepted (0); any other value is only returned.
		if (iResult == 0)
		{
			setRegistrationState(true, false, 0);
			onCreationEvent(ECreationEvent.create_requested);
		}

		return (iResult);
	}

	public void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(),
																													 bSuccess ? "true" : "false",
																													 iError,
																													 iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");

		if (bSuccess)
		{
			setRegistrationSuccess();
		}
		else
		{
			setRegistrationFailure(iError);
			onCreationEvent(ECreationEvent.create_failed);
		}
	}

	public void IUserAccountRegistrationFailed(int iError, int iErrorCode)
	{
		Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");

		onCreationEvent(ECreationEvent.create_failed);
		setRegistrationFailure(iError);
	}

	public int CheckVerificationCode(String sVerificationCode)
	{
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");

		// validation_requested is raised before the code is sent, whatever the check returns.
		onCreationEvent(ECreationEvent.validation_requested);
		return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
	}

	public int RequestNewVerificationCode()
	{
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");

		// request_new_validate_code is raised before the request, whatever its return value.
		onCreationEvent(ECreationEvent.request_new_validate_code);
		return (UserAccount.getInstance().RequestNewVerificationCode());
	}

	public void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", connectionType.toString(),
																															   bSuccess ? "true" : "false",
																															   iError,
																															   iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountValidateVerificationCodeResult");

		// Any failure is reported as a wrong code; iError and iErrorCode are not told apart.
		if (bSuccess)
			onCreationEvent(ECreationEvent.validation_ok);
		else
			onCreationEvent(ECreationEvent.validation_wrong);
	}

	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
		Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");

		// Both fields are set before the event is raised, so anything reading them on that event
		// sees this reply's values.
		validationType = iVerificationType;
		// Success depends on iError alone; iErrorCode is ignored.
		newValidateCodeRequestResult = (iError == 0);
		onCreationEvent(ECreationEvent.request_new_validate_code_result);
	}

	public void IUserAccountCallRegistrationUrl(String sUrl)
	{
		Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCallRegistrationUrl");

		// Client reference 0; the reply comes back in IWebRequestResult, which hands every result
		// to RegistrationResult without checking the reference.
		CWebRequest.Instance().Get(0, sUrl, this);
	}

	public void IValidateVerificationCode(int type)
	{
		Debug.Trace(this, "IValidateVerificationCode");
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");

		// The verification type is stored before ask_validation is raised.
		validationType = type;
		onCreationEvent(ECreationEvent.ask_validation);
	}
	
	public int IUserAccountGetWxxProductNumber()
	{
		Debug.Trace(this, "IUserAccountGetWxxProductNumber");

		return 267;
	}

	public String IUserAccountGetDeviceIdentifier()
	{
		Debug.Trace(this, "IUserAccountGetDeviceIdentifier");
		String sResult;
		
		CUniqueNr cUniqueNr = new CUniqueNr();
		// Returns an empty string, never null, when no unique number is stored.
		if (IConfigurationStorageGetUniqueNr(cUniqueNr) == true) {
			sResult = cUniqueNr.sNumber;
		}
		else {
			sResult = "";
		}
		
		return (sResult);
	}

	@Override
	public void IUserAccountGetPushToken()
	{
		Debug.Trace(this, "IUserAccountGetPushToken");

    	IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
		// The push token is set only when a wake-up id is available, and on a new thread so this
		// callback returns at once.
		if (PushReceiver.instance.IWakeUpGetWakeUpId(wakeUpId))
		{
			new Thread(new AsyncSetPushToken(wakeUpId)).start();
		}
	}

	@Override
	public int IUserAccountGetConnectionType()
	{
		Debug.Trace(this, "IUserAccountGetConnectionType");
		
		final int result;
		// The switch table maps the connection type's ordinal to its case number
		switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EInternetConnectionType()[getInternetConnectionType().ordinal()])
		{
			case 1:
				result = IUserAccount.InternetConnectionType.connectionTypeWiFi.getId();
				break;
				
			case 2:
				result = IUserAccount.InternetConnectionType.connectionType3G.getId();
				break;

			case 3:
				result = IUserAccount.InternetConnectionType.connectionTypeNoInternet.getId();
				break;

			default:
				result = IUserAccount.InternetConnectionType.connectionTypeUnknown.getId();
				break;
		}

		return result;
	}

    @Override
    public void IUserAccountGetContactList()
    {
		Debug.Trace(this, "IUserAccountGetContactList");
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");

    	// A non-null result holds the contacts now; on null no list is set here.
    	CAsyncContactsQueryResult contactsQueryResult = CAsyncContacts.Instance().ContactsQuery(this, this);
    	if (contactsQueryResult != null) {
    		// Call type: Query, i.e. Give the contacts list immediately
        	ArrayList<String> asContactNameArray = new ArrayList<String>();
        	ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
        	int iArraySize = contactsQueryResult.getContactData(asContactNameArray, asPhoneNumberArray);
        	
    		// Arrays are sized from the count returned; that same count is what SetContactList
    		// receives.
    		String[] aName = new String[iArraySize];
    		aName = asContactNameArray.toArray(aName);
    		String[] aPhone = new String[iArraySize];
    		aPhone = asPhoneNumberArray.toArray(aPhone);
    		
    		UserAccount.getInstance().SetContactList(aName, aPhone, iArraySize);
    		EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Sync)");
    		
    	}
    }

    @Override
    public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize)
    {
    	Debug.Trace(this, "IWebRequestResult - iClientReference=%d iHttpErrorCode=%d iDataSize=%d", iClientReference, iHttpErrorCode, iDataSize);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IWebRequestResult");
    	
    	// HTTP code and body are passed on as received; this method does no success check.
    	UserAccount.getInstance().RegistrationResult(iHttpErrorCode, abData, iDataSize);
    }

//=======================================================================================================
// >>> P2P
	
	private EP2PState mP2PState = EP2PState.idle;     

	/**
	 * Adds the other party's name to the extras of a plain session event.
	 */
	private class NamedSessionEvent extends SessionEvent
	{
		public String mOtherPartyName;

		public NamedSessionEvent(SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent event)
		{
			super(type, OtherPartyNr, sInformation, event);
			mOtherPartyName = OtherPartyName;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			// Base extras are written first, so this intent holds the number, type and information
			// as well as the name.
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
		}
	}

	/**
	 * Session event whose intent holds the other party's number and the session type as its
	 * numeric id.
	 */
	private class SessionEvent extends InfoEvent
	{
		public String mOtherPartyNr;
		public SessionType mSessiontType;

		public SessionEvent(SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event)
		{
			super(sInformation, event);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("solredor.Scydo.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}

	/**
	 * Wake-up event with the same number and type extras as a session event but no information
	 * text.
	 */
	private class WakingUpDevicesEvent extends P2PEvent
	{
		public String mOtherPartyNr;
		public SessionType mSessiontType;

		public WakingUpDevicesEvent(SessionType type, String OtherPartyNr)
		{
			super(EP2PEvent.wakeup);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("solredor.Scydo.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}
	
	@Override
	public void IP2PIncommingSession(int iSystemReference, SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation)
	{
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s",
							iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");

        // While busy, the session is ended as busy at once; no call type, stored reference, event
        // or call-log entry is set for it.
        if (mPhoneBusy)
        {
        	EventDbs.instance.Add(EventDbs.EventType.VCCB, "EndSession because Busy");

    		// Reject the incoming session while the phone is busy
    		Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
    		P2P.getInstance().EndSession(iSystemReference, CallResult.callResultBusy, "Busy");
        }
        else
        {
            setCurrentCallType(ECallType.P2PIncoming);

            // Save all necessary data for later use
            mP2PSessionSystemReference = iSystemReference;
            mIncomingPhoneNumber = sOtherParty;
            mIncomingName = sOtherPartyName;

			onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, EP2PEvent.incomming));

			// Incoming calls are logged with kind 1 when offered; accepted sessions use kind 2
			// with no name.
			insertCallLogCall(new Date(), 1, sOtherParty, sOtherPartyName);
        }
	}

	@Override
	public void IP2PEndSession(int iSystemReference, SessionType sessionType, String sOtherParty, SessionResult eSessionResult, String sInformation)
	{
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s sInformation=%s",
						   	iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");

		// Unspecified shows no toast. Otherwise the result's text is shown, or sInformation when
		// that text is empty and sInformation is not.
		if (eSessionResult != SessionResult.Unspecified)
		{
			if (eSessionResult.toString().compareTo("") == 0)
			{
				if (sInformation.compareTo("") != 0)
				{
					PopupToast(sInformation, 10000);	// Show 10 seconds
				}
			}
			else
			{
				PopupToast(eSessionResult.toString(), 10000);
			}
		}

		// Only Busy plays the busy tone; every other result, Unspecified included, plays the end
		// tone.
		if (eSessionResult == SessionResult.Busy) {
			startBusyTone();
		}
		else {
			startEndTone();
		}
		
		// Each P2P callback overwrites the stored reference with the latest one, even when the
		// session ends.
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}

	@Override
	public void IP2PSessionAlerting(int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
						   iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");

		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
	}

	@Override
	public void IP2PSessionAccepted(int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
						   iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");

		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));

		insertCallLogCall(new Date(), 2, sOtherParty, null);
	}

	@Override
	public void IP2PSessionError(int iSystemReference, SessionType sessionType, String sOtherParty, int iError, String sErrorString)
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d sErrorString=%s",
						   iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");

		// Toast text is chosen in order: the user string for the error code, then the given error
		// string, then a fixed text. A toast is always shown.
		String sError = VCCBError.getUserString(VCCBError.parse(iError));

		if (sError.length() != 0) {
			PopupToast(sError, 10000);			// Show 10 seconds
		}
		else if ((sErrorString != null) && (sErrorString.length() != 0)) {
			PopupToast(sErrorString, 10000);	// Show 10 seconds
		}
		else {
			PopupToast("Unknown error", 10000);	// Show 10 seconds
		}

		startErrorTone();

		mP2PSessionSystemReference = iSystemReference;
		// The event carries the raw error string, not the text shown in the toast.
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	@Override
	public void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult)
	{
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s",
											   eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());

		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");
		
		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}

	@Override
	public void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s",
							iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");
		
		mP2PSessionSystemReference = iSystemReference;

		// Case-insensitive match; a waking-up notice raises its own event and drops the
		// information text. Null information falls through to a plain info event.
		if ( (sInformation != null) && sInformation.equalsIgnoreCase("wakingupdevices")) {
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));
		}
		else {
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
		}
	}

	// -----------------------------------------------------------------
	// Call handling
	public int StartCallSession(String sBNummer, String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);

		int result;
		
		// A blocked start is refused before the state check, with the same 1001 that the
		// already-active path returns, so callers cannot tell the two refusals apart.
		if (mBlockCallStart) {
            PopupToast("Call failed. Please wait and try again.", 3000);	// Show 3 secs

            EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
            
			result = 1001;
		}
		else if ( (mP2PState == EP2PState.idle) &&
				  (m_eCurrentCallState == ECallState.Idle || m_eCurrentCallState == ECallState.Ended))
		{
			// The call type becomes P2POutgoing before the attempt and stays so even when
			// StartCallSession returns non-zero.
			setCurrentCallType(ECallType.P2POutgoing);

			// One-element array used as an out parameter; its value is read only when the start
			// returns 0.
			int[] aiSessionRef = new int[1];
			
			result = P2P.getInstance().StartCallSession(aiSessionRef, sBNummer, sInformation);
			
			Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, aiSessionRef[0]);
			if (result == 0)
			{
				mP2PSessionSystemReference = aiSessionRef[0];

				onP2PEvent(new StartEvent(sBNummer, sInformation));
			}
			else
			{
				Log.e("P2P", "StartCallSession failed, result=" + result);
			}
        }
        else
        {
            PopupToast("You can not start a new call when there is already a call active.", 3000);
            EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P block - already calling");
            result = 1001;
        }

        return (result);
	}
	
	
}
