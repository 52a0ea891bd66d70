package solredor.Scydo;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.app.Activity;
import android.app.Application;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.CAsyncContacts;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettings;
import shared.Web.IWebRequest;

/**
 * The single Application instance for the process. It implements every engine callback interface
 * itself, so its fields hold the shared state seen by all activities, and they last as long as the
 * process does.
 */
public class ScydoApplication extends Application
		implements ICallControl,
		IConfigurationStorage,
		IConnections,
		IMedia,
		IAsyncTcp,
		IAsyncUdp,
		IAsyncSsl,
		IUserAlert,
		IDns,
		IAsyncContacts,
		IUserAccount,
		IWebRequest,
		IP2P,
		ChatDAO.Callback,
		IStorage,
		IChat,
		ICharge {

	public static final int ACTIVITY_REQUEST_CHOOSE_INVITE = 1;
	public static final int ACTIVITY_REQUEST_CHOOSE_PHONENUMBER = 2;
	public static final int ACTIVITY_REQUEST_WELCOME_NEW_USER = 3;
	public static final int ACTIVITY_REQUEST_WELCOME_SIGIN = 4;
	public static final int ACTIVITY_REQUEST_WELCOME = 5;
	public static final int ACTIVITY_REQUEST_STATUS_NEW_USER = 6;
	public static final int ACTIVITY_REQUEST_STATUS_SIGIN = 7;
	public static final int ACTIVITY_REQUEST_NEW_USER_VERIFY = 8;
	public static final int ACTIVITY_REQUEST_CALL_ACCEPT = 8;
	public static final int ACTIVITY_REQUEST_CALL_ENDED = 9;
	public static final int ACTIVITY_REQUEST_CALL_END = 10;

	private static final int SCYDO_CALL_ID = 2;

	public static final String BROADCASTID_USERBALANCE_INFORMATION = "solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION";
	public static final String VALUE_USERBALANCE_INFORMATION = "solredor.Scydo.Value.USERBALANCE_INFORMATION";

	public static final String BROADCASTID_VERIFICATION_STATE = "solredor.Scydo.BroadCastId.VERIFICATION";
	public static final String VALUE_VERIFICATION_STATE = "solredor.Scydo.Value.VERIFICATION_STATE";
	public static final String VALUE_VERIFICATION_RESULT = "solredor.Scydo.Value.VERIFICATION_RESULT";
	public static final String VALUE_VALIDATION_TYPE = "solredor.Scydo.Value.VALIDATION_TYPE";

	public static final String BROADCASTID_REGISTRATION_STATE = "solredor.Scydo.BroadCastId.REGISTRATION";
	public static final String SERVICE_ACTION_REGISTRATION_RESULT = "finerae.Scydo.Action.REGISTRATION_RESULT";
	public static final String VALUE_REGISTRATION_RESULT = "solredor.Scydo.Value.REGISTRATION_RESULT";
	public static final String VALUE_REGISTRATION_ERROR = "solredor.Scydo.Value.REGISTRATION_ERROR";
	public static final String VALUE_REGISTRATION_STATE = "solredor.Scydo.Value.REGISTRATION_STATE";
	
	public static final String BROADCASTID_CREATION_STATE = "solredor.Scydo.BroadCastId.CREATION";

	public static final String BROADCASTID_CURRENT_USER_STATE = "solredor.Scydo.BroadCastId.CURRENT_USER_STATE";
	public static final String VALUE_CURRENT_USER_STATE = "solredor.Scydo.Value.CURRENT_USER_STATE";

	public static final String BROADCASTID_CHARGE = "finerae.Scydo.BroadcastId.CHARGE";
	public static final String VALUE_CHARGE = "solredor.Scydo.Value.CHARGE";

	public static final String BROADCASTID_QUALITY = "finerae.Scydo.BroadcastId.QUALITY";
	public static final String VALUE_QUALITY_INT = "solredor.Scydo.Value.QUALITY_INT";
	public static final String VALUE_CALL_QUALITY_STRING = "solredor.Scydo.Value.CALL_QUALITY_STRING";
	public static final String VALUE_NETWORK_QUALITY_STRING = "solredor.Scydo.Value.NETWORK_QUALITY_STRING";
	
	public static final String BROADCASTID_CURRENT_CALLSTATE = "solredor.Scydo.BroadCastId.CURRENT_CALLSTATE";
	public static final String VALUE_CURRENT_CALLSTATE = "solredor.Scydo.Value.CURRENT_CALLSTATE";
	public static final String VALUE_CURRENT_CALLTYPE = "solredor.Scydo.Value.CURRENT_CALLTYPE";
	public static final String VALUE_CURRENT_PHONENUMBER = "solredor.Scydo.Value.CURRENT_PHONENUMBER";
	public static final String VALUE_CURRENT_END_CAUSE = "solredor.Scydo.Value.CURRENT_END_CAUSE";
	/**
	 * This is the end-cause value meaning no cause. It is -1, outside the range of real causes
	 * given as ints.
	 */
	public static final int VALUE_NO_END_CAUSE = -1;

	public static final String BROADCASTID_SELECTED_PHONENUMBER = "solredor.Scydo.BroadCastId.SELECTED_PHONENUMBER";
	public static final String VALUE_SELECTED_PHONENUMBER = "solredor.Scydo.Value.SELECTED_PHONENUMBER";
	
	public static final String BROADCASTID_POPUP_TOAST = "finerae.Scydo.Value.POPUP_TOAST";
	public static final String VALUE_POPUP_TOAST_TEXT = "finerae.Scydo.Value.POPUP_TOAST_TEXT";
	public static final String VALUE_POPUP_TOAST_DURATION = "finerae.Scydo.Value.POPUP_TOAST_DURATION";

	public static final String BROADCASTID_PHONE_BUSY = "finerae.Scydo.Value.PHONE_BUSY";
	public static final String VALUE_PHONE_BUSY = "finerae.Scydo.Value.PHONE_BUSY";

	public static final String BROADCASTID_VCCB_STATE = "finerae.Scydo.Value.VCCB_STATE";
	public static final String VALUE_CURRENT_VCCB_STATE = "finerae.Scydo.Value.CURRENT_STATE";
	public static final String VALUE_VCCB_ERROR_NUMBER = "solredor.Scydo.Value.VCCB_ERROR_NUMBER";
	public static final String VALUE_VCCB_ERROR_STRING = "solredor.Scydo.Value.VCCB_ERROR_STRING";

	public static final String BROADCASTID_TABS_STATE = "finerae.Scydo.Value.TABS_STATE";
	public static final String VALUE_CURRENT_TAB = "finerae.Scydo.Value.CURRENT_TAB";

	public static final String SERVICE_ACTION_WAKE_UP = "finerae.Scydo.Action.REGISTRATION_WAKE_UP";

// start ===== Rendezvous
	
	public static final String BROADCASTID_P2P_STATE = "solredor.Scydo.BroadCastId.P2P";
	
	public static final String VALUE_P2P_EVENT_TYPE = "solredor.Scydo.Value.P2P_EVENT_TYPE";
	public static final String VALUE_P2P_EVENT_INFO = "solredor.Scydo.Value.P2P_EVENT_INFO";
	public static final String VALUE_P2P_EVENT_BNR = "solredor.Scydo.Value.P2P_EVENT_BNR";
	public static final String VALUE_P2P_EVENT_SESSION_TYPE = "solredor.Scydo.Value.P2P_SESSION_TYPE";
	public static final String VALUE_P2P_EVENT_OTHER_PARTY_NR = "solredor.Scydo.Value.P2P_OTHER_PARTY_NR";
	public static final String VALUE_P2P_EVENT_OTHER_PARTY_NAME = "solredor.Scydo.Value.P2P_OTHER_PARTY_NAME";

	public static final String VALUE_P2P_FROM_STATE = "solredor.Scydo.Value.P2P_FROM_STATE";
	public static final String VALUE_P2P_TO_STATE = "solredor.Scydo.Value.P2P_TO_STATE";

	public static final String BROADCASTID_CONVERSATION_NOTIFICATION = "solredor.Scydo.broadcast.conversation.notification";
	public static final String BROADCAST_VALUE_OTHERPARTY = "solredor.Scydo.broadcast.conversation.otherparty";

	/**
	 * The ids are fixed explicitly rather than taken from declaration order. They are what travels
	 * as int extras, so reordering constants is harmless but changing an id alters what parse
	 * returns for values already sent.
	 */
	public enum EP2PState
	{
		idle(0),
		incomming(1),
		connected(2),
		dialing(3),
		wakingupdevice(4),
		ringing(5);

		private final int id;

		EP2PState(int id) { this.id = id; }

		public int getId() { return id; }

		/**
		 * This is the inverse of getId for 0..5. Any other int throws InvalidParameterException
		 * rather than returning a default, so callers must only pass ids produced by getId.
		 */
		public static EP2PState parse(int id) {
			EP2PState pstate;
			switch(id) {
				case 0: pstate = idle; break;
				case 1: pstate = incomming; break;
				case 2: pstate = connected; break;
				case 3: pstate = dialing; break;
				case 4: pstate = wakingupdevice; break;
				case 5: pstate = ringing; break;
				default: throw new InvalidParameterException();
			}
			return pstate;
		}
	}

	public enum ECallType
	{
	    P2PIncoming(0),
	    P2POutgoing(1),
	    VoIPOut(2),
	    None(3);

		private final int id;

		ECallType(int id) { this.id = id; }

		public int getId() { return id; }

		/**
		 * Only 0..2 are accepted. None.getId() is 3, which falls to the default branch and throws
		 * InvalidParameterException.
		 */
		public static ECallType parse(int id) {
			ECallType type;
			switch(id) {
				case 0: type = P2PIncoming; break;
				case 1: type = P2POutgoing; break;
				case 2: type = VoIPOut; break;
				default: throw new InvalidParameterException();
			}
			return type;
		}
	}

// end ===== Rendezvous
	
	public static final String VALUE_CREATION_FROM_STATE = "solredor.Scydo.Value.CREATION_FROM_STATE";
	public static final String VALUE_CREATION_TO_STATE = "solredor.Scydo.Value.CREATION_TO_STATE";

	public static final String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "solredor.Scydo.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";

	public enum ECreationState
	{
	    Idle(0),
	    Creating(1),
	    Asking_Validate_Code(2),
	    Wait_Request_New_Validate_Code_Result(3),
	    Validating(4),
	    Created(5);

		private final int id;

		ECreationState(int id) { this.id = id; }

		public int getId() { return id; }

		/**
		 * This maps the ids 0..5 back to the creation states in order. Any other int throws
		 * InvalidParameterException.
		 */
		public static ECreationState parse(int id) {
			ECreationState state;
			switch(id) {
				case 0: state = Idle; break;
				case 1: state = Creating; break;
				case 2: state = Asking_Validate_Code; break;
				case 3: state = Wait_Request_New_Validate_Code_Result; break;
				case 4: state = Validating; break;
				case 5: state = Created; break;
				default: throw new InvalidParameterException();
			}
			return state;
		}
	};
	
	public enum EVCCBState
	{
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);

		private final int id;

		EVCCBState(int id) { this.id = id; }

		public int getId() { return id; }

		/**
		 * This maps the ids 0..4 back to VCCB states. Out-of-range values throw
		 * InvalidParameterException.
		 */
		public static EVCCBState parse(int id) {
			EVCCBState state;
			switch(id) {
				case 0: state = Unstarted; break;
				case 1: state = Starting; break;
				case 2: state = Started; break;
				case 3: state = Stopping; break;
				case 4: state = Stopped; break;
				default: throw new InvalidParameterException();
			}
			return state;
		}
	};

	enum EConnectionType
	{
		eTcp,
		eUdp,
		eSsl
	};

	public enum EInternetConnectionType
	{
	    Wifi(0),
	    Mobile(1),
	    None(2);

		private final int id;

		EInternetConnectionType(int id) { this.id = id; }

		public int getId() { return id; }

		/**
		 * This maps the ids 0..2 back to connection types, with 2 meaning no connection. Any other
		 * int throws.
		 */
		public static EInternetConnectionType parse(int id) {
			EInternetConnectionType type;
			switch(id) {
				case 0: type = Wifi; break;
				case 1: type = Mobile; break;
				case 2: type = None; break;
				default: throw new InvalidParameterException();
			}
			return type;
		}
	};

	private static final String SETTING_SCYDO_ONLY = "ScydoOnly";

	public AppChatControl mChatControl;
	private ChatDbs mChatDbs;
	private int mEndCause;
	private String mIncomingName;
	private String mIncomingPhoneNumber;
	private int mP2PSessionSystemReference;
	private HashMap<Integer, ScydoApplication.EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
	private boolean mStarted = false;
	private HashMap<Class<? extends Activity>, Integer> mActivityInstances = new HashMap<Class<? extends Activity>, Integer>();
	EVCCBState m_eVCCBState = EVCCBState.Unstarted;
	private boolean mBlockCallStart = false;
	private boolean mVoipCommonCodebaseStarted = false;
	private int m_iCallSystemReference;
	private MobileSettings settingsUserAccount;
	private MobileSettings settingsProxyAddresses;
	private MobileSettings settingsConfigGeneral;
	private String m_sUserBalanceInformation;
	private IUserAccount.UserAccountInfo m_cUserAccountInfo;
	private int validationType;
	private boolean mPhoneBusy = false;
	/**
	 * RINGING and OFFHOOK both count as busy. A state outside the three cases keeps the previous
	 * mPhoneBusy value, but setPhoneBusy is still called with it on every change.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch(state)
			{
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					{
						mPhoneBusy  = true;
					} break;
				case TelephonyManager.CALL_STATE_IDLE:
					{
						mPhoneBusy  = false;
					} break;
			}
			setPhoneBusy(mPhoneBusy);
			
			// The trace text names onDataConnectionStateChanged, but it is logged from
			// onCallStateChanged.
			Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s",
					state,
					incomingNumber,
					Boolean.toString(mPhoneBusy));
		}
	};
	private boolean mListening = false;
	private Object mTabSync = new Object();
	private TabState mTabState = new TabState(ETab.Settings, false, false, false, true, true, false);
	/**
	 * This starts as an empty string rather than null, so readers can use it before any number is
	 * selected.
	 */
	private String m_sSelectedPhoneNumber = "";
	private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;
	private ECreationState mCreationState = ECreationState.Idle;
	private boolean newValidateCodeRequestResult = false;
	private boolean mCreatingNewUserAccount = false;
	private boolean mCreateNewUserSuccess = false;
	private boolean mVerifying = false;
	/**
	 * Call state and call type start at Idle and None and are the values reported before any call
	 * has been made.
	 */
	private ECallState m_eCurrentCallState = ECallState.Idle;
	private ECallType m_eCurrentCallType = ECallType.None;
	private String mCurrencySymbol = null;
	String m_sCurrentCharge = "";
	ConnectionMonitor mConnectionReceiver;
	EInternetConnectionType m_eInternetConnectionType;
	private TelephonyManager telephonyManager = null;
	private String sDeviceUniqueNr = null;
	private HashMap<Class<? extends Activity>, Bundle> mScydoTabBundles = new HashMap<Class<? extends Activity>, Bundle>();
	private final Object p2pSync = new Object();
	private EP2PState mP2PState = EP2PState.idle;
	private PostponedVoipOutCallLog mPostponedCallLog = null;
	
	public enum ETab
	{
	    History(0),
	    Contacts(1),
	    Numpad(2),
	    Settings(3),
	    Web(4),
	    Chat(5);

	    private final int id;
	    ETab(int id) { this.id = id; }
	    public int getId() { return id; }

		/**
		 * Tab ids 0..5 map to the six tabs. Any other int throws InvalidParameterException, so a
		 * stored tab id must come from getId.
		 */
		public static ETab parse(int id) {
			ETab tab;
			switch(id) {
				case 0: tab = History; break;
				case 1: tab = Contacts; break;
				case 2: tab = Numpad; break;
				case 3: tab = Settings; break;
				case 4: tab = Web; break;
				case 5: tab = Chat; break;
				default: throw new InvalidParameterException();
			}
			return tab;
		}
	};

	public enum ECallState
	{
	    Idle(0),
	    Dialing(1),
	    Ringing(2),
	    Connected(3),
	    Ended(4);

		private final int id;

		ECallState(int id) { this.id = id; }

		public int getId() { return id; }

		/**
		 * Call state ids 0..4 map back here. Any other int throws InvalidParameterException.
		 */
		public static ECallState parse(int id) {
			ECallState state;
			switch(id) {
				case 0: state = Idle; break;
				case 1: state = Dialing; break;
				case 2: state = Ringing; break;
				case 3: state = Connected; break;
				case 4: state = Ended; break;
				default: throw new InvalidParameterException();
			}
			return state;
		}

	};

	Timer mPostponedTimer = new Timer();
	PhoneContentObserver contentObserverPhone = new PhoneContentObserver();

	/**
	 * A Handler built in a field initializer binds to the looper of the thread that constructs the
	 * Application, which is the main thread. Runnables posted to it therefore run on the UI
	 * thread.
	 */
	private Handler mSendContactInfoHandler = new Handler();
	private EContactInfoHandlerState mCurrentContactInfoHandlerState = EContactInfoHandlerState.eIdle;
	/**
	 * Throttles contact-list sends to at most one per 60 s window. When the timer fires in
	 * eWaitOverloadTimeout the window just closes back to eIdle. In
	 * eSendContactAfterWaitOverloadTimeout a send was held back, so the window is re-armed and
	 * that send happens now. Any other state does nothing.
	 */
	private Runnable SendContactInfoOverloadTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			boolean bSendContactInfo = false;
			// The whole state switch is inside this block, and the send decision is carried out of
			// it in bSendContactInfo.
			synchronized(mCurrentContactInfoHandlerState)
			{
				switch(mCurrentContactInfoHandlerState)
				{
					case eWaitOverloadTimeout:
						{
							mCurrentContactInfoHandlerState = EContactInfoHandlerState.eIdle;
						} break;
					case eSendContactAfterWaitOverloadTimeout:
						{
							mCurrentContactInfoHandlerState = EContactInfoHandlerState.eWaitOverloadTimeout;
							// 60 * 1000 = 60000 ms. Re-arming before the send means a request
							// arriving during this send is again held for a full window.
							mSendContactInfoHandler.postDelayed(SendContactInfoOverloadTimeoutRunnable, 60 * 1000);
							bSendContactInfo = true;
						} break;
					default:
						break;
				}
			}
			// Reload and the contact-list request run after the synchronized block, so the lock is
			// not held while contacts are reloaded.
			if(bSendContactInfo)
			{
				CAsyncContacts.Instance().Reload(ScydoApplication.this);
				IUserAccountGetContactList();
			}
		}
	};

	private Ringtone mRingtone = null;
	private Vibrator mVibrator = null;
	/**
	 * This handler runs on the main thread like mSendContactInfoHandler, so the ringtone loop
	 * never overlaps itself.
	 */
	private Handler mLoopHandler = new Handler();
	// Restarts the ringtone every 500 ms for as long as one is set.
	private final Runnable mRingtoneLoper = new Runnable()
	{
		@Override
		public void run()
		{
			if(mRingtone != null)
			{
				if(!mRingtone.isPlaying())
					mRingtone.play();
				// The runnable reposts itself every 500 ms while mRingtone is non-null. Setting
				// mRingtone to null ends the loop at the next tick without removing the callback.
				// A stopped ringtone is restarted on each tick.
				mLoopHandler.postDelayed(mRingtoneLoper, 500);
			}
		}
	};
	/**
	 * Stream 0 is AudioManager.STREAM_VOICE_CALL and 100 is ToneGenerator.MAX_VOLUME. All four
	 * generators are created when the Application object is constructed and live as long as the
	 * process.
	 */
	private ToneGenerator mRingBackToneGenerator = new ToneGenerator(0, 100);
	private ToneGenerator mBusyToneGenerator = new ToneGenerator(0, 100);
	private ToneGenerator mEndToneGenerator = new ToneGenerator(0, 100);
	private ToneGenerator mErrorToneGenerator = new ToneGenerator(0, 100);
	/**
	 * Vector synchronizes each method on its own, but a check followed by an add is two separate
	 * locked steps.
	 */
	Vector<Integer> mRunningQuery = new Vector<Integer>();
	private String mShowConversationOtherParty = null;
	private boolean mShowConversationWhenLoggedOn = false;
	private boolean mShowForNotification = false;
	int[] refArrOpenWebsite = null;

}
