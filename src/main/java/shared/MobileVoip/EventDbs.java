/*
 * Records application events in a SQLite table through one background thread. Callers hand events
 * to Add, which queues them only between Start and Stop. The AddWorker thread takes them in order,
 * passes each to a snapshot of the registered listeners on that thread, inserts it, and prunes old
 * rows from time to time. Start must run first: it stores the Context that GetEventDbs opens the
 * database with, and it creates the table. GetEvents reads the newest rows back on the caller's
 * thread over its own connection.
 */
package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class EventDbs 
{
	/**
	 * Shared instance; call Start on it once a Context is available.
	 */
	public static final      EventDbs 		instance 			= new EventDbs() ;
	private                  Context 		mContext ;
	private                  AddWorker 		mAddWorker 			= new AddWorker() ;
	private                  Thread 		mAddThread 			= null ;
	private final            String 		MY_DATABASE_NAME 	= "scydoDbs";
	private final            String 		MY_DATABASE_TABLE 	= "events";
	/**
	 * Guarded by synchronizing on the list itself; dispatch reads a copy made by
	 * GetCurrentListeners.
	 */
	private                  ArrayList<EventsListener> mListeners = new ArrayList<EventsListener>();
	
	//=============================================================
	// EVENST
	//=============================================================
    public static enum EventType
    {
		Application (0),
		Connectivity(1),
		Phone(2),
		User(3),
		Creation(4),
		VoipOut(5),
		P2P(6),
		C2DM(7),
		VCCB(8),
		/**
		 * The ids are what the type column stores, so changing them changes how existing rows
		 * parse.
		 */
		Unspecified(404) ;
		
		public int getId()		{ return id; }
		private final int id;
		private EventType (int Id){ this.id = Id; }
		
		/**
		 * Any id without a case, including 404, parses to Unspecified.
		 */
		public static EventType parse(int typeId)
		{ 
			EventType t ;
			switch(typeId)
			{
			case 0  :  t =  Application ;  break ;
			case 1  :  t =  Connectivity ;  break ;
			case 2  :  t =  Phone ;  break ;
			case 3  :  t =  User ;  break ;
			case 4  :  t =  Creation ;  break ;
			case 5  :  t =  VoipOut ;  break ;
			case 6  :  t =  P2P ;  break ;
			case 7  :  t =  C2DM ;  break ;
			case 8  :  t =  VCCB ;  break ;
			default : t = Unspecified ; 			
			}
			return t;
		}
		
		public String abbriviation()
		{ 
			String abb ;
			switch(id)
			{
			case 0  : abb =  "APP"; break ;
			case 1  : abb =  "CON"; break ;
			case 2  : abb =  "PHN"; break ;
			case 3  : abb =  "USR"; break ;
			case 4  : abb =  "CRT"; break ;
			case 5  : abb =  "VOP"; break ;
			case 6  : abb =  "P2P"; break ;
			case 7  : abb =  "C2D"; break ;
			case 8  : abb =  "VCB"; break ;
			// Unspecified (404) and any unlisted id display as "???".
			default : abb =  "???" ; 			
			}
			return abb;
		}
    }
	
	// Event class
	public class Event
	{
		/**
		 * Marks an event not yet stored; rows read back carry their table id instead.
		 */
		public static final int   ID_UNKNOWN = -1 ; 
		public       int    	  Id ;
        public       Date 		  When ;
        public       EventType    Type ;
        public       String 	  Info ;
        
        public Event(Date _when, EventType _type, String _info)
        { setValues(ID_UNKNOWN, _when, _type, _info) ; }

        public Event(EventType _type, String _info)
        { setValues(ID_UNKNOWN, new Date(), _type, _info) ; }

        public Event(int _id, Date _when, EventType _type, String _info)
        { setValues(_id, _when, _type, _info) ; }

        public Event(int _id, Date _when, int _type, String _info)
        { setValues(_id, _when, EventType.parse(_type), _info) ; }
        
        public Event(Date _when, int _type, String _info)
        { setValues(ID_UNKNOWN, _when, EventType.parse(_type), _info) ; }

        private void setValues(int _id, Date _when, EventType _type, String _info)
        {
        	this.Id   	= _id ;
        	this.When   = _when ;
        	this.Type   = _type ;
        	this.Info   = _info ;
        }
	}

	//=============================================================
	// EVENST
	//=============================================================
	private class AddWorker implements Runnable
    {
		private LinkedBlockingQueue<Event>  mQueue 			= new LinkedBlockingQueue<Event> () ;
		/**
		 * Sentinel compared by identity in run and never inserted; its int type 0 parses to
		 * Application.
		 */
		public  final Event                 mStopEvent  	= new Event(null, 0, null) ;
		/**
		 * Cleared when the stop sentinel or an error ends run, after which this worker's Add drops
		 * events.
		 */
		private boolean                     mRunning        = true ; 
    	public  void Add(Event event)
    	{
    		if(event!=null && mRunning)
    			mQueue.add(event) ;
    	}
		public  void Stop()
    	{
    		// Queued behind pending events, so those are still stored before the worker exits.
    		mQueue.add(mStopEvent) ;
    	}
		public void run() 
		{
			SQLiteDatabase dbs = null ;
			int nbRecords = 0 ;
			try 
			{
				// One connection is held for the worker's whole lifetime and closed in finally.
				dbs = GetEventDbs() ;
				mRunning = true ;
				while(mRunning)
				{
					// take blocks until an event arrives, so the thread waits without polling.
					Event event = mQueue.take() ;
					if(event == mStopEvent)
					{
						mRunning = false ;
						continue ;
					}
					Debug.Trace(this, "run - %s, %s, %s", event.When.toLocaleString(), event.Type, event.Info) ;
					{
						// Listeners run on this worker thread before the insert; iterating a
						// snapshot lets them add or remove listeners while being called.
						EventsListener[] listeners = GetCurrentListeners() ;							
						for (EventsListener listener : listeners) 
							listener.OnEvent(event); 
					}
					ContentValues values = new ContentValues();
                    // Stored as epoch milliseconds, which GetEvents turns back into a Date.
                    values.put("whn", event.When.getTime());
                    values.put("type", event.Type.getId());
                    values.put("info", event.Info);
                    long rowId = dbs.insert(MY_DATABASE_TABLE, null, values);
                    // every 50 inserts, drop rows older than the last 100
                    if(++nbRecords>50)
                    {
                    	nbRecords = 0 ;
                    	// The counter is 51 when this runs, so pruning happens once per 51
                    	// inserts. With rowId 251, rows below 151 go and 101 remain; id is INTEGER
                    	// PRIMARY KEY, so it is the rowid.
                    	long oldRecord = rowId-100 ;
                    	int ndeletions = dbs.delete(MY_DATABASE_TABLE, "rowid < "+Long.toString(oldRecord), null);
                    	Debug.Trace(this, "run - deleting %d logs old than %d", ndeletions, oldRecord);
                    }
				}
			} 
			catch (Throwable t) {
				// Any failure ends this worker; later events are dropped until Stop and Start
				// create a new one, because mAddThread stays set.
				Log.e("MobileVoip", t.toString());
				mRunning = false ;
			}
			finally 
			{
				if(dbs!=null)
					dbs.close();
			}
		}
		private int getLastRowId(SQLiteDatabase db)
		{
			Cursor cursor = null ;
			try
			{
				cursor = db.rawQuery("SELECT MAX(rowid) FROM " + MY_DATABASE_TABLE, null);
				if (!cursor.moveToFirst())
			        return 0 ;
				return cursor.getInt(0);
			}
			finally 
			{
				if(cursor!=null) cursor.close() ;
			}
		}
      } // End class

	public EventDbs()
	{ }
	
	public void Start(Context context)
	{
		// A second Start while running is ignored, including its Context.
		if(mAddThread==null)
		{
			mContext = context ;
			SQLiteDatabase dbs = null ;
			try 
			{
	        	dbs = GetEventDbs() ;
				// Runs on the caller's thread before the worker starts, so the worker's inserts
				// find the table.
				dbs.execSQL("CREATE TABLE IF NOT EXISTS "
	                    + MY_DATABASE_TABLE
	                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );");
			} catch (Throwable t) {
				Log.e("MobileVoip", t.toString());
			}
			finally 
			{
				if(dbs!=null)
					try {
						dbs.close();
					}
					catch (Throwable t) {
						Log.e("MobileVoip", t.toString());
					}
			}
			
			// A new worker each start, so a stopped one still draining its queue cannot take this
			// one's events or stop it.
			mAddWorker = new AddWorker();
			mAddThread = new Thread(mAddWorker);
			mAddThread.start() ;
		}
	}
	
	public void Stop()
	{
		mAddWorker.Stop() ;
		// Clearing the thread makes Add ignore new events at once, while the worker still stores
		// what was queued before the stop sentinel.
		mAddThread = null ;
	}

	public void Add(EventType type, String info)
	{
		Add(new Event(type, info)) ;
	}
	public void Add(Date when, EventType type, String info)
	{
		Add(new Event(when, type, info)) ;
	}
	public void Add(Event event)
	{
		// Before Start or after Stop, events are silently dropped.
		if(mAddThread!=null)
			mAddWorker.Add(event);
	}
	// get database
	private SQLiteDatabase GetEventDbs()
	{
		// Each caller opens its own connection, so the worker and GetEvents never share one.
		return mContext.openOrCreateDatabase(MY_DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
	}
	
	//=============================================================
	// LISTENER
	//=============================================================
	public interface EventsListener
	{
		void OnEvent(Event event) ;
	}
	public void AddListener(EventsListener listener)
    { 
		synchronized (mListeners) {
			mListeners.add(listener);
		}
    }
	public void RemoveListener(EventsListener listener)
    { 
    	synchronized (mListeners){
    		mListeners.remove(listener);
		}        	
    }	
	private EventsListener[] GetCurrentListeners()
	{
    	synchronized (mListeners){
			// Copied under the lock so that dispatch in run does not hold it while listeners run.
			EventsListener[] listeners = new EventsListener[mListeners.size()] ;
			return mListeners.toArray(listeners);
		}
	}
	
	//=============================================================
	// QUERY
	//=============================================================
	public ArrayList<Event> GetEvents(int max)
	{
		ArrayList<Event> events = new ArrayList<Event>() ;
		SQLiteDatabase myDB = null;
		try 
		{
        	myDB = GetEventDbs() ;

			// ORDER BY and LIMIT are passed along with the table name
			String qry = MY_DATABASE_TABLE + " ORDER BY id desc LIMIT " + Integer.toString(max) + ";" ; 
			// Rows come back newest first and at most max of them; the event log asks for 100.
			Cursor c = myDB.query(qry,  null, null, null, null, null, null);
			int i = 0 ;
			int idColumn   = c.getColumnIndex("id");
			int whenColumn = c.getColumnIndex("whn");
			int typeColumn = c.getColumnIndex("type");
			int infoColumn = c.getColumnIndex("info");

			if (c.moveToFirst()) 
		    {
		           do 
		           {
		        	   i++ ;
		                 // Get the field values
		                 int rId       = c.getInt(idColumn) ;
		                 long rWhen    = c.getLong(whenColumn);
		                 int  rType    = c.getInt(typeColumn) ;
		                 String rInfo  = c.getString(infoColumn);
		                 // The int-type constructor parses the stored type, so unknown ids become
		                 // Unspecified.
		                 events.add(new Event(rId, new Date(rWhen), rType, rInfo)) ;
		           } 
		           while (c.moveToNext()) ;
		    }
		    c.close();
		} catch (Throwable t) {
			// An empty list, not null: the event log adds live events to it.
			events.clear() ;
			Log.e("MobileVoip", t.toString());
		}
		finally 
		{
			if(myDB!=null)
				myDB.close();
		}
		return events ;
	}
}
