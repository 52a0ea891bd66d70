/*
 * Keeps an in-memory cache of chat messages and conversations that mirrors the Chat engine, and
 * turns engine callbacks into cache changes, broadcast Intents for the UI and one status-bar
 * notification. Start asks the engine for all conversations once, and GetAllMessages asks for one
 * party's messages; the results come back through IChatAllConversations and IChatMessagesResult
 * and are accepted only when their reference matches the stored one. Send, delivery, read and
 * delete callbacks change message states and keep each conversation's total, unread and
 * last-message fields in step. Engine calls made from the public methods are wrapped in CLock
 * myLock/myUnlock, while mResolveRequests is guarded by its own monitor. While mNotifyUser is
 * true, incoming messages are collected per party into the notification and read reports are held
 * back until an app screen takes focus.
 */
package solredor.Scydo;

import GarleLin.CLock;
import GarleLin.Chat.Chat;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.UtcDate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import shared.MobileVoip.Debug;

public class AppChatControl implements ChatControl, ContactResolver.ContactReceiver   
{
	/**
	 * The same id is used for notify and cancel, so each update replaces the one status-bar entry
	 * instead of adding another.
	 */
	private static final int CONVERSATION_UPDATE_NOTIFICATION_ID = 21;

	private ScydoApplication mApp = null;
	
	/**
	 * Reference returned by the engine for the pending GetMessages request, or null when none is
	 * outstanding; a result carrying any other reference is only traced.
	 */
	private Integer mGetMessagesReference = null;
	/**
	 * Reference of the pending GetConversations request, matched in IChatAllConversations and set
	 * back to null once its result is taken.
	 */
	private Integer mGetConversationsReference = null;
	/**
	 * Party whose messages are loaded in mapMessages; single-message broadcasts and the unread
	 * reset after loading apply only to this party.
	 */
	private String mCurrentOtherParty = null;
	/**
	 * Set once conversations have been requested, so repeated Start or GetAllConversations calls
	 * do not ask again; clear resets it.
	 */
	private boolean mConversationsRequested = false;
	/**
	 * Application context, used for the NotificationManager, for pending intents and for sending
	 * every broadcast.
	 */
	private Context mContext = null;
	/**
	 * Gates the public API: before Start, and after Stop, most calls do nothing and the getters
	 * return null.
	 */
	private boolean mWasStarted = false;

	// Handling conversations which change
	private HashMap<String, Vector<Long>> mapConversationChanges = new HashMap<String, Vector<Long>>();
	/**
	 * Counts incoming messages flagged as queued since the last clear; setConversationNotification
	 * compares it with the pending total to choose a silent update.
	 */
	private int mTotalQueuedMessages = 0;

	// Handling notifications
	String mCurrentFocus = "FOCUS.NONE";
	/**
	 * True while no app screen has focus (FOCUS.NONE); it starts true, so incoming messages go to
	 * the notification until a screen reports focus.
	 */
	boolean mNotifyUser = true;
	/**
	 * Null when no notification is shown; a newly created one gets sound, lights and vibration,
	 * while later updates reuse it with reduced defaults.
	 */
	private Notification mMessageNotification = null;
	NotificationManager mNotificationManager = null;

	// Caching to speed up retrieval
	private HashMap<Long, ChatMessage> mapMessages = new HashMap<Long, ChatMessage>();
	/**
	 * Keyed by ContactNumber; putConversation refuses null or empty numbers, so each key is a
	 * non-empty number.
	 */
	private HashMap<String, ChatConversation> mapConversations = new HashMap<String, ChatConversation>();
	
	// Contact resolving
	private Vector<ContactResolver.AsyncResolveRequest> mResolveRequests = new Vector<ContactResolver.AsyncResolveRequest>();

	// Postpone message read callbacks while the client is in non-interactive mode
	Vector<Long> mPostponedReads = new Vector<Long>();
	
	// Remember assigned call back reference for delete operation
	HashMap<Integer, Long> mDeleteMessageReferences = new HashMap<Integer, Long>();
	Integer mRunningReference = 0;
	/**
	 * Engine reference mapped to the party being deleted; containsValue is checked so a second
	 * delete for the same party is not sent while one is pending.
	 */
	HashMap<Integer, String> mDeleteConversationReferences = new HashMap<Integer, String>();
	
	// Comparators for sorting messages and conversations
	private Comparator<ChatMessage> mMessageSorter = new Comparator<ChatMessage>() {

		// Sorts by ascending Time, with null messages and null times last; for example, messages
		// at 10:00, null and 09:00 come out as 09:00, 10:00, null.
		public int compare(ChatMessage object1, ChatMessage object2) {
			int iComp = 0;
			if ((object1 == null) && (object2 == null)) iComp = 0;
			else if  ((object1 == null) && (object2 != null)) iComp = 1;
			else if ((object1 != null) && (object2 == null)) iComp = -1;
			else if  ((object1.Time == null) && (object2.Time == null)) iComp = 0;
			else if  ((object1.Time == null) && (object2.Time != null)) iComp = 1;
			else if  ((object1.Time != null) && (object2.Time == null)) iComp = -1;
			else iComp = object1.Time.compareTo(object2.Time);

			return iComp;
		}
		
	};
		
	/**
	 * Sorts newest first; on equal times the one with more unread messages comes first, then
	 * ContactNumber in descending order ignoring case. Null conversations and null times sort to
	 * the front.
	 */
	Comparator<ChatConversation> mConversationSorter = new Comparator<ChatConversation>() {

		public int compare(ChatConversation object1, ChatConversation object2) {
			int iComp = 0;
			if ((object2 == null) && (object1 == null)) iComp = 0;
			else if  ((object2 == null) && (object1 != null)) iComp = 1;
			else if ((object2 != null) && (object1 == null)) iComp = -1;
			else if  ((object2.LastMessageTime == null) && (object1.LastMessageTime == null)) iComp = 0;
			else if  ((object2.LastMessageTime == null) && (object1.LastMessageTime != null)) iComp = 1;
			else if  ((object2.LastMessageTime != null) && (object1.LastMessageTime == null)) iComp = -1;
			else
			{
				// Operands are swapped to reverse the order; with object1 at 10:00 and object2 at
				// 11:00 the result is positive, so the 11:00 conversation comes first.
				iComp = object2.LastMessageTime.compareTo(object1.LastMessageTime);
				if (iComp == 0)
				{
					// If times are equal, we sort by unread count, then by number
					if (object2.UnreadMessages < object1.UnreadMessages) iComp = -1;
					else if (object2.UnreadMessages > object1.UnreadMessages) iComp = 1;
					else
					{				
						// The numbers are only compared after equal times and equal unread counts,
						// so the order is total and does not depend on map iteration.
						if (object2.ContactNumber.compareToIgnoreCase(object1.ContactNumber) < 0) iComp = -1;
						else if (object2.ContactNumber.compareToIgnoreCase(object1.ContactNumber) > 0) iComp = 1;
						else iComp = 0;
					}
				}
			}
			return iComp;
		}
		
	};

	// New message tone
	private ToneGenerator mNewMessageToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		
	// Construction    
	public AppChatControl(ScydoApplication app)
	{
		// The caller's application object, used later by EraseAll to clear the chat database.
		mApp = app;
		mContext = app.getApplicationContext();
		// Looked up once here and kept for every later notify and cancel.
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Helpfunctions
	private void getConversations()
	{
		// Sends at most one GetConversations request until clear resets the flag; the returned
		// reference is what IChatAllConversations must match.
		if (!mConversationsRequested)
		{
			//
			// Always start with retrieving all conversations
			//
			CLock.getInstance().myLock();
			try
			{
				mGetConversationsReference = Chat.getInstance().GetConversations();
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			
			Debug.Trace(this, "getConversations - mGetConversationsReference=%d", mGetConversationsReference);
			// Set after the call, so a second call during the same started period finds the flag
			// and sends nothing.
			mConversationsRequested = true;
		}
	}
	
	public void Start()
	{
		// Idempotent: only the first Start after construction or Stop sends the conversations
		// request.
		if (!mWasStarted)
		{
			getConversations();
			mWasStarted = true;
		}
	}
	
	public void Stop()
	{
		// Stop drops every piece of cached state through clear, so after the next Start the data
		// is fetched again from the engine.
		if (mWasStarted)
		{
			clear();
			mWasStarted = false;
		}
	}
	
	/**
	 * Cancels outstanding engine requests and pending deletes, then empties the caches, pending
	 * notification changes and postponed reads, all under CLock. Resolve requests are cancelled
	 * afterwards, under their own monitor. Persistent chat data is left alone.
	 */
	private void clear()
	{
		//
		// Clears all non-persistant data
		//
		
		//
		// Cancel any running engine operations
		//
		CLock.getInstance().myLock();
		try
		{
			if (mGetMessagesReference != null)
			{
				// After the cancel the reference is nulled, so a late result for it is treated as
				// unexpected and ignored.
				Chat.getInstance().Cancel(mGetMessagesReference);
				mGetMessagesReference = null;
			}
			if (mGetConversationsReference != null)
			{
				Chat.getInstance().Cancel(mGetConversationsReference);
				mGetConversationsReference = null;
			}
			// Reset so that the next Start or GetAllConversations sends a fresh conversations
			// request.
			mConversationsRequested = false;
			
			Iterator<Integer> iter = null;
			// Pending deletes are cancelled and their references dropped, so any result that still
			// arrives finds no entry and changes nothing.
			iter = mDeleteConversationReferences.keySet().iterator();
			while (iter.hasNext()) Chat.getInstance().Cancel(iter.next().intValue());
			mDeleteConversationReferences.clear();	
			
			iter = mDeleteMessageReferences.keySet().iterator();
			while (iter.hasNext()) Chat.getInstance().Cancel(iter.next().intValue());
			mDeleteMessageReferences.clear();
			
			//
			// Clear all of our non-persistant data
			//
			clearMessages();
			clearConversations();
			mCurrentOtherParty = null;
			clearConversationChanges();
			// The notification is cancelled together with the cleared changes, so it never shows
			// counts for data that is no longer cached.
			cancelConversationNotification();
			
			mPostponedReads.clear();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		// Cancelled requests are removed from the list, so ContactResolved ignores any answer that
		// still comes back for them.
		synchronized (mResolveRequests)
		{
			for (ContactResolver.AsyncResolveRequest rqst : mResolveRequests)
			{
				rqst.Cancel();
			}
			mResolveRequests.clear();
		}
	}

	/**
	 * Only incoming messages matter here. With notifications on, the message id is added under its
	 * party and the notification is refreshed; with them off, a short tone is played instead.
	 */
	private void addConversationChange(ChatMessage msg, boolean queued, boolean firstOfQueued)
	{	
		//
		// [ Set notification for user ]
		//
		if (mNotifyUser)
		{
			if (msg.Direction == ChatMessage.DirectionType.Incoming)
			{
				Vector<Long> msgIds = null;

				// Counted before the id is stored, so the queued count and the pending total stay
				// comparable in setConversationNotification.
				if (queued) mTotalQueuedMessages++;
				// Message ids are grouped per ContactNumber, and a party's list is created on its
				// first incoming message.
				msgIds = mapConversationChanges.get(msg.ContactNumber);
				if (msgIds == null)
				{
					msgIds = new Vector<Long>();
					mapConversationChanges.put(msg.ContactNumber, msgIds);
				}
				msgIds.add(msg.MessageId);

				updateConversationNotifcation();
			}
		}
		else
		if (msg.Direction == ChatMessage.DirectionType.Incoming) startNewMessageTone();
	}
	
	/**
	 * The pending per-party ids and the queued counter always reset together.
	 */
	private void clearConversationChanges()
	{
		mapConversationChanges.clear();
		mTotalQueuedMessages = 0;
	}
	
	/**
	 * Only FOCUS.NONE turns user notification on; any other focus id, FOCUS.CONVERSATIONS
	 * included, turns it off.
	 */
	public void SetUserFocus(String focusId)
	{
		Debug.Trace(this, "SetUserFocus - focusId=%s", focusId);
		mCurrentFocus = focusId;
		if (focusId.contentEquals("FOCUS.NONE")) SetUserNotification(true);
		else if (focusId.contentEquals("FOCUS.CONVERSATIONS")) SetUserNotification(false);
		else SetUserNotification(false);
	}

	/**
	 * Acts only on a change of state. Turning it off drops the pending changes, removes the
	 * notification and applies the read reports held while it was on; turning it on rebuilds the
	 * notification from whatever changes remain.
	 */
	public void SetUserNotification(boolean on)
	{	
		CLock.getInstance().myLock();
		try
		{
			if (on != mNotifyUser)
			{
				mNotifyUser = on;

				if (mNotifyUser)
					updateConversationNotifcation();
				else
				{
					clearConversationChanges();
					cancelConversationNotification();
					doPostponedReads();
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * True while at least one party has incoming messages waiting in the notification.
	 */
	public boolean HasUserNotifications()
	{
		return mapConversationChanges.size() > 0;
	}
	
	/**
	 * An empty change map removes the notification instead of showing a zero count.
	 */
	private void updateConversationNotifcation()
	{
		if (mapConversationChanges.size() > 0)
		{
			setConversationNotification();
		}
		else cancelConversationNotification();
	}
	
	/**
	 * Builds or refreshes the notification from mapConversationChanges, summing the message ids
	 * across all parties to get the total.
	 */
	private void setConversationNotification()
	{	
		int totalMsg = 0;
		for (Vector<Long> msgs : mapConversationChanges.values()) totalMsg += msgs.size();
		
		// The first notification after a cancel alerts fully and is ongoing and not clearable, so
		// it stays until code cancels it.
		if (mMessageNotification == null)
		{
			mMessageNotification = new Notification(R.drawable.grey,"Scydo message update", System.currentTimeMillis());
			mMessageNotification.defaults |= Notification.DEFAULT_SOUND;
			mMessageNotification.defaults |= Notification.DEFAULT_LIGHTS;
			mMessageNotification.defaults |= Notification.DEFAULT_VIBRATE;
			mMessageNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mMessageNotification.flags |= Notification.FLAG_NO_CLEAR;
		}
		else
		{
			// On a refresh where every pending message was queued the update is silent. For
			// example, with 3 pending and 3 queued there is no alert, while 4 pending and 3 queued
			// give sound and lights but no vibration.
			if (totalMsg == mTotalQueuedMessages)
				mMessageNotification.defaults = 0;
			else
			{
				mMessageNotification.defaults = 0;
				mMessageNotification.defaults |= Notification.DEFAULT_SOUND;
				mMessageNotification.defaults |= Notification.DEFAULT_LIGHTS;
			}
		}
		
		String text = "";
		// A single party is named in the text, for example "You have 2 new messages from 123.";
		// with two or more parties only the total is given.
		if (mapConversationChanges.size() == 1)
		{
			Iterator<String> iter = null;
			iter = mapConversationChanges.keySet().iterator();	
			text = String.format("You have %d new message%s from %s.", totalMsg, (totalMsg == 1? "" : "s"), iter.next());
		}
		else text = String.format("You have %d new message%s.", totalMsg, (totalMsg == 1? "" : "s"));
		// The tap Intent carries two parallel arrays, otherparties and new, in which the same
		// index holds a party and its pending count.
		Intent notifyIntent = new Intent(mContext, ScydoEntry.class);
	
		notifyIntent.setAction("solredor.Scydo.ConversationUpdate");
		if (mapConversationChanges.size() > 0)
		{
			String otherParties[] = new String[mapConversationChanges.size()];
			Integer newMsgs[] = new Integer[mapConversationChanges.size()];
			
			int i = 0;		
			for (String key : mapConversationChanges.keySet()) 
			{
				otherParties[i] = key;
				newMsgs[i] = mapConversationChanges.get(key).size();
				i++;
			}
			notifyIntent.putExtra("otherparties", otherParties);		
			notifyIntent.putExtra("new", newMsgs);
		}

		// FLAG_CANCEL_CURRENT replaces the earlier pending intent, so the extras always match the
		// current counts.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		mMessageNotification.setLatestEventInfo(mContext, "Scydo message update", text, pi);
		mNotificationManager.notify(CONVERSATION_UPDATE_NOTIFICATION_ID, mMessageNotification);
	}
	
	private void cancelConversationNotification()
	{
		mNotificationManager.cancel(CONVERSATION_UPDATE_NOTIFICATION_ID);
		// Set to null so the next notification is built fresh with full sound, lights and
		// vibration.
		mMessageNotification = null;	
	}
		
	private void clearMessages()
	{
		mapMessages.clear();
	}
	
	private void clearConversations()
	{
		mapConversations.clear();
	}
	
	private ChatMessage getMessage(Long id)
	{
		return mapMessages.get(id);
	}
	
	private void putMessage(ChatMessage msg)
	{
		// Keyed by MessageId, so a second message with the same id replaces the first.
		mapMessages.put(msg.MessageId, msg);
	}
	
	private void removeMessage(Long id)
	{
		mapMessages.remove(id);
	}

	private ChatConversation getConversation(String otherParty)
	{
		return mapConversations.get(otherParty);
	}
	
	/**
	 * Every conversation that is stored also starts an async contact lookup, whose result later
	 * fills in Name and Picture.
	 */
	private void putConversation(ChatConversation conversation)
	{
		if ((conversation.ContactNumber != null) && (!conversation.ContactNumber.contentEquals("")))
		{
			mapConversations.put(conversation.ContactNumber, conversation);
			checkConversationContact(conversation.ContactNumber);
		}
		else Debug.Trace(this, "putConversation - invalid conversation");
	}
	
	private void removeConversation(String otherParty)
	{
		mapConversations.remove(otherParty);
	}
	
	private void checkConversationContact(String otherParty)
	{
		synchronized (mResolveRequests)
		{
			// The request is kept so clear can cancel it and ContactResolved can tell it is still
			// wanted.
			mResolveRequests.add(ContactResolver.instance.ResolveContactAsync(this, otherParty));
		}
	}

	/**
	 * Uses the first match only, and only for requests still in the list. The name and picture are
	 * applied under CLock, and the conversation is broadcast; anything thrown during that update
	 * is traced and not passed on.
	 */
	public void ContactResolved(ContactResolver.AsyncResolveRequest requestReference, ContactResolver.Match[] matches) 
	{
		ContactResolver.Match match = null;
		
		synchronized (mResolveRequests)
		{
			if (mResolveRequests.remove(requestReference))	
			{
				if ((matches != null) && (matches.length > 0)) match = matches[0];
			}
		}
		
		if (match != null)
		{
			CLock.getInstance().myLock();
			try
			{
				ChatConversation cnv = getConversation(requestReference.GetPhoneNumber());
				if (cnv != null)
				{
					try
					{
						cnv.Name = match.Name;
						cnv.Picture = match.Picture;
						broadcastConversationUpdate(cnv.ContactNumber);
					}
					catch(Throwable t)
					{
						Debug.Trace(this, "throwable caught: %s", t.toString());
					}
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}
		
	/**
	 * The message is cached and counted before the engine send, so delivery callbacks for its id
	 * find it. It is counted as outgoing, so unread stays unchanged and an existing conversation
	 * keeps its last message.
	 */
	public void Send(ChatMessage message)
	{
		if (mWasStarted)
		{
			CLock.getInstance().myLock();
			try
			{
				putMessage(message);
				updateConversationNewMessage(message.ContactNumber, message.Time, false, false, message.Content);
				broadcastMessageUpdate(message.ContactNumber, message.MessageId);
				Chat.getInstance().SendTextMessage(message.MessageId, 
						message.ContactNumber, 
						message.Content);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	/**
	 * Ids whose messages have since left the cache are skipped; the list is emptied afterwards
	 * either way.
	 */
	private void doPostponedReads()
	{
		for (Long messageId : mPostponedReads)
		{
			ChatMessage msg = getMessage(messageId);
			if (msg != null)
			{
				processMessageRead(msg);
			}
		}
		mPostponedReads.clear();
	}
	
	/**
	 * While mNotifyUser is true, so no app screen has focus, the read is queued in
	 * mPostponedReads; otherwise it goes straight to the engine.
	 */
	public void MessageRead(Long messageId) 
	{
		if (mWasStarted)
		{
			CLock.getInstance().myLock();
			try
			{
				ChatMessage msg = getMessage(messageId);
				if (msg != null)
				{
					if (mNotifyUser)
						mPostponedReads.add(messageId);
					else
						processMessageRead(msg);
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	/**
	 * Reports the read to the engine. If the message belongs to the open conversation and was not
	 * yet Read, that conversation's whole unread count is set to 0. Locally only the Unread state
	 * becomes Read; other states are left as they are.
	 */
	private void processMessageRead(ChatMessage msg)
	{
		Chat.getInstance().MessageRead(msg.MessageId, msg.ContactNumber);
		
		// Update current conversation when we just clicked on it
		if (mCurrentOtherParty != null)
		{
			if (mCurrentOtherParty.compareTo(msg.ContactNumber) == 0)
			{
				ChatConversation cnv = getConversation(msg.ContactNumber);
				if (cnv != null)
				{
					if (msg.State != ChatMessage.MessageState.Read)
					{
						cnv.UnreadMessages = 0;
						Debug.Trace(this, "MessageRead - ******** unread=%d", cnv.UnreadMessages);
						broadcastConversationUpdate(mCurrentOtherParty);
					}
				}
			}
		}
		
		if (msg.State == ChatMessage.MessageState.Unread)
			msg.State = ChatMessage.MessageState.Read;
	}
	
	/**
	 * At most one engine delete is sent per message id; the cache entry is removed only when
	 * IChatDeleteMessageResult reports success.
	 */
	public void DeleteMessage(Long messageId) 
	{
		if (mWasStarted)
		{
			CLock.getInstance().myLock();
			try
			{
				ChatMessage msg = getMessage(messageId);
				if (msg != null)
				{
					if (!mDeleteMessageReferences.containsValue(messageId))
					{
						int ref = Chat.getInstance().DeleteMessage(messageId);
						mDeleteMessageReferences.put(ref, messageId);
					}
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}

	/**
	 * GetConversation returns null when not started, and a party that already has a delete pending
	 * is not sent again.
	 */
	public void DeleteConversation(String otherParty)
	{	
		CLock.getInstance().myLock();
		try
		{
			if (mWasStarted)
			{
				ChatConversation cnv = GetConversation(otherParty);
				if (cnv != null)
				{
					if (!mDeleteConversationReferences.containsValue(otherParty))
					{
						int ref = Chat.getInstance().DeleteConversation(otherParty);
						mDeleteConversationReferences.put(ref, otherParty);
					}
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Changes the state only when ChatMessage allows the move to Failed. wasRead is taken before
	 * the change, so a Read incoming message that fails raises the unread count by one.
	 */
	public void IChatMessageDeliveryFailed(Long i64UniqueReference ,int errorNumber ,String errorDescription)
	{
		boolean wasRead = false;
		ChatMessage msg = getMessage(i64UniqueReference);
		if (msg != null)
		{
			if (!ChatMessage.isValidStateTransition(msg.State, ChatMessage.MessageState.Failed))
			{
				Debug.Trace(this, "IChatMessageDeliveryFailed - INVALID MESSAGE STATE TRANSITION FROM %s to %s", msg.State, ChatMessage.MessageState.Failed);
			}
			else
			{
				wasRead = (msg.State == ChatMessage.MessageState.Read);
				
				msg.State = ChatMessage.MessageState.Failed;
				msg.Error = errorDescription;
				broadcastMessageUpdate(msg.ContactNumber, msg.MessageId);
				
				updateConversationUpdateMessage(msg.ContactNumber, msg.Time, msg.State == ChatMessage.MessageState.Read, 
						wasRead, msg.Direction == ChatMessage.DirectionType.Incoming, msg.Content);
			}
		}
	}

	/**
	 * While the message is still Sending, the engine's time replaces the local send time, so
	 * ordering follows the engine's clock.
	 */
	public void IChatMessageDelivering(Long i64UniqueReferenc ,UtcDate dateTime)
	{
		boolean wasRead = false;
		ChatMessage msg = getMessage(i64UniqueReferenc);
		if (msg != null)
		{
			if (!ChatMessage.isValidStateTransition(msg.State, ChatMessage.MessageState.Delivering))
			{
				Debug.Trace(this, "IChatMessageDelivering - INVALID MESSAGE STATE TRANSITION FROM %s to %s", msg.State, ChatMessage.MessageState.Delivering);
			}
			else
			{
				if (msg.State == ChatMessage.MessageState.Sending)
					msg.Time = dateTime;
				
				wasRead = (msg.State == ChatMessage.MessageState.Read);
				
				msg.State = ChatMessage.MessageState.Delivering;
				msg.StateTime = dateTime;
				broadcastMessageUpdate(msg.ContactNumber, msg.MessageId);
				
				updateConversationUpdateMessage(msg.ContactNumber, msg.Time, msg.State == ChatMessage.MessageState.Read, 
						wasRead, msg.Direction == ChatMessage.DirectionType.Incoming, msg.Content);
			}
		}
	}

	/**
	 * Same flow as Delivering: the state is checked, the time is taken from the engine while
	 * Sending, and then the message and its conversation are updated.
	 */
	public void IChatMessageDelivered(Long i64UniqueReferenc ,UtcDate dateTime)
	{
		boolean wasRead = false;
		ChatMessage msg = getMessage(i64UniqueReferenc);
		if (msg != null)
		{
			if (!ChatMessage.isValidStateTransition(msg.State, ChatMessage.MessageState.Delivered))
			{
				Debug.Trace(this, "IChatMessageDelivered - INVALID MESSAGE STATE TRANSITION FROM %s to %s", msg.State, ChatMessage.MessageState.Delivered);
			}
			else
			{
				if (msg.State == ChatMessage.MessageState.Sending)
					msg.Time = dateTime;
				
				wasRead = (msg.State == ChatMessage.MessageState.Read);
				
				msg.State = ChatMessage.MessageState.Delivered;
				msg.StateTime = dateTime;
				broadcastMessageUpdate(msg.ContactNumber, msg.MessageId);
				
				updateConversationUpdateMessage(msg.ContactNumber, msg.Time, msg.State == ChatMessage.MessageState.Read, 
						wasRead, msg.Direction == ChatMessage.DirectionType.Incoming, msg.Content);
			}
		}
	}

	/**
	 * When the read ids are at least half of the cached messages, a single MESSAGES broadcast
	 * replaces the per-message ones. For example, 5 ids with 8 cached gives 500/8 = 62, so it is a
	 * bulk update, while 3 ids gives 37 and is not. An empty cache never counts as bulk.
	 */
	public void IChatMessageRead(long[] arrI64UniqueReference ,UtcDate dateTime)
	{
		boolean bulkUpdate = ((mapMessages.size() > 0) && (((arrI64UniqueReference.length * 100) / mapMessages.size()) >= 50));
		
		boolean wasRead = false;
		for (long uniqueRef : arrI64UniqueReference)
		{
		
			ChatMessage msg = getMessage(uniqueRef);
			if (msg != null)
			{
				if (!ChatMessage.isValidStateTransition(msg.State, ChatMessage.MessageState.Read))
				{
					Debug.Trace(this, "IChatMessageRead - INVALID MESSAGE STATE TRANSITION FROM %s to %s", msg.State, ChatMessage.MessageState.Read);
				}
				else
				{
					if (msg.State == ChatMessage.MessageState.Sending)
						msg.Time = dateTime;
					
					// A message that was already Read gives wasRead true, so the unread count is
					// not decremented a second time.
					wasRead = (msg.State == ChatMessage.MessageState.Read);
					
					msg.State = ChatMessage.MessageState.Read;
					msg.StateTime = dateTime;
					
					if (!bulkUpdate)
						broadcastMessageUpdate(msg.ContactNumber, msg.MessageId);
					
					updateConversationUpdateMessage(msg.ContactNumber, msg.Time, msg.State == ChatMessage.MessageState.Read, 
							wasRead, msg.Direction == ChatMessage.DirectionType.Incoming, msg.Content);
				}
			}
		}
		
		if (bulkUpdate)
			broadcastMessagesUpdate();
	}

	/**
	 * Builds a ChatMessage from the engine structures. In debug mode the content gets the
	 * reference appended, while the conversation is given the raw text. The conversation is
	 * updated first, then the message is cached and broadcast, and last the notification logic
	 * runs.
	 */
	public void IChatMessage(MessageInfo MesInfo, MessageData MesData, boolean bQueued, boolean bQueuedFirst)
	{
		ChatMessage message = new ChatMessage();
		message.ContactNumber = MesInfo.sOtherParty;
		message.ConversationId = null;
		if (Debug.IsDebugging()) message.Content = String.format("%s (%d)", MesData.sMessage, MesInfo.i64UniqueReference);
		else message.Content = MesData.sMessage;
		message.Direction = (MesInfo.bDirectionOutgoing? ChatMessage.DirectionType.Outgoing : ChatMessage.DirectionType.Incoming);
		message.MessageId = MesInfo.i64UniqueReference;
		message.OwnNumber = null;
		message.State = ChatMessage.MessageState.parse(MesInfo.eStatus);
		message.Time = new UtcDate(MesInfo.UTC_Year,MesInfo.UTC_Month,MesInfo.UTC_Day,MesInfo.UTC_Hour,MesInfo.UTC_Minute,MesInfo.UTC_Second);
		message.StateTime = new UtcDate(MesInfo.UTC_YearStatus,MesInfo.UTC_MonthStatus,MesInfo.UTC_DayStatus,MesInfo.UTC_HourStatus,MesInfo.UTC_MinuteStatus,MesInfo.UTC_SecondStatus);
		message.Type = ChatMessage.MessageType.parse(MesInfo.eType);
		message.Error = MesInfo.sErrorDescription;
		
		// UPDATE CONVERSATION
		updateConversationNewMessage(message.ContactNumber, message.Time, message.State == ChatMessage.MessageState.Read, 
				message.Direction == ChatMessage.DirectionType.Incoming, MesData.sMessage);
		
		putMessage(message);
		broadcastMessageUpdate(message.ContactNumber, message.MessageId);
		
		addConversationChange(message, bQueued, bQueuedFirst);
	}
	
	/**
	 * A missing conversation is created with one message, unread 1 only for an unread incoming
	 * message. An existing one always counts the message, but only an incoming message that is
	 * newer moves the last time and text.
	 */
	private void updateConversationNewMessage(String otherParty, UtcDate msgTime, boolean isRead, boolean isIncoming, String msgTxt)
	{
		// Find conversation
		ChatConversation cnv = getConversation(otherParty);
		
		// Create if not existing
		if (cnv == null)
		{ 
			cnv = new ChatConversation();
			cnv.ContactNumber = otherParty;
			cnv.LastMessageTime = msgTime;
			cnv.LastMessage = msgTxt;
			cnv.TotalMessages = 1;
			cnv.UnreadMessages = (isIncoming? (isRead? 0 : 1) : 0);
			
			putConversation(cnv);
		}
		else
		{
			if (isIncoming)
			{
				// For an existing conversation, only incoming messages move the last message time
				// and text forward.
				if ((cnv.LastMessageTime == null) || cnv.LastMessageTime.before(msgTime))
				{
					cnv.LastMessageTime = msgTime;
					cnv.LastMessage = msgTxt;
				}
			}
			cnv.TotalMessages++;
			cnv.UnreadMessages += (isIncoming? (isRead? 0 : 1) : 0);
		}
		
		Debug.Trace(this, "updateConversationNewMessage - ******** unread=%d", cnv.UnreadMessages);
		
		broadcastConversationUpdate(cnv.ContactNumber);
	}
	
	/**
	 * Here a newer time moves the last message whatever its direction. Unread changes only for
	 * incoming messages whose read status flipped: Unread to Read subtracts 1, and Read to Failed
	 * adds 1.
	 */
	private void updateConversationUpdateMessage(String otherParty, UtcDate msgTime, boolean isRead, boolean wasRead, 
			boolean isIncoming, String msgTxt)
	{
		// Find conversation
		ChatConversation cnv = getConversation(otherParty);
		
		// Create if not existing
		if (cnv == null)
		{ 
			cnv = new ChatConversation();
			cnv.ContactNumber = otherParty;
			cnv.LastMessageTime = msgTime;
			cnv.LastMessage = msgTxt;
			cnv.TotalMessages = 1;
			cnv.UnreadMessages = (isIncoming? (isRead? 0 : 1) : 0);
			
			putConversation(cnv);
		}
		else
		{
			if ((cnv.LastMessageTime == null) || cnv.LastMessageTime.before(msgTime))
			{
				cnv.LastMessageTime = msgTime;
				cnv.LastMessage = msgTxt;
			}
			
			if (isIncoming)
			{
				if (isRead && !wasRead)
				{
					cnv.UnreadMessages--;
				}
				else if (!isRead && wasRead)
				{
					cnv.UnreadMessages++;
				}
			}
		}
		
		Debug.Trace(this, "updateConversationUpdateMessage - ******** unread=%d", cnv.UnreadMessages);
		
		broadcastConversationUpdate(cnv.ContactNumber);
	}
	
	/**
	 * When the total reaches 0 the conversation is removed and broadcast as deleted. Otherwise
	 * unread drops for an unread incoming message, and the last message is found again among the
	 * party's cached messages, skipping any still Sending; if none remain, LastMessageTime stays
	 * null.
	 */
	private void updateConversationDeleteMessage(String otherParty, UtcDate msgTime, boolean unread, boolean incoming)
	{
		// Find conversation
		ChatConversation cnv = getConversation(otherParty);
		
		if (cnv != null)
		{ 
			cnv.TotalMessages--;
			if (cnv.TotalMessages != 0)
			{
				if (unread && incoming) cnv.UnreadMessages--;

				cnv.LastMessageTime = null;
				for (ChatMessage msg : mapMessages.values())
				{
					if (msg.ContactNumber.compareToIgnoreCase(otherParty) == 0)
					{
						if (
								(msg.State != ChatMessage.MessageState.Sending) &&
								( (cnv.LastMessageTime == null) || (cnv.LastMessageTime.before(msg.Time)))
						   )
						{
							cnv.LastMessageTime = msg.Time;
							cnv.LastMessage = msg.Content;
						}
					}
				}

				Debug.Trace(this, "updateConversationDeleteMessage - ### Updated conversation: last=%s, total=%d", cnv.LastMessageTime, cnv.TotalMessages);
				Debug.Trace(this, "updateConversationUpdateMessage - ******** unread=%d", cnv.UnreadMessages);
				
				broadcastConversationUpdate(otherParty);
			}
			else
			{
				removeConversation(otherParty);
				broadcastConversationUpdate(otherParty, true);
			}
		}
	}
	
	/**
	 * Accepted only for the outstanding request. A UTC year of 0 means no last-message time, and
	 * an empty display name falls back to the number. Entries replace cached conversations with
	 * the same number.
	 */
	public void IChatAllConversations(int systemReference, Conversation[] conversations)
	{
		if ((mGetConversationsReference != null) && (mGetConversationsReference == systemReference))
		{
			mGetConversationsReference = null;
			
			// Put them in the cache
			for (Conversation cnv : conversations)
			{
				ChatConversation chatCnv = new ChatConversation();
				chatCnv.ContactNumber = cnv.sOtherParty;
				chatCnv.ConversationId = null;
				if (cnv.UTC_Year == 0) chatCnv.LastMessageTime = null;
				else chatCnv.LastMessageTime = new UtcDate(cnv.UTC_Year, cnv.UTC_Month, cnv.UTC_Day, cnv.UTC_Hour, cnv.UTC_Minute, cnv.UTC_Second);
				chatCnv.Name = cnv.sDisplayName;
				chatCnv.OwnNumber = null;
				chatCnv.Picture = null;
				chatCnv.TotalMessages = cnv.iNumberOfMessages;
				chatCnv.UnreadMessages = cnv.iNumberOfUnreadMessages;
				chatCnv.LastMessage = cnv.sLastMessageText;
				
				// Use the other party as name when no display name is given
				if ((chatCnv.Name == null) || (chatCnv.Name.length() == 0)) chatCnv.Name = cnv.sOtherParty;
				
				Debug.Trace(this, "IChatAllConversations - chatCnv=%s", chatCnv.toString());
				putConversation(chatCnv);
			}
		
			broadcastConversationsUpdate();
		}
		else
		{
			Debug.Trace(this, "IChatAllConversations - Unexcepted callback! systemReference=%d", systemReference);
		}
		
	}
	
	/**
	 * arrMesData is read with the same index as arrMesInfo, so the two arrays must be parallel.
	 * Once the messages are loaded, the current party's unread count is set to 0.
	 */
	public void IChatMessagesResult(int systemReference, MessageInfo[] arrMesInfo, MessageData[] arrMesData)
	{
		if ((mGetMessagesReference != null) && (mGetMessagesReference == systemReference))
		{
			mGetMessagesReference = null;
			
			// Put them in the cache
			int i = 0;
			for (MessageInfo msgInfo : arrMesInfo)
			{
				ChatMessage msg = new ChatMessage();
				msg.ContactNumber = msgInfo.sOtherParty;
				msg.OwnNumber = null;
				msg.Content = arrMesData[i].sMessage;
				msg.ConversationId = null;
				msg.Direction = msgInfo.bDirectionOutgoing? ChatMessage.DirectionType.Outgoing : ChatMessage.DirectionType.Incoming;
				msg.MessageId = msgInfo.i64UniqueReference;
				msg.State = ChatMessage.MessageState.parse(msgInfo.eStatus);
				msg.Time = new UtcDate(msgInfo.UTC_Year, msgInfo.UTC_Month, msgInfo.UTC_Day, msgInfo.UTC_Hour, msgInfo.UTC_Minute, msgInfo.UTC_Second);
				msg.StateTime = new UtcDate(msgInfo.UTC_YearStatus,msgInfo.UTC_MonthStatus,msgInfo.UTC_DayStatus,msgInfo.UTC_HourStatus,msgInfo.UTC_MinuteStatus,msgInfo.UTC_SecondStatus);
				msg.Type = ChatMessage.MessageType.parse(msgInfo.eType);
				msg.Error = msgInfo.sErrorDescription;
				putMessage(msg);
				
				i++;
			}
			
			broadcastMessagesUpdate();
			
			// We retrieved all message, let us set the current contact unread counter
			ChatConversation cnv = getConversation(mCurrentOtherParty);
			if (cnv != null)
			{
				cnv.UnreadMessages = 0;
				broadcastConversationUpdate(cnv.ContactNumber);
			}
		}
		else
		{
			Debug.Trace(this, "IChatMessages - Unexcepted callback! systemReference=%d", systemReference);
		}
	}

	/**
	 * The reference is dropped whatever the outcome. On success the party's cached messages,
	 * matched ignoring case, are collected first and then removed, so the map is not changed while
	 * it is being iterated; the conversation is then removed and broadcast as deleted.
	 */
	public void IChatDeleteConverationResult(int systemReference, boolean success)
	{
		String otherParty = mDeleteConversationReferences.get(systemReference);
		if (otherParty != null)
		{
			mDeleteConversationReferences.remove(systemReference);
			if (success)
			{	
				// Remove all messages from this conversation
				ChatConversation cnv = getConversation(otherParty);
				if (cnv != null)
				{
					// Create working list of message ids to be removed
					Vector<Long> idsToRemove = new Vector<Long>();
					for (ChatMessage msg : mapMessages.values())
					{
						if (msg.ContactNumber.compareToIgnoreCase(otherParty) == 0)
						{
							idsToRemove.add(msg.MessageId);
						}
					}
					
					// Remove working list of messages
					for (Long id: idsToRemove)
					{
						removeMessage(id);
					}
				}
				broadcastMessagesUpdate();
				
				// Remove conversation from cache
				removeConversation(otherParty);
				broadcastConversationUpdate(otherParty, true);
			}
		}
	}
	
	/**
	 * The message is taken from the cache before removal, so its party, time, state and direction
	 * are still there to correct the conversation counters.
	 */
	public void IChatDeleteMessageResult(int systemReference, boolean success)
	{
		Long id = mDeleteMessageReferences.get(systemReference);
		if (id != null)
		{
			mDeleteMessageReferences.remove(systemReference);
			if (success)
			{
				ChatMessage msg = getMessage(id);
				if (msg != null)
				{
					removeMessage(id);
					updateConversationDeleteMessage(msg.ContactNumber, msg.Time, 
							msg.State == ChatMessage.MessageState.Unread,
							msg.Direction == ChatMessage.DirectionType.Incoming);
					broadcastMessageUpdate(msg.ContactNumber, id, true);
				}
			}
		}
	}

	/**
	 * Unread-count results are accepted and ignored.
	 */
	public void IChatGetUnreadMessageCountResult(int systemReference, boolean success, int Count)
	{
	}
	
	public ChatMessage GetMessage(Long messageId)
	{
		// Cache-only lookup; returns null before Start.
		return (mWasStarted? getMessage(messageId) : null);
	}
	
	public ChatConversation GetConversation(String otherParty)
	{
		return (mWasStarted? getConversation(otherParty) : null);
	}
		
	/**
	 * Matches the party ignoring case and returns a new array in ascending time order, so callers
	 * can keep it without the map changing under them.
	 */
	private ChatMessage[] getCurrentMessages(String otherPatry)
	{
		// Filter current messages
		ArrayList<ChatMessage> filteredMsgs = new ArrayList<ChatMessage>();
		for (ChatMessage msg : mapMessages.values())
		{
			if  (msg.ContactNumber.compareToIgnoreCase(otherPatry) == 0) filteredMsgs.add(msg);
		}	
		
		// Convert
		ChatMessage[] msgs = new ChatMessage[filteredMsgs.size()];
		filteredMsgs.toArray(msgs);
		Arrays.sort(msgs, 0,filteredMsgs.size(), mMessageSorter);
		
		return msgs;
	}
	
	/**
	 * Snapshot of every cached conversation, newest first.
	 */
	private ChatConversation[] getCurrentConversations()
	{
		ChatConversation[] convs = new ChatConversation[mapConversations.size()];

		mapConversations.values().toArray(convs);
		Arrays.sort(convs, 0, mapConversations.size(), mConversationSorter);

		return convs;
	}
	
	/**
	 * For the party already loaded, the cached messages come back sorted. For any other party, a
	 * pending request is cancelled, the cache is emptied, a new request is sent and an empty array
	 * is returned; the messages arrive later through IChatMessagesResult and a MESSAGES broadcast.
	 */
	public ChatMessage[] GetAllMessages(String otherParty)
	{
		if (!mWasStarted) return null;
		
		if ((mCurrentOtherParty != null) && (mCurrentOtherParty.contentEquals(otherParty)))
		{
			return getCurrentMessages(otherParty);
		}
		
		// Cancel any running message request
		if (mGetMessagesReference != null)
		{
			CLock.getInstance().myLock();
			try
			{
				Chat.getInstance().Cancel(mGetMessagesReference);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			mGetMessagesReference = null;
		}

		// Clear any current cached data
		clearMessages();
			
		//
		// We call the engine to retrieve the data
		//

		CLock.getInstance().myLock();
		try
		{
			mGetMessagesReference = Chat.getInstance().GetMessages(otherParty);
			// Set together with the request, so the result's unread reset and the message
			// broadcasts apply to this party.
			mCurrentOtherParty = otherParty;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		return new ChatMessage[0];
	}
	
	/**
	 * Sends the conversations request if none has been made since the last clear, and returns what
	 * is cached now, which may still be empty.
	 */
	public ChatConversation[] GetAllConversations()
	{
		if (!mWasStarted) return null;
		
		//
		// Always start with retreiving all conversations
		//
		getConversations();
		
		return getCurrentConversations();
	}
	
	private void broadcastConversationUpdate(String otherParty)
	{
		broadcastConversationUpdate(otherParty, false);
	}

	/**
	 * Receivers get the party and a deleted flag; the flag is true only once the conversation has
	 * been removed from the cache.
	 */
	private void broadcastConversationUpdate(String otherParty, boolean deleted)
	{
		final String UPDATE_CONVERSATION = "solredor.Scydo.Broadcast.UPDATE.CONVERSATION";

		Intent iIntent = new Intent(UPDATE_CONVERSATION);
		iIntent.putExtra("solredor.Scydo.Value.CONVERSATION_OTHERPARTY", otherParty);
		iIntent.putExtra("solredor.Scydo.Value.DELETED", deleted);
		mContext.sendBroadcast(iIntent);
	}
	
	private void broadcastConversationsUpdate()
	{
		final String UPDATE_CONVERSATIONS = "solredor.Scydo.Broadcast.UPDATE.CONVERSATIONS";

		Intent iIntent = new Intent(UPDATE_CONVERSATIONS);
		mContext.sendBroadcast(iIntent);
	}
	
	private void broadcastMessageUpdate(String otherParty, Long id)
	{
		broadcastMessageUpdate(otherParty, id, false);
	}
	
	/**
	 * Updates for parties other than the loaded one are dropped, since their messages are not in
	 * the cache view.
	 */
	private void broadcastMessageUpdate(String otherParty, Long id, boolean deleted)
	{
		// We only broadcast updates for messages of the current conversation
		if ((otherParty != null) && (mCurrentOtherParty != null) && (mCurrentOtherParty.contentEquals(otherParty)))
		{
			final String UPDATE_MESSAGE = "solredor.Scydo.Broadcast.UPDATE.MESSAGE";
	
			Intent iIntent = new Intent(UPDATE_MESSAGE);
			iIntent.putExtra("solredor.Scydo.Value.CHAT_ID", id);
			iIntent.putExtra("solredor.Scydo.Value.DELETED", deleted);
			mContext.sendBroadcast(iIntent);
		}
	}

	private void broadcastMessagesUpdate()
	{
		final String UPDATE_MESSAGES = "solredor.Scydo.Broadcast.UPDATE.MESSAGES";

		Intent iIntent = new Intent(UPDATE_MESSAGES);
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Asks a receiver to show a toast with the given text and duration.
	 */
	private void popupToast(String sText, int iDuration)
	{
		Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
		
		Intent iIntent = new Intent("finerae.Scydo.Value.POPUP_TOAST");
		iIntent.putExtra("finerae.Scydo.Value.POPUP_TOAST_TEXT", sText);
		iIntent.putExtra("finerae.Scydo.Value.POPUP_TOAST_DURATION", iDuration);
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Bulk resolve results are accepted and ignored.
	 */
	public void ContactBulkResolved(ContactResolver.AsyncBulkResolveRequest requestReference, ContactResolver.BulkMatch bulkMatch){}

	/**
	 * The database is cleared and clear runs under one CLock section. The broadcasts go out after
	 * unlocking, and since clear resets the request flag, the next GetAllConversations asks the
	 * engine again.
	 */
	public void EraseAll()
	{
		CLock.getInstance().myLock();
		try
		{
			mApp.ClearChatDatabase();
			clear();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		broadcastConversationsUpdate();
		broadcastMessagesUpdate();
	}

	/**
	 * Sends a new outgoing copy with a fresh unique id and the same party and content; the
	 * original message stays cached unchanged.
	 */
	public void Resend(Long messageId)
	{
		if (mWasStarted)
		{
			CLock.getInstance().myLock();
			try
			{
				ChatMessage origMsg = getMessage(messageId);
				ChatMessage newMsg;
				if (origMsg != null)
				{
					newMsg = ChatMessage.CreateUniqueMessage();
					newMsg.ContactNumber = origMsg.ContactNumber;
					newMsg.Content = origMsg.Content;
					newMsg.Direction = ChatMessage.DirectionType.Outgoing;
					newMsg.State = ChatMessage.MessageState.Sending;
					// Uses the local time of the resend; the delivery callbacks replace it with
					// engine time while the message is still Sending.
					newMsg.Time = new UtcDate(); // We initiate the message sent
					newMsg.StateTime = newMsg.Time;
					newMsg.Type = ChatMessage.MessageType.Text;
					
					putMessage(newMsg);
					updateConversationNewMessage(newMsg.ContactNumber, newMsg.Time, false, false, newMsg.Content);
					broadcastMessageUpdate(newMsg.ContactNumber, newMsg.MessageId);
					Chat.getInstance().SendTextMessage(newMsg.MessageId, 
								newMsg.ContactNumber, 
								newMsg.Content);			
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}

	private void startNewMessageTone()
	{
		// Plays a 500 ms pip on the voice-call stream at the volume set when the generator was
		// built.
		mNewMessageToneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 500);
	}
	
	private void stopNewMessageTone()
	{
		// Stops any tone still playing on the shared generator.
		mNewMessageToneGenerator.stopTone();
	}
}
