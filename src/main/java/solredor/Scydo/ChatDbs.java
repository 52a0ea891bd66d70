/*
 * Stores chat messages and a summary row per owner and contact pair in a local SQLite database,
 * and serves the DAO's reads and writes through callbacks. Each DAO method wraps its arguments in
 * a pooled Query object and queues it for one worker thread, which keeps a single open connection
 * and runs queries one at a time in arrival order. Start must run first: it checks the stored
 * schema version, rebuilds the message and conversation tables on any mismatch, and launches the
 * worker. Stop queues a sentinel that ends the worker after the queries ahead of it. The
 * conversation table keeps totals, unread counts and the latest timed message, and the insert,
 * update and delete queries keep these in step with the message table inside transactions.
 */
package solredor.Scydo;

import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.UtcDate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import shared.MobileVoip.Debug;
import shared.MobileVoip.Recycable;
import shared.MobileVoip.Recycler;

public class ChatDbs implements ChatDAO {
	@Override
	public void GetMessage(Callback callBack, Object state, final long id) {
		Debug.Trace(this, "GetMessage - callBack=%s, state=%s, id=%d", callBack, state, id);
		// Only queues the request and returns. The result arrives later through
		// callBack.GetMessageResult on the worker thread, with state passed back unchanged. The
		// values after the class are given in the order GetMessageQuery.Recycle reads them from
		// args: callback, state, then the id.
		mAddWorker.Add((Query)Recycler.Get(GetMessageQuery.class, callBack, state, id));
	}

	@Override
	public void GetAllMessages(Callback callBack, Object state, final String ownNumber, final String contactNumber) {
		Debug.Trace(this, "GetAllMessages - callBack=%s, state=%s, ownNumber=%s, contactNumber=%s", callBack, state, ownNumber, contactNumber);
		// Results come back through GetAllMessagesResult as parallel MessageInfo and MessageData
		// arrays, built by GetAllMessages.Run.
		mAddWorker.Add((Query)Recycler.Get(GetAllMessages.class, callBack, state, ownNumber, contactNumber));
	}

	@Override
	public void DeleteConversation(Callback callBack, Object state, final String ownNumber, final String contactNumber) {
		Debug.Trace(this, "DeleteConversation - callBack=%s, state=%s, ownNumber=%s, contactNumber=%s", callBack, state, ownNumber, contactNumber);
		// Removes the conversation row and all of its messages in one transaction; see
		// DeleteConversationQuery.
		mAddWorker.Add((Query)Recycler.Get(DeleteConversationQuery.class, callBack, state, ownNumber, contactNumber));
	}

	@Override
	public void GetConversation(Callback callBack, Object state, final String ownNumber, final String contactNumber) {
		Debug.Trace(this, "GetConversation - callBack=%s, state=%s, ownNumber=%s, contactNumber=%s", callBack, state, ownNumber, contactNumber);
		// An unknown pair is still reported as success, with a null conversation.
		mAddWorker.Add((Query)Recycler.Get(GetConversationQuery.class, callBack, state, ownNumber, contactNumber));
	}

	@Override
	public void GetConversations(Callback callBack, Object state, final String ownNumber) {
		Debug.Trace(this, "GetConversations - callBack=%s, state=%s, ownNumber=%s", callBack, state, ownNumber);
		mAddWorker.Add((Query)Recycler.Get(GetAllConversations.class, callBack, state, ownNumber));
	}

	@Override
	public void GetUnreadMessageCount(Callback callBack, Object state, final String ownNumber) {
		// Only callback and state are handed on. GetUnreadMessageCountQuery sums the unread column
		// over every conversation row in the table.
		mAddWorker.Add((Query)Recycler.Get(GetUnreadMessageCountQuery.class, callBack, state));
	}

	@Override
	public void InsertMessage(Callback callBack, Object state, final String sUserName, final MessageInfo mesInfo, final MessageData mesData) {
		Debug.Trace(this, "InsertMessage - callBack=%s, state=%s, mesInfo=%s, mesData=%s", callBack, state, mesInfo, mesData);
		// InsertStorageMessageQuery takes the message time from the UTC fields of mesInfo, the
		// state from eStatus and the primary key from i64UniqueReference, so these must be filled
		// in.
		mAddWorker.Add((Query)Recycler.Get(InsertStorageMessageQuery.class, callBack, state, sUserName, mesInfo, mesData));
	}

	@Override
	public void UpdateMessageStatus(Callback callBack, Object state, final String sUserName, final long[] arrI64MessageReference, final int eStatus, final UtcDate tTimeStamp,
			final int eError, final String strErrorDescription) {
		Debug.Trace(this, "UpdateMessageStatus - callBack=%s, state=%s, sUserName=%s, arrI64MessageReference=%s, eStatus=%d, tTimeStamp=%s, eError=%d, strErrorDescription=%s", callBack, state, sUserName, arrI64MessageReference, eStatus, tTimeStamp, eError, strErrorDescription);
		// The reference array lets several messages move to one state in a single transaction. If
		// any id is unknown, the whole batch is rolled back.
		mAddWorker.Add((Query)Recycler.Get(UpdateStorageMessageQuery.class, callBack, state, sUserName, 
				arrI64MessageReference, eStatus, tTimeStamp, eError, strErrorDescription));
	}

	@Override
	public void DeleteMessage(Callback callBack, Object state, final long id) {
		Debug.Trace(this, "DeleteMessage - callBack=%s, state=%s, id=%d", callBack, state, id);
		// The conversation total, unread count and latest entry are corrected in the same
		// transaction as the delete.
		mAddWorker.Add((Query)Recycler.Get(DeleteMessageQuery.class, callBack, state, id));
	}

	private static final String CHAT_DATABASE_NAME = "ChatDbs";
	private static final String META_INT_TABLE = "meta";
	private static final String MSG_DATABASE_TABLE = "message";
	private static final String CONV_DATABASE_TABLE = "conversation";
	/**
	 * Schema version kept in the meta table. Changing it makes the next Start drop and recreate
	 * the message and conversation tables, which discards their rows.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Row id in the meta table under which the schema version is kept.
	 */
	private static final int META_ID_VERSION = 0;
	
	/**
	 * Receives every queued query. Start replaces it with a fresh worker before launching its
	 * thread.
	 */
	private AddWorker mAddWorker = new AddWorker();
	/**
	 * Non-null from Start until Stop. Start uses it so that calling it again while running does
	 * not launch a second thread.
	 */
	private Thread mAddThread = null;

    private Context mContext;

	public ChatDbs(Context context) {
		mContext = context;
	}
	
	/**
	 * Empties all three tables, meta included, on a connection of its own rather than the
	 * worker's. With the version row gone, the next checkDbs reads -1 and rebuilds the message and
	 * conversation tables.
	 */
	public void Reset() {
        SQLiteDatabase dbs = GetChatDbs();
        dbs.delete(META_INT_TABLE, null, null);
        dbs.delete(MSG_DATABASE_TABLE, null, null);
        dbs.delete(CONV_DATABASE_TABLE, null, null);
		dbs.close();
	}
	
	private int getDbsVersion(SQLiteDatabase dbs) {
		return getMetaInt(dbs, META_ID_VERSION);
	}

	private boolean  setDbsVersion(SQLiteDatabase dbs, int version) {
		return setMetaInt(dbs, META_ID_VERSION, version);
	}

	/**
	 * Returns -1 when no row has this id, as on a new database. The cursor is closed in finally
	 * even on the early return.
	 */
	private int getMetaInt(SQLiteDatabase dbs, int id) {
		// Cursor is closeable and implements .close method
        Cursor c = null;
        try {
	        String sql = "select value from " + META_INT_TABLE + 
	        	" where id=" + Integer.toString(id);
	        c = dbs.rawQuery(sql, null);
	        if (!c.moveToFirst()) {
	            return -1;
	        }
	        return c.getInt(c.getColumnIndex("value"));
        } finally {
        	if (c != null) {
        		c.close();
        	}
        }
	}

	/**
	 * INSERT OR REPLACE keys on the id primary key, so writing the same id again overwrites its
	 * value instead of adding a row. The method always returns true; failures surface as
	 * exceptions from execSQL.
	 */
	private boolean  setMetaInt(SQLiteDatabase dbs, int id, int value) {
		String sql = "INSERT OR REPLACE INTO " + 
				META_INT_TABLE + " (ID,VALUE) VALUES (" + 
				Integer.toString(id) + "," + Integer.toString(value) + ");";
		dbs.execSQL(sql);
		return true;
	}

	/**
	 * The meta table is created first so the version read below works on a new database. Example:
	 * a new file gives -1, which is below 3, so upGrade builds the tables and 3 is stored. The
	 * next start reads 3 and changes nothing.
	 */
	private void checkDbs(SQLiteDatabase dbs) {
		dbs.execSQL("CREATE TABLE IF NOT EXISTS " + 
				META_INT_TABLE + " (id INTEGER PRIMARY KEY, value INTEGER);");
		int currentVersion = getDbsVersion(dbs);
		if (currentVersion != DATABASE_VERSION) {
			if (currentVersion > DATABASE_VERSION) {
				downGrade(dbs, currentVersion, DATABASE_VERSION);
			} else if (currentVersion < DATABASE_VERSION) {
				upGrade(dbs, currentVersion, DATABASE_VERSION);
			}
			// Written only after the rebuild. If the rebuild throws, the old version stays and the
			// next Start tries again.
			setDbsVersion(dbs, DATABASE_VERSION);
		}
	}
	
	/**
	 * Upgrading and downgrading both drop and recreate the tables, so no message or conversation
	 * survives a version change.
	 */
	private void upGrade(SQLiteDatabase dbs, int fromVersion, int toVersion) {
		dropTables(dbs, fromVersion);
		createTables(dbs);
	}

	private void downGrade(SQLiteDatabase dbs, int fromVersion, int toVersion) {
		dropTables(dbs, fromVersion);
		createTables(dbs);
	}

	/**
	 * Only the message and conversation tables are dropped. The meta table stays so the new
	 * version can be written to it.
	 */
	private void dropTables(SQLiteDatabase dbs, int version) {
		dbs.execSQL("DROP TABLE IF EXISTS " + MSG_DATABASE_TABLE);
		dbs.execSQL("DROP TABLE IF EXISTS " + CONV_DATABASE_TABLE);
	}
	
	/**
	 * messageid is not autoincremented: inserts supply the caller's unique reference as the key.
	 * The unique index on (owner, contact) allows one conversation per pair, so a second insert
	 * for the same pair fails.
	 */
	private void createTables(SQLiteDatabase dbs) {
		String msg = "CREATE TABLE IF NOT EXISTS " + MSG_DATABASE_TABLE + " (" +
					 "messageid INTEGER PRIMARY KEY, " +
					 "conversationid INTEGER, " +
					 "whn TIMESTAMP, " +
					 "type SMALLINT, " +
					 "state SMALLINT, " +
					 "direction SMALLINT, " +
					 "content VARCHAR, " +
					 "servtime TIMESTAMP, " +
					 "error VARCHAR);";
		dbs.execSQL(msg);
		// This index serves the per-conversation lookups and deletes on the message table.
		dbs.execSQL("CREATE INDEX IF NOT EXISTS msg_cid_idx ON "+MSG_DATABASE_TABLE+"(conversationid); ");
		
		String conv = "CREATE TABLE IF NOT EXISTS " + CONV_DATABASE_TABLE + " (" +
					  "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					  "owner VARCHAR, " +
					  "contact VARCHAR, " +
					  "total INTEGER, " +
					  "unread INTEGER, " +
					  "last TIMESTAMP, " +
					  "txt VARCHAR);";
		dbs.execSQL(conv);
		dbs.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS conv_idx ON "+CONV_DATABASE_TABLE+"(owner,contact); ");
	}
	
	/**
	 * Opens a short-lived connection to bring the schema up to date before the worker opens its
	 * own. A failure here is printed, and the worker is still started.
	 */
	public void Start() {
		if (mAddThread == null) {
            SQLiteDatabase dbs = null;
            try {
		        dbs = GetChatDbs();
		        checkDbs(dbs);
            } catch (Throwable t) {
            	System.out.print(t.toString());
            } finally {
            	if (dbs != null) {
                	try {
                		dbs.close();
                	} catch (Throwable t) {}
            	}
            }
			// A new worker each start, so a stopped one still draining its queue cannot take this
			// one's queries or stop it.
			mAddWorker = new AddWorker();
			mAddThread = new Thread(mAddWorker);
			mAddThread.start();
		}
	}
	
	/**
	 * Only queues the sentinel, so queries already queued run first. Clearing mAddThread lets a
	 * later Start launch a new worker.
	 */
	public void Stop() {
		mAddWorker.Stop();
		mAddThread = null;
	}
	
	/**
	 * A conversation row as read from the table. Id is the row key used by updates. LastTime is
	 * null when the stored last value is 0.
	 */
	private static class DbsConversation {
		public int Id;
		public Conversation conversation = new Conversation();
		public String OwnNumber;
		public UtcDate LastTime;
	}
	/**
	 * A message row together with the owner and contact of its conversation. It holds the
	 * ChatMessage enums and the same values copied into MessageInfo. StateTime comes from whn and
	 * ServerTime from servtime.
	 */
	private static class DbsMessage {
		public MessageInfo mesInfo = new MessageInfo();
		public MessageData mesData = new MessageData();
		public UtcDate StateTime;
		public UtcDate ServerTime;
		public String OwnNumber;
		public ChatMessage.MessageType Type;
		public ChatMessage.MessageState State;
		public ChatMessage.DirectionType Direction;
	}

	/**
	 * Joins the message with its conversation to recover owner and contact. Returns null both when
	 * no row matches and when anything throws, so callers cannot tell the two apart.
	 */
	private static DbsMessage getMessage(SQLiteDatabase dbs, Long messageId) {
		DbsMessage msg = null;
		
		try {
 	        String sql = "select c.owner, c.contact, c.id, m.whn, m.type, m.state, m.direction, m.content, m.servtime, m.error" +
	        	" from message m, conversation c" + 
	        	" where m.messageid=" + Long.toString(messageId) + 
	        	" and m.conversationid=c.id ";
	        Cursor cursor = dbs.rawQuery(sql,  null);
	        if (cursor.moveToFirst()) {
	        	msg = new DbsMessage();
	        	msg.mesInfo.sOtherParty = cursor.getString(cursor.getColumnIndex("contact"));
	        	msg.OwnNumber = cursor.getString(cursor.getColumnIndex("owner"));
	        	msg.mesData.sMessage = cursor.getString(cursor.getColumnIndex("content"));
	        	msg.Direction = ChatMessage.DirectionType.parse(cursor.getInt(cursor.getColumnIndex("direction")));
	        	msg.mesInfo.bDirectionOutgoing = msg.Direction == ChatMessage.DirectionType.Outgoing;
	        	msg.mesInfo.i64UniqueReference = messageId;
	        	msg.mesInfo.eStatus = cursor.getInt(cursor.getColumnIndex("state")); 
	        	msg.State = ChatMessage.MessageState.parse(msg.mesInfo.eStatus);
	        	msg.mesInfo.eType = cursor.getInt(cursor.getColumnIndex("type"));
	        	msg.Type = ChatMessage.MessageType.parse(msg.mesInfo.eType);
	        	msg.StateTime = new UtcDate(cursor.getLong(cursor.getColumnIndex("whn")));
	        	
	        	// A servtime of 0 still produces a UtcDate object here, not null. Callers that
	        	// need to know whether a server time is set must also test its time value, as
	        	// UpdateStorageMessageQuery does.
	        	msg.ServerTime = new UtcDate(cursor.getLong(cursor.getColumnIndex("servtime")));
	        	msg.mesInfo.UTC_Year = msg.ServerTime.GetYear();
	        	msg.mesInfo.UTC_Month = msg.ServerTime.GetMonth();
	        	msg.mesInfo.UTC_Day = msg.ServerTime.GetDay();
	        	msg.mesInfo.UTC_Hour = msg.ServerTime.GetHour();
	        	msg.mesInfo.UTC_Minute = msg.ServerTime.GetMinute();
	        	msg.mesInfo.UTC_Second = msg.ServerTime.GetSecond();
	        	
	        	msg.mesInfo.UTC_YearStatus = msg.StateTime.GetYear();
	        	msg.mesInfo.UTC_MonthStatus = msg.StateTime.GetMonth();
	        	msg.mesInfo.UTC_DayStatus = msg.StateTime.GetDay();
	        	msg.mesInfo.UTC_HourStatus = msg.StateTime.GetHour();
	        	msg.mesInfo.UTC_MinuteStatus = msg.StateTime.GetMinute();
	        	msg.mesInfo.UTC_SecondStatus = msg.StateTime.GetSecond();
	        	msg.mesInfo.sErrorDescription = cursor.getString(cursor.getColumnIndex("error"));
	        	// The stored error text is returned, but the numeric error is always reported as
	        	// 0.
	        	msg.mesInfo.eError = 0;
	        }
	        cursor.close();

		} catch (Throwable t) {
			Debug.Trace("getMessage - Throwable caught: %s", t.toString());
			msg = null;
		}
		return msg;
	}
	
	/**
	 * Returns null when the pair has no row. The unique index means at most one row matches.
	 */
	private static Integer getConversationId(SQLiteDatabase dbs, String ownNumber, String contactNumber) {
		Cursor cursor = dbs.query(CONV_DATABASE_TABLE, 
				new String[]{"id"}, 
				"owner=? and contact=?", 
				new String[]{ownNumber, contactNumber}, 
				null, null, null);
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			cursor.close();
			return id;
		} else {
			cursor.close();
			return null;
		}
	}
	
	/**
	 * The last time and text are stored only for a positive time, so a conversation started by a
	 * message without a server time shows last 0 and empty text. After inserting, the row is read
	 * back to get its autoincremented id. Null means the insert failed, for example because the
	 * pair already exists.
	 */
	private static DbsConversation createInsertConversation(SQLiteDatabase dbs, String owner, String contact, int total, int unread, UtcDate last, String lastTxt)  {
		try {
            ContentValues values = new ContentValues();
			values.put("owner", owner);
			values.put("contact", contact);
			values.put("total", total);
			values.put("unread", unread);
			if (last == null || last.getTime() <= 0) {
				values.put("last", 0);
				values.put("txt", "");
			} else {
				values.put("last", last.getTime());
				values.put("txt", lastTxt);
			}
			long rowID = dbs.insert(CONV_DATABASE_TABLE, null, values);
			if (rowID == -1) {
				return null;
			}
		} catch(Throwable t) {
			Debug.Trace("createInsertConversation - caught %s", t.toString());
			return null;
		}
		return getConversation(dbs, owner, contact);
	}
	
	/**
	 * Date fields are set only for a positive last value; 0 leaves LastTime null and the date
	 * fields 0. Exceptions are swallowed and give null, the same result as a missing row.
	 */
	private static DbsConversation getConversation(SQLiteDatabase dbs, String owner, String contact) {
		DbsConversation dbsConversation = null;
        Cursor cursor = null;
		try {
	        cursor = dbs.query(CONV_DATABASE_TABLE, 
	        		new String[]{"id", "unread", "total", "last", "txt"}, 
	        		"owner=? and contact=?", 
	        		new String[]{owner, contact}, 
	        		null, null, null);
	        if (cursor.moveToFirst()) {
	        	dbsConversation = new DbsConversation();
	        	dbsConversation.conversation.sOtherParty = contact;
	        	dbsConversation.OwnNumber = owner;
	        	dbsConversation.Id = cursor.getInt(cursor.getColumnIndex("id"));
	        	dbsConversation.conversation.iNumberOfUnreadMessages = cursor.getInt(cursor.getColumnIndex("unread"));
	        	dbsConversation.conversation.iNumberOfMessages = cursor.getInt(cursor.getColumnIndex("total"));	        	
	        	Long last = cursor.getLong(cursor.getColumnIndex("last"));
	        	if (last > 0) {
		        	dbsConversation.LastTime = new UtcDate(last);
		        	dbsConversation.conversation.UTC_Year = dbsConversation.LastTime.GetYear();
		        	dbsConversation.conversation.UTC_Month = dbsConversation.LastTime.GetMonth();
		        	dbsConversation.conversation.UTC_Day = dbsConversation.LastTime.GetDay();
		        	dbsConversation.conversation.UTC_Hour = dbsConversation.LastTime.GetHour();
		        	dbsConversation.conversation.UTC_Minute = dbsConversation.LastTime.GetMinute();
		        	dbsConversation.conversation.UTC_Second = dbsConversation.LastTime.GetSecond();
	        	} else {
		        	dbsConversation.LastTime = null;
		        	dbsConversation.conversation.UTC_Year = 0;
		        	dbsConversation.conversation.UTC_Month = 0;
		        	dbsConversation.conversation.UTC_Day = 0;
		        	dbsConversation.conversation.UTC_Hour = 0;
		        	dbsConversation.conversation.UTC_Minute = 0;
		        	dbsConversation.conversation.UTC_Second = 0;
	        	}
	        	dbsConversation.conversation.sDisplayName = contact;
	        	dbsConversation.conversation.eLastMessageType = 0;
	        	dbsConversation.conversation.sLastMessageText = cursor.getString(cursor.getColumnIndex("txt"));
	        }
        } catch (Throwable t) {
        	Debug.Trace("getConveration - caught: %s", t.toString());
        }
        if (cursor != null) {
        	cursor.close();
        }
		return dbsConversation;
	}
	
	/**
	 * Adjusts the summary row for one inserted or changed message and returns it, or null if the
	 * write fails. wasUnread is null for a new message and otherwise holds the old unread flag.
	 * Unread changes only for incoming messages, and total changes only when newMessage is set.
	 */
	private static DbsConversation getUpdatedConversation(SQLiteDatabase dbs, boolean newMessage, String owner, String contact, Boolean wasUnread, boolean isUnread, 
			UtcDate messageTime, boolean timeUpdated, boolean isIncoming, String msgTxt) {
		DbsConversation conv = getConversation(dbs, owner, contact);
		if (conv == null) {
			// A missing conversation is created with total 1 whatever newMessage is. Its unread is
			// 1 only for an incoming message that is not read.
			int unreadCount = isIncoming ? (isUnread ? 1 : 0) : 0;
			conv = createInsertConversation(dbs, owner, contact, 1, unreadCount, messageTime, msgTxt);
			if (conv == null) {
				return null;
			}
			Debug.Trace("ChatDbs.getUpdatedConversation - owner=%s, contact=%s, wasUnread=%s, isUnread=%s, messageTime=%s, ChatConversation=%s", owner, contact, wasUnread, isUnread, messageTime, conv.toString());
		} else {
			boolean latestMsgChanged = false;
			if (newMessage) {
				conv.conversation.iNumberOfMessages++;
			}
			// Example: an existing conversation with unread 2 sees an incoming message marked
			// read, so wasUnread is true and isUnread false, and unread becomes 1. An outgoing
			// message never changes unread.
			if (isIncoming) {
				if (wasUnread == null) {
					// new message
					if (isUnread) {
						conv.conversation.iNumberOfUnreadMessages++;
					}
				} else if (wasUnread != isUnread) {
					if (isUnread) {
						conv.conversation.iNumberOfUnreadMessages++;
					} else {
						conv.conversation.iNumberOfUnreadMessages--;
					}
				}
			}
			// The latest time and text only move forward. An older message, or one without a
			// server time (timeUpdated false), leaves them as they are. For example, with last at
			// 10:00, a message at 09:59 changes nothing.
			if (timeUpdated && (conv.LastTime == null || conv.LastTime.before(messageTime))) {
				conv.LastTime = messageTime;
				conv.conversation.sLastMessageText = msgTxt;
				conv.conversation.UTC_Year = conv.LastTime.GetYear();
				conv.conversation.UTC_Month = conv.LastTime.GetMonth();
	        	conv.conversation.UTC_Day = conv.LastTime.GetDay();
	        	conv.conversation.UTC_Hour = conv.LastTime.GetHour();
	        	conv.conversation.UTC_Minute = conv.LastTime.GetMinute();
	        	conv.conversation.UTC_Second = conv.LastTime.GetSecond();
				latestMsgChanged = true;
			}
			try {
	            ContentValues values = new ContentValues();
	            values.put("total", conv.conversation.iNumberOfMessages);
	            values.put("unread", conv.conversation.iNumberOfUnreadMessages);
	            if (latestMsgChanged) {
	            	values.put("last", conv.LastTime.getTime());
					values.put("txt", conv.conversation.sLastMessageText);
	            }
	            // total and unread are always written; last and txt only when they changed. Any
	            // row count other than 1 is reported as null.
	            int count = dbs.update(CONV_DATABASE_TABLE, values, "id="+Long.toString(conv.Id), null);
	            if (count == 1) {
	    			Debug.Trace("ChatDbs.getUpdatedConversation - owner=%s, contact=%s, wasUnread=%s, isUnread=%s, messageTime=%s, ChatConversation=%s", owner, contact, wasUnread, isUnread, messageTime, conv.toString());
	            } else {
	            	conv = null;
	            }
			} catch (Throwable t) {
            	Debug.Trace("getUpdatedConversation - Throwable caught: %s", t.toString());
				conv = null;
			}
		}
		return conv;
	}
	
	/**
	 * Each call opens a new connection to the same file with write-ahead logging, and the caller
	 * must close it.
	 */
	private SQLiteDatabase GetChatDbs() {
		return mContext.openOrCreateDatabase(CHAT_DATABASE_NAME, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
	}

    /**
     * Base of every queued request. Recycle fills callback and state from the first two args, and
     * subclasses call it before reading their own args from index 2 on. Run executes on the worker
     * thread with the worker's open database and reports its result through mCallBack.
     */
    public static abstract class Query implements Recycable {
    	
    	public Callback mCallBack;
    	public Object mState;
    	
		@Override
		public void Recycle(Object... args) {
    		mCallBack = (Callback)args[0];
    		mState = args[1];
		}
    	
		public abstract void Run(SQLiteDatabase dbs); 
    }
    
    /**
     * Single consumer of the query queue. Its thread keeps one database connection for its whole
     * run.
     */
    private class AddWorker implements Runnable {
    	private LinkedBlockingQueue<Query> mQueue = new LinkedBlockingQueue<Query>();
    	private boolean mRunning = true;

    	/**
    	 * Sentinel compared by identity in run. It ends the loop and is never run or recycled.
    	 */
    	private final Query mStopQuery = new Query() {
			@Override
			public void Run(SQLiteDatabase dbs) {
			}
    	};
    	
    	/**
    	 * Null queries, and queries that arrive after this worker has taken its stop sentinel, are
    	 * dropped without a callback.
    	 */
    	public void Add(Query qry) {
    		if (qry != null && mRunning) {
    			mQueue.add(qry);
    		}
    	}
    	
    	public void Stop() {
    		mQueue.add(mStopQuery);
    	}
		
		@Override
		public void run() {
			Query qry;
            SQLiteDatabase dbs = null;
            try {
            	// The connection is opened once and reused for each query. The check below reopens
            	// it if it has been closed.
            	dbs = GetChatDbs();
            	// Each start makes a new worker, which accepts queries already; this is set here too.
            	mRunning = true;
            	while (mRunning) {
                    try {
                    	// take blocks until a query arrives. An interruption lands in the catch
                    	// below and ends the loop.
                    	qry = mQueue.take();
                    	if (qry == mStopQuery) {
                    		mRunning = false;
                    	} else {
                            Debug.Trace(this, "run - Query = %s", qry.getClass().toString());
                            try {
                            	if (!dbs.isOpen()) {
                            		Debug.Trace(this, "run - dbs was not open, re-opening it");
                            		dbs = GetChatDbs();
                            	}
                                Date started = new Date();
                                // A query that throws is logged and skipped, and the loop goes on
                                // with the next one.
                                qry.Run(dbs);
                                Date ended = new Date();
                                long diff = ended.getTime() - started.getTime();
                                Debug.Trace(this, "run - ********** %d ms took %s", diff, qry.getClass().toString());
                            } catch (Throwable t) {
                            	Debug.Trace(this, "run - EXCEPTION CAUGHT: %s", t.toString());
                            }
                            // Handed back after Run, whether Run succeeded or threw.
                            Recycler.Recycle(qry);
                    	}
                    } catch (Throwable t) {
                    	Debug.Trace(this, "run - EXCEPTION CAUGHT: %s", t.toString());
                    	mRunning = false;
                    }
            	}
            } catch (Throwable t) {
            	Debug.Trace(this, "run - EXCEPTION CAUGHT: %s", t.toString());
            	mRunning = false;
            } finally {
            	// The connection is closed once the loop ends, whatever ended it.
            	if (dbs != null) {
            		dbs.close();
            	}
            }
		}
    }
    
    /**
     * An aggregate query always yields one row, so moveToFirst succeeds here. Failure is reported
     * only when something in the try throws.
     */
    public static class GetUnreadMessageCountQuery extends Query {

		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
		}
    	
		@Override
		public void Run(SQLiteDatabase dbs) {
			Integer count = null;
			try {
 	        String sql = "select sum(unread) from " + CONV_DATABASE_TABLE;
	        	Cursor cursor = dbs.rawQuery(sql, null);
	        	if (cursor.moveToFirst()) {
	        		count = cursor.getInt(0);
	        	}
	        	cursor.close();
	        	mCallBack.GetUnreadMessageCount(mState, count != null, count == null ? 0 : count);
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
	        	mCallBack.GetUnreadMessageCount(mState, false, 0);
	        }
		}
    }

    /**
     * getMessage returns null both for an unknown id and on a read error, and both cases reach the
     * success-with-nulls branch. False is sent only if something in this try throws, the callback
     * included.
     */
    public static class GetMessageQuery extends Query {

    	Long mId;
    	
		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mId = (Long)args[2];
		}
    	
		@Override
		public void Run(SQLiteDatabase dbs) {
			try {
				DbsMessage msg = getMessage(dbs, mId);
				if (msg != null) {
					mCallBack.GetMessageResult(mState, true, msg.mesInfo, msg.mesData);
		        } else {
					mCallBack.GetMessageResult(mState, true, null, null);
		        }
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
				mCallBack.GetMessageResult(mState, false, null, null);
	        }
		}
    	
    }

    public static class GetConversationQuery extends Query {

    	String mOwnNumber;
    	String mContactNumber;
    	
		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mOwnNumber = (String)args[2];
    		mContactNumber = (String)args[3];
		}
    	
		@Override
		public void Run(SQLiteDatabase dbs) {
	        try {
	        	DbsConversation dbsConversation = getConversation(dbs, mOwnNumber, mContactNumber);
	        	if (dbsConversation != null) {
		        	mCallBack.GetConversationResult(mState, true, dbsConversation.conversation);
		        } else {
		        	mCallBack.GetConversationResult(mState, true, null);
		        }
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
	        	mCallBack.GetConversationResult(mState, false, null);
	        }
		}
    	
    }
    
    /**
     * Lists every conversation of one owner. No ORDER BY is given, so the order is whatever SQLite
     * returns.
     */
    public static class GetAllConversations extends Query {
    	
    	String mOwnNumber;
    	
		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mOwnNumber = (String)args[2];
		}

		/**
		 * Turns the list into an array for the callback and inverts error into the success flag.
		 */
		private void callBack(boolean error, ArrayList<Conversation> conversations) {
			if (conversations != null) {
	    		Conversation[] cnvs;
	    		cnvs = new Conversation[conversations.size()];
	    		conversations.toArray(cnvs);
	    		mCallBack.GetConversationsResult(mState, error ? false : true, cnvs);
	    	} else {
	    		mCallBack.GetConversationsResult(mState, error ? false : true, null);
	    	}
		}
		
		@Override
		public void Run(SQLiteDatabase dbs) {
	        try {
	       		ArrayList<Conversation> conversations = new ArrayList<Conversation>();
	        	Cursor cursor = dbs.query(CONV_DATABASE_TABLE, 
	        			new String[]{"unread", "contact", "last", "total", "txt"},
	        			"owner=?",
	        			new String[]{mOwnNumber},
	        			null, null, null, null);

	        	// Column indexes are looked up once, before the loop. An owner with no
	        	// conversations gets null, not an empty array, with success true.
	        	if (cursor.moveToFirst()) {
		        	int colIdUrd = cursor.getColumnIndex("unread");
		        	int colIdcon = cursor.getColumnIndex("contact");
		        	int colIdlast = cursor.getColumnIndex("last");
		        	int colIdtotal = cursor.getColumnIndex("total");
		        	int colIdtxt = cursor.getColumnIndex("txt");
		        	do {
		        		Conversation conversation = new Conversation();
		        		conversation.sOtherParty = cursor.getString(colIdcon);
		        		conversation.sDisplayName = cursor.getString(colIdcon);
		        		conversation.iNumberOfMessages = cursor.getInt(colIdtotal);
		        		conversation.iNumberOfUnreadMessages = cursor.getInt(colIdUrd);
		        		conversation.sLastMessageText = cursor.getString(colIdtxt);
		        		// A last of 0 means no timed message: the date fields stay 0.
		        		if (cursor.getLong(colIdlast) > 0) {
		        		UtcDate last = new UtcDate(cursor.getLong(colIdlast));
		        		conversation.UTC_Year = last.GetYear();
		        		conversation.UTC_Month = last.GetMonth();
		        		conversation.UTC_Day = last.GetDay();
		        		conversation.UTC_Hour = last.GetHour();
		        		conversation.UTC_Minute = last.GetMinute();
		        		conversation.UTC_Second = last.GetSecond();
		        		}
		        		conversations.add(conversation);
		        	} while (cursor.moveToNext());
		        	cursor.close();
		        	callBack(false, conversations);
		        } else {
		        	cursor.close();
		        	callBack(false, null);
		        }
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
	        	callBack(true, null);
	        }
		}
    	
    }
    
    /**
     * Returns every message of one owner and contact pair as parallel arrays, where index i of
     * infos and datas describes the same message. No ORDER BY is given.
     */
    public static class GetAllMessages extends Query {
 
    	String mOwnerNumber;
    	String mContactNumber;

		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mOwnerNumber = (String)args[2];
    		mContactNumber = (String)args[3];
		}
    	
		@Override
		public void Run(SQLiteDatabase dbs) {
        	try {
        		// The WHERE clause tests conversation columns, so messages with no matching
        		// conversation row fail it and only joined rows come back.
        		Cursor cursor = dbs.query(MSG_DATABASE_TABLE+" LEFT OUTER JOIN "+CONV_DATABASE_TABLE+" ON ("+MSG_DATABASE_TABLE+
        				".conversationid = "+CONV_DATABASE_TABLE+".id)",
        				new String[]{"messageid", "whn", "type", "state", "direction", "content", "contact", "conversationid", "servtime", "error"}, 
        				"owner=? and contact=?",
        				new String[]{mOwnerNumber, mContactNumber}, 
        				null, null, null);

        		int colIdMsgId = cursor.getColumnIndex("messageid");
        		cursor.getColumnIndex("conversationid");
        		int colIdWhn = cursor.getColumnIndex("whn");
        		int colIdType = cursor.getColumnIndex("type");
        		int colIdState = cursor.getColumnIndex("state");
        		int colIdDirection = cursor.getColumnIndex("direction");
        		int colIdContent = cursor.getColumnIndex("content");
        		int colIdContact = cursor.getColumnIndex("contact");
        		int colIdServTime = cursor.getColumnIndex("servtime");
        		cursor.getColumnIndex("error");
        		
        		ArrayList<MessageInfo> listInfos = new ArrayList<MessageInfo>();
        		ArrayList<MessageData> listDatas = new ArrayList<MessageData>();
        		
                if (cursor.moveToFirst()) {
                    do {
                    	MessageInfo info = new MessageInfo();
                    	MessageData data = new MessageData();
                    	
                    	data.sMessage = cursor.getString(colIdContent);
		        		
                		info.sOtherParty = cursor.getString(colIdContact);
                		info.bDirectionOutgoing = ChatMessage.DirectionType.parse(cursor.getInt(colIdDirection)) == ChatMessage.DirectionType.Outgoing;
                		info.i64UniqueReference = cursor.getLong(colIdMsgId);
                		info.eStatus = ChatMessage.MessageState.parse(cursor.getInt(colIdState)).getId();
                		info.eType = ChatMessage.MessageType.parse(cursor.getInt(colIdType)).getId();
                		UtcDate stateTime = new UtcDate(cursor.getLong(colIdWhn));
                		UtcDate serverTime;
                		long servTime = cursor.getLong(colIdServTime);
                		// A message with no server time (servtime 0) uses its state time as its
                		// main time, so messages that were never sent still carry a date.
                		if (servTime == 0) {
                			serverTime = stateTime;
                		} else {
                			serverTime = new UtcDate(servTime);
                		}
                		info.UTC_Year = serverTime.GetYear();
                		info.UTC_Month = serverTime.GetMonth();
                		info.UTC_Day = serverTime.GetDay();
                		info.UTC_Hour = serverTime.GetHour();
                		info.UTC_Minute = serverTime.GetMinute();
                		info.UTC_Second = serverTime.GetSecond();
                		info.UTC_YearStatus = stateTime.GetYear();
                		info.UTC_MonthStatus = stateTime.GetMonth();
                		info.UTC_DayStatus = stateTime.GetDay();
                		info.UTC_HourStatus = stateTime.GetHour();
                		info.UTC_MinuteStatus = stateTime.GetMinute();
                		info.UTC_SecondStatus = stateTime.GetSecond();
                		
                		info.sErrorDescription = cursor.getString(cursor.getColumnIndex("error"));
                		info.eError = 0;
                		
                		// While debugging is on, the message text gets its reference appended,
                		// e.g. "hi (42)".
                		if (Debug.IsDebugging()) {
                 			data.sMessage += String.format(" (%d)", info.i64UniqueReference);
                		}
                 		listInfos.add(info);
                 		listDatas.add(data);
                 		
                    } while (cursor.moveToNext());
 		
               }
               cursor.close();
               
               // The arrays are sized from the lists, so an empty result gives zero-length arrays
               // with success true, while GetAllConversations passes null in that case.
               MessageInfo[] infos = new MessageInfo[listInfos.size()];
               MessageData[] datas = new MessageData[listDatas.size()];
               
               //result
               listInfos.toArray(infos);
               listDatas.toArray(datas);
               mCallBack.GetAllMessagesResult(mState, true, infos, datas);
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
				mCallBack.GetAllMessagesResult(mState, false, null, null);
	        }
		}
    	
    }
    
    /**
     * Adds one message and updates its conversation summary in a single transaction.
     */
    public static class InsertStorageMessageQuery extends Query {
  
    	private String mUserName;
    	private MessageInfo mMesInfo;
    	private MessageData mMesData;
    	private UtcDate mTime;
    	private ChatMessage.MessageState mMesState;
    	
		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mUserName = (String)args[2];
    		mMesInfo = (MessageInfo)args[3];
    		mMesData = (MessageData)args[4];
			// The message time comes from the UTC fields of mesInfo. It is always used as whn, and
			// as the server time for any state other than Sending.
			mTime = new UtcDate(mMesInfo.UTC_Year, mMesInfo.UTC_Month, mMesInfo.UTC_Day, 
				mMesInfo.UTC_Hour, mMesInfo.UTC_Minute, mMesInfo.UTC_Second);
			mMesState = ChatMessage.MessageState.parse(mMesInfo.eStatus);
		}
		
		@Override
		public void Run(SQLiteDatabase dbs) {
			boolean success = false;
	        try {
	        	dbs.beginTransaction();
	        	UtcDate servTime = null;
	        	// A message still Sending has no server time, so it neither sets servtime nor
	        	// moves the conversation's last time and text.
	        	if (mMesState != ChatMessage.MessageState.Sending) {
	        		servTime = mTime;
	        	}
	 			// Passed as a new message with wasUnread null. The message counts as unread unless
	 			// its state is Read, and only incoming messages add to unread. A null conversation
	 			// makes conv.Id throw, which rolls the transaction back.
	 			DbsConversation conv = getUpdatedConversation(dbs, true, mUserName, mMesInfo.sOtherParty, null, mMesState != ChatMessage.MessageState.Read, servTime, servTime != null, mMesInfo.bDirectionOutgoing ? false : true, mMesData.sMessage);
	 			
	 			ContentValues values = new ContentValues();
				// The caller's unique reference becomes the primary key, so inserting the same
				// reference twice makes insert return -1.
				values.put("messageid", mMesInfo.i64UniqueReference);
	 			values.put("conversationid", conv.Id);
	 			values.put("whn", mTime.getTime());
	 			values.put("type", mMesInfo.eType);
	 			values.put("state", mMesState.getId());
	 			values.put("direction", mMesInfo.bDirectionOutgoing ? ChatMessage.DirectionType.Outgoing.getId() : ChatMessage.DirectionType.Incoming.getId());
	 			values.put("content", mMesData.sMessage);
	 			values.put("error", "");

	 			// The server time should be set only when the message is really sent!
	 			if (servTime == null) {
	 				values.put("servtime", 0);
	 			} else {
	 				values.put("servtime", mTime.getTime());
	 			}
	 			
				long rowID = dbs.insert(MSG_DATABASE_TABLE, null, values);
                // Only a successful insert commits. Otherwise endTransaction also rolls back the
                // conversation change made above. Success is reported inside the try; failure is
                // reported after the transaction ends.
                if (rowID != -1) {
                	dbs.setTransactionSuccessful();
                	mCallBack.InsertMessageResult(mState, true);
                	success = true;
                }
            } catch(Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
            } finally {
            	dbs.endTransaction();
            }
            if (!success) {
            	mCallBack.InsertMessageResult(mState, false);
            }
		}
    } 
    
    /**
     * Moves one or more messages to a new state at a given time and keeps their conversation
     * counts in step, all in one transaction.
     */
    public static class UpdateStorageMessageQuery extends Query {
  
    	String sUserName;
    	long[] i64MessageReferences;
    	ChatMessage.MessageState mMesState;
    	UtcDate tTimeStamp;
    	int eError;
    	String strErrorDescription;
    	
		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		sUserName = (String)args[2];
    		i64MessageReferences = (long[])args[3];
    		mMesState = ChatMessage.MessageState.parse((Integer)args[4]);
    		tTimeStamp = (UtcDate)args[5];
    		eError = (Integer)args[6];
    		strErrorDescription = (String)args[7];
		}
		
		@Override
		public void Run(SQLiteDatabase dbs) {
	        boolean error = false;
	        try {
 	        	dbs.beginTransaction();
 	        	DbsMessage oldMsg;
		        ContentValues values = new ContentValues();
		        // An unknown id sets error, which stops the loop and rolls back every earlier
		        // change. An invalid state transition is only logged: that id is skipped and the
		        // batch does not fail.
		        for (int i = 0; i < i64MessageReferences.length && !error; i++) {
		        	long id = i64MessageReferences[i];
 	        		Debug.Trace(this, "Run - ################# id=%d, state=%s, tTimeStamp=%s", id, mMesState, tTimeStamp);
 	        		oldMsg = getMessage(dbs, id);
 	        		if (oldMsg != null) {
 	        			if (ChatMessage.isValidStateTransition(oldMsg.State, mMesState)) {
 	        				
 	        				boolean serverTimeUpdated = false;
 	        				// The server time is set once, at the first state other than Sending,
 	        				// and kept after that. Example: a message inserted as Sending has
 	        				// servtime 0. Its first update to another state stamps servtime with
 	        				// tTimeStamp and may make it the conversation's latest message.
 	        				if ((oldMsg.ServerTime == null || oldMsg.ServerTime.getTime() == 0) 
 	        						&& mMesState != ChatMessage.MessageState.Sending) {
 	        					serverTimeUpdated = true;
 	        					oldMsg.ServerTime = tTimeStamp;
 	        				}
 	        				
 	        				// Counts as no new message. Unread moves only when the read state
 	        				// flips for an incoming message; for example, an unread incoming
 	        				// message moving to Read lowers unread by 1.
 	        				getUpdatedConversation(dbs, false, sUserName, oldMsg.mesInfo.sOtherParty, oldMsg.State != ChatMessage.MessageState.Read, mMesState != ChatMessage.MessageState.Read, 
 	        						oldMsg.ServerTime, serverTimeUpdated, oldMsg.Direction == ChatMessage.DirectionType.Incoming, oldMsg.mesData.sMessage);

 	        				// Update the state, error string and state transition time stamp regardless..
 	        				values.clear();
	 	        			values.put("state", mMesState.getId());
	 	        			values.put("whn", tTimeStamp.getTime());
	
	 	        			// .. and the server transition time, but only if it hasnt been set yet!
	 	        			if (serverTimeUpdated) {
		 	        			values.put("servtime", tTimeStamp.getTime());
	 	        			}

	 	        			// .. and the error string, if specified
	 	        			if (strErrorDescription != null) {
		 	        			values.put("error", strErrorDescription);
	 	        			}
	        				
	 	        			// Now, finally update the db
	 	        			if (dbs.update(MSG_DATABASE_TABLE, values, "messageid="+Long.toString(id), null) != 1) {
 		        				error = true;
 		        			}
 		        		} else {
 	        				Debug.Trace(this, "Run - INVALID MESSAGE STATE TRANSITION FROM %s to %s", oldMsg.State, mMesState);
 		        		}
 	        		} else {
 	        			Debug.Trace(this, "Run - Unknown message");
 	        			error = true;
 	        		}
 		        	
	 	        }
	 	        if (!error) {
	 	        	dbs.setTransactionSuccessful();
	 	        }
            } catch(Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
	        	error = true;
            } finally {
            	dbs.endTransaction();
            }
       		// Runs after the transaction has ended, whether it committed or not.
       		mCallBack.UpdateMessageResult(mState, error ? false : true);
		}
    }
    
    /**
     * Deletes one message. If it was the last, the conversation is removed too; otherwise the
     * summary is recomputed from the remaining messages.
     */
    public static class DeleteMessageQuery extends Query {

    	long mMessageId;

		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mMessageId = (Long)args[2];
		}
    	
		@Override
		public void Run(SQLiteDatabase dbs) {
			boolean error = false;
	        try {
        		dbs.beginTransaction();
        		DbsMessage msg = getMessage(dbs, mMessageId);
        		DbsConversation cnv = getConversation(dbs, msg.OwnNumber, msg.mesInfo.sOtherParty);
        		if (dbs.delete(MSG_DATABASE_TABLE, "messageid="+Long.toString(mMessageId), null) == 1) {
        			// Works from the stored total, not a recount. Example: total 1 drops to 0 and
        			// the conversation row is deleted; total 3 drops to 2 and the row is
        			// rewritten.
        			cnv.conversation.iNumberOfMessages--;
        			if (cnv.conversation.iNumberOfMessages == 0) {
        				if (dbs.delete(CONV_DATABASE_TABLE, "id="+Integer.toString(cnv.Id), null) == 1) {
        					dbs.setTransactionSuccessful();
                		} else {
                			error = true;
                		}
        			} else {
        				// Only an incoming message that was not Read counted in unread, matching
        				// how getUpdatedConversation counts.
        				if (msg.Direction == ChatMessage.DirectionType.Incoming && msg.State != ChatMessage.MessageState.Read) {
        					cnv.conversation.iNumberOfUnreadMessages--;
        				}
        	    		// The new latest entry is the remaining message with the highest positive
        	    		// servtime. If none has one, last becomes 0 and txt empty, the same as for
        	    		// a new conversation without a timed message.
        	    		Cursor cursor = dbs.rawQuery("select servtime, content from " + MSG_DATABASE_TABLE + 
        	    				" where conversationid = " + Integer.toString(cnv.Id) + " and servtime > 0 order by servtime desc limit 1",
        	                    null);
        	    		cnv.LastTime = null;
        	    		cnv.conversation.sLastMessageText = "";
        	    		if (cursor.moveToFirst()) {
        	    			cnv.LastTime = new UtcDate(cursor.getLong(0));
        	    			cnv.conversation.sLastMessageText = cursor.getString(1);
        	    		}
        	            cursor.close();
        	            Debug.Trace(this, "run - ### Updated conversation: last=%s, total=%d, unread=%d", cnv.LastTime, cnv.conversation.iNumberOfMessages, cnv.conversation.iNumberOfUnreadMessages);
        	            ContentValues values = new ContentValues();
        	            if (cnv.LastTime == null) {
        	            	values.put("last", 0);
        	            } else {
        	            	values.put("last", cnv.LastTime.getTime());
        	            }
        				values.put("txt", cnv.conversation.sLastMessageText);
        	            values.put("total", cnv.conversation.iNumberOfMessages);
        	            values.put("unread", cnv.conversation.iNumberOfUnreadMessages);
        	            int count = dbs.update(CONV_DATABASE_TABLE, values, "id="+Integer.toString(cnv.Id), null);
        	            if (count == 1) {
                			dbs.setTransactionSuccessful();
                		} else {
                			error = true;
                		}
        			}
        		} else {
        			error = true;
        		}
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
	        	error = true;
	        } finally {
	        	dbs.endTransaction();
	        }
	        // Sent after the transaction ends, whether it committed or not.
	        mCallBack.DeleteMessageResult(mState, error ? false : true);
		}
    	
    }
    
 
    /**
     * Removes one conversation and all of its messages in one transaction.
     */
    public static class DeleteConversationQuery extends Query {

    	String mOwnNumber;
    	String mContactNumber;
    	
		@Override
		public void Recycle(Object... args) {
    		super.Recycle(args);
    		mOwnNumber = (String)args[2];
    		mContactNumber = (String)args[3];
		}
    	
		@Override
		public void Run(SQLiteDatabase dbs) {
	        boolean error = false;
	        try {
	        	dbs.beginTransaction();
	        	// A missing conversation gives null here. Unboxing it throws into the catch, so
	        	// the delete is reported as a failure.
	        	int id = getConversationId(dbs, mOwnNumber, mContactNumber);
	        	// delete all messages related to this conversation
	        	dbs.delete(MSG_DATABASE_TABLE, "conversationid="+Integer.toString(id), null);
	        	// Delete the conversation
	        	if (dbs.delete(CONV_DATABASE_TABLE, "id="+Integer.toString(id), null) == 1) {
	        		dbs.setTransactionSuccessful();
	        	} else {
	        		error = true;
	        	}
	        } catch (Throwable t) {
	        	Debug.Trace(this, "Throwable caught: %s", t.toString());
	        	error = true;
	        } finally {
	        	dbs.endTransaction();
	        }
	        mCallBack.DeleteConversationResult(mState, !error);
		}
    	
    }
}
