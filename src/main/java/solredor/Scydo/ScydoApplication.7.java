package solredor.Scydo;

import GarleLin.CLock;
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

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.widget.RemoteViews;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettings;
import shared.Web.IWebRequest;

// This Application class is implementing some callback interfaces of VoIPCommonCodeBase
//
public class ScydoApplication extends Application implements ICallControl, IConfigurationStorage, IConnections, IMedia, IAsyncTcp, IAsyncUdp, IAsyncSsl, 
          IUserAlert, IDns, IAsyncContacts, IUserAccount, IWebRequest, IP2P, ChatDAO.Callback, IStorage, IChat, ICharge
	{
	// Lookup tables mapping enum ordinals to switch case numbers
	private static int[] $SWITCH_TABLE$GarleLin$P2P$IP2P$CallResult;
	private static int[] $SWITCH_TABLE$GarleLin$P2P$IP2P$SessionResult;
	private static int[] $SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PEvent;
	private static int[] $SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PState;

	private String mIncomingPhoneNumber;
	private String mIncomingName;

	
	private int mP2PSessionSystemReference;

	private MobileSettings settingsConfigGeneral;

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
		 * Maps a broadcast id back to a state; any value outside 0..5, for example 6 or -1, throws
		 * InvalidParameterException.
		 */
		public static EP2PState parse(int id)
			{
			EP2PState state;
			
			switch (id)
				{
				case 0 : state = idle; break;
				case 1 : state = incomming; break;
				case 2 : state = connected; break;
				case 3 : state = dialing; break;
				case 4 : state = wakingupdevice; break;
				case 5 : state = ringing; break;
				default :
					throw new InvalidParameterException();
				}

			return state;
			}
		};	
		
	private EP2PState mP2PState = EP2PState.idle;
	
	// P2P info elements
	private class P2PEvent
		{
		private EP2PEvent mP2PEvent;
		
		public P2PEvent(EP2PEvent p2pEvent) { this.mP2PEvent = p2pEvent; }
		
		public EP2PEvent What() { return mP2PEvent; }
		
		public void setExtras(Intent intent)
			{
			// The base extra is written first; subclasses call super before adding their own, so
			// every broadcast carries the event type.
			intent.putExtra("solredor.Scydo.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			
			// Some more details
			setDetailedExtras(intent);
			}
		
		protected void setDetailedExtras(Intent intent) { }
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
		
	private class NamedSessionEvent extends SessionEvent
		{
		public String mOtherPartyName;
		
		public NamedSessionEvent(SessionType type, String sOtherPartyNr, String sOtherPartyName, String sInformation, EP2PEvent event)
			{
			super(type, sOtherPartyNr, sInformation, event);
			
			mOtherPartyName = sOtherPartyName;
			}
		
		@Override
		protected void setDetailedExtras(Intent intent)
			{
			super.setDetailedExtras(intent);
			
			intent.putExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
			}
		}

	public synchronized void onP2PEvent(P2PEvent p2pEvent)
		{
		synchronized(p2pSync)
			{
			// Synchronized on both this and p2pSync, in that order; any other path that takes both
			// locks must take them in the same order. getP2PState reads the state under p2pSync
			// alone.
			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);
			
			EP2PState oldState = mP2PState;
			
			// Each table maps an enum ordinal to a case number starting at 1, so case 1 here is
			// idle, not ordinal 0. An event not listed for the current state leaves the state
			// unchanged, but the trace, log entry and broadcast below still go out.
			switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PState()[mP2PState.ordinal()])
				{
				case 1 : // idle
					switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PEvent()[p2pEvent.What().ordinal()])
						{
						case 1 :
							{
							startIncomingRingtone();
									
							// This cast requires that the event kind handled here is always built
							// as a NamedSessionEvent; any other subclass throws ClassCastException
							// inside both locks.
							NamedSessionEvent namedSessionEvent = (NamedSessionEvent) p2pEvent;
							startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
							
							// The ringtone and call screen start before the state changes, so a
							// failure in either leaves the state at idle.
							mP2PState = EP2PState.incomming;
							}
							break;
							
						case 8 :
							// The state is set to dialing before the call screen starts, so the
							// broadcast reports dialing even if starting the activity fails.
							mP2PState = EP2PState.dialing;
							
							// Same rule as above: this event kind must be built as a StartEvent.
							StartEvent startEvent = (StartEvent)  p2pEvent;
							startP2POutgoingCall(startEvent.mBNummer);
							break;

						default:
							break;
						}
					
					break;
					
				case 2 : // incomming
					switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PEvent()[p2pEvent.What().ordinal()])
						{
						case 2 :
						case 5 :
						case 11 :
						case 12 :
							// Leaving incoming without connecting both removes the call
							// notification and stops the ringtone.
							cancelCallNotification();
							stopIncomingRingtone();

							mP2PState = EP2PState.idle;
							break;
							
						case 10 :
							// On connect the ringtone stops but the call notification stays until
							// the call ends.
							stopIncomingRingtone();

							mP2PState = EP2PState.connected;
							break;

						default:
							break;
						}
					break;
					
				case 3 : // connected
					switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PEvent()[p2pEvent.What().ordinal()])
						{
						case 2 :
						case 5 :
						case 9 :
						case 12 :
							cancelCallNotification();

							mP2PState = EP2PState.idle;
							break;

						default:
							break;
						}
					break;
					
				case 4 : // dialing
				// Dialing and wakingupdevice take the same events, so one more event can move
				// dialing to wakingupdevice and still reach ringing, connected or idle from there.
				case 5 : // wakingupdevice
					switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PEvent()[p2pEvent.What().ordinal()])
						{
						case 2 :
						case 5 :
						case 9 :
						case 12 :
							cancelCallNotification();

							mP2PState = EP2PState.idle;
							break;
							
						case 3 :
							startOutgoingRingingTone();

							mP2PState = EP2PState.ringing;
							break;
						
						case 4 :
							stopOutgoingRingingTone();

						mP2PState = EP2PState.connected;
							break;
							
						case 13 :
							mP2PState = EP2PState.wakingupdevice;
							break;
							
						default:
							break;
						}
					break;
					
				case 6 : // ringing
					switch ($SWITCH_TABLE$solredor$Scydo$ScydoApplication$EP2PEvent()[p2pEvent.What().ordinal()])
						{
						case 2 :
						case 5 :
						case 9 :
						case 12 :
							// Leaving ringing must stop the outgoing tone as well as remove the
							// notification, or the tone would keep playing in idle.
							stopOutgoingRingingTone();
							cancelCallNotification();

							mP2PState = EP2PState.idle;						
							break;
							
						case 4 :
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
			
			Intent intent = new Intent("solredor.Scydo.BroadCastId.P2P");
			// State ids equal ordinals, so receivers get 0..5 and can map them back with
			// EP2PState.parse.
			intent.putExtra("solredor.Scydo.Value.P2P_TO_STATE", mP2PState.getId());
			intent.putExtra("solredor.Scydo.Value.P2P_FROM_STATE", oldState.getId());
			intent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", getCurrentCallType().getId());
			
			
			// Some more details
			p2pEvent.setExtras(intent);
			
			// Send it
			sendBroadcast(intent);
			}
		}
	
	private class EndEvent extends InfoEvent
		{
		public EndEvent(String sInformation)
			{
			super(sInformation, EP2PEvent.end);
			}
		}

	private class RejectEvent extends InfoEvent
		{
		public RejectEvent(String sInformation)
			{
			super(sInformation, EP2PEvent.reject);
			}
		}

	private class AcceptEvent extends InfoEvent
		{
		public AcceptEvent(String sInformation)
			{
			super(sInformation, EP2PEvent.accept);
			}
		}
	
	private final Object p2pSync = new Object();
	
	public void PopupToast(String sText, int iDuration)
		{
		Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
		
		// Broadcast a request to pop up a message, this way the invoker doesnt have to care about it.
		Intent popupIntent = new Intent("finerae.Scydo.Value.POPUP_TOAST");
		
		// Receivers must register for these exact action and extra names.
		popupIntent.putExtra("finerae.Scydo.Value.POPUP_TOAST_TEXT", sText);
		popupIntent.putExtra("finerae.Scydo.Value.POPUP_TOAST_DURATION", iDuration);

		sendBroadcast(popupIntent);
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
	
	private PostponedVoipOutCallLog mPostponedCallLog = null;
	
	private void insertCallLog(SessionType sessionType, String otherParty, String otherPartyName, CallResult callResult)
		{
		// Only call sessions reach the system call log; other session types and results not listed
		// add no entry.
		if (sessionType == SessionType.sessionTypeCall)
			switch ($SWITCH_TABLE$GarleLin$P2P$IP2P$CallResult()[callResult.ordinal()])
				{
				case 2 :
					insertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, otherParty, otherPartyName);
					break;
				
				case 3 :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;
					
				case 4 :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;

				default:
					break;
				}
		}
	
	private void insertCallLog(SessionType sessionType, String otherParty, String otherPartyName, SessionResult sessionResult)
		{
		if (sessionType == SessionType.sessionTypeCall)
			switch ($SWITCH_TABLE$GarleLin$P2P$IP2P$SessionResult()[sessionResult.ordinal()])
				{
				case 3 :
					insertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, otherParty, otherPartyName);
					break;
					
				case 5 :
				case 11 :
					insertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, otherParty, otherPartyName);
					break;
					
				case 10 :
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

	
	private void addPostponedCallLog(Date date, String phoneNumber)
		{
		mPostponedCallLog = new PostponedVoipOutCallLog(date, phoneNumber);
		}
	
	Timer mPostponedTimer = new Timer();
	
	private class StopWaiting extends TimerTask
		{

		private PostponedVoipOutCallLog mPostponedCallLogToClear;
		
		public StopWaiting(PostponedVoipOutCallLog postponedCallLogs)
			{
			this.mPostponedCallLogToClear = postponedCallLogs;
			}

		@Override
		public void run()
			{
			// Runs on the Timer thread, so the check-and-clear of mPostponedCallLog is done under
			// the shared CLock.
			CLock.getInstance().myLock();
			try
				{
				processPostponedCallLog(this.mPostponedCallLogToClear);
				}
			finally
				{
				CLock.getInstance().myUnlock();
				}
			}
		}

	private void waitForCharge()
		{
		if (mPostponedCallLog != null)
			mPostponedTimer.schedule(new StopWaiting(mPostponedCallLog), 2000);		
		}

	
	private void processPostponedCallLog(long charge, long duration)
		{
		if (mPostponedCallLog != null)
			{
			// Written with charge and duration, for example charge 150 gives the label
			// "Scydo:150".
			insertCallLogCall(mPostponedCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mPostponedCallLog.mPhoneNumber, null, new Long(charge), new Long(duration));
			mPostponedCallLog = null;
			}
		else
			Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", charge, duration);
		}
	
	private void processPostponedCallLog(PostponedVoipOutCallLog postponedCallLog)
		{
		// Identity check: a timer firing after the charge path cleared the entry, or after a newer
		// call replaced it, writes nothing. Only one of the two paths ever writes a given entry,
		// because both set the field to null.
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
	 * Any failure, including a null date reaching date.getTime() or the provider refusing the
	 * insert, is caught and reported as false instead of thrown.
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

	private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType)
		{
		// The notification is posted first so it is up even if startActivity throws. A null or
		// empty name is shown as "Anonymous".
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
		// The number goes in under two keys; both must stay in step for screens reading either
		// one.
		intent.putExtra("solredor.Scydo.Value.CURRENT_PHONENUMBER", phoneNumber);
		
		// And the type
		intent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", eCallType.getId());
		
		startActivity(intent);
		}
	
	private void setCallNotification(String phoneNumber)
		{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		// Posted with id 2; cancelCallNotification must use the same id, since FLAG_NO_CLEAR keeps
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
	
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				notifyIntent,
		        Intent.FLAG_ACTIVITY_NEW_TASK
		);

		notification.contentIntent = pi;
		
		// Ongoing call
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// Not removable by the user
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		// Activate it
		mNotificationManager.notify(2, notification);
		}
	
	private void cancelCallNotification()
		{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		mNotificationManager.cancel(2);
		}

	
	public int EndSession(final String sInformation)
		{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
		
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);

		// The end tone and state change happen only when the library accepts the end (result 0);
		// on failure the state stays as it was.
		if (result == 0)
			{
			startEndTone();
			
			onP2PEvent(new EndEvent(sInformation));
			}
		else
			Log.e("P2P", "EndSession failed, result=" + result);
		
		return result;
		}
	
	public int AcceptSession(final String sInformation)
		{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "AcceptSession");
		
		// The accept event is applied before the library call and is not undone when the call
		// returns non-zero.
		onP2PEvent(new AcceptEvent(sInformation));
		
		int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result != 0)
			Log.e("P2P", "AcceptSession failed, result=" + result);

		return result;
		}
	
	public int RejectSession(final String sInformation)
		{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "RejectSession");
		
		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result == 0)
			{
			// Unlike accept, reject changes the state only after the library returns 0.
			onP2PEvent(new RejectEvent(sInformation));
			}
		else
			Log.e("P2P", "RejectSession failed, result=" + result);
		
		return result;
		}

	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult queryResult)
		{
		// Contact data
		ArrayList<String> asContactNameArray = new ArrayList<String>();
		ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
		
		
		// Copy it to the lists which are suitable for interfacing the common codebase
		int iContactsCount = queryResult.getContactData(asContactNameArray, asPhoneNumberArray);
		// Both arrays are sized to the returned count, and the count is passed separately; if a
		// list holds more entries, toArray returns a larger new array instead.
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
	 * Holds one bundle per activity class; saving again replaces the previous bundle, and
	 * getBundle returns null when none was saved.
	 */
	private HashMap<Class<? extends Activity>, Bundle> mScydoTabBundles = new HashMap<Class<? extends Activity>, Bundle>();
	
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
		// Until settingsConfigGeneral is set, setters are dropped silently and getters return
		// their default.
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
		final String sKey = "ScydoOnly";

		setGeneralSetting(sKey, bSet);
		}
	
	public boolean getSettingScydoOnly()
		{
		final String sKey = "ScydoOnly";
		final boolean bDefault = false;

		return getGeneralSetting(sKey, bDefault);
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
		synchronized(p2pSync)
			{
			return mP2PState;
			}
		}

	}
