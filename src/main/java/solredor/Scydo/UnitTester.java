/*
 * Runs a scripted sequence of requests against a ChatDbs store and checks each answer, which comes
 * back through a callback. TestChatDbs issues one request at a time and then blocks in wait_dbs on
 * the ChatDbs object's monitor. The Callback methods copy the state token, the success flag and
 * any payload into fields, then call notify_dbs to release it. Each step compares those fields
 * with expected values and returns false after tracing the first mismatch. The steps must run in
 * order, because later expectations build on earlier inserts, updates and deletes, and the store
 * is stopped only when every check passes.
 */
package solredor.Scydo;

import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.UtcDate;

import android.content.Context;

import shared.MobileVoip.Debug;

/**
 * Serves as the ChatDAO.Callback for every request it makes, so all results land in the shared
 * fields below; one TestChatDbs run at a time fits these fields and the single monitor.
 */
public class UnitTester implements ChatDAO.Callback {
	private Context mContext;
	/**
	 * Store under test; its object also serves as the monitor that wait_dbs and notify_dbs
	 * synchronize on.
	 */
	private ChatDbs chatDbs;
	
	/**
	 * Latest payloads written by the callbacks; each is overwritten by the next callback of its
	 * kind and read by TestChatDbs after wait_dbs returns.
	 */
	private ChatConversation returnedChatConversation;
	private ChatConversation[] returnedConversations;
	private ChatMessage returnedMessage;
	private ChatMessage[] returnedMessages;
	private int returnedCount;
	
	/**
	 * Echo of the state object passed with the request, used to tie an answer to the request just
	 * made; every recording callback sets both this and the success flag.
	 */
	private Object returnedState;
	private boolean returnedSuccess;
	
	/**
	 * Only builds the ChatDbs from the Context; Start is not called until TestChatDbs runs.
	 */
	public UnitTester(Context c) {
		this.mContext = c;
		this.chatDbs = new ChatDbs(c);
	}
	
	/**
	 * Blocks the calling thread on chatDbs's monitor until notify_dbs runs. If interrupted, it
	 * prints the trace and returns, so the caller then reads whatever the fields currently hold.
	 */
	private void wait_dbs() {
		try {
			synchronized (this.chatDbs) {
				this.chatDbs.wait();				
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wakes one thread waiting in wait_dbs; Object.notify requires holding the monitor, otherwise
	 * it throws IllegalMonitorStateException.
	 */
	private void notify_dbs() {
		synchronized (this.chatDbs) {
			this.chatDbs.notify();
		}
	}
	
	/**
	 * Stores the message as ChatDbs takes it, as MessageInfo and MessageData.
	 */
	private void insert_dbs(Object state, ChatMessage cm) {
		MessageInfo mesInfo = new MessageInfo();
		mesInfo.sOtherParty = cm.ContactNumber;
		mesInfo.i64UniqueReference = cm.MessageId;
		// Only the Outgoing direction maps to true; Incoming and any other value map to false.
		mesInfo.bDirectionOutgoing = (cm.Direction == ChatMessage.DirectionType.Outgoing);
		mesInfo.eStatus = cm.State.getId();
		mesInfo.eType = cm.Type.getId();
		// The UtcDate is split into separate UTC fields from year down to second; nothing finer
		// than seconds is copied.
		mesInfo.UTC_Year = cm.Time.GetYear();
		mesInfo.UTC_Month = cm.Time.GetMonth();
		mesInfo.UTC_Day = cm.Time.GetDay();
		mesInfo.UTC_Hour = cm.Time.GetHour();
		mesInfo.UTC_Minute = cm.Time.GetMinute();
		mesInfo.UTC_Second = cm.Time.GetSecond();
		MessageData mesData = new MessageData();
		mesData.sMessage = cm.Content;
		// The answer comes back through InsertMessageResult carrying this same state object.
		this.chatDbs.InsertMessage(this, state, cm.OwnNumber, mesInfo, mesData);
	}
	
	
	
	/**
	 * Returns true only if all sixteen numbered checks pass; at the first failure it traces the
	 * test number and returns false without calling Stop.
	 */
	public boolean TestChatDbs() {
		this.chatDbs.Start();
		// The exact counts expected below assume Reset leaves no conversations for own number
		// 0031000000000.
		this.chatDbs.Reset();
		// Test #1 asks for message id 0 with a String state; it passes only if the same string
		// comes back, success is false and no message is returned.
		this.chatDbs.GetMessage(this, "test#1", 0L);
		
		this.wait_dbs();			
		
		// The cast assumes the echoed state is the String that was sent; any other type throws
		// ClassCastException instead of returning false.
		if (!((String)this.returnedState).contentEquals("test#1")) {
			Debug.Trace(this, "Test #1 returned wrong state");
			
			return false;
		}
		
		if (this.returnedSuccess) {
			Debug.Trace(this, "Test #1 returned wrong success");
			
			return false;
		}
		
		if (this.returnedMessage != null) {
			Debug.Trace(this, "Test #1 returned wrong message");
			
			return false;
		}
		
		// First message: incoming with state Failed, to contact ...048; it is the one later
		// expected to count as unread.
		ChatMessage cm = ChatMessage.CreateUniqueMessage();
		
        cm.ContactNumber = "0031000000048";
        cm.Content = "Hallo Henk";
        cm.ConversationId = null;
        cm.Direction = ChatMessage.DirectionType.Incoming;
        cm.OwnNumber = "0031000000000";
        cm.State = ChatMessage.MessageState.Failed;
        cm.Time = new UtcDate();
        cm.Type = ChatMessage.MessageType.Text;
        
        // The int 2 is autoboxed to Integer, which the check below casts and unboxes.
        this.insert_dbs(2, cm);
        
        this.wait_dbs();
		
		if (((Integer)this.returnedState).intValue() != 2) {
			Debug.Trace(this, "Test #2 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #2 returned wrong success");
			
			return false;
		}
		
		// Null state this time, so test #3 expects returnedState to be null, then a field-by-field
		// match with cm.
		this.chatDbs.GetMessage(this, null, cm.MessageId);
		
		this.wait_dbs();
		
		if (this.returnedState != null) {
			Debug.Trace(this, "Test #3 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #3 returned wrong success");
			
			return false;
		}
		
		// Compares every field set above except ConversationId, which was null on insert.
		if (!(this.returnedMessage.ContactNumber.contentEquals(cm.ContactNumber)
		   && this.returnedMessage.Content.contentEquals(cm.Content)
		   && this.returnedMessage.Direction == cm.Direction
		   && this.returnedMessage.MessageId.compareTo(cm.MessageId) == 0
		   && this.returnedMessage.OwnNumber.contentEquals(cm.OwnNumber)
		   && this.returnedMessage.State == cm.State
		   && this.returnedMessage.Time.compareTo(cm.Time) == 0
		   && this.returnedMessage.Type == cm.Type)) {
			Debug.Trace(this, "Test #3 returned wrong message");
			
			return false;
		}
		
		// Cleared first so that the non-null check in test #4 depends on this query's callback.
		this.returnedConversations = null;
		
		this.chatDbs.GetConversations(this, 666, "0031000000000");
		
		this.wait_dbs();
				
		if (((Integer)this.returnedState).intValue() != 666) {
			Debug.Trace(this, "Test #4 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #4 returned wrong success");
			
			return false;
		}
		
		// Expected after one incoming Failed message: one conversation with ...048, last message
		// time equal to cm.Time, total 1 and unread 1.
		if (!(this.returnedConversations != null && this.returnedConversations.length == 1
		   && this.returnedConversations[0].ContactNumber.contentEquals("0031000000048")
		   && this.returnedConversations[0].LastMessageTime.compareTo(cm.Time) == 0
		   && this.returnedConversations[0].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[0].TotalMessages == 1
		   && this.returnedConversations[0].UnreadMessages == 1)) {
			Debug.Trace(this, "Test #4 returned wrong conversations");
			
			return false;			
		}
		
        // Second message to the same contact, outgoing and Read, so it should raise the total but
        // not the unread count.
        ChatMessage cm2 = ChatMessage.CreateUniqueMessage();
		
        cm2.ContactNumber = "0031000000048";
        cm2.Content = "Mooie stem";
        cm2.ConversationId = null;
        cm2.Direction = ChatMessage.DirectionType.Outgoing;
        cm2.OwnNumber = "0031000000000";
        cm2.State = ChatMessage.MessageState.Read;
        cm2.Time = new UtcDate();
        cm2.Type = ChatMessage.MessageType.Text;
        
        this.insert_dbs(3, cm2);
        
        this.wait_dbs();
		
		if (((Integer)this.returnedState).intValue() != 3) {
			Debug.Trace(this, "Test #5 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #5 returned wrong success");
			
			return false;
		}
		
		this.chatDbs.GetMessage(this, null, cm2.MessageId);
		
		this.wait_dbs();
		
		if (this.returnedState != null) {
			Debug.Trace(this, "Test #6 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #6 returned wrong success");
			
			return false;
		}
		
		if (!(this.returnedMessage.ContactNumber.contentEquals(cm2.ContactNumber)
		   && this.returnedMessage.Content.contentEquals(cm2.Content)
		   && this.returnedMessage.Direction == cm2.Direction
		   && this.returnedMessage.MessageId.compareTo(cm2.MessageId) == 0
		   && this.returnedMessage.OwnNumber.contentEquals(cm2.OwnNumber)
		   && this.returnedMessage.State == cm2.State
		   && this.returnedMessage.Time.compareTo(cm2.Time) == 0
		   && this.returnedMessage.Type == cm2.Type)) {
			Debug.Trace(this, "Test #6 returned wrong message");
			
			return false;
		}
		
		this.returnedConversations = null;
		
		this.chatDbs.GetConversations(this, 777, "0031000000000");
		
		this.wait_dbs();
				
		if (((Integer)this.returnedState).intValue() != 777) {
			Debug.Trace(this, "Test #7 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #7 returned wrong success");
			
			return false;
		}
		
		// Worked numbers: total goes from 1 to 2, unread stays at 1 because only cm counts, and
		// the last message time moves to cm2.Time.
		if (!(this.returnedConversations != null && this.returnedConversations.length == 1
		   && this.returnedConversations[0].ContactNumber.contentEquals("0031000000048")
		   && this.returnedConversations[0].LastMessageTime.compareTo(cm2.Time) == 0
		   && this.returnedConversations[0].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[0].TotalMessages == 2
		   && this.returnedConversations[0].UnreadMessages == 1)) {
			Debug.Trace(this, "Test #7 returned wrong conversations");
			
			return false;			
		}
		
        // Third message goes to a different contact, ...037, which adds a second conversation.
        ChatMessage cm3 = ChatMessage.CreateUniqueMessage();
		
        cm3.ContactNumber = "0031000000037";
        cm3.Content = "Hoi jaap";
        cm3.ConversationId = null;
        cm3.Direction = ChatMessage.DirectionType.Outgoing;
        cm3.OwnNumber = "0031000000000";
        cm3.State = ChatMessage.MessageState.Read;
        cm3.Time = new UtcDate();
        cm3.Type = ChatMessage.MessageType.Text;
        
        this.insert_dbs(7, cm3);
        
        this.wait_dbs();
		
		if (((Integer)this.returnedState).intValue() != 7) {
			Debug.Trace(this, "Test #8 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #8 returned wrong success");
			
			return false;
		}
		
		// Test #9 reads cm3 back by id with null state, just as tests #3 and #6 did for cm and
		// cm2.
		this.chatDbs.GetMessage(this, null, cm3.MessageId);
		
		this.wait_dbs();
		
		if (this.returnedState != null) {
			Debug.Trace(this, "Test #9 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #9 returned wrong success");
			
			return false;
		}
		
		if (!(this.returnedMessage.ContactNumber.contentEquals(cm3.ContactNumber)
		   && this.returnedMessage.Content.contentEquals(cm3.Content)
		   && this.returnedMessage.Direction == cm3.Direction
		   && this.returnedMessage.MessageId.compareTo(cm3.MessageId) == 0
		   && this.returnedMessage.OwnNumber.contentEquals(cm3.OwnNumber)
		   && this.returnedMessage.State == cm3.State
		   && this.returnedMessage.Time.compareTo(cm3.Time) == 0
		   && this.returnedMessage.Type == cm3.Type)) {
			Debug.Trace(this, "Test #9 returned wrong message");
			
			return false;
		}
		
		this.returnedConversations = null;
		
		this.chatDbs.GetConversations(this, 888, "0031000000000");
		
		this.wait_dbs();
				
		if (((Integer)this.returnedState).intValue() != 888) {
			Debug.Trace(this, "Test #10 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #10 returned wrong success");
			
			return false;
		}
		
		// Two conversations expected, ...037 at index 0 and ...048 at index 1, ...037 being the
		// contact of the last inserted message; ...037 has 1 message and 0 unread because cm3 is
		// outgoing and Read.
		if (!(this.returnedConversations != null && this.returnedConversations.length == 2
		   && this.returnedConversations[1].ContactNumber.contentEquals("0031000000048")
		   && this.returnedConversations[1].LastMessageTime.compareTo(cm2.Time) == 0
		   && this.returnedConversations[1].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[1].TotalMessages == 2
		   && this.returnedConversations[1].UnreadMessages == 1

		   && this.returnedConversations[0].ContactNumber.contentEquals("0031000000037")
		   && this.returnedConversations[0].LastMessageTime.compareTo(cm3.Time) == 0
		   && this.returnedConversations[0].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[0].TotalMessages == 1
		   && this.returnedConversations[0].UnreadMessages == 0)) {
			Debug.Trace(this, "Test #10 returned wrong conversations");
			
			return false;			
		}
		
		// Marks cm as Read locally so that test #12's field match expects the stored state to have
		// changed too.
		cm.State = ChatMessage.MessageState.Read;
		
		// Updates the status for a one-element id array; the answer arrives through
		// UpdateMessageResult with null state.
		this.chatDbs.UpdateMessageStatus(this, null, cm.OwnNumber, new long[]{cm.MessageId}, cm.State.getId(), new UtcDate(), 0, null);
		
		this.wait_dbs();
		
		if (this.returnedState != null) {
			Debug.Trace(this, "Test #11 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #11 returned wrong success");
			
			return false;
		}
		
		this.chatDbs.GetMessage(this, null, cm.MessageId);
		
		this.wait_dbs();
		
		if (this.returnedState != null) {
			Debug.Trace(this, "Test #12 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #12 returned wrong success");
			
			return false;
		}
		
		if (!(this.returnedMessage.ContactNumber.contentEquals(cm.ContactNumber)
		   && this.returnedMessage.Content.contentEquals(cm.Content)
		   && this.returnedMessage.Direction == cm.Direction
		   && this.returnedMessage.MessageId.compareTo(cm.MessageId) == 0
		   && this.returnedMessage.OwnNumber.contentEquals(cm.OwnNumber)
		   && this.returnedMessage.State == cm.State
		   && this.returnedMessage.Time.compareTo(cm.Time) == 0
		   && this.returnedMessage.Type == cm.Type)) {
			Debug.Trace(this, "Test #12 returned wrong message");
			
			return false;
		}
		
		this.returnedConversations = null;
		
		this.chatDbs.GetConversations(this, 999, "0031000000000");
		
		this.wait_dbs();
				
		if (((Integer)this.returnedState).intValue() != 999) {
			Debug.Trace(this, "Test #13 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #13 returned wrong success");
			
			return false;
		}
		
		// Same as test #10 except that ...048 now has 0 unread, since its only unread message, cm,
		// is now Read.
		if (!(this.returnedConversations != null && this.returnedConversations.length == 2
		   && this.returnedConversations[1].ContactNumber.contentEquals("0031000000048")
		   && this.returnedConversations[1].LastMessageTime.compareTo(cm2.Time) == 0
		   && this.returnedConversations[1].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[1].TotalMessages == 2
		   && this.returnedConversations[1].UnreadMessages == 0

		   && this.returnedConversations[0].ContactNumber.contentEquals("0031000000037")
		   && this.returnedConversations[0].LastMessageTime.compareTo(cm3.Time) == 0
		   && this.returnedConversations[0].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[0].TotalMessages == 1
		   && this.returnedConversations[0].UnreadMessages == 0)) {
			Debug.Trace(this, "Test #13 returned wrong conversations");
			
			return false;			
		}
		
		// Deletes the ...048 conversation; the state is a String here, so test #14 casts it to
		// String.
		this.chatDbs.DeleteConversation(this, "boeie", "0031000000000", "0031000000048");

		this.wait_dbs();
		
		if (!((String)this.returnedState).contentEquals("boeie")) {
			Debug.Trace(this, "Test #14 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #14 returned wrong success");
			
			return false;
		}
		
		this.returnedConversations = null;
		
		this.chatDbs.GetConversations(this, 1000, "0031000000000");
		
		this.wait_dbs();
				
		if (((Integer)this.returnedState).intValue() != 1000) {
			Debug.Trace(this, "Test #15 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #15 returned wrong success");
			
			return false;
		}
		
		// Only ...037 should remain, with the same values as in test #13.
		if (!(this.returnedConversations != null && this.returnedConversations.length == 1
		   && this.returnedConversations[0].ContactNumber.contentEquals("0031000000037")
		   && this.returnedConversations[0].LastMessageTime.compareTo(cm3.Time) == 0
		   && this.returnedConversations[0].OwnNumber.contentEquals("0031000000000")
		   && this.returnedConversations[0].TotalMessages == 1
		   && this.returnedConversations[0].UnreadMessages == 0)) {
			Debug.Trace(this, "Test #15 returned wrong conversations");
			
			return false;
		}

		// Lists the messages between the own number and ...037; exactly one, cm3, is expected.
		this.chatDbs.GetAllMessages(this, null, "0031000000000", "0031000000037");

		this.wait_dbs();
		
		if (this.returnedState != null) {
			Debug.Trace(this, "Test #16 returned wrong state");
			
			return false;
		}
		
		if (!this.returnedSuccess) {
			Debug.Trace(this, "Test #16 returned wrong success");
			
			return false;
		}
		
		if (!(this.returnedMessages != null && this.returnedMessages.length == 1
		   && this.returnedMessages[0].ContactNumber.contentEquals(cm3.ContactNumber)
		   && this.returnedMessages[0].Content.contentEquals(cm3.Content)
		   && this.returnedMessages[0].Direction == cm3.Direction
		   && this.returnedMessages[0].MessageId.compareTo(cm3.MessageId) == 0
		   && this.returnedMessages[0].OwnNumber.contentEquals(cm3.OwnNumber)
		   && this.returnedMessages[0].State == cm3.State
		   && this.returnedMessages[0].Time.compareTo(cm3.Time) == 0
		   && this.returnedMessages[0].Type == cm3.Type)) {
			Debug.Trace(this, "Test #16 returned wrong messages");
			
			return false;
		}

		// Reached only when every check has passed.
		this.chatDbs.Stop();
		
		return true;
	}
	
	/**
	 * Records the insert result and releases the waiting test thread.
	 */
	@Override
	public void InsertMessageResult(Object state, boolean success) {
		this.returnedState = state;
		this.returnedSuccess = success;
		
		this.notify_dbs();
	}
	
	/**
	 * Records the status-update result for test #11 and releases the waiter.
	 */
	@Override
	public void UpdateMessageResult(Object state, boolean success) {
		this.returnedState = state;
		this.returnedSuccess = success;
		
		this.notify_dbs();
	}
	
	/**
	 * Stores the returned ChatMessage; a null here is what test #1 expects for id 0.
	 */
	public void GetMessageResult(Object state, boolean success, ChatMessage chatMessage) {
		this.returnedState = state;
		this.returnedSuccess = success;
		this.returnedMessage = chatMessage;
		
		this.notify_dbs();
	}
	
	/**
	 * Left empty: it neither records the result nor calls notify_dbs.
	 */
	@Override
	public void GetMessageResult(Object state, boolean success, MessageInfo mesInfo, MessageData mesData) {
	}

	/**
	 * Records the message array that test #16 checks.
	 */
	public void GetAllMessagesResult(Object state, boolean success, ChatMessage[] chatMessages) {
		this.returnedState = state;
		this.returnedSuccess = success;
		this.returnedMessages = chatMessages;
		
		this.notify_dbs();
	}
	
	/**
	 * Also empty; only the ChatMessage-array variant records results and notifies.
	 */
	@Override
	public void GetAllMessagesResult(Object state, boolean success, MessageInfo[] arrMesInfo, MessageData[] arrMesData) {
	}
	
	/**
	 * Empty; TestChatDbs makes no DeleteMessage request.
	 */
	@Override
	public void DeleteMessageResult(Object state, boolean success) {

	}

	/**
	 * Records the delete result for test #14 and releases the waiter.
	 */
	@Override
	public void DeleteConversationResult(Object state, boolean success) {
		this.returnedState = state;
		this.returnedSuccess = success;
		
		this.notify_dbs();
	}
	
	/**
	 * Records a single-conversation result in returnedChatConversation and releases the waiter.
	 */
	public void GetConversationResult(Object state, boolean success, ChatConversation chatConversation) {
		this.returnedState = state;
		this.returnedSuccess = success;
		this.returnedChatConversation = chatConversation;
		
		this.notify_dbs();
	}
	
	/**
	 * Empty and does not notify.
	 */
	@Override
	public void GetConversationResult(Object state, boolean success, Conversation conversation) {
	}
	
	/**
	 * Records the array that the conversation tests index into.
	 */
	public void GetConversationsResult(Object state, boolean success, ChatConversation[] chatConversations) {
		this.returnedState = state;
		this.returnedSuccess = success;
		this.returnedConversations = chatConversations;
		
		this.notify_dbs();
	}
	
	/**
	 * Empty and does not notify.
	 */
	@Override
	public void GetConversationsResult(Object state, boolean success, Conversation[] arrConversations) {
		
	}
	
	/**
	 * Records an unread count in returnedCount along with state and success, then releases the
	 * waiter.
	 */
	@Override
	public void GetUnreadMessageCount(Object state, boolean success, int count) {
		this.returnedState = state;
		this.returnedSuccess = success;
		this.returnedCount = count;
		
		this.notify_dbs();
	}
	
	
}
