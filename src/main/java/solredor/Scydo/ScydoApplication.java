/*
 * Acts as the Android Application object between a VoIP engine and the platform. It implements the
 * engine's callback interfaces, serves them with Android services (async sockets, DNS, settings
 * stores, the call log, notifications, tones, audio) and passes socket, DNS, web and database
 * results back to the engine's singletons. onCreate calls Start, which runs Init to load settings,
 * register listeners and initialize the engine once; Stop and Exit undo that. State machines for
 * the outgoing VoIP call, the P2P session, account creation, tabs and contact uploads live here,
 * and most of their changes go out as broadcast intents for activities. The user's logon state
 * gates calls, chat and tabs.
 */
package solredor.Scydo;
import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.Chat.Storage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;
import GarleLin.WakeUp.IWakeUp;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.CDns;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.Media.CMicSpeaker;
import shared.Media.PhoneSpecific;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettingFactory;
import shared.MobileVoip.MobileSettings;
import shared.MobileVoip.VCCBError;
import shared.QuickAction.QuickActionResource;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

import solredor.Scydo.EventDbs.EventType;

/**
 * One instance per process. It passes itself as the callback for every interface it implements, so
 * engine requests, async socket and DNS results and chat database results all land on this object.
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

	/**
	 * Notification id used to post and cancel the single ongoing call notification;
	 * CancelNotification at start removes it along with all others.
	 */
	private static final int SCYDO_CALL_ID = 2;

	/**
	 * The broadcast actions and extra keys below form the contract with activities: each setter
	 * sends an Intent whose action is a BROADCASTID_ string and whose extras use the VALUE_ keys.
	 * Several senders spell the string literal instead of naming the constant, so a changed value
	 * must be changed at both places.
	 */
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
	 * Sentinel passed to setCurrentCallState when there is no end cause; the broadcast then has no
	 * CURRENT_END_CAUSE extra and mEndCause keeps its last value.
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
	 * States of the P2P session machine driven by onP2PEvent. The getId values are what the P2P
	 * broadcast carries in P2P_FROM_STATE and P2P_TO_STATE.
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
		 * Maps a broadcast id back to a state; any id outside 0..5 throws
		 * InvalidParameterException.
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

	/**
	 * Kind of call in progress. The id goes out as CURRENT_CALLTYPE in call state broadcasts, P2P
	 * broadcasts and the call activity intent; None is the starting value.
	 */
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
		 * Only 0..3 are accepted; any other id throws InvalidParameterException.
		 */
		public static ECallType parse(int id) {
			ECallType type;
			switch(id) {
				case 0: type = P2PIncoming; break;
				case 1: type = P2POutgoing; break;
				case 2: type = VoIPOut; break;
				case 3: type = None; break;
				default: throw new InvalidParameterException();
			}
			return type;
		}
	}

// end ===== Rendezvous
	
	public static final String VALUE_CREATION_FROM_STATE = "solredor.Scydo.Value.CREATION_FROM_STATE";
	public static final String VALUE_CREATION_TO_STATE = "solredor.Scydo.Value.CREATION_TO_STATE";

	public static final String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "solredor.Scydo.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";

	/**
	 * States of account creation kept by onCreationEvent. setCreationState broadcasts both the old
	 * and the new id, and Created has no outgoing transition.
	 */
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
	
	/**
	 * Lifecycle of the engine layer as set by Start and Stop; each change is logged and broadcast
	 * through setVCCBState.
	 */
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

	/**
	 * Transport kinds for the async connection interfaces this class implements. Remembered per
	 * reference so that send and cancel reach the singleton that owns the connection.
	 */
	enum EConnectionType
	{
		eTcp,
		eUdp,
		eSsl
	};

	/**
	 * Network kind kept in m_eInternetConnectionType. Init seeds it from the active network,
	 * ConnectionMonitor updates it, and IUserAccountGetConnectionType maps it to the engine's own
	 * ids.
	 */
	public enum EInternetConnectionType
	{
	    Wifi(0),
	    Mobile(1),
	    None(2);

		private final int id;

		EInternetConnectionType(int id) { this.id = id; }

		public int getId() { return id; }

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

	/**
	 * Key in the general settings group, stored as 1 or 0 by setGeneralSetting(String, boolean).
	 */
	private static final String SETTING_SCYDO_ONLY = "ScydoOnly";

	/**
	 * Database communication
	 */
	public AppChatControl mChatControl;
	/**
	 * Chat database. IStorage requests go to it with this object as callback, and its answers come
	 * back through the ChatDAO.Callback methods.
	 */
	private ChatDbs mChatDbs;
	/**
	 * Last end cause other than VALUE_NO_END_CAUSE given to setCurrentCallState; read by
	 * GetEndCause and IsEndCauseNoBalance.
	 */
	private int mEndCause;
	/**
	 * Caller name and number saved by IP2PIncommingSession for the call screen getters; the name
	 * is also written to the call log by IP2PCallStatistics.
	 */
	private String mIncomingName;
	private String mIncomingPhoneNumber;
	/**
	 * Engine reference of the current P2P session. StartCallSession and most P2P callbacks
	 * overwrite it, and EndSession, AcceptSession and RejectSession act on whatever value it
	 * holds.
	 */
	private int mP2PSessionSystemReference;
	/**
	 * Maps a client reference to its transport so Exit can cancel it through the right one.
	 * Transport type per iSystemReference. An entry is added by the Start*Connection methods and
	 * removed on cancel, on TCP and SSL close or error, and on UDP close. Send and cancel look up
	 * this map, so a reference without an entry is ignored.
	 */
	private HashMap<Integer, ScydoApplication.EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
	/**
	 * Set by Start and cleared by Stop; WakeUpScydoTabs, onReceivedRegistrationIdentifer and
	 * ApplicationGotFocus read it to tell whether the engine is running.
	 */
	private boolean mStarted = false;
	/**
	 * Live instance count per activity class, kept by OnActivityCreated and OnActivityDestroyed.
	 */
	private HashMap<Class<? extends Activity>, Integer> mActivityInstances = new HashMap<Class<? extends Activity>, Integer>();
	EVCCBState m_eVCCBState = EVCCBState.Unstarted;
	/**
	 * When true, StartCall and StartCallSession refuse to start a call. It is set on any user
	 * state other than LoggedOn and when ConnectionMonitor moves onto Wifi, and cleared only when
	 * the user state becomes LoggedOn.
	 */
	private boolean mBlockCallStart = false;
	/**
	 * Guards startVoipCommonCodebase so the engine is initialized once per Start; Exit clears it
	 * so a later Start initializes again.
	 */
	private boolean mVoipCommonCodebaseStarted = false;
	/**
	 * Engine reference of the VoIP-out call from the last successful StartCall; SendDTMF and
	 * StopCall use it.
	 */
	private int m_iCallSystemReference;
	/**
	 * Persistent setting groups created in Init: account data and device UUID, the proxy list, and
	 * engine configuration. They stay null until Init has run.
	 */
	private MobileSettings settingsUserAccount;
	private MobileSettings settingsProxyAddresses;
	private MobileSettings settingsConfigGeneral;
	private String m_sUserBalanceInformation;
	/**
	 * Single account object reused by getCurrentAccountInfo; every caller gets this same instance.
	 */
	private IUserAccount.UserAccountInfo m_cUserAccountInfo;
	/**
	 * Verification type from the engine, sent with the broadcast that enters Asking_Validate_Code.
	 */
	private int validationType;
	private boolean mPhoneBusy = false;
	/**
	 * Tracks the phone's own call state: ringing or off hook counts as busy, idle as not busy.
	 * IP2PIncommingSession turns down incoming sessions while busy.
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
			// Runs for every callback, even when the value did not change, so the busy broadcast
			// and log entry go out each time; any other state value keeps the previous flag.
			setPhoneBusy(mPhoneBusy);
			
			Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s",
					state,
					incomingNumber,
					Boolean.toString(mPhoneBusy));
		}
	};
	/**
	 * Whether mPhoneListener is registered; startPhoneListener sets it and Exit clears it.
	 */
	private boolean mListening = false;
	/**
	 * Lock for mTabState; getTabState and setTabState also hold this object's monitor.
	 */
	private Object mTabSync = new Object();
	/**
	 * Starting layout: Settings shown, Settings and Web enabled, and the service tabs History,
	 * Contacts, Numpad and Chat disabled until logon calls enableAllTabs.
	 */
	private TabState mTabState = new TabState(ETab.Settings, false, false, false, true, true, false);
	private String m_sSelectedPhoneNumber = "";
	private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;
	private ECreationState mCreationState = ECreationState.Idle;
	/**
	 * Whether the last new-code request succeeded (iResult 0); sent with the creation broadcast
	 * that leaves Wait_Request_New_Validate_Code_Result.
	 */
	private boolean newValidateCodeRequestResult = false;
	/**
	 * Registration flags, read as a pair by getRegistrationState under this object's monitor.
	 */
	private boolean mCreatingNewUserAccount = false;
	private boolean mCreateNewUserSuccess = false;
	private boolean mVerifying = false;
	/**
	 * Outgoing VoIP call state and call type; setCurrentCallState broadcasts the state together
	 * with the type.
	 */
	private ECallState m_eCurrentCallState = ECallState.Idle;
	private ECallType m_eCurrentCallType = ECallType.None;
	/**
	 * Cached symbol for the account currency; null or empty means it has not been found yet.
	 */
	private String mCurrencySymbol = null;
	/**
	 * Charge text for the current call, built by Charge and reset to empty by End and StopCall.
	 */
	String m_sCurrentCharge = "";
	/**
	 * Connectivity receiver registered in Init and unregistered in Exit.
	 */
	ConnectionMonitor mConnectionReceiver;
	EInternetConnectionType m_eInternetConnectionType;
	private TelephonyManager telephonyManager = null;
	/**
	 * Device number cached by IConfigurationStorageGetUniqueNr for the life of the process.
	 */
	private String sDeviceUniqueNr = null;
	/**
	 * Saved state per tab activity class, kept across activity recreation while the process lives.
	 */
	private HashMap<Class<? extends Activity>, Bundle> mScydoTabBundles = new HashMap<Class<? extends Activity>, Bundle>();
	/**
	 * Lock for mP2PState; onP2PEvent also holds this object's monitor while it moves between
	 * states.
	 */
	private final Object p2pSync = new Object();
	private EP2PState mP2PState = EP2PState.idle;
	/**
	 * Pending call log entry for a VoIP-out call that connected; written once the total charge
	 * arrives or the wait set by waitForCharge runs out.
	 */
	private PostponedVoipOutCallLog mPostponedCallLog = null;
	
	/**
	 * UI Tab Selection
	 *
	 */
	public enum ETab
	{
	    History(0),
	    Contacts(1),
	    Numpad(2),
	    Settings(3),
	    Web(4),
	    Chat(5);

	    /**
	     * Ids index the enabled-flags array in broadcastTabState, so they must stay 0..5 with no
	     * gaps.
	     */
	    private final int id;
	    ETab(int id) { this.id = id; }
	    public int getId() { return id; }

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

	/**
	 * VoIP-out call states. setCurrentCallState opens the call screen on entering Dialing and
	 * cancels the call notification when an active call goes to Ended or Idle; StartCall and
	 * StartCallSession accept only Idle or Ended.
	 */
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

	/**
	 * Timer thread for StopWaiting tasks; its tasks run off the main thread, which is why
	 * StopWaiting takes CLock.
	 */
	Timer mPostponedTimer = new Timer();
	/**
	 * Watches raw contacts; registered in Init and unregistered in Exit.
	 */
	PhoneContentObserver contentObserverPhone = new PhoneContentObserver();

	/**
	 * Created while the Application object is constructed, so it posts to the main thread's
	 * looper.
	 */
	private Handler mSendContactInfoHandler = new Handler();
	/**
	 * Throttle state for contact uploads, guarded by mContactInfoHandlerSync because
	 * PhoneContentObserver and the runnable below can run on different threads.
	 */
	private EContactInfoHandlerState mCurrentContactInfoHandlerState = EContactInfoHandlerState.eIdle;
	private final Object mContactInfoHandlerSync = new Object();
	/**
	 * Fires 60 seconds after an upload. Changes seen during the wait cause one full upload now and
	 * another 60 second wait; with no changes it returns to eIdle. Example: changes at 0 s, 10 s
	 * and 20 s give uploads at 0 s and 60 s, then eIdle at 120 s.
	 */
	private Runnable SendContactInfoOverloadTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			boolean bSendContactInfo = false;
			synchronized(mContactInfoHandlerSync)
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
							mSendContactInfoHandler.postDelayed(SendContactInfoOverloadTimeoutRunnable, 60 * 1000);
							bSendContactInfo = true;
						} break;
					default:
						break;
				}
			}
			// The upload runs after the lock is released, so the contacts reload and the engine
			// call do not hold it.
			if(bSendContactInfo)
			{
				CAsyncContacts.Instance().Reload(ScydoApplication.this);
				IUserAccountGetContactList();
			}
		}
	};

	/**
	 * Looked up once from the default ringtone and reused for later incoming sessions.
	 */
	private Ringtone mRingtone = null;
	private Vibrator mVibrator = null;
	private Handler mLoopHandler = new Handler();
	// Restarts the ringtone every 500 ms for as long as one is set.
	private final Runnable mRingtoneLoper = new Runnable()
	{
		@Override
		public void run()
		{
			// stopIncomingRingtone removes the pending run; since mRingtone is never set back to
			// null once found, that removal is what ends the loop.
			if(mRingtone != null)
			{
				if(!mRingtone.isPlaying())
					mRingtone.play();
				mLoopHandler.postDelayed(mRingtoneLoper, 500);
			}
		}
	};
	/**
	 * All four generators play on the voice call stream at full volume. They are created when the
	 * Application object is constructed and live as long as the process.
	 */
	private ToneGenerator mRingBackToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	private ToneGenerator mBusyToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	private ToneGenerator mEndToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	private ToneGenerator mErrorToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	/**
	 * Storage requests still waiting for a database answer, as boxed system references. Each
	 * IStorage request method adds its reference, each result callback removes it and forwards
	 * only if it was present, and IStorageCancel removes it so a late answer is dropped.
	 */
	Vector<Integer> mRunningQuery = new Vector<Integer>();
	/**
	 * A conversation to open once the user is logged on, set by ViewConversationUpdate and
	 * consumed in setCurrentUserState.
	 */
	private String mShowConversationOtherParty = null;
	private boolean mShowConversationWhenLoggedOn = false;
	private boolean mShowForNotification = false;
	/**
	 * Non-null while an auto-login URL request is pending; OpenWebsite uses it to refuse a second
	 * request and the result callback clears it.
	 */
	int[] refArrOpenWebsite = null;

    /**
     * Sets up the event log, the chat database and chat control before Start, because Start and
     * Init use them.
     */
    @Override
    public void onCreate()
    {
        Debug.Trace(this, "onCreate - ************** VCCBSERVICE IS CREATING **************");

        super.onCreate();

        // Hand the application's resource ids to the shared quick action library
        QuickActionResource.anim.rail = R.anim.rail;
        QuickActionResource.id.arrow_down = R.id.arrow_down;
        QuickActionResource.id.arrow_up = R.id.arrow_up;
        QuickActionResource.id.icon = R.id.icon;
        QuickActionResource.id.title = R.id.title;
        QuickActionResource.id.tracks = R.id.tracks;
        QuickActionResource.layout.action_item = R.layout.action_item;
        QuickActionResource.layout.quickaction =R.layout.quickaction;
        QuickActionResource.style.Animations_PopDownMenu= R.style.Animations_PopDownMenu;
        QuickActionResource.style.Animations_PopDownMenu_Center= R.style.Animations_PopDownMenu_Center;
        QuickActionResource.style.Animations_PopDownMenu_Left= R.style.Animations_PopDownMenu_Left;
        QuickActionResource.style.Animations_PopDownMenu_Right= R.style.Animations_PopDownMenu_Right;
        QuickActionResource.style.Animations_PopUpMenu= R.style.Animations_PopUpMenu;
        QuickActionResource.style.Animations_PopUpMenu_Center = R.style.Animations_PopUpMenu_Center;
        QuickActionResource.style.Animations_PopUpMenu_Left = R.style.Animations_PopUpMenu_Left;
        QuickActionResource.style.Animations_PopUpMenu_Right= R.style.Animations_PopUpMenu_Right;

        EventDbs.instance.Start (getApplicationContext());
        EventDbs.instance.Add (EventDbs.EventType.Application, "Application creation");

        Debug.Trace(this, "onCreate - ************** VCCBSERVICE WAS CREATED **************");

        // Created here rather than in Start, so they survive Stop and a later Start reuses them.
        mChatDbs = new ChatDbs (this);

        mChatControl = new AppChatControl(this);

        Start();
    }

	/**
	 * Returns true only when this call did the start and false when already started;
	 * WakeUpScydoTabs relies on that to choose between starting and a fast reconnect. Being
	 * synchronized, two callers cannot both run Init.
	 */
	synchronized public boolean Start()
	{
        boolean bOk;

		if (!mStarted)
		{
            bOk = true;

            Debug.Trace(this, "Start - ************** VCCBSERVICE IS STARTING **************");

            mChatDbs.Start ();

            EventDbs.instance.Start (getApplicationContext());

            // Clears notifications left from a previous run, including any ongoing call
            // notification.
            CancelNotification();

            CallLogResolver.instance.Start(getApplicationContext());

            // mStarted becomes true only after Init has finished; the Starting and Started
            // broadcasts bracket it.
            setVCCBState (EVCCBState.Starting);
			Init();
			mStarted = true;
            setVCCBState (EVCCBState.Started);

			Debug.Trace(this, "Start - ************** VCCBSERVICE WAS STARTED **************");
		}
		else
		    bOk = false;

        return bOk;
	}

    synchronized public boolean IsStarted() {return mStarted;}

	/**
	 * Undoes Start: call log resolver first, then Exit for listeners, receivers, engine and
	 * sockets, then the chat database. Does nothing when not started.
	 */
	public void Stop()
	{
		if (mStarted)
		{
            Debug.Trace(this, "Stop - ************** VCCBSERVICE IS STOPPING **************");
            setVCCBState (EVCCBState.Stopping);
            CallLogResolver.instance.Stop();
            {
                Exit();
            }
            mChatDbs.Stop ();
            Debug.Trace(this, "Stop - ************** VCCBSERVICE WAS STOPPED **************");
			mStarted = false;
            setVCCBState (EVCCBState.Stopped);
		}

	}

    /**
     * Called for wake-up pushes and for pushes without a type. Start returns false only when
     * already started, and that is the one case that issues the fast reconnect.
     */
    public void WakeUpScydoTabs()
    {
        Debug.Trace (this, "WakeUpScydoTabs - { { { { { { {{{{{{{{ W A K E - U P }}}}}}}} } } } } } }");

        // Already running: only ask for a fast reconnect
        if (!Start())
        {
            EventDbs.instance.Add (EventDbs.EventType.Connectivity, "FastReconnect issued");
            Connections.getInstance().SetFastReconnect();
        }
    }

    /**
     * Dispatches on the lower-cased type extra: wakeup, or a missing or empty type, wakes up;
     * alert shows AlertActivity; any other type is only logged. Example: type "Alert" with ask
     * "TRUE" shows the alert with ask true; with ask absent it is false.
     */
    public void HandlePushMessage (Intent intent)
    {
        String sType = intent.getStringExtra("type");
        String sInfo = intent.getStringExtra("info");

        EventDbs.instance.Add (EventDbs.EventType.C2DM, String.format("Push %s with %s", sType, sInfo));

        if (sType != null && !sType.contentEquals(""))
        {
            sType = sType.toLowerCase();

            if (sType.contentEquals("wakeup"))
                WakeUpScydoTabs();
            else if (sType.contentEquals("alert"))
            {
                String sAsk = intent.getStringExtra("ask");
                boolean bAsk = sAsk != null && sAsk.toLowerCase().contentEquals("true");
                alertUser (sInfo, bAsk);
            }
        }
        else
        {
            WakeUpScydoTabs();
        }
    }

    private void alertUser (String sInfo, boolean bAsk)
    {
        // Started from the application context, hence FLAG_ACTIVITY_NEW_TASK.
        Intent it = new Intent (this, AlertActivity.class);
        it.addFlags (android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags (android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        it.putExtra("info", sInfo);
        it.putExtra("ask", bAsk);
        startActivity(it);

    }

    /**
     * The token reaches the account singleton only while started; one arriving before Start is
     * logged and not passed on.
     */
    public void onReceivedRegistrationIdentifer (String sRegistrationId)
    {
        Debug.Trace (this, "onReceivedRegistrationIdentifer - SetPuskToken(%s)", sRegistrationId);

        EventDbs.instance.Add (EventDbs.EventType.C2DM, "RegId received");

        if (mStarted)
        {
            UserAccount.getInstance().SetPushToken(sRegistrationId);
        }
    }

    /**
     * Called by Stop. Tears down what Init set up, in order: contact throttle timer, contacts
     * observer, contact resolver, push receiver, call state listener, connectivity receiver,
     * engine, then each socket still recorded in the map.
     */
    public void Exit(){
    	Debug.Trace(this, "Exit - Begin");
    	

    	mSendContactInfoHandler.removeCallbacks(SendContactInfoOverloadTimeoutRunnable);
    	getContentResolver().unregisterContentObserver(contentObserverPhone);
        ContactResolver.instance.Stop();
        PushReceiver.instance.Cancel();
        // The call-state listener that Init started stops with them; Init starts it again.
        if (mListening)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        mListening = false;

        unregisterReceiver(mConnectionReceiver);
        // The engine exits first; the map walk after it cancels every socket still recorded and
        // empties the map under CLock.
        CGarleLin.getInstance().Exit();
       
        CLock.getInstance().myLock();
        try
        {
	        for(int iClientreference : m_cConnectionTypeMap.keySet())
	        {
	            EConnectionType eConnectionType = m_cConnectionTypeMap.get(iClientreference);
	            switch (eConnectionType)
	            {
	            case eTcp:
	                CAsyncTcp.Instance().Cancel(iClientreference);
	                break;
	            case eUdp:
	                CAsyncUdp.Instance().Cancel(iClientreference); 
	                break;
	            case eSsl:
	                CAsyncSsl.Instance().Cancel(iClientreference);
	                break;
	            }
	        }
	        
	        m_cConnectionTypeMap.clear();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        EventDbs.instance.Stop();
        // Lets the next Init initialize the engine again.
        mVoipCommonCodebaseStarted = false;
		Debug.Trace(this, "Exit - End");
    }

    /**
     * Counts live instances per activity class: the first creation stores 1 and each later one
     * adds 1.
     */
    public synchronized void OnActivityCreated(Class<? extends Activity> clsActivity)
    {
    	Integer iValue = new Integer(1);

    	if (mActivityInstances.containsKey(clsActivity))
    	{
    		iValue = mActivityInstances.get(clsActivity);
    		iValue++;
    	}
    	
    	mActivityInstances.put(clsActivity, iValue);
    	Debug.Trace(this, "^^^^^^^^^^^ ACTIVITY %s has %d instances ^^^^^^^^^^^", clsActivity, iValue);
    }

    /**
     * Decrements only classes already counted; an unknown class is left out of the map and traced
     * as 0.
     */
    public synchronized void OnActivityDestroyed(Class<? extends Activity> clsActivity)
    {
    	Integer iValue = 0;
    	
    	if (mActivityInstances.containsKey(clsActivity))
    	{
    		iValue = mActivityInstances.get(clsActivity);
    		iValue--;

    		mActivityInstances.put(clsActivity, iValue);
    	}

    	
    	Debug.Trace(this, "^^^^^^^^^^^ ACTIVITY %s has %d instances  ^^^^^^^^^^^", clsActivity, iValue);
    }

    public synchronized EVCCBState getVCCBState() {
    	return m_eVCCBState;
    }

    /**
     * Logs, stores and broadcasts the engine state; the literal action and key are the values of
     * BROADCASTID_VCCB_STATE and VALUE_CURRENT_VCCB_STATE.
     */
    private synchronized void setVCCBState(EVCCBState eCurrent) {
    	EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());
    	
    	m_eVCCBState = eCurrent;
    	Intent iIntent = new Intent("finerae.Scydo.Value.VCCB_STATE");
    	iIntent.putExtra("finerae.Scydo.Value.CURRENT_STATE", eCurrent.getId());
    	Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
    	sendBroadcast(iIntent);
    }

    public void setInternetConnectionType(EInternetConnectionType eInternetConnectionType) {
    	EventDbs.instance.Add(EventDbs.EventType.Connectivity, eInternetConnectionType.toString());
    	
    	m_eInternetConnectionType = eInternetConnectionType;
    }

    public EInternetConnectionType getInternetConnectionType() {
    	return m_eInternetConnectionType;
    }

    private void startVoipCommonCodebase()
    {
    	Debug.Trace(this, "StartVoipCommonCodebase - mVoipCommonCodebaseStarted=%s", Boolean.toString(mVoipCommonCodebaseStarted));
    	if (mVoipCommonCodebaseStarted == false)
    	{
    		// Passes this object for each of the ten callback slots, so every engine callback
    		// comes back here.
    		CGarleLin.getInstance().Init(this, this, this, this, this, this, this, this, this, this);
    		mVoipCommonCodebaseStarted = true;
    	}
    	else
    	{
    		Debug.Trace(this, "StartVoipCommonCodebase - VCCB was already started");
    	}
    }

    /**
     * Run by Start under its lock. The setting groups are created before the push receiver, which
     * takes the account settings, and before the engine, whose IConfigurationStorage callbacks
     * read them; the connection type is seeded before ConnectionMonitor starts updating it.
     */
    public void Init() {
    	CGarleLin.getInstance();
    	Debug.Trace(this, "Init START");
        CAsyncContacts.Instance().ContactsQuery(null, this);
    	
        settingsUserAccount = MobileSettingFactory.Create("ScydoAccount", this);
        settingsProxyAddresses = MobileSettingFactory.Create("ScydoProxies", this);
        settingsConfigGeneral = MobileSettingFactory.Create("ScydoVCCB", this);

		PushReceiver.instance.Init(this,settingsUserAccount);
        ContactResolver.instance.Start(this);
        
        startPhoneListener();
        startVoipCommonCodebase();

    	ConnectivityManager conn_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
    	
    	// No active network, or one not connected, gives None; any connected type other than Wifi
    	// counts as Mobile.
    	if ((network_info != null) && (network_info.isConnected()) == true)
    	{
    		int iType = network_info.getType();
    		if (iType == ConnectivityManager.TYPE_WIFI)
    		{
    			setInternetConnectionType(EInternetConnectionType.Wifi);
    		}
    		else
    		{
    			setInternetConnectionType(EInternetConnectionType.Mobile);
    		}
    	}
    	else
    	{
    		setInternetConnectionType(EInternetConnectionType.None);
    	}

    	mConnectionReceiver = new ConnectionMonitor();
    	IntentFilter aFilter = new IntentFilter(); 
    	aFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mConnectionReceiver, aFilter);

        getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contentObserverPhone);

		Debug.Trace(this, "Init EINDE");
    }

    /**
     * Removes every notification this app posted, not only the call one.
     */
    void CancelNotification()
    {
    	String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
    	mNotificationManager.cancelAll();
    }

	public boolean GetPhoneBusy()
	{
		return mPhoneBusy;
	}

    /**
     * Stores and broadcasts the flag on every call, whether or not it changed.
     */
    private void setPhoneBusy(boolean busy) {
    	Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
    	EventDbs.instance.Add(EventDbs.EventType.Phone, busy? "Phone is busy" : "Phone is not busy");
    	
    	mPhoneBusy = busy;
		
		Intent iIntent = new Intent("finerae.Scydo.Value.PHONE_BUSY");
		iIntent.putExtra("finerae.Scydo.Value.PHONE_BUSY", busy);
	    sendBroadcast(iIntent);
    }

    /**
     * Registers once; mListening keeps a second call from adding the listener twice. A failure is
     * traced and leaves mListening false, so a later Init tries again.
     */
    private void startPhoneListener() {
		try {
			if (mListening == false) {
				TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				tMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				mListening = true;
			}
		} catch (Throwable t) {
			Debug.Trace(this, "startPhoneListener - Throwable caught: %s ", t.toString());
		}
    }

	/**
	 * Returns a copy, so callers cannot change the shared state without going through the setters.
	 */
	public synchronized TabState getTabState() {
		synchronized(mTabSync) {
			return new TabState(mTabState);
		}
	}

	/**
	 * Keeps the caller's object itself, not a copy, so later changes the caller makes to it alter
	 * the shared state without a broadcast.
	 */
	public synchronized void setTabState(TabState tabState) {
		synchronized(mTabSync) {
			mTabState = tabState;
			
			broadcastTabState(mTabState);
		}
	}

	/**
	 * Sends the current tab id and one enabled flag per tab, indexed by tab id: for example ab[2]
	 * holds NumpadEnabled. The array length follows ETab.values(), so a new tab needs a matching
	 * line here.
	 */
	private void broadcastTabState(TabState tabState) {
		Intent iIntent = new Intent("finerae.Scydo.Value.TABS_STATE");
		iIntent.putExtra("finerae.Scydo.Value.CURRENT_TAB", tabState.currentTab.getId());
		
		boolean ab[] = new boolean[ETab.values().length];
		ab[ETab.Contacts.getId()] = tabState.ContactsEnabled;
		ab[ETab.History.getId()] = tabState.HistoryEnabled;
		ab[ETab.Numpad.getId()] = tabState.NumpadEnabled;
		ab[ETab.Settings.getId()] = tabState.SettingsEnabled;
		ab[ETab.Web.getId()] = tabState.WebEnabled;
		ab[ETab.Chat.getId()] = tabState.ChatEnabled;
		iIntent.putExtra("finerae.Scydo.Value.TABS_STATE", ab);
		
		Debug.Trace(this, "broadcastTabState - tabState=%s, intent=%s", tabState, iIntent);
		
		sendBroadcast(iIntent);
	}

	/**
	 * Enables all tabs and switches to the numpad, when any tab was disabled.
	 */
	public void enableAllTabs() {
		// With every tab already enabled the current tab is left alone and nothing is sent, so a
		// repeated logon does not jump back to the numpad.
		synchronized(mTabSync) {
			Debug.Trace(this, "enableAllTabs");
			if ((mTabState.ContactsEnabled == false) || (mTabState.HistoryEnabled == false) || (mTabState.NumpadEnabled == false) 
					|| (mTabState.SettingsEnabled == false) || (mTabState.WebEnabled == false) || (mTabState.ChatEnabled == false)) {
				mTabState.currentTab = ETab.Numpad;
				mTabState.ContactsEnabled = true;
				mTabState.HistoryEnabled = true;
				mTabState.NumpadEnabled = true;
				mTabState.SettingsEnabled = true;
				mTabState.WebEnabled = true;
				mTabState.ChatEnabled = true;
				
				broadcastTabState(mTabState);
			}
		}		
	}

	/**
	 * Run on logoff: keeps Settings and Web usable, shows Settings and broadcasts; skipped when
	 * the four service tabs are already disabled.
	 */
	public void disableAllServiceTabs() {
		synchronized(mTabSync) {
			Debug.Trace(this, "disableAllServiceTabs");
			
			if ((mTabState.ChatEnabled == true) || (mTabState.ContactsEnabled == true) || (mTabState.HistoryEnabled == true) || (mTabState.NumpadEnabled == true)) {
				mTabState.currentTab = ETab.Settings;
				mTabState.ChatEnabled = false;
				mTabState.ContactsEnabled = false;
				mTabState.HistoryEnabled = false;
				mTabState.NumpadEnabled = false;
				mTabState.SettingsEnabled = true;
				mTabState.WebEnabled = true;
				
				broadcastTabState(mTabState);
			}
		}
	}

	/**
	 * Records the tab the user chose without a broadcast; ETab.parse throws for an index outside
	 * 0..5.
	 */
	public void setCurrentTab(int tabIndex) {
		synchronized(mTabSync) {
			mTabState.currentTab = ETab.parse(tabIndex);
		}
	}

	/**
	 * Switches to the numpad only when it is enabled, and tells the caller whether it did.
	 */
	public boolean tryToSwitchToDailer() {
		synchronized(mTabSync) {
			boolean result = false;
			if (mTabState.NumpadEnabled == true) {
				mTabState.currentTab = ETab.Numpad;
				broadcastTabState(mTabState);
				result = true;
			}
			
			return result;
		}
	}

	/**
	 * Same for the chat tab; startConversationView opens a conversation only when this succeeds.
	 */
	public boolean tryToSwitchToChat() {
		synchronized(mTabSync) {
			boolean result = false;
			if (mTabState.ChatEnabled == true) {
				mTabState.currentTab = ETab.Chat;
				broadcastTabState(mTabState);
				result = true;
			}
			
			return result;
		}
	}

    public String getSelectedPhoneNumber()
    {
    	return m_sSelectedPhoneNumber;
    }

    /**
     * Stores and broadcasts the number; setCurrentCallState reads it when a VoIP-out call starts
     * dialing, so StartCall sets it first.
     */
    public void setSelectedPhoneNumber(String sSelectedPhoneNumber)
    {
    	m_sSelectedPhoneNumber = sSelectedPhoneNumber;

    	Intent iIntent = new Intent("solredor.Scydo.BroadCastId.SELECTED_PHONENUMBER");
    	iIntent.putExtra("solredor.Scydo.Value.SELECTED_PHONENUMBER", m_sSelectedPhoneNumber);
    	sendBroadcast(iIntent);
    }

    public IUserAccount.UserState getCurrentUserState() {
    	return m_eCurrentUserState;
    }

    /**
     * Called with each logon result. Disconnected first resets any account creation in progress.
     * The new state and error are broadcast before the side effects: LoggedOn unblocks calls,
     * starts chat, enables tabs and opens a deferred conversation; any other state blocks calls,
     * stops chat, returns the call and P2P machines to idle, disables the service tabs and clears
     * the balance.
     */
    public void setCurrentUserState(IUserAccount.UserState eCurrentUserState, int iVCCBError, String sVCCBError) {
    	EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());
    	
    	Log.i("Scydo", String.format("User is %s", eCurrentUserState));
    	if(eCurrentUserState==IUserAccount.UserState.Disconnected) {
    		onCreationEvent(ECreationEvent.disconnected);
    	}    	
    	m_eCurrentUserState = eCurrentUserState;
		Intent iIntent = new Intent("solredor.Scydo.BroadCastId.CURRENT_USER_STATE");
		iIntent.putExtra("solredor.Scydo.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
		iIntent.putExtra("solredor.Scydo.Value.VCCB_ERROR_NUMBER", iVCCBError);
		iIntent.putExtra("solredor.Scydo.Value.VCCB_ERROR_STRING", sVCCBError);
		sendBroadcast(iIntent);
		
    	if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
    		// Drops a VoIP-out entry from before this logon, so neither a pending timer nor a late
    		// charge can write it.
    		clearPostponedCallLog();
    		mChatControl.Start();
    		enableAllTabs();
        	mBlockCallStart = false;
        	
        	// Consumes the request that ViewConversationUpdate saved while the user was logged
        	// off.
        	if (mShowConversationWhenLoggedOn != false) {
        		startConversationView(mShowConversationOtherParty, mShowForNotification);
        		mShowConversationOtherParty = null;
        		mShowConversationWhenLoggedOn = false;
        		mShowForNotification = false;
        	}
    	} else {
    		mChatControl.Stop();
    		
    		mBlockCallStart = true;
    		// The resets run only from non-idle states, so a repeated logoff sends no extra call
    		// or P2P broadcasts.
    		if (m_eCurrentCallState != ECallState.Idle) {
    			setCurrentCallState(ECallState.Idle);
    		}
    		if (mP2PState != EP2PState.idle) {
    			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
    		}
    		disableAllServiceTabs();
    		setCurrentUserBalanceInformation("");
    	}
    }

	/**
	 * Fills the shared account object under CLock: the account with country first, then without.
	 * When both fail the name, password and number are blanked so callers see no account. The same
	 * object is returned to every caller.
	 */
	public IUserAccount.UserAccountInfo getCurrentAccountInfo() {
		CLock.getInstance().myLock();
		try {
			if (m_cUserAccountInfo == null) {
				m_cUserAccountInfo = new IUserAccount.UserAccountInfo();
			}
	    	int iResult = UserAccount.getInstance().GetUserAccountWithCountry(m_cUserAccountInfo);
	    	if (iResult != 0) {
	    		iResult = UserAccount.getInstance().GetUserAccount(m_cUserAccountInfo);
	    		// Force no userinfo to be returned when there was an error.
	    		if (iResult != 0) {
	    			EventDbs.instance.Add(EventDbs.EventType.User, "No valid account present");
	    			Log.i("Scydo", "No valid user account present");
	    			m_cUserAccountInfo.sUserName = "";
	    			m_cUserAccountInfo.sPassword = "";
	    			m_cUserAccountInfo.mPhoneNumber = null;
	    		}
	    	} else {
	    		EventDbs.instance.Add(EventDbs.EventType.User, String.format("User account: %s", m_cUserAccountInfo));
	    	}
		} finally {
			CLock.getInstance().myUnlock();
		}

    	return m_cUserAccountInfo;
    }

    /**
     * A non-zero result only shows a toast; the stored account is not read back here.
     */
    public void SetChangedUserAccount(String sUsername, String sPassword, int isoCountry) {
    	EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);
    	Debug.Trace(this, "SetChangedUserAccount - sUsername=%s, isoCountry=%d", sUsername, isoCountry);
        int nError = UserAccount.getInstance().SetUserAccountWithCountry(sUsername, sPassword, isoCountry);
        if (nError != 0)
        {
        	PopupToast("Failed to change user due to an internel system error.", 1000);
        }
    }

    /**
     * Logs in with the stored user name from getCurrentAccountInfo; a failure to start is only
     * traced here.
     */
    public void StartSignIn() {
    	EventDbs.instance.Add(EventDbs.EventType.User, "StartSignIn");
    	Debug.Trace(this, "StartSignIn");
    	int nError = UserAccount.getInstance().StartLogin(getCurrentAccountInfo().sUserName);
    	if (nError != 0)
    	{
    		Debug.Trace(this, "StartLogin failed");
    	}
    }

    public void SignOut() {
		Debug.Trace(this, "SignOut");
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "SignOut requested");
    	UserAccount.getInstance().LogOff();
    }

    public ECreationState getCreationState() {
    	return mCreationState;
    }

    /**
     * Broadcasts the from and to ids. VALIDATION_TYPE is added only when entering
     * Asking_Validate_Code, and the new-code result only when that entry comes from
     * Wait_Request_New_Validate_Code_Result, so validationType and newValidateCodeRequestResult
     * must be set before the event that causes the move.
     */
    public void setCreationState(ECreationState creationState) {
    	EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
    	
    	ECreationState oldState = mCreationState;
    	mCreationState = creationState;
		Intent iIntent = new Intent("solredor.Scydo.BroadCastId.CREATION");
		iIntent.putExtra("solredor.Scydo.Value.CREATION_TO_STATE", creationState.getId());
		iIntent.putExtra("solredor.Scydo.Value.CREATION_FROM_STATE", oldState.getId());
		if (creationState == ECreationState.Asking_Validate_Code) {
			iIntent.putExtra("solredor.Scydo.Value.VALIDATION_TYPE", validationType);
		}
		if (oldState == ECreationState.Wait_Request_New_Validate_Code_Result) {
			if (creationState == ECreationState.Asking_Validate_Code) {
				iIntent.putExtra("solredor.Scydo.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeRequestResult);
			}
		}
		
		Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);
		sendBroadcast(iIntent);
    }

    /**
     * Account creation state machine; events not listed for the current state are ignored with no
     * broadcast. Example: Idle with create_requested goes to Creating, ask_validation to
     * Asking_Validate_Code, validation_requested to Validating, validation_wrong back to
     * Asking_Validate_Code, and validation_ok to Created, which then ignores every event.
     */
    public synchronized void onCreationEvent(ECreationEvent creationEvent) {
        Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);

        switch (mCreationState) {
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(ECreationState.Creating);
                        break;
                }
                break;
            case Creating:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                        setCreationState(ECreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                }
                break;
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                    case validation_cancelled:
                        setCreationState(ECreationState.Idle);
                        break;
                    case validation_requested:
                        setCreationState(ECreationState.Validating);
                        break;
                    case request_new_validate_code:
                        setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                }
                break;
            // While waiting for a new code, disconnect and failure events are ignored; only the
            // result moves back to Asking_Validate_Code.
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    case request_new_validate_code_result:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                }
                break;
            case Validating:
                switch (creationEvent) {
                    case disconnected:
                        setCreationState(ECreationState.Idle);
                        break;
                    case validation_ok:
                        setCreationState(ECreationState.Created);
                        break;
                    case validation_wrong:
                        setCreationState(ECreationState.Asking_Validate_Code);
                        break;
                }
                break;
        }
    }

    /**
     * Reads both flags under this object's monitor so they come from the same setRegistrationState
     * call.
     */
    public IUserAccount.RegistrationResult getRegistrationState() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();

        synchronized (this) {
            result.mCreating = mCreatingNewUserAccount;
            result.mSuccess = mCreateNewUserSuccess;
        }
        return result;
    }

    public void setRegistrationSuccess() {
        setRegistrationState(false, true, 0);
    }

    public void setRegistrationFailure(int error) {
        setRegistrationState(false, false, error);
    }

    /**
     * Broadcasts the result flag, the creating flag and the error code; callers pass error 0 when
     * there is none.
     */
    public void setRegistrationState(boolean creating, boolean success, int error) {
        synchronized (this) {
            mCreatingNewUserAccount = creating;
            mCreateNewUserSuccess = success;
        }

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);

        sendBroadcast(iIntent);
    }

    public void ValidationCancelled() {
        onCreationEvent(ECreationEvent.validation_cancelled);
    }

    public boolean getVerifyingState() {
        return mVerifying;
    }

    public void setVerifyingState(boolean verifying) {
        mVerifying = verifying;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.VERIFICATION");
        iIntent.putExtra("solredor.Scydo.Value.VERIFICATION_STATE", verifying);

        sendBroadcast(iIntent);
    }

    public ECallState getCurrentCallState() {
        return m_eCurrentCallState;
    }

    public int GetEndCause() {
        return mEndCause;
    }

    public boolean IsEndCauseNoBalance() {
        // end cause 7: no balance left
        return mEndCause == 7;
    }

    /**
     * Entering Dialing from any other state opens the call screen for m_sSelectedPhoneNumber;
     * moving from Dialing, Ringing or Connected to Ended or Idle cancels the call notification.
     * The broadcast carries state, selected number and call type, plus the end cause unless it is
     * VALUE_NO_END_CAUSE. Example: End with cause 2 sends Ended with CURRENT_END_CAUSE 2 and keeps
     * 2 in mEndCause.
     */
    public void setCurrentCallState(ECallState eCurrentCallState, int endCause) {
        Debug.Trace(this,
                "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********",
                m_eCurrentCallState, eCurrentCallState, endCause);

        Log.i("Scydo", String.format("Call is %s", eCurrentCallState));
        EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Call is " + eCurrentCallState.toString());

        if (m_eCurrentCallState != ECallState.Dialing && eCurrentCallState == ECallState.Dialing) {
            startVoipOutgoingCall(m_sSelectedPhoneNumber);
        }

        if ((eCurrentCallState == ECallState.Ended || eCurrentCallState == ECallState.Idle)
                && m_eCurrentCallState != ECallState.Ended && m_eCurrentCallState != ECallState.Idle) {
            cancelCallNotification();
        }

        // Stored only after the checks above, because they compare against the previous state.
        m_eCurrentCallState = eCurrentCallState;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE");
        iIntent.putExtra("solredor.Scydo.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());
        iIntent.putExtra("solredor.Scydo.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
        iIntent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", getCurrentCallType().getId());

        if (endCause != VALUE_NO_END_CAUSE) {
            iIntent.putExtra("solredor.Scydo.Value.CURRENT_END_CAUSE", endCause);
            mEndCause = endCause;
        }
        Debug.Trace(this, "SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        sendBroadcast(iIntent);
    }

    public void setCurrentCallState(ECallState eCurrentCallState) {
        setCurrentCallState(eCurrentCallState, VALUE_NO_END_CAUSE);
    }

    public ECallType getCurrentCallType() {
        return m_eCurrentCallType;
    }

    public void setCurrentCallType(ECallType eCurrentCallType) {
        m_eCurrentCallType = eCurrentCallType;
    }

    public String getUserBalanceInformation() {
        return m_sUserBalanceInformation;
    }

    /**
     * Broadcasts even an empty string, which setCurrentUserState uses to clear the balance on
     * logoff.
     */
    public void setCurrentUserBalanceInformation(String sUserBalanceInformation) {
        m_sUserBalanceInformation = sUserBalanceInformation;

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION");
        iIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);

        sendBroadcast(iIntent);
    }

    /**
     * One settings group per well-known server name, cached by MobileSettingFactory.
     */
    private MobileSettings getWellKnownServerSetting(String server) {
        return MobileSettingFactory.GetCachedGroupSettings("MobileVoipWellKnowns", server, this);
    }

    /**
     * Starts a VoIP-out call under CLock. It is refused with a toast while calls are blocked,
     * while a P2P session is not idle, or while the call state is anything but Idle or Ended. On
     * success the engine reference is kept and the type is set before Dialing, so the Dialing
     * broadcast carries VoIPOut.
     */
    public void StartCall(String sPhoneNumber) {
        CLock.getInstance().myLock();
        try {
            if (mBlockCallStart) {
                PopupToast("Call failed. Please wait and try again.", 3000);
                return;
            }

            if (mP2PState != EP2PState.idle
                    || m_eCurrentCallState != ECallState.Idle && m_eCurrentCallState != ECallState.Ended) {
                    PopupToast("You can not start a new call when there is already a call active.", 3000);
                    EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
                return;
            }

            int[] iReference = new int[1];

            // Set before the engine call because entering Dialing opens the call screen with this
            // number.
            setSelectedPhoneNumber(sPhoneNumber);

            if (CallControl.getInstance().StartCall(iReference, sPhoneNumber) == 0) {
                m_iCallSystemReference = iReference[0];
                setCurrentCallType(ECallType.VoIPOut);
                setCurrentCallState(ECallState.Dialing);
            } else {
                PopupToast("Call failed. Please try again.", 3000);

                Debug.Trace(this, "StartCall - FAILED");
                Log.e("VPO", "StartCall failed");
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Uses the reference from the last successful StartCall.
     */
    public void SendDTMF(String sDtmf) {
        Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
        CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
    }

    /**
     * Starts the pending call log entry with the connect time and selected number; TotalCharge or
     * the timer from waitForCharge writes it.
     */
    public void Connected(int iSystemReference) {
        Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");
        setCurrentCallState(ECallState.Connected);

        addPostponedCallLog(new Date(), getSelectedPhoneNumber());
    }

    /**
     * Engine end of a VoIP-out call: clears the charge text, plays the busy or end tone, moves to
     * Ended with the cause, then gives TotalCharge two seconds to complete the call log entry.
     */
    public void End(int iSystemReference, int iEndCause) {
        Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);

        m_sCurrentCharge = "";
        // end cause 2: busy
        if (iEndCause == 2) {
            startBusyTone();
        } else {
            startEndTone();
        }

        setCurrentCallState(ECallState.Ended, iEndCause);

        waitForCharge();
    }

    public void Ringing(int iSystemReference) {
        Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");
        setCurrentCallState(ECallState.Ringing);
    }

    /**
     * Writes the pending call log entry with charge and duration if one is still waiting; with
     * none pending only a trace is written.
     */
    public void TotalCharge(int iSystemReference, long lChargeMicroCents, int iDurationMs) {

        Debug.Trace(this, "TotalCharge - iSystemReference=%d, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference,
                lChargeMicroCents, iDurationMs);
        EventDbs.instance.Add(EventDbs.EventType.VCCB,
                String.format("TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
        processPostponedCallLog(lChargeMicroCents, iDurationMs);
    }

    /**
     * The public form takes CLock; Charge calls the private form directly.
     */
    public String GetCurrencySymbol() {
        CLock.getInstance().myLock();
        try {
            return getCurrencySymbol();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps EUR, GBP and USD case-insensitively. Any other code caches an empty string, which the
     * length check treats as not cached, so the account is asked again on the next call.
     */
    private String getCurrencySymbol() {
        if (mCurrencySymbol == null || mCurrencySymbol.length() == 0) {
            String sCurrency = UserAccount.getInstance().GetCurrency();
            Debug.Trace(this, "GetCurrency = %s", sCurrency);
            if (sCurrency.compareToIgnoreCase("EUR") == 0) {
                mCurrencySymbol = "€";
            } else if (sCurrency.compareToIgnoreCase("GBP") == 0) {
                mCurrencySymbol = "£";
            } else if (sCurrency.compareToIgnoreCase("USD") == 0) {
                mCurrencySymbol = "$";
            } else {
                mCurrencySymbol = "";
            }
        }
        return mCurrencySymbol;
    }

    public String getCurrentCharge() {
        return m_sCurrentCharge;
    }

    /**
     * Builds the charge text by dividing each amount by 1,000,000 and broadcasts it; both zero
     * gives the free text. Example: lSetupCharge 100000 and lTariff 25000 give 0.10 and 0.025, so
     * with EUR the text is "€0.025 / minute (Connection fee: €0.10)".
     */
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {

        Debug.Trace(this,
                "ICharge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d",
                iSystemReference, lSetupCharge, lTariff, iTariffInterval);
        EventDbs.instance.Add(EventDbs.EventType.VoipOut, String.format(
                "IChargeInfoSuccess - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d",
                iSystemReference, lSetupCharge, lTariff, iTariffInterval));

        if (lSetupCharge == 0 && lTariff == 0) {
            m_sCurrentCharge = "This call is FREE";
        } else {
            final String sCurrencySymbol = getCurrencySymbol();
            String sCharge = null;
            String sTariff = null;
            String sSetupCharge = null;
            if (lSetupCharge != 0) {
                double dblSetupCharge = ((double) lSetupCharge) / 1000000;
                // The pattern keeps at least two and at most five decimals, so 1234567 becomes
                // 1.23457. DecimalFormat uses the default locale's separator and rounds half-even.
                DecimalFormat dec = new DecimalFormat("0.00###");
                sSetupCharge = dec.format(dblSetupCharge);
            }
            if (lTariff != 0) {
                double dblTariff = ((double) lTariff) / 1000000;
                DecimalFormat dec = new DecimalFormat("0.00###");
                sTariff = dec.format(dblTariff);
                sCharge = String.format("%s / minute", sTariff);
            }

            // With only a tariff the text is "€0.025 / minute"; with only a setup charge it is
            // "€0.10 per call".
            if (sSetupCharge != null && sTariff != null) {
                m_sCurrentCharge = String.format("%s%s (Connection fee: %s%s)", sCurrencySymbol,
                        sCharge, sCurrencySymbol, sSetupCharge);
            } else if (sSetupCharge == null && sTariff != null) {
                m_sCurrentCharge = String.format("%s%s", sCurrencySymbol, sCharge);
            } else if (sSetupCharge != null && sTariff == null) {
                m_sCurrentCharge = String.format("%s%s per call", sCurrencySymbol, sSetupCharge);
            } else {
                m_sCurrentCharge = "";
            }

        }

        Intent iIntent = new Intent("finerae.Scydo.BroadcastId.CHARGE");
        iIntent.putExtra("solredor.Scydo.Value.CHARGE", m_sCurrentCharge);

        sendBroadcast(iIntent);
    }

    /**
     * User hangup: asks the engine to end the call, and only on success moves to Idle with the end
     * tone. The charge text is cleared and the charge wait starts either way.
     */
    public void StopCall() {
        EventDbs.instance.Add(EventDbs.EventType.VoipOut, "User ends call");
        int result = CallControl.getInstance().EndCall(m_iCallSystemReference);
        m_sCurrentCharge = "";
        if (result == 0) {
            setCurrentCallState(ECallState.Idle);
            startEndTone();
        } else {
            Log.e("VPO", "StopCall failed, result=" + result);
        }
        waitForCharge();
    }

    /**
     * Keeps the low 32 bits of the epoch milliseconds, so the value wraps and can be negative.
     */
    public int IConfigurationStorageGetMsTimestamp() {
        return (int) new Date().getTime();
    }

    public Language IConfigurationStorageGetLanguage() {
        return Language.EN;
    }

    /**
     * Fills fixed application fields, then takes major and minor from the package version name.
     * Example: "2.5.13" gives iMajor 2 and iMinor 5, the third token is skipped and iBuild stays
     * 0. A missing package keeps the defaults 1.0.
     */
    public void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo) {
        cApplicationInfo.eApplicationType = IConfigurationStorage.ApplicationType.ViberClone;
        cApplicationInfo.ePlatform = IConfigurationStorage.Platform.platformAndroid;
        cApplicationInfo.sApplicationDescription = "Android Scydo";
        cApplicationInfo.iBuild = 0;
        cApplicationInfo.iMinor = 0;
        cApplicationInfo.iMajor = 1;
        try {
            String sPackage = getPackageName();
            String sVersion = getPackageManager().getPackageInfo(sPackage, 0).versionName;
            StringTokenizer st = new StringTokenizer(sVersion, ".");
            int iCnt = 0;
            while (st.hasMoreTokens()) {
                switch (iCnt) {
                    case 0:
                        cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
                        break;
                    case 1:
                        cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
                        break;
                    default:
                        st.nextToken();
                        break;
                }
                iCnt++;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A zero-length key selects the plain read, any other key the keyed read. When the setting is
     * absent it returns false and leaves cSetting untouched.
     */
    public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting) {
        Debug.Trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);
        boolean bContains;
        if (settingsConfigGeneral.Contains(cSetting.sKey)) {
            if (barrEncryptionKey.length == 0) {
                cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
            } else {
                cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);
            }
            bContains = true;
        } else {
            bContains = false;
        }

        return bContains;
    }

    /**
     * Same key choice as the read above; overwrites any stored value.
     */
    public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting) {
        Debug.Trace(this, "IConfigurationStorageSettingSet - cSetting.sKey=%s", cSetting.sKey);
        if (barrEncryptionKey.length == 0) {
            settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
        } else {
            settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
        }
    }

   /**
    * The first successful call fixes sDeviceUniqueNr for the life of the process. It returns false
    * only when no device id is available, no UUID is stored and creating or storing one throws;
    * cUniqueNr is then left unchanged.
    */
   @Override
   public boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr)
   {
      Debug.Trace(this, "IConfigurationStorageGetUniqueNr");

      // Determine unique number of phone. Prefer IMEI number.
      if (sDeviceUniqueNr == null)
      {
         String deviceId = null;
         try
         {
            // The telephony service is looked up once and kept; anything it throws falls through
            // to the UUID path.
            if (telephonyManager == null) telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) deviceId = telephonyManager.getDeviceId();
         }
         catch (Throwable t)
         {
            Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString());
         }
         if (deviceId != null)
         {
            sDeviceUniqueNr = deviceId;
         }
         else
         {
            // If IMEI number is not available, check if a UUID has already
            // been generated in the past, and reuse this.
            
            if (settingsUserAccount.Contains("UUID"))
            {
               sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
            }
            else
            {
               // UUID not available yet. Generate and store one now.
               try
               {
                  sDeviceUniqueNr = GenerateUUIDString();
                  settingsUserAccount.Set("UUID", sDeviceUniqueNr);
               }
               catch (Throwable t)
               {
                  // Generating UUID failed. 
                  Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString());
                  return false;
               }
            }
         }
      }

      // Return IMEI or UUID value
      cUniqueNr.sNumber = sDeviceUniqueNr;
      Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
      return true;
   }

   private String GenerateUUIDString()
   {
      // Generate UUID.
      UUID id = UUID.randomUUID();
      return id.toString();
   }

   /**
    * Reports an account only when both usr and pwd exist; otherwise cAccount is left unchanged.
    */
   @Override
   public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
   {
      Debug.Trace(this, "IConfigurationStorageGetUserAccount");

      // Check if there is a user account stored.
      boolean bHasAccount;
      if (settingsUserAccount.Contains("usr") && settingsUserAccount.Contains("pwd"))
      {
         // Values available.
         if (barrEncryptionKey.length == 0)
         {
            // Load values 'as stored'.
            cAccount.sUserName = settingsUserAccount.GetString("usr");
            cAccount.sPassword = settingsUserAccount.GetString("pwd");
         }
         else
         {
            // Load values encrypted.
            cAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");
            cAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
         }
         bHasAccount = true;
      }
      else
      {
         bHasAccount = false;
      }
      
      // Return result.
      return bHasAccount;
   }

   /**
    * Always returns true and overwrites any stored pair.
    */
   @Override
   public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
   {
      Debug.Trace(this, "IConfigurationStorageStoreUserAccount - cAccount.sUserName=%s", cAccount.sUserName);
      if (barrEncryptionKey.length == 0)
      {
         // Save values 'as is'.
         settingsUserAccount.Set("usr", cAccount.sUserName);
         settingsUserAccount.Set("pwd", cAccount.sPassword);
      }
      else
      {
         // Save values encrypted.
         settingsUserAccount.Set(barrEncryptionKey, "usr", cAccount.sUserName);
         settingsUserAccount.Set(barrEncryptionKey, "pwd", cAccount.sPassword);
      }
      
      // Result.
      return true;
   }

   /**
    * MobileSettings.List works as a cursor: each pass reads the current record and Next moves on.
    * The loop stops at the first record missing prt, ip or ssl, so records after such a gap are
    * not read. Returns true even for an empty list.
    */
   @Override
   public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> listProxyAddress)
   {
      Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray");

      // Loop over all proxies.
      MobileSettings.List listProxies = settingsProxyAddresses.GetList();
      while (listProxies.Contains("prt") && listProxies.Contains("ip") && listProxies.Contains("ssl"))
      {
         // Proxy available.
         CProxyAddress pA = new CProxyAddress();
         if (barrEncryptionKey.length == 0)
         {
            // Load proxy address record 'as stored'.
            pA.iPortNr = listProxies.GetInt("prt");
            pA.sIpAddress = listProxies.GetString("ip");
            pA.sSslServiceName = listProxies.GetString("ssl");
         }
         else
         {
            // Load proxy address record encrypted.
            pA.iPortNr = listProxies.GetInt(barrEncryptionKey, "prt");
            pA.sIpAddress = listProxies.GetString(barrEncryptionKey, "ip");
            pA.sSslServiceName = listProxies.GetString(barrEncryptionKey, "ssl");
         }
         
         // Add to list.
         listProxyAddress.add(pA);
         
         // Proceed to next proxy.
         listProxies.Next();
      }
      
      // Return result.
      return true;
   }

   /**
    * Clears the stored list first, so a null or empty array leaves no proxies; each record is
    * written at the cursor and Next moves to a fresh slot, in the order the read loop expects.
    */
   @Override
   public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] acProxyAddress)
   {
      Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray");
      
      // Remove existing list of proxies.
      MobileSettings.List listProxies = settingsProxyAddresses.GetList();
      listProxies.Clear();
      
      // Loop over received proxies and store them; null only clears.
      if (acProxyAddress != null)
      for (CProxyAddress proxy : acProxyAddress)
      {
         if (barrEncryptionKey.length == 0)
         {
            // Save proxy address record 'as is'.
            listProxies.Set("prt", proxy.iPortNr);
            listProxies.Set("ip", proxy.sIpAddress);
            listProxies.Set("ssl", proxy.sSslServiceName);
         }
         else
         {
            // Save proxy address record encrypted.
            listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
            listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
            listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
         }
         
         // Proceed to next proxy.
         listProxies.Next();
      }
   }

   /**
    * Same cursor walk as the proxy list, in the group of the named server, needing only prt and ip
    * per record.
    */
   @Override
   public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<CWellKnownAddress> listWellKnownAddress)
   {
      Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");

      // Loop over all wellknownServers.
      MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
      while (listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip"))
      {
         CWellKnownAddress pA = new CWellKnownAddress();
         if (barrEncryptionKey.length == 0)
         {
            // Load 'as stored'.
            pA.iPortNr = listWellKnowns.GetInt("prt");
            pA.sIpAddress = listWellKnowns.GetString("ip");
         }
         else
         {
            // Load encrypted.
            pA.iPortNr = listWellKnowns.GetInt(barrEncryptionKey, "prt");
            pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
         }
         
         // Add to list.
         listWellKnownAddress.add(pA);
         
         // Proceed to next.
         listWellKnowns.Next();
      }
      
      // Return result.
      return true;
   }

   /**
    * Replaces that server group's list; a null array just clears it.
    */
   @Override
   public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, CWellKnownAddress[] acWellKnownAddress)
   {
      Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");
      
      // Remove existing list.
      MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
      listWellKnowns.Clear();
      
      // Loop over received list and save it.
      if (acWellKnownAddress != null)
      for (CWellKnownAddress addr : acWellKnownAddress)
      {
         if (barrEncryptionKey.length == 0)
         {
            // Save 'as is'.
            listWellKnowns.Set("prt", addr.iPortNr);
            listWellKnowns.Set("ip", addr.sIpAddress);
         }
         else
         {
            // Save encrypted.
            listWellKnowns.Set(barrEncryptionKey, "prt", addr.iPortNr);
            listWellKnowns.Set(barrEncryptionKey, "ip", addr.sIpAddress);
         }
         
         // Proceed to next.
         listWellKnowns.Next();
      }
   }

   /**
    * Cancels through the transport recorded for the reference and drops the entry. An unknown
    * reference does nothing; web requests are not recorded here and go through
    * IConnectionsCancelWebRequest.
    */
   @Override
   public void IConnectionsCancelConnection(int iSystemReference)
   {
      Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelConnection");

      // Dispatch depending on connection type.
      EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
      if (eCT != null)
      {
         switch (eCT)
         {
         case eTcp:
             CAsyncTcp.Instance().Cancel(iSystemReference);
             break;
       
         case eUdp:
             CAsyncUdp.Instance().Cancel(iSystemReference);
             break;
             
         case eSsl:
             CAsyncSsl.Instance().Cancel(iSystemReference);
             break;
         }
         
         // Remove from map.
         m_cConnectionTypeMap.remove(iSystemReference);
      }
   }

   /**
    * Answers arrive later through IDnsSucces or IDnsError; true only means the query was handed
    * off.
    */
   @Override
   public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
   {
      Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsDnsQuery");

      // Invoke DNS resolver.
      CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
      
      // Result
      return true;
   }

   /**
    * Data for a reference that is not in the map is dropped without notice.
    */
   @Override
   public void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
   {
      // Dispatch depending on connection type.
      EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
      if (eCT != null)
      {
         switch (eCT)
         {
         case eTcp:
             CAsyncTcp.Instance().Write(iSystemReference, abData);
             break;
       
         case eUdp:
             CAsyncUdp.Instance().Write(iSystemReference, abData);
             break;
             
         case eSsl:
             CAsyncSsl.Instance().Write(iSystemReference, abData);
             break;
         }
      }
   }

   /**
    * The map entry is made before Connect, so a send or cancel right after this finds the
    * transport. Returns true once handed off; the outcome comes through the IAsyncSsl callbacks.
    */
   @Override
   public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
   {
      Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartSslConnection");

      // Store connection type in map.
      m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eSsl);
      
      // Initiate connection.
      CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
      
      // Result.
      return true;
   }

   /**
    * Same pattern as SSL, recorded as TCP.
    */
   @Override
   public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
   {
      Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartTcpConnection");
      
      // Store connection type in map.
      m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eTcp);
      
      // Initiate connection.
      CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);

      // Return  result.
      return true;
   }

   /**
    * Same pattern, recorded as UDP; the entry is removed only on UDP close.
    */
   @Override
   public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
   {
      Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartUdpConnection");

      // Store connection type in map.
      m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eUdp);
      
      // Initiate connection.
      CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this);

      // Return  result.
      return true;
   }

   /**
    * Sets the audio routing for a call or for calibration before the microphone and speaker start
    * at the engine's sample rates.
    */
   @Override
   public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
   {
      Debug.Trace(this, "IMediaStartMicrophone");
      
      if (!bIsCalibrating)
      {
         PhoneSpecific.Instance().setAudioManagerForCalls(this);
      }
      else
      {
         PhoneSpecific.Instance().setAudioManagerForCalibrating(this);
      }
      CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, this);
   }

   /**
    * Stops audio before resetting the routing, the reverse of the start order.
    */
   @Override
   public void IMediaStopMicrophoneAndSpeaker()
   {
      Debug.Trace(this, "IMediaStopMicrophone");
      CMicSpeaker.Instance().Stop();
      PhoneSpecific.Instance().resetAudioManager(this);
   }

   /**
    * Maps the engine's quality value to two texts: 0 to 4 poor, 5 and 6 fair, 7 to 9 good, 10
    * excellent. Any other value, such as -1 or 11, gives the unknown text and an empty call text;
    * the raw value is sent too.
    */
   @Override
   public void IMediaStreamPlayoutQuality(int iQuality)
   {
      Debug.Trace(this, "IMediaStopMicrophone - iQuality=%d", iQuality);
      // Display network quality as network quality and call issues.
      String sNetworkQuality;
      String sCallQuality;
      switch (iQuality)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         sNetworkQuality = "Network quality is poor"; 
         sCallQuality = "Expect poor call quality";
         break;
         
      case 5:
      case 6:
         sNetworkQuality = "Network quality is fair";
         sCallQuality = "Expect reasonable call quality";
         break;

      case 7:
      case 8:
      case 9:
         sNetworkQuality = "Network quality is good";
         sCallQuality = "Expect good call quality";
         break;
         
      case 10:
         sNetworkQuality = "Network quality is excellent";
         sCallQuality = "Expect excellent call quality";
         break;
        
      default:
         sNetworkQuality = "Network quality is unknown";
         sCallQuality = "";
         break;
     
      }
      
      // Broadcast the network quality.
      Intent iIntent = new Intent("finerae.Scydo.BroadcastId.QUALITY");
      iIntent.putExtra("solredor.Scydo.Value.NETWORK_QUALITY_STRING", sNetworkQuality);
      iIntent.putExtra("solredor.Scydo.Value.CALL_QUALITY_STRING", sCallQuality);
      iIntent.putExtra("solredor.Scydo.Value.QUALITY_INT", iQuality);
      sendBroadcast(iIntent);
      }

   /**
    * The entry is removed before the engine hears of the close, reported with result 0.
    */
   @Override
   public void IAsyncTcpConnectionClosed(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionClosed");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
      
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
   }

   @Override
   public void IAsyncTcpConnectionConnected(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionConnected");
      
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
   }

   @Override
   public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
   {
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
   }

   @Override
   public void IAsyncTcpConnectionError(int iSystemReference, String sError)
   {
      Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionError");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
      
      // Report to engine via connections handler, with constant error code and subcode.
      Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
   }

   /**
    * Close, connect and error for UDP are handled here only; Connections hears of UDP sockets only
    * through incoming data.
    */
   @Override
   public void IAsyncUdpConnectionClosed(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionClosed");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
   }

   @Override
   public void IAsyncUdpConnectionConnected(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionConnected");
   }

   @Override
   public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
   {
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
   }

   @Override
   public void IAsyncUdpConnectionError(int iSystemReference, String sError)
   {
      Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionError");
   }

   /**
    * Same handling as a TCP close.
    */
   @Override
   public void IAsyncSslConnectionClosed(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionClosed");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);

      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
   }

   @Override
   public void IAsyncSslConnectionConnected(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionConnected");

      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
   }

   @Override
   public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
   {
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
   }

   @Override
   public void IAsyncSslConnectionError(int iSystemReference, String sError)
   {
      Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionError");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
      
      // Report to engine via connections handler, with constant error code and subcode.
      Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
   }

   /**
    * Engine alert and status texts are traced only, not shown to the user.
    */
   @Override
   public void IUserAlertAlert(String sAlertMessage)
   {
      Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
   }

   @Override
   public void IUserAlertStatus(String sAlertMessage)
   {
      Debug.Trace(this, "IUserAlertStatus - %s", sAlertMessage);
   }

   @Override
   public void IDnsError(int iSystemReference, String sHostName)
   {
      Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s", iSystemReference, sHostName);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsError");
      
      // Report to engine via connections handler.
      Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName);
   }

   @Override
   public void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress)
   {
      Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsSucces");
      
      // Report to engine via connections handler.
      Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
   }

   @Override
   public void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError)
   {
      // The logon result drives setCurrentUserState, which gates calls, chat and tabs.
      Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", connectionType.toString(), state.toString(), iError, sError);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountUserLogonResult");
      setCurrentUserState(state, iError, sError);
   }

//=======================================================================================================
// >>> User account
	//-----------------------------------------------------------------------------------------------------
	public void IUserAccountUserBalanceInformationString(String sUserBalanceInformationString)
	{
		// Balance text from the engine is stored and broadcast as is.
		Debug.Trace(this, "IUserAccountCreateUserResult - sUserBalanceInformationString=%s", sUserBalanceInformationString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountUserBalanceInformationString");

		setCurrentUserBalanceInformation(sUserBalanceInformationString);
	}

	public int CreateNewUserAccountCountry(String sUserName, String sPassword, int iCountry)
	{
		Debug.Trace(this, "CreateNewUserAccountCountry - sUserName=%s, iCountry=%d", sUserName, iCountry);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "CreateNewUserAccountCountry");

		// Held until the creation state has left Idle, so the engine's answer cannot arrive before it.
		CLock.getInstance().myLock();
		try
		{
			int iResult = UserAccount.getInstance().CreateNewUserAccountCountry(sUserName, sPassword, iCountry);
			if (iResult == 0)
			{
				setRegistrationState(true, false, 0);
				onCreationEvent(ECreationEvent.create_requested);
			}

			return (iResult);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * On success only the registration broadcast goes out and the creation machine waits for a
	 * later ask_validation. On failure it also sends create_failed, which returns Creating or
	 * Asking_Validate_Code to Idle.
	 */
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
		// Same outcome as a failed create result, with the state event sent before the broadcast.
		Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");

		onCreationEvent(ECreationEvent.create_failed);
		setRegistrationFailure(iError);
	}

	/**
	 * The event fires before the engine is asked and whatever its result; outside
	 * Asking_Validate_Code it changes nothing. Returns the engine's result.
	 */
	public int CheckVerificationCode(String sVerificationCode)
	{
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");

		onCreationEvent(ECreationEvent.validation_requested);
		return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
	}

	/**
	 * Moves Asking_Validate_Code to Wait_Request_New_Validate_Code_Result before the request; the
	 * outcome comes back in IUserAccountNewVerificationCodeResult.
	 */
	public int RequestNewVerificationCode()
	{
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");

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

		if (bSuccess)
			onCreationEvent(ECreationEvent.validation_ok);
		else
			onCreationEvent(ECreationEvent.validation_wrong);
	}

	public void IUserAccountNewVerificationCodeResult(int iVerificationType, int iRequestId, int iResult)
	{
		Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iVerificationType=%d iRequestId=%d iResult=%d", iVerificationType, iRequestId, iResult);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");

		// Both fields are set before the event, because setCreationState puts them into the
		// broadcast that returns to Asking_Validate_Code.
		validationType = iVerificationType;
		// Success depends on iResult alone; the request id is not used.
		newValidateCodeRequestResult = (iResult == 0);
		onCreationEvent(ECreationEvent.request_new_validate_code_result);
	}

	/**
	 * Fetched with client reference 0 and this object as callback, so the answer arrives in
	 * IWebRequestResult and goes to RegistrationResult.
	 */
	public void IUserAccountCallRegistrationUrl(String sUrl)
	{
		Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCallRegistrationUrl");

		CWebRequest.Instance().Get(0, sUrl, this);
	}

	public void IValidateVerificationCode(int type)
	{
		Debug.Trace(this, "IValidateVerificationCode");
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");

		// Set first so the Asking_Validate_Code broadcast carries it; only the Creating state acts
		// on ask_validation.
		validationType = type;
		onCreationEvent(ECreationEvent.ask_validation);
	}

	public int IUserAccountGetWxxProductNumber()
	{
		Debug.Trace(this, "IUserAccountGetWxxProductNumber");

		// Fixed product number reported to the engine.
		return 267;
	}

	/**
	 * Returns an empty string when no device number can be found.
	 */
	public String IUserAccountGetDeviceIdentifier()
	{
		Debug.Trace(this, "IUserAccountGetDeviceIdentifier");
		String sResult;
		
		CUniqueNr cUniqueNr = new CUniqueNr();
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

    	// The token is sent from a new thread, so this callback returns without waiting for
    	// SetPushToken; nothing happens when the push receiver has no id.
    	IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
		if (PushReceiver.instance.IWakeUpGetWakeUpId(wakeUpId))
		{
			new Thread(new AsyncSetPushToken(wakeUpId)).start();
		}
	}

	@Override
	public int IUserAccountGetConnectionType()
	{
		// Maps the local network kind to the engine's ids: Wifi to WiFi, Mobile to 3G, None to no
		// internet.
		Debug.Trace(this, "IUserAccountGetConnectionType");
		
		final int result;
		switch (getInternetConnectionType())
		{
			case Wifi:
				result = IUserAccount.InternetConnectionType.connectionTypeWiFi.getId();
				break;
				
			case Mobile:
				result = IUserAccount.InternetConnectionType.connectionType3G.getId();
				break;

			case None:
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
		// A non-null query result is sent to the account singleton right away; a null result sends
		// nothing here.
		Debug.Trace(this, "IUserAccountGetContactList");
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");

    	CAsyncContactsQueryResult contactsQueryResult = CAsyncContacts.Instance().ContactsQuery(this, this);
    	if (contactsQueryResult != null) {
    		// Call type: Query, i.e. Give the contacts list immediately
        	ArrayList<String> asContactNameArray = new ArrayList<String>();
        	ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
        	int iArraySize = contactsQueryResult.getContactData(asContactNameArray, asPhoneNumberArray);
        	
    		// Arrays are sized from the returned count so toArray fills them in place.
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
    	// Receives results for requests made with this object as callback, which is the
    	// registration URL fetch; engine web requests use their own callback in
    	// IConnectionsStartWebRequest.
    	Debug.Trace(this, "IWebRequestResult - iClientReference=%d iHttpErrorCode=%d iDataSize=%d", iClientReference, iHttpErrorCode, iDataSize);
    	EventDbs.instance.Add(EventDbs.EventType.VCCB, "IWebRequestResult");
    	
    	UserAccount.getInstance().RegistrationResult(iHttpErrorCode, abData, iDataSize);
    }

//=======================================================================================================
// >>> P2P
	@Override
	public void IP2PIncommingSession(int iSystemReference, SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation)
	{
		// While the phone is busy the session is ended with a busy result and the state machine is
		// not touched. Otherwise the caller is stored and the incoming event rings and opens the
		// call screen if the machine is idle.
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s",
							iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");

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
        }
	}

	@Override
	public void IP2PEndSession(int iSystemReference, SessionType sessionType, String sOtherParty, SessionResult eSessionResult, String sInformation)
	{
		// Shows the result as a toast unless it is Unspecified, using the information text when
		// the result's text is empty. Busy plays the busy tone, anything else the end tone, then
		// ended goes to the state machine.
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s sInformation=%s",
						   	iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");

		if (eSessionResult != SessionResult.Unspecified)
		{
			if (eSessionResult.toString().compareTo("") == 0)
			{
				if (sInformation.compareTo("") != 0)
				{
					PopupToast(sInformation, Toast.LENGTH_LONG);
				}
			}
			else
			{
				PopupToast(eSessionResult.toString(), Toast.LENGTH_LONG);
			}
		}

		if (eSessionResult == SessionResult.Busy) {
			startBusyTone();
		}
		else {
			startEndTone();
		}
		
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}

	@Override
	public void IP2PSessionAlerting(int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
						   iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");

		// Moves dialing or waking up to ringing with the ringback tone; other states ignore it.
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
	}

	@Override
	public void IP2PSessionAccepted(int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
						   iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");

		// Outgoing P2P calls are written to the call log here, on acceptance, as outgoing with no
		// name.
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));

		insertCallLogCall(new Date(), CallLog.Calls.OUTGOING_TYPE, sOtherParty, null);
	}

	@Override
	public void IP2PSessionError(int iSystemReference, SessionType sessionType, String sOtherParty, int iError, String sErrorString)
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d sErrorString=%s",
						   iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");

		// Prefers the engine's user text for the error number, then the session's error text, then
		// a generic message.
		String sError = VCCBError.getUserString(VCCBError.parse(iError));

		if (sError.length() != 0) {
			PopupToast(sError, Toast.LENGTH_LONG);
		}
		else if ((sErrorString != null) && (sErrorString.length() != 0)) {
			PopupToast(sErrorString, Toast.LENGTH_LONG);
		}
		else {
			PopupToast("Unknown error", Toast.LENGTH_LONG);
		}

		startErrorTone();

		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	@Override
	public void IP2PCallStatistics(SessionType eSessionType, String sCaller, String sCalled, SessionResult eSessionResult)
	{
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sCaller=%s, sCalled=%s eSessionResult=%s",
											   eSessionType.toString(), sCaller, sCalled, eSessionResult.toString());

		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");
		
		// Outgoing sessions are logged when accepted (IP2PSessionAccepted); the statistics log
		// incoming ones with their outcome, under the caller's number and name.
		if (getCurrentCallType() == ECallType.P2PIncoming)
			insertCallLog(eSessionType, sCaller, mIncomingName, eSessionResult);
	}

	@Override
	public void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation)
	{
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s",
							iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");
		
		mP2PSessionSystemReference = iSystemReference;

		// The information "wakingupdevices", in any letter case, becomes a wakeup event; any other
		// text becomes an info event, which no state acts on but which is still broadcast.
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
		// Returns 1001 when calls are blocked or another call or session is active, otherwise the
		// engine's result. On success the session reference is stored and the start event moves
		// idle to dialing and opens the call screen.
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);

		int result;
		
		if (mBlockCallStart) {
            PopupToast("Call failed. Please wait and try again.", 3000);	// Show 3 secs

            EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
            
			result = 1001;
		}
		else if ( (mP2PState == EP2PState.idle) &&
				  (m_eCurrentCallState == ECallState.Idle || m_eCurrentCallState == ECallState.Ended))
		{
			// Set before the engine call so the P2P broadcast from the start event carries
			// P2POutgoing.
			setCurrentCallType(ECallType.P2POutgoing);

			int[] aiSessionRef = new int[1];
			
			// Held until the start event is applied, so the engine's answer (alerting, accepted)
			// cannot reach the state machine before it leaves idle.
			CLock.getInstance().myLock();
			try
			{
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
			finally
			{
				CLock.getInstance().myUnlock();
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

	/**
	 * P2P session state machine, run under this object's monitor and p2pSync. From idle, incomming
	 * rings and opens the call screen and start opens it for dialing. Ended, error, reset and
	 * reject return an incoming session to idle; other states end on ended, error, end or reset;
	 * each such return cancels the notification. Example outgoing: start gives dialing, alterting
	 * ringing, accepted connected, end idle.
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent)
		{
		synchronized(p2pSync)
			{
			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);
			
			EP2PState oldState = mP2PState;
			
			// An event not listed for the current state leaves the state unchanged, but the trace,
			// log entry and broadcast below still go out.
			switch (mP2PState)
				{
				case idle :
					switch (p2pEvent.What())
						{
						case incomming :
							{
							// The ringtone starts before the call screen opens.
							startIncomingRingtone();
									
							NamedSessionEvent namedSessionEvent = (NamedSessionEvent) p2pEvent;
							startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
							
							mP2PState = EP2PState.incomming;
							}
							break;
							
						case start :
							mP2PState = EP2PState.dialing;
							
							StartEvent startEvent = (StartEvent)  p2pEvent;
							startP2POutgoingCall(startEvent.mBNummer);
							break;

						default:
							break;
						}
					
					break;
					
				// accept comes from AcceptSession before the engine is asked, so the ringtone
				// stops even if the engine call then fails.
				case incomming :
					switch (p2pEvent.What())
						{
						case ended :
						case error :
						case reject :
						case reset :
							cancelCallNotification();
							stopIncomingRingtone();

							mP2PState = EP2PState.idle;
							break;
							
						case accept :
							stopIncomingRingtone();

							mP2PState = EP2PState.connected;
							break;

						default:
							break;
						}
					break;
					
				case connected :
					switch (p2pEvent.What())
						{
						case ended :
						case error :
						case end :
						case reset :
							cancelCallNotification();

							mP2PState = EP2PState.idle;
							break;

						default:
							break;
						}
					break;
					
				// Waking up a device behaves like dialing, so later alerting or accepted events
				// still apply.
				case dialing :
				case wakingupdevice :
					switch (p2pEvent.What())
						{
						case ended :
						case error :
						case end :
						case reset :
							cancelCallNotification();

							mP2PState = EP2PState.idle;
							break;
							
						case alterting :
							startOutgoingRingingTone();

							mP2PState = EP2PState.ringing;
							break;
						
						case accepted :
							stopOutgoingRingingTone();

						mP2PState = EP2PState.connected;
							break;
							
						case wakeup :
							mP2PState = EP2PState.wakingupdevice;
							break;
							
						default:
							break;
						}
					break;
					
				case ringing :
					switch (p2pEvent.What())
						{
						case ended :
						case error :
						case end :
						case reset :
							stopOutgoingRingingTone();
							cancelCallNotification();

							mP2PState = EP2PState.idle;						
							break;
							
						case accepted :
							stopOutgoingRingingTone();
							
							mP2PState = EP2PState.connected;
							break;

						default:
							break;
						}
					break;

				default:
					break;
				}
	
			Debug.Trace(this, "onP2PEvent - transition from %s to %s", oldState, mP2PState);
			
			// Update the event log
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P is " + mP2PState.toString());

			Log.i("Scydo", "P2P is " + mP2PState.toString());
			
			// The broadcast carries old and new state and the call type, then the event's own
			// extras from setExtras.
			Intent intent = new Intent("solredor.Scydo.BroadCastId.P2P");
			intent.putExtra("solredor.Scydo.Value.P2P_TO_STATE", mP2PState.getId());
			intent.putExtra("solredor.Scydo.Value.P2P_FROM_STATE", oldState.getId());
			intent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", getCurrentCallType().getId());
			
			
			// Some more details
			p2pEvent.setExtras(intent);
			
			// Send it
			sendBroadcast(intent);
			}
		}

	public void PopupToast(String sText, int iDuration)
		{
		Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
		
		// Broadcast a request to pop up a message, this way the invoker doesnt have to care about it.
		Intent popupIntent = new Intent("finerae.Scydo.Value.POPUP_TOAST");
		
		popupIntent.putExtra("finerae.Scydo.Value.POPUP_TOAST_TEXT", sText);
		popupIntent.putExtra("finerae.Scydo.Value.POPUP_TOAST_DURATION", iDuration);

		sendBroadcast(popupIntent);
		}

	/**
	 * For call sessions only: answered is logged as incoming, rejected and missed as missed,
	 * anything else not at all.
	 */
	private void insertCallLog(SessionType sessionType, String otherParty, String otherPartyName, CallResult callResult)
		{
		if (sessionType == SessionType.sessionTypeCall)
			switch (callResult)
				{
				case callResultAnswered :
					insertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, otherParty, otherPartyName);
					break;
				
				case callResultRejected :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;
					
				case callResultMissed :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;

				default:
					break;
				}
		}

	/**
	 * Same mapping from a session result: Accepted and AcceptedOtherDevice are incoming, Reject
	 * and Missed are missed.
	 */
	private void insertCallLog(SessionType sessionType, String otherParty, String otherPartyName, SessionResult sessionResult)
		{
		if (sessionType == SessionType.sessionTypeCall)
			switch (sessionResult)
				{
				case Reject :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;
					
				case AcceptedOtherDevice :
				case Accepted :
					insertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, otherParty, otherPartyName);
					break;
					
				case Missed :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;

				default:
					break;
				}
		}

	private void clearPostponedCallLog()
		{
		mPostponedCallLog = null;
		}

	/**
	 * Replaces any earlier pending entry, so only the latest connected call waits for its charge.
	 */
	private void addPostponedCallLog(Date date, String phoneNumber)
		{
		mPostponedCallLog = new PostponedVoipOutCallLog(date, phoneNumber);
		}

	/**
	 * Schedules StopWaiting two seconds out with the current entry; without a pending entry
	 * nothing is scheduled.
	 */
	private void waitForCharge()
		{
		if (mPostponedCallLog != null)
			mPostponedTimer.schedule(new StopWaiting(mPostponedCallLog), 2000);		
		}

	/**
	 * Writes the entry with the charge in the label and the duration, then clears it so the timer
	 * finds nothing to do.
	 */
	private void processPostponedCallLog(long charge, long duration)
		{
		if (mPostponedCallLog != null)
			{
			insertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mPostponedCallLog.mPhoneNumber, null, new Long(charge), new Long(duration));
			mPostponedCallLog = null;
			}
		else
			Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", charge, duration);
		}

	/**
	 * Writes only when the pending entry is the very object the timer was given, so a newer call's
	 * entry or one already written is left alone. Example: a call ends, TotalCharge arrives after
	 * 1 s and clears the entry, and the timer at 2 s does nothing.
	 */
	private void processPostponedCallLog(PostponedVoipOutCallLog postponedCallLog)
		{
		if (mPostponedCallLog == postponedCallLog)
			{
			insertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mPostponedCallLog.mPhoneNumber, null);
			mPostponedCallLog = null;
			}
		}

	private boolean insertCallLogCall(Date date, int type, String phoneNumber, String name)
		{
		return insertCallLogCall(date, type, phoneNumber, name, null, null);
		}

	/**
	 * Writes one row to the system call log. Example: charge 1500 gives the label "Scydo:1500"; no
	 * charge gives "Scydo" and duration 0. An empty name is not stored, and any failure, such as a
	 * missing permission, is traced and returns false.
	 */
	private boolean insertCallLogCall(Date date, int type, String phoneNumber, String name, Long charge, Long duration)
		{
		try
			{
			// Store it in the local call log database
			ContentValues values = new ContentValues();
			
			// Name
			if (name != null && name.contentEquals("") == false)
				values.put(CallLog.Calls.CACHED_NAME, name);
			
			// Number
			if (phoneNumber != null)
				values.put(CallLog.Calls.NUMBER, phoneNumber);
			
			// Label for the number
			if (charge == null)
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "Scydo");
			else
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "Scydo:"+ Long.toString(charge));
			
			// Duration
			if (duration == null)
				values.put(CallLog.Calls.DURATION, 0);
			else
				values.put(CallLog.Calls.DURATION, duration);
	
			// Call type
			values.put(CallLog.Calls.TYPE, type);

			// Date
			values.put(CallLog.Calls.DATE, date.getTime());
				
			getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			
			
			return true;
			}
		catch(Throwable t)
			{
			Debug.Trace(this, "insertCallLogCall - Throwable caught: %s", t);
			return false;
			}
		}

	private void startVoipOutgoingCall(String phoneNumber)
		{
		Debug.Trace(this, "startVoipOutgoingCall - phoneNumber=%s", phoneNumber);

		startNewCallActivity(phoneNumber, null, ECallType.VoIPOut);
		}

	private void startP2POutgoingCall(String phoneNumber)
		{
		Debug.Trace(this, "startP2POutgoingCall - phoneNumber=%s", phoneNumber);

		startNewCallActivity(phoneNumber, null, ECallType.P2POutgoing);
		}

	private void startP2PIncomingCall(String phoneNumber, String name)
		{
		Debug.Trace(this, "startP2PIncomingCall - phoneNumber=%s, name=%s", phoneNumber, name);

		startNewCallActivity(phoneNumber, name, ECallType.P2PIncoming);
		}

	/**
	 * Posts the ongoing notification, then opens CallActivity with the number under two keys and
	 * the call type.
	 */
	private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType)
		{
		Debug.Trace(this, "startNewCallActivity - phoneNumber='%s', name='%s', eCallType=%s", phoneNumber, name, eCallType);

		// Show it as a notification
		setCallNotification(phoneNumber);
	
		// Create the intent
		Intent intent = new Intent(this, CallActivity.class);
	
		// Name, inequality since name may be an empty string
		if (name != null && name.compareTo("") != 0)
			intent.putExtra("name", name);
		else
			intent.putExtra("name", "Anonymous");
		
		// Started from the application context, so a new task is needed; keep it out of the recent list
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		// Phone Number
		intent.putExtra("phonenumber", phoneNumber);
		intent.putExtra("solredor.Scydo.Value.CURRENT_PHONENUMBER", phoneNumber);
		
		// And the type
		intent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", eCallType.getId());
		
		startActivity(intent);
		}

	/**
	 * Tapping the notification reopens CallActivity. Request code 0 with FLAG_CANCEL_CURRENT
	 * replaces the pending intent of any earlier call notification.
	 */
	private void setCallNotification(String phoneNumber)
		{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		// Posted with SCYDO_CALL_ID; cancelCallNotification must use the same id, since FLAG_NO_CLEAR keeps
		// the user from dismissing it.
		int icon = R.drawable.sym_action_call;        // icon from resources
		CharSequence tickerText = "Scydo call";              // ticker-text
		long when = System.currentTimeMillis();         // notification time

		Notification notification = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();      // application Context
		
		// Custom icon view
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		contentView.setImageViewResource(R.id.custom_content_image, R.drawable.ic_dial_phone_number_green);
		contentView.setTextViewText(R.id.custom_content_text, "Scydo - calling " + phoneNumber);
		notification.contentView = contentView;
	
		Intent notifyIntent = new Intent(context, CallActivity.class);
		notifyIntent.putExtra("phonenumber", phoneNumber);
		notifyIntent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", getCurrentCallType().getId());
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				notifyIntent,
		        PendingIntent.FLAG_CANCEL_CURRENT
		);

		notification.contentIntent = pi;
		
		// Ongoing call
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// Not removable by the user
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		// Activate it
		mNotificationManager.notify(SCYDO_CALL_ID, notification);
		}

	private void cancelCallNotification()
		{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		mNotificationManager.cancel(SCYDO_CALL_ID);
		}

	/**
	 * Ends the session held in mP2PSessionSystemReference. On success it plays the end tone and
	 * sends end to the state machine; on failure it only logs and the state stays as it was.
	 */
	public int EndSession(final String sInformation)
		{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
		
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);

		if (result == 0)
			{
			startEndTone();
			
			onP2PEvent(new EndEvent(sInformation));
			}
		else
			Log.e("P2P", "EndSession failed, result=" + result);
		
		return result;
		}

	/**
	 * The accept event goes first, stopping the ringtone and moving incomming to connected before
	 * the engine is asked; the engine's result is only logged and returned.
	 */
	public int AcceptSession(final String sInformation)
		{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "AcceptSession");
		
		onP2PEvent(new AcceptEvent(sInformation));
		
		int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result != 0)
			Log.e("P2P", "AcceptSession failed, result=" + result);

		return result;
		}

	/**
	 * Reject reaches the state machine only when the engine call succeeded.
	 */
	public int RejectSession(final String sInformation)
		{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "RejectSession");
		
		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result == 0)
			{
			onP2PEvent(new RejectEvent(sInformation));
			}
		else
			Log.e("P2P", "RejectSession failed, result=" + result);
		
		return result;
		}

	/**
	 * Async contacts result: copies the lists into arrays of the returned size and hands them to
	 * the account singleton.
	 */
	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult queryResult)
		{
		// Contact data
		ArrayList<String> asContactNameArray = new ArrayList<String>();
		ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
		
		
		// Copy it to the lists which are suitable for interfacing the common codebase
		int iContactsCount = queryResult.getContactData(asContactNameArray, asPhoneNumberArray);
		String[] sContactNameBuffer = new String[iContactsCount];
		String[] sContactNameArray = asContactNameArray.toArray(sContactNameBuffer);
		String[] sPhoneNumberBuffer = new String[iContactsCount];
		String[] sPhoneNumberArray = asPhoneNumberArray.toArray(sPhoneNumberBuffer);
		
		// Tell the user account interface about it
		UserAccount.getInstance().SetContactList(sContactNameArray, sPhoneNumberArray, iContactsCount);
	
		// Update the event log
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
		}

	/**
	 * Bundles are kept per tab activity class under the map's own lock; put replaces any earlier
	 * bundle.
	 */
	public void saveBundle(Class<? extends Activity> tab, Bundle bundle)
		{
		synchronized (mScydoTabBundles)
			{
			mScydoTabBundles.put(tab, bundle);
			}
		}

	public Bundle getBundle(Class<? extends Activity> tab)
		{
		synchronized (mScydoTabBundles)
			{
			return mScydoTabBundles.get(tab);
			}
		}

	public void clearBundle(Class<? extends Activity> tab)
		{
		synchronized (mScydoTabBundles)
			{
			mScydoTabBundles.remove(tab);
			}
		}

	// General configuration settings are stored directly in the settingsConfigGeneral structure
	//
	// Strings
	public void setGeneralSetting(String sID, String sValue)
		{
		// Each general setting accessor does nothing, or returns the default, before Init has
		// created the group.
		if (settingsConfigGeneral != null)
			settingsConfigGeneral.Set(sID, sValue);
		}

	//
	public String getGeneralSetting(String sID, String sDefault)
		{
		String ret = sDefault;
		
		if (settingsConfigGeneral != null)
			{
			String configValue = settingsConfigGeneral.GetString(sID);
			if (configValue != null)
				ret = configValue;
			}
		
		return ret;
		}

	// Integers
	public int getGeneralSetting(String sID, int iDefault)
		{
		int ret = iDefault;
		
		// MobileSettings supplies iDefault when the key is missing.
		if (settingsConfigGeneral != null)
			ret = settingsConfigGeneral.GetInt(sID, iDefault);
		
		return ret;
		}

	// Boolean
	public void setGeneralSetting(String sID, boolean bValue)
		{
		if (settingsConfigGeneral != null)
			settingsConfigGeneral.Set(sID, bValue ? 1 : 0);
		}

	//
	public boolean getGeneralSetting(String sID, boolean bDefault)
		{
		// Stored as 1 or 0, with -1 marking a missing key that returns bDefault; any other stored
		// number, such as 2, reads as false.
		boolean bRet = bDefault;
		
		if (settingsConfigGeneral != null)
			{
			// -1 when key does not exist
			int ret = settingsConfigGeneral.GetInt(sID, -1);
			if (ret != -1)
				bRet = ( ret == 1 ? true : false);
			}
		
		return bRet;
		}

	public void setSettingScydoOnly(boolean bSet)
		{
		setGeneralSetting(SETTING_SCYDO_ONLY, bSet);
		}

	public boolean getSettingScydoOnly()
		{
		// False when the setting was never stored.
		final boolean bDefault = false;

		return getGeneralSetting(SETTING_SCYDO_ONLY, bDefault);
		}

	public String GetIncommingPhoneNumber()
		{
		return mIncomingPhoneNumber;
		}

	public String GetIncommingName()
		{
		return mIncomingName;
		}

	public EP2PState getP2PState()
		{
		// Read under p2pSync so it sees the state onP2PEvent last wrote.
		synchronized(p2pSync)
			{
			return mP2PState;
			}
		}

    /**
     * Routes audio for ringing, vibrates in vibrate mode or in normal mode with ringer vibration
     * on, and plays the ringtone with its restart loop. Pattern {500, 800, 400} with repeat index
     * 1 waits 500 ms, then repeats 800 ms on and 400 ms off until cancelled.
     */
    private void startIncomingRingtone() {
        PhoneSpecific.Instance().setAudioManagerForRinging(this);

        // check if device is vibrate mode
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE ||
                (ringerMode == AudioManager.RINGER_MODE_NORMAL && audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)) {
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator != null) {
                mVibrator.vibrate(new long[] {500, 800, 400}, 1);
            }
        }

        // check if device has a ringtone;
        if (mRingtone == null) {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alert != null) {
                mRingtone = RingtoneManager.getRingtone(this, alert);
            }
        }

        if (mRingtone != null) {
            if (!mRingtone.isPlaying()) {
                mRingtone.play();
            }
            mLoopHandler.postDelayed(mRingtoneLoper, 500);
        }
    }

    /**
     * Removes the restart loop before stopping, so it cannot start the tone again; then cancels
     * vibration and resets audio.
     */
    private void stopIncomingRingtone() {

        if (mRingtone != null) {
            mLoopHandler.removeCallbacks(mRingtoneLoper);
            if (mRingtone.isPlaying()) {
                mRingtone.stop();
            }
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }

        PhoneSpecific.Instance().resetAudioManagerForRinging(this);
    }

    private void startOutgoingRingingTone() {
        // Ringback plays until stopOutgoingRingingTone; the busy tone lasts 3 s and the end and
        // error tones 2 s.
        mRingBackToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
    }

    private void stopOutgoingRingingTone() {
        mRingBackToneGenerator.stopTone();
    }

    private void startBusyTone() {
        mBusyToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
    }

    private void stopBusyTone() {
        mBusyToneGenerator.stopTone();
    }

    private void startEndTone() {
        mEndToneGenerator.startTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);
    }

    private void stopEndTone() {
        mEndToneGenerator.stopTone();
    }

    private void startErrorTone() {
        mErrorToneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 2000);
    }

    private void stopErrorTone() {
        mErrorToneGenerator.stopTone();
    }

    public void setMicrophoneMute(boolean on) {
        Media.getInstance().MuteMicrophone(on);
    }

    /**
     * A registered contact gets a P2P session to the cleaned number the engine returns; any other
     * number gets a VoIP-out call with the number as given.
     */
    public void StartAnyTypeCall(String phoneNumber) {
        Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);
        IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean();
        boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber, phoneNumberClean);
        Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber, Boolean.toString(isContactRegistered));

        if (isContactRegistered) {
            Debug.Trace(this, "checkStartCallIntent - phoneNumber is Scydo contact, start p2p session");
            StartCallSession(phoneNumberClean.sPhoneNumberClean, "");
        } else {
            Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Scydo contact, start voip out");
            StartCall(phoneNumber);
        }
    }

    /**
     * Forwards only for a reference still in mRunningQuery, so a cancelled request gets no answer.
     * Success with no message info reports NotFound.
     */
    @Override
    public void GetMessageResult(Object state, boolean success, MessageInfo mesInfo, MessageData mesData) {
        CLock.getInstance().myLock();
        try {
            if (mRunningQuery.remove(state)) {
                if (success) {
                    if (mesInfo == null) {
                        Storage.getInstance().GetMessageResult((Integer) state, Storage.Result.NotFound.getId(), null, null);
                    } else {
                        Storage.getInstance().GetMessageResult((Integer) state, Storage.Result.Ok.getId(), mesInfo, mesData);
                    }
                } else {
                    Storage.getInstance().GetMessageResult((Integer) state, Storage.Result.Error.getId(), null, null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetAllMessagesResult(Object state, boolean bResult, MessageInfo[] arrMesInfo, MessageData[] arrMesData) {
        CLock.getInstance().myLock();
        try {
            if (mRunningQuery.remove(state)) {
                if (bResult) {
                    // Success with a null or empty list reports Ok with no arrays.
                    if (arrMesInfo == null || arrMesInfo.length == 0) {
                        Storage.getInstance().GetMessagesResult((Integer) state, bResult ? Storage.Result.Ok.getId() : Storage.Result.Error.getId(), null, null);
                    } else {
                        Storage.getInstance().GetMessagesResult((Integer) state, Storage.Result.Ok.getId(), arrMesInfo, arrMesData);
                    }
                } else {
                    Storage.getInstance().GetMessagesResult((Integer) state, Storage.Result.Error.getId(), null, null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Only clears the pending reference; nothing is sent to Storage.
     */
    @Override
    public void GetConversationResult(Object state, boolean success, Conversation conversation) {
        CLock.getInstance().myLock();
        try {
            mRunningQuery.remove(state);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetConversationsResult(Object state, boolean success, Conversation[] convs) {
        Debug.Trace(this, "GetConversationsResult - state=%s", state);

        CLock.getInstance().myLock();
        try {
            if (mRunningQuery.remove(state)) {
                // Failure reports Error with a null list.
                if (success) {
                    Storage.getInstance().GetAllConversationsResult((Integer) state, Storage.Result.Ok.getId(), convs);
                } else {
                    Storage.getInstance().GetAllConversationsResult((Integer) state, Storage.Result.Error.getId(), null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Interface from Storage
     */
    @Override
    public void IStorageCancel(int systemReference) {
        Debug.Trace(this, "IStorageCancel - systemReference=%d", systemReference);
        // Integer.valueOf selects the remove-by-object form; a plain int would remove by position
        // in the Vector.
        mRunningQuery.remove(Integer.valueOf(systemReference));
    }

    @Override
    public void IStorageGetAllConversations(int systemReference, String userName) {
        Debug.Trace(this, "IStorageGetAllConversations - systemReference=%d, userName=%s", systemReference, userName);
        // Each request records its reference before the database call, so an answer that comes
        // back at once is still forwarded.
        mRunningQuery.add(systemReference);
        mChatDbs.GetConversations(this, systemReference, userName);
    }

    @Override
    public void IStorageDeleteConversation(int systemReference, String userName, String otherParty) {
        Debug.Trace(this, "IStorageDeleteConversation - systemReference=%d, userName=%s, otherParty=%s", systemReference, userName, otherParty);
        mRunningQuery.add(systemReference);
        mChatDbs.DeleteConversation(this, systemReference, userName, otherParty);
    }

    @Override
    public void IStorageGetMessages(int systemReference, String userName, String otherParty) {
        Debug.Trace(this, "IStorageGetMessages - systemReference=%d, userName=%s, otherParty=%s", systemReference, userName, otherParty);
        mRunningQuery.add(systemReference);
        mChatDbs.GetAllMessages(this, systemReference, userName, otherParty);
    }

    @Override
    public void IStorageInsertMessage(int systemReference, String userName, MessageInfo mesinfo, MessageData mesdata) {
        Debug.Trace(this, "IStorageInsertMessage - systemReference=%d, userName=%s, otherParty=%s, text=%s", systemReference, userName, mesinfo.sOtherParty, mesdata.sMessage);
        // The answer comes back in InsertMessageResult.
        mRunningQuery.add(systemReference);
        mChatDbs.InsertMessage(this, systemReference, userName, mesinfo, mesdata);
    }

    @Override
    public void IStorageUpdateMessageStatus(int systemReference, String userName, long[] arrI64MessageReference,
            int eStatus, UtcDate tTimeStamp, int iErrorCode, String sErrorDescription) {
        Debug.Trace(this, "IStorageUpdateMessageStatus - systemReference=%d, userName=%s, eStatus=%d, tTimeStamp=%s, iErrorCode=%d, sErrorDescription=%s, arrI64MessageReference.length=%d",
                systemReference, userName, eStatus, tTimeStamp, iErrorCode, sErrorDescription, arrI64MessageReference.length);
        // The answer comes back in UpdateMessageResult.
        mRunningQuery.add(systemReference);
        mChatDbs.UpdateMessageStatus(this, systemReference, userName, arrI64MessageReference, eStatus, tTimeStamp, iErrorCode, sErrorDescription);
    }

    @Override
    public void IStorageDeleteMessage(int systemReference, String userName, long i64MessageReference) {
        Debug.Trace(this, "IStorageDeleteMessage - systemReference=%d, userName=%s, i64MessageReference=%d", systemReference, userName, i64MessageReference);
        // The answer comes back in DeleteMessageResult.
        mRunningQuery.add(systemReference);
        mChatDbs.DeleteMessage(this, systemReference, i64MessageReference);
    }

    @Override
    public void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference) {
        Debug.Trace(this, "IStorageGetMessage - systemReference=%d, userName=%s, i64MessageReference=%d", iSystemReference, sUserName, i64MessageReference);
        mRunningQuery.add(iSystemReference);
        mChatDbs.GetMessage(this, iSystemReference, i64MessageReference);
    }

    @Override
    public void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName) {
        Debug.Trace(this, "IStorageGetUnreadMessageCount - systemReference=%d, userName=%s", iSystemReference, sUserName);
        // The answer comes back in GetUnreadMessageCount.
        mRunningQuery.add(iSystemReference);
        mChatDbs.GetUnreadMessageCount(this, iSystemReference, sUserName);
    }

    /**
     * Result ChatDAO
     */
    @Override
    public void InsertMessageResult(Object state, boolean success) {
        // The success flag maps to Ok or Error; update, delete, delete conversation and unread
        // count below follow the same pattern.
        CLock.getInstance().myLock();
        Debug.Trace(this, "InsertMessageResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().InsertMessageResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void UpdateMessageResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "UpdateMessageResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().UpdateMessageStatusResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void DeleteMessageResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "DeleteMessageResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().DeleteMessageResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void DeleteConversationResult(Object state, boolean success) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "DeleteConversationResult - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().DeleteConversationResult((Integer) state, success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId());
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void GetUnreadMessageCount(Object state, boolean success, int count) {
        CLock.getInstance().myLock();
        Debug.Trace(this, "GetUnreadMessageCount - state=%s, success=%s", state, success);
        try {
            if (mRunningQuery.remove(state)) {
                Storage.getInstance().GetUnreadMessageCountResult((Integer) state,
                        success ? Storage.Result.Ok.getId() : Storage.Result.Error.getId(), count);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Opens the conversation now when logged on; otherwise remembers it for setCurrentUserState, a
     * later request replacing an earlier one.
     */
    public void ViewConversationUpdate(String otherParty, boolean afterNotification) {
        Debug.Trace(this, "##### ViewConversationUpdate - otherParty=%s", otherParty);

        CLock.getInstance().myLock();
        try {
            if (getCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                mShowConversationWhenLoggedOn = false;
                mShowConversationOtherParty = null;
                mShowForNotification = false;
                startConversationView(otherParty, afterNotification);
            } else {
                mShowConversationWhenLoggedOn = true;
                mShowConversationOtherParty = otherParty;
                mShowForNotification = afterNotification;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Switches to the chat tab first. The conversation opens only for a non-empty party, and after
     * a notification only while chat control still reports user notifications.
     */
    private void startConversationView(String otherParty, boolean wasNotification) {
        if (tryToSwitchToChat()) {
            if (otherParty != null) {
                Debug.Trace(this, "#### startConversationView - %s", otherParty);
                if (otherParty != null && !otherParty.equalsIgnoreCase("") && (!wasNotification || mChatControl.HasUserNotifications())) {
                    Intent newIntent = new Intent(this, ChatNewActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.putExtra("scydocontactnumber", otherParty);
                    startActivity(newIntent);
                }
            }
        }
    }

    /**
     * IChat Interface
     */
    @Override
    public void IChatMessageDeliveryFailed(Long i64UniqueReference, int errorNumber, String errorDescription) {
        // Each IChat callback logs and passes its arguments unchanged to mChatControl.
        Debug.Trace(this, "IChatMessageDeliveryFailed - i64UniqueReference=%d, errorNumber=%d, errorDescription=%s", i64UniqueReference, errorNumber, errorDescription);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("DeliveryFailed: err=%d, id=%d, des=%s", errorNumber, i64UniqueReference, errorDescription));
        mChatControl.IChatMessageDeliveryFailed(i64UniqueReference, errorNumber, errorDescription);
    }

    @Override
    public void IChatMessageDelivering(Long i64UniqueReferenc, UtcDate dateTime) {
        Debug.Trace(this, "IChatMessageDelivering - i64UniqueReferenc=%d, dateTime=%s", i64UniqueReferenc, dateTime);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Delivering: id=%d @ %s", i64UniqueReferenc, dateTime.toString()));
        mChatControl.IChatMessageDelivering(i64UniqueReferenc, dateTime);
    }

    @Override
    public void IChatMessageDelivered(Long i64UniqueReferenc, UtcDate dateTime) {
        Debug.Trace(this, "IChatMessageDelivered - i64UniqueReferenc=%d, dateTime=%s", i64UniqueReferenc, dateTime);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Delivered: id=%d @ %s", i64UniqueReferenc, dateTime.toString()));
        mChatControl.IChatMessageDelivered(i64UniqueReferenc, dateTime);
    }

    @Override
    public void IChatMessageRead(long[] arrI64UniqueReference, UtcDate dateTime) {
        Debug.Trace(this, "IChatMessageRead - arrI64UniqueReference.length=%d, dateTime=%s", arrI64UniqueReference.length, dateTime);
        // A single id is logged by value, several by count.
        if (arrI64UniqueReference.length == 1) {
            EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Read: id=%d @ %s", arrI64UniqueReference[0], dateTime.toString()));
        } else {
            EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Read: size=%d @ %s", arrI64UniqueReference.length, dateTime.toString()));
        }
        mChatControl.IChatMessageRead(arrI64UniqueReference, dateTime);
    }

    @Override
    public void IChatMessage(MessageInfo MesInfo, MessageData MesData, boolean bQueued, boolean bQueuedFirst) {
        Debug.Trace(this, "IChatMessage - id:%d, txt=%s", MesInfo.i64UniqueReference, MesData.sMessage);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Message: id=%d, txt=%s", MesInfo.i64UniqueReference, MesData.sMessage));
        mChatControl.IChatMessage(MesInfo, MesData, bQueued, bQueuedFirst);
    }

    @Override
    public void IChatAllConversations(int systemReference, Conversation[] conversations) {
        Debug.Trace(this, "IChatAllConversations - systemReference=%d", systemReference);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Conversations: size=%d", (conversations == null) ? 0 : conversations.length));
        mChatControl.IChatAllConversations(systemReference, conversations);
    }

    @Override
    public void IChatMessagesResult(int systemReference, MessageInfo[] arrMesInfo, MessageData[] arrMesData) {
        Debug.Trace(this, "IChatMessagesResult - systemReference=%d", systemReference);
        EventDbs.instance.Add(EventDbs.EventType.Chat, String.format("Messages: size=%d", (arrMesInfo == null) ? 0 : arrMesInfo.length));
        mChatControl.IChatMessagesResult(systemReference, arrMesInfo, arrMesData);
    }

    @Override
    public void IChatDeleteConverationResult(int systemReference, boolean success) {
        Debug.Trace(this, "IChatDeleteConverationResult - systemReference=%d", systemReference);
        mChatControl.IChatDeleteConverationResult(systemReference, success);
    }

    @Override
    public void IChatDeleteMessageResult(int systemReference, boolean success) {
        Debug.Trace(this, "IChatDeleteMessageResult - systemReference=%d", systemReference);
        mChatControl.IChatDeleteMessageResult(systemReference, success);
    }

    @Override
    public void IChatGetUnreadMessageCountResult(int systemReference, boolean success, int Count) {
        Debug.Trace(this, "IChatGetUnreadMessageCountResult - systemReference=%d", systemReference);
        mChatControl.IChatGetUnreadMessageCountResult(systemReference, success, Count);
    }

    public void ClearChatDatabase() {
        mChatDbs.Reset();
    }

    /**
     * ICharge interface
     */
    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
        // Charge info through this interface is traced only; the call's charge text comes from
        // Charge.
        Debug.Trace(this, "IChargeInfoSuccess - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    }

    @Override
    public void IChargeInfoFailed(int iSystemReference) {
        Debug.Trace(this, "IChargeInfoFailed - systemReference=%d", iSystemReference);
    }

    public void ApplicationGotFocus() {
        // A fast reconnect on focus only while started; nothing happens otherwise.
        if (mStarted) {
            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "FastReconnect issued");
            Connections.getInstance().SetFastReconnect();
        }
    }

    @Override
    public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {

    }

	@Override
	public boolean IConnectionsStartWebRequest(final int iSystemReference, String sUrl)
	{
		Debug.Trace(this, "IConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);
		// The anonymous callback keeps iSystemReference, so the response goes to Connections under
		// the engine's reference. Returns true once handed off.
		CWebRequest.Instance().Get(iSystemReference, sUrl, new IWebRequest()
		{
			public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize)
			{
				Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, abData, iDataSize);
			}
		});
		return true;
	}

	@Override
	public void IConnectionsCancelWebRequest(int iSystemReference)
	{
		CWebRequest.Instance().Cancel(iSystemReference);
	}

	/**
	 * Inputs to onCreationEvent, sent by UI calls and engine callbacks.
	 */
	enum ECreationEvent
	{
		disconnected,
		create_requested,
		create_failed,
		ask_validation,
		validation_requested,
		validation_ok,
		validation_wrong,
		validation_cancelled,
		request_new_validate_code,
		request_new_validate_code_result,
	};

	/**
	 * Inputs to onP2PEvent; the id goes into P2P_EVENT_TYPE. Some come from engine callbacks
	 * (incomming, ended, alterting, accepted, error, info, wakeup), others from local actions
	 * (start, end, accept, reject, reset).
	 */
	enum EP2PEvent
	{
		incomming(0),
		ended(1),
		alterting(2),
		accepted(3),
		error(4),
		info(5),
		stats(6),
		start(7),
		end(8),
		accept(9),
		reject(10),
		reset(11),
		wakeup(12)
		;
		
		private final int id;
		
		EP2PEvent(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static EP2PEvent parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return incomming;
			case 1: return ended;
			case 2: return alterting;
			case 3: return accepted;
			case 4: return error;
			case 5: return info;
			case 6: return stats;
			case 7: return start;
			case 8: return end;
			case 9: return accept;
			case 10: return reject;
			case 11: return reset;
			case 12: return wakeup;
			default: throw new InvalidParameterException();
			}
		}
	}

	// P2P info elements
	private class P2PEvent
	{
		/**
		 * Event kind fixed at construction and returned by What.
		 */
		private EP2PEvent mP2PEvent;
		
		public P2PEvent(EP2PEvent p2pEvent)
		{
			mP2PEvent = p2pEvent;
		}
		
		public EP2PEvent What()
		{
			return mP2PEvent;
		}
		
		/**
		 * Writes the event type, then subclass fields; each override calls super first, so a
		 * NamedSessionEvent carries type, info, number, session type and name.
		 */
		public void setExtras(Intent intent)
		{
			intent.putExtra("solredor.Scydo.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			
			// Some more details
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent)
		{
		}
	}

	/**
	 * Base for events with an information text, written as P2P_EVENT_INFO even when null.
	 */
	private class InfoEvent extends P2PEvent
	{
		public String mInfo;

		public InfoEvent(String sInformation, EP2PEvent p2pEvent)
		{
			super(p2pEvent);
			mInfo = sInformation;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_EVENT_INFO", mInfo);
		}
	}

	private class AcceptEvent extends InfoEvent
	{
		public AcceptEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.accept);
		}
	}

	private class EndEvent extends InfoEvent
	{
		public EndEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.end);
		}
	}

	private class ResetEvent extends InfoEvent
	{
		public ResetEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reset);
		}
	}

	private class RejectEvent extends InfoEvent
	{
		public RejectEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reject);
		}
	}

	/**
	 * Adds the dialed number, which onP2PEvent reads to open the call screen.
	 */
	private class StartEvent extends InfoEvent
	{
		public String mBNummer;
		
		public StartEvent(String sBNummer, String sInformation)
		{
			super(sInformation, EP2PEvent.start);
			mBNummer = sBNummer;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_EVENT_BNR", mBNummer);
		}
	}

	/**
	 * Adds the other party's number and the session type id.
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
	 * Adds the caller name. onP2PEvent casts incomming events to this type to read number and
	 * name, so incomming events must be built with it.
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
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
		}
	}

	/**
	 * Wake-up event with the same number and type extras as a session event but no information
	 * text. Extends P2PEvent directly, so no P2P_EVENT_INFO extra is written for wakeup events.
	 */
	private class WakingUpDevicesEvent extends P2PEvent
	{
		public IP2P.SessionType mSessiontType;
		public String mOtherPartyNr;
		
		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr)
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
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription)
	{
	}

	@Override
	public void IUserAccountGetAutoLoginUrlResult(int iResult, int iSystemReference, String sUrl)
	{
		// Opens the returned URL when the result is 0, else the fallback site, then clears the
		// pending marker so OpenWebsite can ask again.
		startWebsite(iResult == 0 ? sUrl : "http://www.voipapp.example");
		refArrOpenWebsite = null;
	}

	private void startWebsite(String url)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	/**
	 * Asks for an auto-login URL unless one is pending. If the request cannot start, the marker is
	 * cleared and the fallback site opens at once; otherwise the user is told a browser will open.
	 */
	public void OpenWebsite()
	{
		CLock.getInstance().myLock();
		try
		{
			if (refArrOpenWebsite == null)
			{
				refArrOpenWebsite = new int[1];
				if (UserAccount.getInstance().GetAutoLoginUrl(refArrOpenWebsite) != 0)
				{
					refArrOpenWebsite = null;
					startWebsite("http://www.voipapp.example");
				}
				else
				{
					PopupToast("A browser will be opened", 500);
				}
			}
			else
			{
				PopupToast("Wait for browser", 100);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Mutable tab layout: the current tab plus one enabled flag per tab. Instances are shared by
	 * reference; getTabState hands out copies.
	 */
	public class TabState
	{
		public ETab currentTab;
		public boolean HistoryEnabled;
		public boolean ContactsEnabled;
		public boolean NumpadEnabled;
		public boolean SettingsEnabled;
		public boolean WebEnabled;
		public boolean ChatEnabled;
		public TabState(ETab current, boolean historyEnabled, boolean contactsEnabled, boolean numpadEnabled, boolean settingsEnabled, boolean webEnabled, boolean chatEnabled)
		{
			currentTab = current;
			HistoryEnabled = historyEnabled;
			ContactsEnabled = contactsEnabled;
			NumpadEnabled = numpadEnabled;
			SettingsEnabled = settingsEnabled;
			WebEnabled = webEnabled;
			ChatEnabled = chatEnabled;
		}
		
		public TabState(TabState cpy)
		{
			this.currentTab = cpy.currentTab;
			this.HistoryEnabled = cpy.HistoryEnabled;
			this.ContactsEnabled = cpy.ContactsEnabled;
			this.NumpadEnabled = cpy.NumpadEnabled;
			this.SettingsEnabled = cpy.SettingsEnabled;
			this.WebEnabled = cpy.WebEnabled;
			this.ChatEnabled = cpy.ChatEnabled;
		}
		
		@Override
		public String toString()
		{
			return String.format("currentTab=%s, HistoryEnabled=%s, ContactsEnabled=%s, NumpadEnabled=%s, SettingsEnabled=%s, WebEnabled=%s, ChatEnabled=%s",
					currentTab, Boolean.toString(HistoryEnabled), Boolean.toString(ContactsEnabled), Boolean.toString(NumpadEnabled), Boolean.toString(SettingsEnabled),
					Boolean.toString(WebEnabled), Boolean.toString(ChatEnabled));
		}
	}

	/**
	 * States of the contact upload throttle, driven by PhoneContentObserver and
	 * SendContactInfoOverloadTimeoutRunnable.
	 */
	enum EContactInfoHandlerState
	{
		eIdle,						// No change in address book received
		eWaitOverloadTimeout,		// Contact change received and currently waiting for contact overload timeout (1 min.)
		eSendContactAfterWaitOverloadTimeout	// Contact changes received during wait for contact overload timeout -> send complete contact list instead of partial list
	};

	/**
	 * Built without a Handler, so onChange runs on the thread that delivers the change rather than
	 * through the main looper.
	 */
	private class PhoneContentObserver extends ContentObserver
	{
		public PhoneContentObserver()
		{
			super(null);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			boolean bSendContactInfo = false;
			synchronized(mContactInfoHandlerSync)
			{
				// The first change uploads at once and starts the 60 s wait; a change during the
				// wait marks one more full upload at its end; later changes add nothing.
				switch(mCurrentContactInfoHandlerState)
				{
				case eIdle:
					mCurrentContactInfoHandlerState = EContactInfoHandlerState.eWaitOverloadTimeout;
					bSendContactInfo = true;
					mSendContactInfoHandler.postDelayed(SendContactInfoOverloadTimeoutRunnable, 60000);
					break;
					
				case eWaitOverloadTimeout:
					mCurrentContactInfoHandlerState = EContactInfoHandlerState.eSendContactAfterWaitOverloadTimeout;
					break;
					
				case eSendContactAfterWaitOverloadTimeout:
					/* Ignore */
					break;
				}
			}
			
			if(bSendContactInfo)
			{
				CAsyncContacts.Instance().Reload(ScydoApplication.this);
				IUserAccountGetContactList();
			}
		}
	}

	/**
	 * Connect time and number of a VoIP-out call whose call log row waits for the charge.
	 */
	private static class PostponedVoipOutCallLog
	{
		public Date mDate;
		public String mPhoneNumber;
		
		public PostponedVoipOutCallLog(Date date, String phoneNumber)
		{
			mDate = date;
			mPhoneNumber = phoneNumber;
		}
	}

	/**
	 * Writes the entry without a charge if it is still the pending one; runs on mPostponedTimer's
	 * thread under CLock.
	 */
	private class StopWaiting extends TimerTask
	{
		private PostponedVoipOutCallLog mPostponedCallLogToClear;
		
		public StopWaiting(PostponedVoipOutCallLog postponedCallLogs)
		{
			mPostponedCallLogToClear = postponedCallLogs;
		}
		
		@Override
		public void run()
		{
			CLock.getInstance().myLock();
			try
			{
				processPostponedCallLog(mPostponedCallLogToClear);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}

	class AsyncSetPushToken implements Runnable
	{
		IWakeUp.WakeUpIdentifier wakeUpId;
		
		public AsyncSetPushToken(IWakeUp.WakeUpIdentifier wakeUpId)
		{
			this.wakeUpId	= wakeUpId;
		}
		
		@Override
		public void run()
		{
			// A null id does nothing; otherwise the registration id becomes the push token.
			if(wakeUpId != null)
			{
				Debug.Trace(this, "wakeUpId=%s", wakeUpId);				
				UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
			}
		}
	}

	/**
	 * Turns connectivity broadcasts into the stored connection type and engine reconnect requests.
	 */
	private class ConnectionMonitor extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				boolean noConnectivity	= intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// Losing connectivity only records None; no reconnect is asked.
				if (noConnectivity)
				{
					setInternetConnectionType(EInternetConnectionType.None);
				}
				else
				{
					NetworkInfo aNetworkInfo	= intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if(aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						// Moving onto Wifi blocks calls until the next logon and asks the engine
						// to reconnect; staying on Wifi while logged on asks only for a fast
						// reconnect.
						if(getInternetConnectionType() != EInternetConnectionType.Wifi)
						{
							Debug.Trace("========== Detected Wifi network in range. Call ReconnectRequest() on VCCB ==========");
							mBlockCallStart	= true;
							EventDbs.instance.Add(EventType.Connectivity, "ReconnectRequest issued");
							Connections.getInstance().ReconnectRequest();
							setInternetConnectionType(EInternetConnectionType.Wifi);
						}
						else if(getCurrentUserState() == IUserAccount.UserState.LoggedOn)
						{
							EventDbs.instance.Add(EventType.Connectivity, "FastReconnect issued");
							Connections.getInstance().SetFastReconnect();
						}
					}
					else
					{
						int iConnectionTypeMapSize;
						// The map size is read under CLock, the lock Exit holds while emptying the
						// map.
						CLock.getInstance().myLock();
						try
						{
							iConnectionTypeMapSize	= m_cConnectionTypeMap.size();
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}

						// A non-Wifi network triggers a reconnect only when the map holds entries.
						setInternetConnectionType(EInternetConnectionType.Mobile);
						if(iConnectionTypeMapSize > 0)
						{
							String sEvent	= String.format("ReconnectRequest issued. Current connectiontype{%d}", aNetworkInfo.getType());
							EventDbs.instance.Add(EventType.Connectivity, sEvent);
							Connections.getInstance().ReconnectRequest();
						}
					}
				}
				// Prints true when connected and false when there is no connectivity, followed by
				// the connection type now stored.
				String sEventTrace	= String.format("Connectivity{%s} NetworkType{%s}", (noConnectivity) ? "false" : "true", getInternetConnectionType().toString());
				EventDbs.instance.Add(EventType.Connectivity, sEventTrace);
			}
		}
		
	}
}
