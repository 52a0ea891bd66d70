package solredor.Scydo;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.HashMap;

import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.CAsyncContacts;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettingFactory;
import shared.MobileVoip.MobileSettings;
import shared.Web.IWebRequest;

public class ScydoApplication extends Application implements ICallControl, IConfigurationStorage, IConnections, IMedia, IAsyncTcp, IAsyncUdp, IAsyncSsl, IUserAlert, IDns, IAsyncContacts, IUserAccount, IWebRequest,
        									   IP2P, ChatDAO.Callback, IStorage, IChat, ICharge {
	
    enum EConnectionType {
    	eTcp,
    	eUdp,
    	eSsl
    }

    public enum EVCCBState {
    	Unstarted(0),
    	Starting(1),
    	Started(2),
    	Stopping(3),
    	Stopped(4);
    	
    	private final int id;
    	EVCCBState(int id) { this.id = id; }
    	public int getId() { return id; }
    	/**
    	 * The broadcast carries getId(), so receivers decode it here. Any id outside 0..4 throws
    	 * InvalidParameterException.
    	 */
    	public static EVCCBState parse(int n) {
    		switch (n) {
    		default:
    			throw new InvalidParameterException();
    		case 0:
    			return Unstarted;
    		case 1:
    			return Starting;
    		case 2:
    			return Started;
    		case 3:
    			return Stopping;
    		case 4:
    			return Stopped;
    		}
    	}
    }
    

    public enum EInternetConnectionType {
    	Wifi(0),
    	Mobile(1),
    	None(2);
    	
    	private final int id;
    	EInternetConnectionType(int id) { this.id = id; }
    	public int getId() { return id; }
    	public static EInternetConnectionType parse(int n) {
    		switch (n) {
    		default:
    			throw new InvalidParameterException();
    		case 0:
    			return Wifi;
    		case 1:
    			return Mobile;
    		case 2:
    			return None;
    		}
    	}
    }

    public enum ETab {
    	History(0),
    	Contacts(1),
    	Numpad(2),
    	Settings(3),
    	Web(4),
    	Chat(5),
    	;
    	
    	private final int id;
    	ETab(int id) { this.id = id; }
    	public int getId() { return id; }
    	/**
    	 * Ids double as array indexes in broadcastTabState and as broadcast values. Keep this
    	 * switch in step with the constants. An unknown id throws InvalidParameterException.
    	 */
    	public static ETab parse(int n) {
    		switch (n) {
    		default:
    			throw new InvalidParameterException();
    		case 0:
    			return History;
    		case 1:
    			return Contacts;
    		case 2:
    			return Numpad;
    		case 3:
    			return Settings;
    		case 4:
    			return Web;
    		case 5:
    			return Chat;
    		}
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
	    request_new_validate_code_result,
    }

    public enum ECallState {
	    Idle(0),
	    Dialing(1),
	    Ringing(2),
	    Connected(3),
	    Ended(4);
	    
    	private final int id;
    	ECallState(int id) { this.id = id; }
    	public int getId() { return id; }
    	public static ECallState parse(int n) {
    		switch (n) {
    		default:
    			throw new InvalidParameterException();
    		case 0:
    			return Idle;
    		case 1:
    			return Dialing;
    		case 2:
    			return Ringing;
    		case 3:
    			return Connected;
    		case 4:
    			return Ended;
    		}
    	}
    }

    /**
     * Wraps an information text in a P2P reset event.
     */
    private class ResetEvent extends InfoEvent {
    	public ResetEvent(String sInformation) {
    		super(sInformation, EP2PEvent.reset);
    	}
    }
    
    /**
     * Maps a client reference to its transport so Exit can cancel it through the right one.
     */
    private HashMap<Integer, EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
    private HashMap<Class<? extends Activity>, Integer> mActivityInstances = new HashMap<Class<? extends Activity>, Integer>();
	public AppChatControl mChatControl;
    EVCCBState m_eVCCBState = EVCCBState.Unstarted;
    private boolean mBlockCallStart = false;
    private boolean mVoipCommonCodebaseStarted = false;
    private boolean mPhoneBusy = false;
    private boolean mListening = false;
    
    private Object mTabSync = new Object();
    private TabState mTabState = new TabState(ETab.Settings, false, false, false, true, true, false);
    /**
     * Null until Init sets the first value.
     */
    EInternetConnectionType m_eInternetConnectionType;

    private String m_sSelectedPhoneNumber = "";
    private MobileSettings settingsUserAccount;
    private MobileSettings settingsProxyAddresses;
    private MobileSettings settingsConfigGeneral;
    private IUserAccount.UserAccountInfo m_cUserAccountInfo;
    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.LoggedOff;
    private ECreationState mCreationState = ECreationState.Idle;
    private boolean newValidateCodeRequestResult = false;

    private ECallState m_eCurrentCallState = ECallState.Idle;

    private EP2PState mP2PState = EP2PState.idle;
    private int validationType;

    PhoneContentObserver contentObserverPhone = new PhoneContentObserver();

    private Handler mSendContactInfoHandler = new Handler();

    private String mShowConversationOtherParty = null;
    private boolean mShowConversationWhenLoggedOn = false;
    private boolean mShowForNotification = false;

    public void Exit(){
    	Debug.Trace(this, "Exit - Begin");
    	

    	// Teardown order: pending callbacks, observers and helpers stop first, then the common
    	// codebase exits, and only then are the remaining sockets cancelled. This expects Init to
    	// have run, since the receiver and the observer it registered are unregistered here.
    	mSendContactInfoHandler.removeCallbacks(SendContactInfoOverloadTimeoutRunnable);
    	getContentResolver().unregisterContentObserver(contentObserverPhone);
        ContactResolver.instance.Stop();
        PushReceiver.instance.Cancel();

        unregisterReceiver(mConnectionReceiver);
        CGarleLin.getInstance().Exit();
       
        CLock.getInstance().myLock();
        try
        {
	        // Each client reference is cancelled through the transport it was recorded under. The
	        // map is walked and cleared while CLock is held, so it cannot change in the middle of
	        // the loop.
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
        // Clearing the flag lets a later startVoipCommonCodebase call run Init on the common
        // codebase again.
        mVoipCommonCodebaseStarted = false;
		Debug.Trace(this, "Exit - End");
    }
    
    /**
     * Counts live instances per activity class. The first creation stores 1, and later ones add to
     * it.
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
     * An unknown class leaves the map untouched and logs 0. There is no floor, so more destroys
     * than creates drive the count below zero.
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

    private synchronized void setVCCBState(EVCCBState eCurrent) {
    	EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());
    	
    	m_eVCCBState = eCurrent;
    	// Action and extra names must match the receivers' strings exactly as spelled.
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

    ConnectionMonitor mConnectionReceiver;

    private void startVoipCommonCodebase()
    {
    	Debug.Trace(this, "StartVoipCommonCodebase - mVoipCommonCodebaseStarted=%s", Boolean.toString(mVoipCommonCodebaseStarted));
    	// A second call only logs. The same object serves all ten interfaces.
    	if (mVoipCommonCodebaseStarted == false)
    	{
    		CGarleLin.getInstance().Init(this, this, this, this, this, this, this, this, this, this);
    		mVoipCommonCodebaseStarted = true;
    	}
    	else
    	{
    		Debug.Trace(this, "StartVoipCommonCodebase - VCCB was already started");
    	}
    }
    
    public void Init() {
    	CGarleLin.getInstance();
    	Debug.Trace(this, "Init START");
        CAsyncContacts.Instance().ContactsQuery(null, this);
    	
        // The settings must exist before PushReceiver.Init, which takes the account settings.
        settingsUserAccount = MobileSettingFactory.Create("ScydoAccount", this);
        settingsProxyAddresses = MobileSettingFactory.Create("ScydoProxies", this);
        settingsConfigGeneral = MobileSettingFactory.Create("ScydoVCCB", this);

		PushReceiver.instance.Init(this,settingsUserAccount);
        ContactResolver.instance.Start(this);
        
        startPhoneListener();
        startVoipCommonCodebase();

    	// The connection type is read once here; later changes arrive through ConnectionMonitor.
    	// Any connected non-Wi-Fi network counts as Mobile, and no active or no connected network
    	// counts as None.
    	ConnectivityManager conn_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
    	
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

        // true also reports changes to descendant URIs of RawContacts.
        getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contentObserverPhone);

		Debug.Trace(this, "Init EINDE");
    }
    
    void CancelNotification()
    {
    	String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
    	// Clears every notification this app has posted, not only one.
    	mNotificationManager.cancelAll();
    }

	public boolean GetPhoneBusy()
	{
		return mPhoneBusy;
	}    
    
    private void setPhoneBusy(boolean busy) {
    	Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
    	EventDbs.instance.Add(EventDbs.EventType.Phone, busy? "Phone is busy" : "Phone is not busy");
    	
    	mPhoneBusy = busy;
		
		Intent iIntent = new Intent("finerae.Scydo.Value.PHONE_BUSY");
		iIntent.putExtra("finerae.Scydo.Value.PHONE_BUSY", busy);
	    sendBroadcast(iIntent);
    }

    private void startPhoneListener() {
		try {
			// The flag is set only after listen() returns. If it throws, the flag stays false and
			// a later call tries again. Any Throwable is logged and swallowed.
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
	 * Returns a copy so callers cannot change the shared state. The lock order here is this, then
	 * mTabSync.
	 */
	public synchronized TabState getTabState() {
		synchronized(mTabSync) {
			return new TabState(mTabState);
		}
	}
	
	/**
	 * The caller's object is stored as is, not copied, so it must not be changed after this call.
	 */
	public synchronized void setTabState(TabState tabState) {
		synchronized(mTabSync) {
			mTabState = tabState;
			
			broadcastTabState(mTabState);
		}
	}
	
	private void broadcastTabState(TabState tabState) {
		Intent iIntent = new Intent("finerae.Scydo.Value.TABS_STATE");
		iIntent.putExtra("finerae.Scydo.Value.CURRENT_TAB", tabState.currentTab.getId());
		
		// The array is indexed by tab id, so every ETab id must fall in 0..values().length-1 and
		// be unique. With six tabs the array has length 6, and index 5 holds ChatEnabled.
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
	
	public void disableAllServiceTabs() {
		synchronized(mTabSync) {
			Debug.Trace(this, "disableAllServiceTabs");
			
			// Only the service tabs are tested. If they are already all off, a disabled Settings
			// or Web tab is left as it is and nothing is broadcast.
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
	
	public void setCurrentTab(int tabIndex) {
		synchronized(mTabSync) {
			// Not broadcast. An out-of-range index throws before the current tab is changed.
			mTabState.currentTab = ETab.parse(tabIndex);
		}
	}
	
	public boolean tryToSwitchToDailer() {
		synchronized(mTabSync) {
			boolean result = false;
			// When the numpad is disabled, the current tab stays and nothing is broadcast.
			if (mTabState.NumpadEnabled == true) {
				mTabState.currentTab = ETab.Numpad;
				broadcastTabState(mTabState);
				result = true;
			}
			
			return result;
		}
	}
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

    public void setCurrentUserState(IUserAccount.UserState eCurrentUserState, int iVCCBError, String sVCCBError) {
    	EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());
    	
    	Log.i("Scydo", String.format("User is %s", eCurrentUserState));
    	// The creation state machine is told about the disconnect before the new user state is
    	// stored and broadcast.
    	if(eCurrentUserState==IUserAccount.UserState.Disconnected) {
    		onCreationEvent(ECreationEvent.disconnected);
    	}    	
    	m_eCurrentUserState = eCurrentUserState;
		Intent iIntent = new Intent("solredor.Scydo.BroadCastId.CURRENT_USER_STATE");
		iIntent.putExtra("solredor.Scydo.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
		iIntent.putExtra("solredor.Scydo.Value.VCCB_ERROR_NUMBER", iVCCBError);
		iIntent.putExtra("solredor.Scydo.Value.VCCB_ERROR_STRING", sVCCBError);
		sendBroadcast(iIntent);
		
    	// mChatControl must be set before the first state change, since both branches call it.
    	if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
    		clearPostponedCallLog();
    		mChatControl.Start();
    		enableAllTabs();
        	mBlockCallStart = false;
        	
        	// A conversation requested before log-on is opened now, once, and the pending request
        	// is then cleared.
        	if (mShowConversationWhenLoggedOn != false) {
        		startConversationView(mShowConversationOtherParty, mShowForNotification);
        		mShowConversationOtherParty = null;
        		mShowConversationWhenLoggedOn = false;
        		mShowForNotification = false;
        	}
    	} else {
    		mChatControl.Stop();
    		
    		mBlockCallStart = true;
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
	 * The same cached object is refilled and returned on every call, so callers share one
	 * instance. The lookup with country is tried first and the one without country second. If both
	 * fail, the credentials are blanked and the phone number is nulled, so callers never see stale
	 * values.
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
    
    public void SetChangedUserAccount(String sUsername, String sPassword, int isoCountry) {
    	EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);
    	Debug.Trace(this, "SetChangedUserAccount - sUsername=%s, isoCountry=%d", sUsername, isoCountry);
        int nError = UserAccount.getInstance().SetUserAccountWithCountry(sUsername, sPassword, isoCountry);
        // A non-zero error is reported to the user in a toast shown for 1000 ms.
        if (nError != 0)
        {
        	PopupToast("Failed to change user due to an internel system error.", 1000);
        }
    }
    
    public void StartSignIn() {
    	EventDbs.instance.Add(EventDbs.EventType.User, "StartSignIn");
    	Debug.Trace(this, "StartSignIn");
    	int nError = UserAccount.getInstance().StartLogin(getCurrentAccountInfo().sUserName);
    	// A failed login start is only traced. With no valid account, the user name passed is
    	// empty.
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
    
    public void setCreationState(ECreationState creationState) {
    	EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
    	
    	ECreationState oldState = mCreationState;
    	mCreationState = creationState;
		Intent iIntent = new Intent("solredor.Scydo.BroadCastId.CREATION");
		iIntent.putExtra("solredor.Scydo.Value.CREATION_TO_STATE", creationState.getId());
		iIntent.putExtra("solredor.Scydo.Value.CREATION_FROM_STATE", oldState.getId());
		// The validation type is sent only when entering Asking_Validate_Code. The new-code result
		// is sent only when entering it from Wait_Request_New_Validate_Code_Result.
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
}
