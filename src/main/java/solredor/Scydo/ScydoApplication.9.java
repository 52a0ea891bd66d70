package solredor.Scydo;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.WakeUp.IWakeUp;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import solredor.Scydo.EventDbs.EventType;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.CAsyncContacts;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

public class ScydoApplication extends Application implements
		ICallControl,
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
		ICharge
{
	enum EConnectionType
	{
		eTcp, eUdp, eSsl,
	}

	private HashMap<Integer, EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, ScydoApplication.EConnectionType>();
	private boolean mBlockCallStart = false;
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that builds the
	 * Application.
	 */
	private Handler mSendContactInfoHandler = new Handler();
	private EContactInfoHandlerState mCurrentContactInfoHandlerState = EContactInfoHandlerState.eIdle;
	
	@Override
	public boolean IConnectionsStartWebRequest(final int iSystemReference, String sUrl)
	{
		Debug.Trace(this, "IConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);
		// The callback ignores iClientReference and reports under the captured iSystemReference,
		// so responses match the caller's reference.
		CWebRequest.Instance().Get(iSystemReference, sUrl, new IWebRequest()
		{
			public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize)
			{
				Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, abData, iDataSize);
			}
		});
		// Always reports success; failures come back only as an HTTP error code in the response
		// callback.
		return true;
	}

	@Override
	public void IConnectionsCancelWebRequest(int iSystemReference)
	{
		CWebRequest.Instance().Cancel(iSystemReference);
	}
	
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

	public enum ECreationState
	{
		Idle(0),
		Creating(1),
		Asking_Validate_Code(2),
		Wait_Request_New_Validate_Code_Result(3),
		Validating(4),
		Created(5);
		
		private final int id;
		
		ECreationState(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		/**
		 * parse is the inverse of getId, for ids passed around as ints. Any id outside 0..5 throws
		 * InvalidParameterException.
		 */
		public static ECreationState parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return Idle;
			case 1: return Creating;
			case 2: return Asking_Validate_Code;
			case 3: return Wait_Request_New_Validate_Code_Result;
			case 4: return Validating;
			case 5: return Created;
			default: throw new InvalidParameterException();
			}
		}
	}
	
	
	public enum ECallType
	{
		P2PIncoming(0),
		P2POutgoing(1),
		VoIPOut(2),
		None(3);
		
		private final int id;
		
		ECallType(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static ECallType parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return P2PIncoming;
			case 1: return P2POutgoing;
			case 2: return VoIPOut;
			default: throw new InvalidParameterException();
			}
		}
	}

	public enum EInternetConnectionType
	{
		Wifi(0),
		Mobile(1),
		None(2);
		
		private final int id;
		
		EInternetConnectionType(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static EInternetConnectionType parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return Wifi;
			case 1: return Mobile;
			case 2: return None;
			default: throw new InvalidParameterException();
			}
		}
	}
	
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
		
		/**
		 * Ids 0..12 map one to one onto the constants; anything else throws
		 * InvalidParameterException.
		 */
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
		
		/**
		 * The event type id is always written first. Each subclass then adds its own extras after
		 * calling super.setDetailedExtras, so every level of the hierarchy contributes.
		 */
		public void setExtras(Intent intent)
		{
			intent.putExtra("solredor.Scydo.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent)
		{
		}
	}
	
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
	
	private class SessionEvent extends InfoEvent
	{
		public IP2P.SessionType mSessiontType;
		public String mOtherPartyNr;
		
		public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent p2pEvent)
		{
			super(sInformation, p2pEvent);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			// The session type goes into the intent as its int id, not as the enum.
			intent.putExtra("solredor.Scydo.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}

	private class NamedSessionEvent extends SessionEvent
	{
		public String mOtherPartyName;
		
		public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent p2pEvent)
		{
			super(type, OtherPartyNr, sInformation, p2pEvent);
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
	 * Extends P2PEvent directly, so no P2P_EVENT_INFO extra is written for wakeup events.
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
	
	int[] refArrOpenWebsite = null;

	@Override
	public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl)
	{
		// An iResult of 0 is the only case where sUrl is used; any other result opens the default
		// site.
		startWebsite(iResult == 0 ? sUrl : "http://www.voipapp.example");
		// Clearing the marker lets the next OpenWebsite call start a new request.
		refArrOpenWebsite = null;
	}

	private void startWebsite(String url)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because startActivity is called from the Application context rather than an
		// Activity.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	public void OpenWebsite()
	{
		CLock.getInstance().myLock();
		try
		{
			// A non-null refArrOpenWebsite marks an auto-login URL request in flight. While it is
			// set, repeated calls only show a toast, so only one browser is opened.
			if (refArrOpenWebsite == null)
			{
				refArrOpenWebsite = new int[1];
				// A nonzero return means no request was started and no result callback will come.
				// The marker is cleared and the default site is opened at once.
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
		
		/**
		 * Copies every field, so later changes to the copy leave the source unchanged.
		 */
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
	
	public enum EP2PState
	{
		idle(0),
		incomming(1),
		connected(2),
		dialing(3),
		wakingupdevice(4),
		ringing(5)
		;
		
		private final int id;
		
		EP2PState(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static EP2PState parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return idle;
			case 1: return incomming;
			case 2: return connected;
			case 3: return dialing;
			case 4: return wakingupdevice;
			case 5: return ringing;
			default: throw new InvalidParameterException();
			}
		}
	}
	
	public enum ECallState
	{
		Idle(0),
		Dialing(1),
		Ringing(2),
		Connected(3),
		Ended(4);
		
		private final int id;
		
		ECallState(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static ECallState parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return Idle;
			case 1: return Dialing;
			case 2: return Ringing;
			case 3: return Connected;
			case 4: return Ended;
			default: throw new InvalidParameterException();
			}
		}
	}
	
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
		
		private final int id;
		
		ETab(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static ETab parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return History;
			case 1: return Contacts;
			case 2: return Numpad;
			case 3: return Settings;
			case 4: return Web;
			case 5: return Chat;
			default: throw new InvalidParameterException();
			}
		}
	}
	
	
	
	enum EContactInfoHandlerState
	{
		eIdle,						// No change in address book received
		eWaitOverloadTimeout,		// Contact change received and currently waiting for contact overload timeout (1 min.)
		/**
		 * Cleared only by the overload timeout runnable, which the observer posts.
		 */
		eSendContactAfterWaitOverloadTimeout	// Contact changes received during wait for contact overload timeout -> send complete contact list instead of partial list
	};
	
	
	
	public enum EVCCBState
	{
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);
		
		private final int id;
		
		EVCCBState(int i_id)
		{
			id	= i_id;
		}
		
		public int getId()
		{
			return id;
		}
		
		public static EVCCBState parse(int i_iId)
		{
			switch(i_iId)
			{
			case 0: return Unstarted;
			case 1: return Starting;
			case 2: return Started;
			case 3: return Stopping;
			case 4: return Stopped;
			default: throw new InvalidParameterException();
			}
		}
	}
	
	
	
	private class PhoneContentObserver extends ContentObserver
	{
		public PhoneContentObserver()
		{
			// A null handler means onChange is delivered on a system thread, not the main thread.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			boolean bSendContactInfo = false;
			// First change sends contacts right away and opens a 60 s window. Any further change
			// in that window only marks that a full list is still owed. Changes after that mark
			// add nothing more until the timeout runnable runs.
			synchronized(mCurrentContactInfoHandlerState)
			{
				switch(mCurrentContactInfoHandlerState)
				{
				case eIdle:
					mCurrentContactInfoHandlerState = EContactInfoHandlerState.eWaitOverloadTimeout;
					bSendContactInfo = true;
					// 60000 ms is the one-minute overload window named in
					// EContactInfoHandlerState.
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
			
			// The reload and contact-list send run outside the synchronized block, so the state
			// switch is never held during that work.
			if(bSendContactInfo)
			{
				CAsyncContacts.Instance().Reload(ScydoApplication.this);
				IUserAccountGetContactList();
			}
		}
	}
	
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
			// Runs on the timer thread, so CLock is taken before touching the postponed call log,
			// and it is always released.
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
			// A null identifier is skipped, so no push token is sent.
			if(wakeUpId != null)
			{
				Debug.Trace(this, "wakeUpId=%s", wakeUpId);				
				UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
			}
		}
	}
	
	private class ConnectionMonitor extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only connectivity-change broadcasts are handled; other actions are ignored.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				boolean noConnectivity	= intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity)
				{
					setInternetConnectionType(EInternetConnectionType.None);
				}
				else
				{
					NetworkInfo aNetworkInfo	= intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if(aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						// Only a switch from a non-Wifi state to Wifi triggers a full reconnect.
						// Starting new calls is blocked while it is issued. The type is updated
						// after the request so this branch runs once per switch.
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
						// The map size is read under CLock. The lock is released before
						// ReconnectRequest is called.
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
						// With an empty map the stored connection type is left unchanged.
						if(iConnectionTypeMapSize > 0)
						{
							setInternetConnectionType(EInternetConnectionType.Mobile);
							String sEvent	= String.format("ReconnectRequest issued. Current connectiontype{%d}", aNetworkInfo.getType());
							EventDbs.instance.Add(EventType.Connectivity, sEvent);
							Connections.getInstance().ReconnectRequest();
						}
					}
				}
				// The first field shows whether connectivity is present, so "false" is printed
				// when EXTRA_NO_CONNECTIVITY is true.
				String sEventTrace	= String.format("Connectivity{%s} NetworkType{%s}", (noConnectivity) ? "false" : "true", getInternetConnectionType().toString());
				EventDbs.instance.Add(EventType.Connectivity, sEventTrace);
			}
		}
		
	}
}
