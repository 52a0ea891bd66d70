/*
 * Coordinates a handset's voice calls over two paths: a VoIP-out call placed through
 * GarleLin.CallControl, and a peer-to-peer session through the P2P singleton. Changes are reported
 * to the rest of the app by Android broadcasts. User actions such as StartAnyTypeCall, StartCall,
 * StartCallSession, AcceptSession, RejectSession, EndSession and StopCall call into those
 * libraries, and the libraries' callbacks (Ringing, Connected, End, Charge, TotalCharge and the
 * IP2P methods) update state. VoIP state changes only through setCurrentCallState, which also
 * opens the call screen and clears the ongoing notification; P2P state is a separate machine
 * driven only by onP2PEvent. A phone-state listener marks the handset busy and ends the app's
 * calls when it goes off hook, and a two-second timer completes the call-log entry of a VoIP-out
 * call whose total charge arrives late.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds at most one VoIP-out call and one P2P session, because StartCall and
 * StartCallSession both refuse to begin while either path is active.
 */
public class AppCallControl implements CallControl {
	
	/**
	 * Shared by setCallNotification and cancelCallNotification, so each new call replaces the
	 * previous call notification and the end of a call removes it by the same id.
	 */
	private static final int CALL_NOTIFICATION_ID = 2; 
	
	// Various resource Id's
	private int mR_drawable_sym_action_call;
	/**
	 * These ids are set once in the constructor and read only by setCallNotification to fill the
	 * custom notification layout.
	 */
	private int mR_layout_custom_notification;
	private int mR_drawable_ic_dial_phone_number_green;
	private int mR_id_custom_content_text;
	private int mR_id_custom_content_image;
	
	/**
	 * Activity launched for every call type, and also opened when the ongoing call notification is
	 * tapped.
	 */
	private Class<?> mCallActivityClass;
	/**
	 * Number of the current or last VoIP-out call; it starts empty and is sent with every
	 * call-state broadcast, so a broadcast before any call carries an empty number.
	 */
	private String m_sSelectedPhoneNumber = "";
	/**
	 * Cached symbol for the account currency; null or empty means the account is asked again on
	 * the next getCurrencySymbol call.
	 */
	private String mCurrencySymbol = null;
	
	private CallControl.ECallState m_eCurrentCallState = CallControl.ECallState.Idle;
	/**
	 * The type is set by the start methods and by an accepted incoming session, and is never set
	 * back to None in this class.
	 */
	private CallControl.ECallType m_eCurrentCallType = CallControl.ECallType.None;

	/**
	 * End cause of the latest setCurrentCallState call; the one-argument overload writes
	 * VALUE_NO_END_CAUSE, so any later state change overwrites a real cause.
	 */
	private int mEndCause;
	private String mIncomingPhoneNumber;
	private String mIncomingName;
	
	/**
	 * Handle of the current P2P session, set by a successful StartCallSession and by the session
	 * callbacks, and used by EndSession, AcceptSession and RejectSession.
	 */
	private int mP2PSessionSystemReference;
	/**
	 * Handle of the VoIP-out call from a successful StartCall, used by SendDTMF and StopCall.
	 */
	private int m_iCallSystemReference;	
	private ToneControl mToneControl;
	private ConnectivityControl mConnectivityControl;
	private CallLogger mCallLogger;
	Context mContext;
	private String mCallLogLabel;
	int m_iChargeSystemReference = 0;
	/**
	 * Human-readable tariff text built by Charge; cleared when the call ends or is stopped.
	 */
	String m_sCurrentCharge = "";

	private int mLastCallEndCause;
	private UserControl mUserControl;
	
	/**
	 * Set when a VoIP-out call connects and never cleared, so GetCallStartTime keeps returning the
	 * last call's start time.
	 */
	private Date mCallStartTime;
	
    /**
     * Starts listening to the phone's call state immediately, so busy tracking works before any
     * call is made; the helper objects arrive later through SetDependencies.
     */
    public AppCallControl(Context context, String callLogLabel, Class<?> callActivityClass,
    		int r_drawable_sym_action_call, int r_layout_custom_notification,
    		int r_drawable_ic_dial_phone_number_green, int r_id_custom_content_text,
    		int r_id_custom_content_image)
    {
    	mContext = context;
    	mCallLogLabel = callLogLabel;
    	mCallActivityClass = callActivityClass;
    	mR_drawable_sym_action_call = r_drawable_sym_action_call;
    	mR_layout_custom_notification = r_layout_custom_notification;
    	mR_drawable_ic_dial_phone_number_green = r_drawable_ic_dial_phone_number_green;
    	mR_id_custom_content_text = r_id_custom_content_text;
    	mR_id_custom_content_image = r_id_custom_content_image;
        startPhoneListener();
    }

    /**
     * Must run before any call is placed or any library callback arrives: the tone, connectivity,
     * call-log and user helpers stay null until then and are used without checks.
     */
    public void SetDependencies(ToneControl toneControl, UserControl userControl, ConnectivityControl connectivityControl, CallLogger callLogger)
    {
    	mToneControl = toneControl;
    	mConnectivityControl = connectivityControl;
    	mCallLogger = callLogger;
    	mUserControl = userControl;
    }

    public String GetSelectedPhoneNumber() 
    {
        return m_sSelectedPhoneNumber;
    }

	/**
	 * Stores the number and broadcasts it; StartCall calls this before moving to Dialing, so the
	 * call screen that setCurrentCallState opens receives the new number.
	 */
	public void SetSelectedPhoneNumber(String sSelectedPhoneNumber) 
    {
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;
        Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER");
        iIntent.putExtra("solredor.MobileVoip.Value.SELECTED_PHONENUMBER", m_sSelectedPhoneNumber);
        mContext.sendBroadcast(iIntent);
    }

	@Override
	public void Ringing(int iSystemReference) {
		Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");
		setCurrentCallState(ECallState.Ringing);
	}

	@Override
	public void Connected(int iSystemReference) {
		Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");
		// The start time is taken before the state change, so receivers of the Connected broadcast
		// can already read it through GetCallStartTime.
		mCallStartTime = new Date();
		setCurrentCallState(ECallState.Connected);
		// Creates the pending call-log entry, which is written by TotalCharge with charge data or,
		// two seconds after the end, by the StopWaiting task without it; only calls that reached
		// Connected get one.
		addPostponedCallLog(new Date(), GetSelectedPhoneNumber()); 
	}

	@Override
	public void End(int iSystemReference, int iEndCause) {
		Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		mLastCallEndCause = iEndCause;
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);
		// Clears the tariff text before the Ended broadcast, so a screen reading getCurrentCharge
		// at that moment sees no stale charge.
		m_sCurrentCharge = "";
		// End cause 2 plays the busy tone; every other cause plays the normal end tone.
		if (iEndCause == 2)
			mToneControl.StartBusyTone();
		else
			mToneControl.StartEndTone();
		// Leaving an active state for Ended also cancels the ongoing call notification inside
		// setCurrentCallState.
		setCurrentCallState(ECallState.Ended, iEndCause);
		mConnectivityControl.ReleaseWifiLock();
		// Starts the two-second wait for TotalCharge if this call had connected; otherwise nothing
		// is scheduled.
		waitForCharge();
	}
	
	/**
	 * Takes the shared CLock around the cached lookup and releases it in finally, even if the
	 * account lookup throws.
	 */
	public String GetCurrencySymbol() {
		CLock.getInstance().myLock();
		try {
			return getCurrencySymbol();
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	private String getCurrencySymbol() {
		// Only EUR, GBP and USD get a symbol, compared case-insensitively; any other code yields
		// an empty symbol, which is not treated as cached, so the account is asked again next
		// time.
		if ((mCurrencySymbol == null) || (mCurrencySymbol.length() == 0)) {
			final String sCurrency = UserAccount.getInstance().GetCurrency();
			Debug.Trace(this, "GetCurrency = %s", sCurrency);
			if (sCurrency.compareToIgnoreCase("EUR") == 0) {
				mCurrencySymbol = "\u20AC";
			} else if (sCurrency.compareToIgnoreCase("GBP") == 0) {
				mCurrencySymbol = "\u00A3";
			} else if (sCurrency.compareToIgnoreCase("USD") == 0) {
				mCurrencySymbol = "$";
			} else
				mCurrencySymbol = "";
		}
		return mCurrencySymbol;
	}

	public String getCurrentCharge() {
		return m_sCurrentCharge;
	}

	@Override
	public void TotalCharge(int iSystemReference, long lChargeMicroCents, int iDurationMs) {
		Debug.Trace(this, "TotalCharge - iSystemReference=%d, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, lChargeMicroCents, iDurationMs);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
		processPostponedCallLog(lChargeMicroCents, iDurationMs);
	}
	
	@Override
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff,
			int iTariffInterval) {
		Debug.Trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, String.format("Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
		// A zero setup charge together with a zero tariff marks a free call; otherwise each
		// non-zero part is divided by one million and formatted separately.
		if ((lSetupCharge == 0) && (lTariff == 0)) {
			m_sCurrentCharge = "This call is FREE";
		} else {
			final String sCurrencySymbol = getCurrencySymbol();
			
			String sSetupCharge = null;
			String sTariffCharge = null;
			String sCharge = null;
	
			if (lSetupCharge != 0) {
				final double dblSetupCharge = lSetupCharge / 1000000.0;
				// The pattern 0.00### keeps at least two and at most five decimals, e.g. 150000
				// becomes 0.15 and 25000 becomes 0.025.
				DecimalFormat dec = new DecimalFormat("0.00###");
				sSetupCharge = dec.format(dblSetupCharge);
			}
			if (lTariff != 0) {
				final double dblTariff = lTariff / 1000000.0;
				DecimalFormat dec = new DecimalFormat("0.00###");
				sTariffCharge = dec.format(dblTariff);
				sCharge = String.format("%s / minute", sTariffCharge);
			}
	
			// For an EUR account with both parts this reads €0.025 / minute (Connection fee:
			// €0.15); a tariff alone gives €0.025 / minute, and a setup charge alone gives €0.15
			// per call.
			if ((sSetupCharge != null) && (sTariffCharge != null)) {
				m_sCurrentCharge = String.format("%s%s (Connection fee: %s%s)", sCurrencySymbol, sCharge, sCurrencySymbol, sSetupCharge);
			} else if ((sSetupCharge == null) && (sTariffCharge != null)) {
				m_sCurrentCharge = String.format("%s%s", sCurrencySymbol, sCharge);
			} else if ((sSetupCharge != null) && (sTariffCharge == null)) {
				m_sCurrentCharge = String.format("%s%s per call", sCurrencySymbol, sSetupCharge);
			} else
				m_sCurrentCharge = "";
		}
		// The text is broadcast on every Charge callback, including the free case.
		Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
		iIntent.putExtra("solredor.MobileVoip.Value.CHARGE", m_sCurrentCharge);
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Set by SetCallBlock; while true, StartCall and StartCallSession show a toast and start
	 * nothing.
	 */
	boolean mBlockCallStart;
	@Override
	public void SetCallBlock(boolean block) {
		mBlockCallStart = block;
	}

	@Override
	public boolean ShouldCallBeBlocked() {
		return mBlockCallStart;
	}

	public CallControl.ECallState GetCallState() 
	{
        return getCurrentCallState(); 
	}

	/**
	 * Returns both machines to idle. The call state is changed only if it is not already Idle,
	 * which avoids a redundant broadcast. The P2P machine gets a reset event, which from every
	 * non-idle state releases the Wi-Fi lock and cancels the notification.
	 */
	public void ResetCallStates() 
	{
		if (getCurrentCallState() != ECallState.Idle)
			setCurrentCallState(CallControl.ECallState.Idle);
		if (mP2PState != EP2PState.idle) {
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));			
		}
	}

	public ECallState getCurrentCallState() 
	{
		return m_eCurrentCallState;
	}
	
	/**
	 * @return the endCause
	 */
	public int GetEndCause() {
		return mEndCause;
	}
	
	/**
	 * Reads the end cause stored by the latest state change, so the answer holds only until the
	 * next setCurrentCallState overwrites it.
	 */
	@Override
	public boolean IsEndCauseNoBalance() {
		return mEndCause==END_CAUSE_NO_CREDIT;
	}
	
	public void setCurrentCallState(ECallState eCurrentCallState, int endCause) 
	{
		Debug.Trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", m_eCurrentCallState, eCurrentCallState, endCause);
		Log.i("MobileVoip", String.format("Call is %s (%d)", eCurrentCallState, endCause));
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Call is " + eCurrentCallState.toString());
		
	    // Both checks below compare the new state with the still-stored old one, so they must run
	    // before the assignment; only entering Dialing from another state opens the call screen,
	    // so a repeated Dialing does not open a second one.
	    if ((m_eCurrentCallState != ECallState.Dialing) && (eCurrentCallState == ECallState.Dialing))
	    	startVoipOutgoingCall(m_sSelectedPhoneNumber);
	    
	    // Cancels the notification only when leaving an active state, e.g. Connected to Ended
	    // cancels it but the following Ended to Idle does not.
	    if (((eCurrentCallState == ECallState.Ended) || (eCurrentCallState == ECallState.Idle)) &&
	    	((m_eCurrentCallState != ECallState.Ended) && (m_eCurrentCallState != ECallState.Idle)))
	    	cancelCallNotification();

	    m_eCurrentCallState = eCurrentCallState;
	    mEndCause = endCause;

        // Every call broadcasts, even when the state is unchanged, with the state id, the selected
        // number and the current call type; the call type must therefore be set before the state
        // for the broadcast to carry it.
        Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());
        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
        iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
        Debug.Trace(this, "SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Used for every change that has no end cause, so it also resets mEndCause to
	 * VALUE_NO_END_CAUSE.
	 */
	public void setCurrentCallState(ECallState eCurrentCallState) 
	{
		setCurrentCallState(eCurrentCallState, VALUE_NO_END_CAUSE);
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
     * Posts the ongoing notification before launching the call activity. A null or empty name is
     * sent as Anonymous, and the number is put under two extra keys.
     */
    private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType)
    {
    	Debug.Trace(this, "startNewCallActivity - phoneNumber='%s', name='%s', eCallType=%s", phoneNumber, name, eCallType);
    	setCallNotification(phoneNumber);
	    Intent intent = new Intent(mContext, mCallActivityClass);
	    if ((name == null) || (name.compareTo("") == 0))
	    	intent.putExtra("name", "Anonymous");
	    else
	    	intent.putExtra("name", name);
	    // NEW_TASK lets the activity start from a non-activity context such as the application
	    // context.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    intent.putExtra("phonenumber", phoneNumber);
	    intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", phoneNumber);
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", eCallType.getId());
	    mContext.startActivity(intent);
    }
    
    /**
     * Builds a notification with a custom layout showing the label and the dialled number; tapping
     * it reopens the call activity, and posting under CALL_NOTIFICATION_ID replaces any earlier
     * call notification.
     */
    private void setCallNotification(String phoneNumber) {
		// Get a reference to the NotificationManager:
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
    	int icon = mR_drawable_sym_action_call;
    	CharSequence tickerText = mCallLogLabel + " call";
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		Context context = mContext.getApplicationContext();
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), mR_layout_custom_notification);
		contentView.setImageViewResource(mR_id_custom_content_image, mR_drawable_ic_dial_phone_number_green);
		contentView.setTextViewText(mR_id_custom_content_text, mCallLogLabel + " - calling " + phoneNumber);
		notification.contentView = contentView;		
	    Intent notifyIntent = new Intent(context, mCallActivityClass);
	    PendingIntent pi = PendingIntent.getActivity(mContext, 0, notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
	    notification.contentIntent = pi;
	    // Ongoing and no-clear flags keep the notification in place until cancelCallNotification
	    // removes it at call end.
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    notification.flags |= Notification.FLAG_NO_CLEAR;
	    mNotificationManager.notify(CALL_NOTIFICATION_ID, notification);
    }

    /**
     * Cancelling an id with no visible notification does nothing, so this may run even when no
     * notification was posted.
     */
    private void cancelCallNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
		mNotificationManager.cancel(CALL_NOTIFICATION_ID);
    }

    public CallControl.ECallType GetCurrentCallType()
    {
        return m_eCurrentCallType;
    }
    
    /**
     * Changes only the stored type; nothing is broadcast until the next call-state or P2P event.
     */
    public void setCurrentCallType(ECallType eCurrentCallType)
    {
    	m_eCurrentCallType = eCurrentCallType;
    }
    
    /**
     * Chooses the path by the account's contact check: a registered contact gets a P2P session to
     * the cleaned number filled in by IsContactRegistered, and anyone else gets a VoIP-out call to
     * the number as given.
     */
    public void StartAnyTypeCall(String phoneNumber)
    {
		Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);
		IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean();
		boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber, phoneNumberClean);
		Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber, Boolean.toString(isContactRegistered));
		if (isContactRegistered)
		{
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is Scydo contact, start p2p session");
			StartCallSession(phoneNumberClean.sPhoneNumberClean, "");
		}
		else
		{
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Scydo contact, start voip out");
			StartCall(phoneNumber);
		}
    }
    
    public String GetIncommingPhoneNumber()
    {
    	return mIncomingPhoneNumber;
    }

    public String GetIncommingName()
    {
    	return mIncomingName;
    }
    
    public EP2PState GetP2PState()
    {
        return getP2PState(); 
    }
    
    /**
     * Last phone state seen by the listener; incoming P2P sessions are turned away while it is
     * true.
     */
    private boolean mPhoneBusy = false;
    public boolean GetPhoneBusy()
    {
        return mPhoneBusy; 
    }
    
    /**
     * Stores the flag, logs it and broadcasts it; it is called on every phone-state change, even
     * when the value did not change.
     */
    private void setPhoneBusy(boolean busy)
    {
		Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
		EventDbs.instance.Add(EventDbs.EventType.Phone, busy ? "Phone is busy" : "Phone is not busy");
        mPhoneBusy = busy;
        Intent iIntent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        iIntent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);
        mContext.sendBroadcast(iIntent);
    }
    
    private PhoneStateListener mPhoneListener = new PhoneStateListener()
    {
    	// Ringing and off-hook both mark the phone busy, but only off-hook ends the app's own
    	// calls; idle clears the flag, and any other state leaves it as it was.
    	public void onCallStateChanged(int state, String incomingNumber)
    	{
    		switch (state)
    		{
    			case TelephonyManager.CALL_STATE_RINGING:
    				mPhoneBusy = true;
    				break;
    			case TelephonyManager.CALL_STATE_OFFHOOK:
    				mPhoneBusy = true;
    				// Going off hook for a regular phone call ends any active VoIP-out call and
    				// any P2P session.
    				stopAnyCalls();    				
    				break;
    			case TelephonyManager.CALL_STATE_IDLE:
    				mPhoneBusy = false;
    				break;
    		}
    		// The field is already set above; this call adds the log entry and the broadcast.
    		setPhoneBusy(mPhoneBusy);
    		Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(mPhoneBusy));
    	}
    };
    /**
     * Guards against registering the listener twice.
     */
    private boolean mListening = false;

    /**
     * A registration failure is logged and leaves mListening false, and the phone is then never
     * reported busy.
     */
    private void startPhoneListener()
    {
    	try {
    		if (!mListening) {
	    		TelephonyManager tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	    		tMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	    		mListening = true;
    		}
    	} catch (Throwable t) {
    		Log.e("MobileVoip", t.toString());
    	}
    }
    
    /**
     * Each path is checked separately, so a VoIP-out call and a P2P session are both ended when
     * both are active.
     */
    protected void stopAnyCalls()
    {
       	if (getCurrentCallState() != ECallState.Idle)
       		StopCall();
       	if (getP2PState() != EP2PState.idle)
       		EndSession("Phone off hook");
    }
    
	/**
	 * A session arriving while the phone is busy is ended at once with a busy result and never
	 * reaches the state machine, so the type, reference and caller fields keep their earlier
	 * values. Otherwise the caller details are stored before the event, so the call screen and the
	 * later statistics can read them.
	 */
	public void IP2PIncommingSession(int iSystemReference,
			IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation) {
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");
        if (mPhoneBusy) {
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "EndSession because Busy");
    		Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
    		P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
        } else {
	        setCurrentCallType(CallControl.ECallType.P2PIncoming);
			mP2PSessionSystemReference = iSystemReference;
			mIncomingPhoneNumber = sOtherParty;
			mIncomingName = sOtherPartyName;
			onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, EP2PEvent.incomming));
        }
	}

	/**
	 * A non-empty information text is shown as a ten-second toast, and the text busy, in any case,
	 * selects the busy tone. The ended event then returns every non-idle state to idle.
	 */
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation) {
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");
		if (sInformation.compareTo("") != 0) {
			mUserControl.PopupToast(sInformation, 10000);
		}
		if (sInformation.equalsIgnoreCase("busy"))
			mToneControl.StartBusyTone();
		else
			mToneControl.StartEndTone();
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}

	/**
	 * Alerting moves dialing or waking-up to ringing and starts the outgoing ringing tone; in
	 * other states it changes nothing.
	 */
	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
	}
	
	/**
	 * Accepted moves ringing to connected; the outgoing call-log entry is written after the event,
	 * whatever state the machine was in.
	 */
	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));
		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, sOtherParty, null, null, null);
	}

	/**
	 * The error tone always plays; the error event returns every non-idle state to idle.
	 */
	public void IP2PSessionError(int iSystemReference, IP2P.SessionType sessionType,
			String sOtherParty, int iError, String sErrorString) {
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");
		mToneControl.StartErrorTone();
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	/**
	 * The name comes from the stored incoming caller rather than from this callback, so it belongs
	 * to the last session that passed the busy check.
	 */
	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sCaller, String sCalled, IP2P.SessionResult eSessionResult) {
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sCaller=%s, sCalled=%s eSessionResult=%s", eSessionType.toString(), sCaller, sCalled, eSessionResult.toString());
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");
		// The statistics log incoming sessions, under the caller's number and name.
		if (GetCurrentCallType() == CallControl.ECallType.P2PIncoming)
			insertCallLog(eSessionType, sCaller, mIncomingName, eSessionResult);
	}

	/**
	 * The text wakingupdevices, in any case, becomes a wakeup event that moves dialing to
	 * waking-up; any other text, including null, becomes an info event, which no state acts on but
	 * which is still broadcast.
	 */
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");
		mP2PSessionSystemReference = iSystemReference;
		if ((sInformation != null) && (sInformation.equalsIgnoreCase("wakingupdevices")))
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));
		else
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
	}

	/**
	 * Returns 1001 untouched after a toast when blocked or when either path is active; otherwise
	 * it returns the library's result. Only a zero result stores the session handle and moves the
	 * machine from idle to dialing. The call type is set before the library call, so it stays P2P
	 * outgoing even when the start fails.
	 */
	public int StartCallSession(String sBNummer, String sInformation) 
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);
		
    	int result = 1001;

		if (mBlockCallStart) {
			mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
		}
		else if ( (mP2PState != EP2PState.idle) || ((m_eCurrentCallState != CallControl.ECallState.Idle) && (m_eCurrentCallState != CallControl.ECallState.Ended)) )
		{
			mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P block - already calling");
		}
		else
		{
	        setCurrentCallType(CallControl.ECallType.P2POutgoing);
			// Single-element array that receives the session handle from the library.
			int[] ref = new int[1];
			result = P2P.getInstance().StartCallSession(ref, sBNummer, sInformation);
			Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, ref[0]);
			if (result == 0)
			{
				mP2PSessionSystemReference = ref[0];
				onP2PEvent(new StartEvent(sBNummer, sInformation));
			}
			else
				Log.e("P2P", "StartCallSession failed, result=" + result);
		}
		return result;
	}

	/**
	 * Ends the session with the stored handle; only on success does it play the end tone and send
	 * the end event, which returns dialing, waking-up, ringing or connected to idle. The incoming
	 * state has no case for this event, so an incoming session leaves only through reject, a
	 * library callback or reset.
	 */
	public int EndSession(String sInformation) 
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
    	int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result == 0)
		{
			mToneControl.StartEndTone();
			onP2PEvent(new EndEvent(sInformation));
		}
		else
			Log.e("P2P", "EndSession failed, result=" + result);
		return result;
	}

	/**
	 * The accept event is applied before the library call, so an incoming session moves to
	 * connected and its ringtone stops even when the library returns a non-zero result, which is
	 * only logged.
	 */
	public int AcceptSession(String sInformation)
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
	 * The reject event is sent only after a successful library call; it moves incoming to idle and
	 * is ignored in idle.
	 */
	public int RejectSession(String sInformation) 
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
	 * Ids are fixed numbers sent in broadcasts as P2P_EVENT_TYPE; parse maps an id back to its
	 * constant and throws InvalidParameterException for any id outside 0 to 12.
	 */
	enum EP2PEvent {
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
		wakeup(12);
		
		private final int id;
		EP2PEvent(int id) { this.id = id; }
		public int getId() { return id; }
		public static EP2PEvent parse(int id) {
			switch (id) {
			case 0:
				return incomming;
			case 1:
				return ended;
			case 2:
				return alterting;
			case 3:
				return accepted;
			case 4:
				return error;
			case 5:
				return info;
			case 6:
				return stats;
			case 7:
				return start;
			case 8:
				return end;
			case 9:
				return accept;
			case 10:
				return reject;
			case 11:
				return reset;
			case 12:
				return wakeup;
			default:
				throw new InvalidParameterException();
			}
		}
	}

	/**
	 * Written only inside onP2PEvent.
	 */
	private EP2PState mP2PState = EP2PState.idle;
	final private Object p2pSync = new Object();

    /**
     * Retrieves the current P2P State
     * @return state - current state
     */
	public EP2PState getP2PState() 
	{
		synchronized (p2pSync) {
			return mP2PState;
		}
	}

	/**
	 * P2P state machine
	 * @param p2pEvent - event triggering transition
	 */
	synchronized public void onP2PEvent(P2PEvent p2pEvent)
	{
		// Holds both the instance monitor and p2pSync, so callers of getP2PState wait while a
		// transition and its broadcast run.
		synchronized (p2pSync) {
			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);
			CallControl.EP2PState oldState = mP2PState;
			// An event with no case in the current state leaves the state unchanged, but the
			// broadcast below is still sent.
			switch(mP2PState)
			{
				case idle:
					switch (p2pEvent.What())
					{
						case incomming:
							// The Wi-Fi lock taken here and on start is released on every path
							// back to idle.
							mConnectivityControl.GetWifiLock();
							mToneControl.StartIncomingRingtone();
				        	NamedSessionEvent namedSessionEvent = (NamedSessionEvent) p2pEvent;
							startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
							mP2PState = EP2PState.incomming;
							break;
						case start:
							mConnectivityControl.GetWifiLock();
							mP2PState = EP2PState.dialing;
				        	StartEvent startEvent = (StartEvent) p2pEvent;
							startP2POutgoingCall(startEvent.mBNummer);
							break;
						case reject:
							break;
					}
					break;
				case dialing:
				// Waking-up shares every rule with dialing, so a repeated wakeup keeps it there,
				// and alerting still leads to ringing.
				case wakingupdevice:
					switch (p2pEvent.What())
					{
						case wakeup:
							mP2PState = EP2PState.wakingupdevice;
							break;
						case alterting:
							mToneControl.StartOutgoingRingingTone();
							mP2PState = EP2PState.ringing;
							break;
						// These events are ignored while dialing; the call connects only after
						// passing through ringing.
						case incomming:
						case accepted:
						case info:
							break;
						case ended:
						case error:
						case end:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
					}
					break;
				// Leaving ringing for any reason stops the outgoing ringing tone started on
				// alerting.
				case ringing:
					switch (p2pEvent.What())
					{
						case accepted:
							mToneControl.StopOutgoingRingingTone();
							mP2PState = EP2PState.connected;
							break;
						case ended:
						case error:
						case end:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							mToneControl.StopOutgoingRingingTone();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
						case alterting:
						case info:
							break;
					}
					break;
	     		// Only ending events leave connected; no tone is running there to stop.
	     		case connected:
	     			switch (p2pEvent.What())
					{
						case ended:
						case error:
						case end:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
						case accepted:
							break;
					}
					break;
				// Accept stops the ringtone and connects, keeping the Wi-Fi lock taken when the
				// session arrived.
				case incomming:
					switch (p2pEvent.What())
					{
						case ended:
						case error:
						case reject:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mToneControl.StopIncomingRingtone();
				    		mP2PState = EP2PState.idle;
							break;
						case accept:
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.connected;
							break;
						case alterting:
							break;
					}
					break;
			}
			Debug.Trace(this, "onP2PEvent - transition from %s to %s", oldState, mP2PState);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P is " + mP2PState.toString());
			
			Log.i("MobileVoip", String.format("P2P is %s", mP2PState));

	    	// Carries the target and source state ids, the call type and the event's own extras,
	    	// so receivers can react to transitions rather than only to states.
	    	Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
	        intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", mP2PState.getId());
	        intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldState.getId());
	        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
	        
	        p2pEvent.setExtras(intent);
	        mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Base of the event objects passed to onP2PEvent; setExtras writes the event type and then
	 * lets each subclass add its fields through setDetailedExtras.
	 */
	private class P2PEvent
	{
		private EP2PEvent mP2PEvent;

        public P2PEvent(EP2PEvent p2pEvent)
		{
			mP2PEvent = p2pEvent;
		}
		
		public EP2PEvent What()
		{
			return mP2PEvent;
		}

	    public void setExtras(Intent intent)
	    {
	        intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
	        setDetailedExtras(intent);
	    }

		protected void setDetailedExtras(Intent intent) // hook for sub-events
	    {
	    }
	}
	
	private class InfoEvent extends P2PEvent
	{
		public String mInfo;

        public InfoEvent(String sInformation, EP2PEvent event)
        {
            super(event);
            mInfo = sInformation;
        }
    
	    /**
	     * Each override calls super first, so a NamedSessionEvent ends up carrying the info text,
	     * other party number, session type and name.
	     */
	    protected void setDetailedExtras(Intent intent)
        {
	    	super.setDetailedExtras(intent);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", mInfo);
        }
    }
	
	private class SessionEvent extends InfoEvent
	{
		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;
		public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event)
		{
			super(sInformation, event);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}
		
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}
	
	private class NamedSessionEvent extends SessionEvent
	{
		public String mOtherPartyName;
    	public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent event)
    	{
    		super(type, OtherPartyNr, sInformation, event);
    		mOtherPartyName = OtherPartyName;
    	}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
		}    	
    }

 	private class StartEvent extends InfoEvent
    {
    	public String mBNummer;
    	public StartEvent(String sBNummer, String sInformation) 
    	{
    		super(sInformation, EP2PEvent.start);
    		mBNummer = sBNummer;
    	}

		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_BNR", mBNummer);
		}    	
    }
    
 	/**
 	 * Extends P2PEvent directly, so it adds no information extra, only the other party and the
 	 * session type.
 	 */
 	private class WakingUpDevicesEvent extends P2PEvent
	{
		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;
		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr)
		{
			super(EP2PEvent.wakeup);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}
		
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
	        intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}
	
    /**
     * The end, accept, reject and reset events carry only the information text.
     */
    private class EndEvent extends InfoEvent
    {
    	public EndEvent(String sInformation) 
    	{
    		super(sInformation, EP2PEvent.end);
    	}
    }
	
    private class AcceptEvent extends InfoEvent
    {
    	public AcceptEvent(String sInformation) 
    	{
    		super(sInformation, EP2PEvent.accept);
    	}
    }
    
    private class RejectEvent extends InfoEvent
    {
    	public RejectEvent(String sInformation) 
    	{
    		super(sInformation, EP2PEvent.reject);
    	}
    }
    
    private class ResetEvent extends InfoEvent
    {
    	public ResetEvent(String sInformation) 
    	{
    		super(sInformation, EP2PEvent.reset);
    	}
    }

    /**
     * Writes an incoming entry for a session answered on this or another device, and a missed
     * entry for a missed or rejected one; other results and non-call sessions write nothing.
     */
    private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
    {
    	// Only call sessions are logged
    	if (eSessionType == IP2P.SessionType.sessionTypeCall) {
    		switch(eSessionResult) {
    			case Accepted:
    			case AcceptedOtherDevice:
                	mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
                	break;
                case Missed:
                	mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
                	break;
    			case Reject:
                	mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
                	break;
    		}
    	}
    }

    private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.CallResult eCallResult)
    {
    	// Only call sessions are logged
    	if (eSessionType == IP2P.SessionType.sessionTypeCall) {
    		switch(eCallResult) {
    			case callResultAnswered:
                	mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
                	break;
                case callResultMissed:
                	mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
                	break;
    			case callResultRejected:
                	mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
                	break;
    		}
    	}
    }
	
	/**
	 * If any call is active, ie. if VoipOut or P2P currently is not idle or Ended
	 * @return true if a VoipOut or P2P call is active, otherwise false
	 */
	public boolean IsACallInProgress() {
		// Ended counts as not in progress, so a new call may start while the end tone and the
		// charge wait are still running.
		return  (mP2PState != EP2PState.idle) ||
				((m_eCurrentCallState != CallControl.ECallState.Idle) && (m_eCurrentCallState != CallControl.ECallState.Ended));
	}
	
	/**
	 * Runs under CLock, released in finally on every return. A refused start shows a toast and
	 * changes nothing. On success the reference, the VoIPOut type and the Dialing state are set in
	 * that order, so the Dialing broadcast and the call screen carry the right type, and the Wi-Fi
	 * lock is then taken.
	 */
	public void StartCall(String sPhoneNumber) {
	    CLock.getInstance().myLock();
	    try {
	        if (mBlockCallStart) {
	            mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
	            return;
	        }
	        if (IsACallInProgress()) {
	            mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
	            EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
	            return;
	        }
	        // The number is stored and broadcast before the library call, so it stays selected
	        // even when the start fails.
	        SetSelectedPhoneNumber(sPhoneNumber);
	        int[] iReference = new int[1];
	        if (GarleLin.CallControl.CallControl.getInstance().StartCall(iReference, sPhoneNumber) == 0) {
	            m_iCallSystemReference = iReference[0];
	            setCurrentCallType(CallControl.ECallType.VoIPOut);
	            setCurrentCallState(CallControl.ECallState.Dialing);
	            mConnectivityControl.GetWifiLock();
	        } else {
	            mUserControl.PopupToast("Call failed. Please try again.", 3000);
	            Debug.Trace(this, "StartCall - FAILED");
	            Log.e("VPO", "StartCall failed");
	        }
	    } finally {
	    	CLock.getInstance().myUnlock();
	    }
	}
	
	public void SendDTMF(String sDtmf)
	{
		Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
		// Uses the stored VoIP-out handle, so the tones go to the latest started call.
		GarleLin.CallControl.CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
	}

	/**
	 * Clears the charge text whatever the result; only a successful end moves the state to Idle,
	 * which cancels the notification, releases the Wi-Fi lock and plays the end tone. The charge
	 * wait starts in both cases.
	 */
	public void StopCall() 
	{
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "User ends call");
		int result = GarleLin.CallControl.CallControl.getInstance().EndCall(m_iCallSystemReference);
		m_sCurrentCharge = "";
		if (result == 0)
		{
			setCurrentCallState(CallControl.ECallState.Idle);
			mConnectivityControl.ReleaseWifiLock();
			mToneControl.StartEndTone();
		}
		else
			Log.e("VPO", "StopCall failed, result=" + result);
		waitForCharge();
	}
	
	public Date GetCallStartTime() {
		return mCallStartTime;
	}

	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
	}
	
	public void IChargeInfoFailed(int iSystemReference) {
	}
	
    /**
     * A connected VoipOut call is logged once its total charge arrives,
     * or without charge information if it has not arrived 2 seconds after the call ended.
     */
    Timer mPostponedTimer = new Timer(); 
    
    /**
     * Start date and number of a connected VoIP-out call, held until its call-log entry is
     * written.
     */
    private static class PostponedVoipOutCallLog {
    	public Date mDate;
    	public String mPhoneNumber;
    	
    	public PostponedVoipOutCallLog(Date date, String phoneNumber) {
    		mDate = date;
    		mPhoneNumber = phoneNumber;
    	}
    }
    private PostponedVoipOutCallLog mPostponedCallLog = null;
    private void clearPostponedCallLog() {
    	mPostponedCallLog  = null;
    }
    /**
     * Replaces any entry still pending, so the record always belongs to the latest connected call.
     */
    private void addPostponedCallLog(Date date, String phoneNumber) {
    	mPostponedCallLog = new PostponedVoipOutCallLog(date, phoneNumber);
    }
    
    /**
     * Hands the timer the current record itself; the task later writes it only if that same object
     * is still pending.
     */
    private void waitForCharge() {
    	if (mPostponedCallLog != null)
    		mPostponedTimer.schedule(new StopWaiting(mPostponedCallLog), 2000);
    }
    
    /**
     * Runs on the Timer thread, so it takes CLock around the check and the write.
     */
    private class StopWaiting extends TimerTask
    {   	
    	private PostponedVoipOutCallLog mPostponedCallLogToClear;
		public StopWaiting(PostponedVoipOutCallLog postponedCallLogs) {
			mPostponedCallLogToClear = postponedCallLogs;
		}

		public void run()
		{
			CLock.getInstance().myLock();
			try {
				processPostponedCallLog(mPostponedCallLogToClear);
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
    }

    /**
     * After writing, the record is cleared, so the timer task later finds no matching object and
     * logs nothing.
     */
    private void processPostponedCallLog(long charge, long duration) {
    	if (mPostponedCallLog != null) {
    		mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null, charge, duration);
    		mPostponedCallLog = null;
    	} else {
    		Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", charge, duration);
    	}
    }
    
    /**
     * Compares by identity: if TotalCharge already wrote the entry, or a newer call replaced the
     * record, nothing is logged. For example, a call whose total charge arrives 1.5 s after the
     * end is logged once with its charge, and the task at 2 s does nothing.
     */
    private void processPostponedCallLog(PostponedVoipOutCallLog postponedCallLog) {
    	if (mPostponedCallLog == postponedCallLog) {
    		mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null, null, null);
    		mPostponedCallLog = null;
    	}
    }
}
