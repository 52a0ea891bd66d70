/*
 * Keeps an app-wide event log in an SQLite table, written by one background worker thread and read
 * back on demand. Start stores the context, creates the table and launches an AddWorker; Add hands
 * events to that worker's blocking queue, and Stop queues a sentinel that ends it. For each event
 * the worker first calls every registered listener on its own thread, then inserts the row and now
 * and then prunes old rows. GetEvents opens its own connection on the caller's thread, so Start
 * must come first, since it sets the context both paths use.
 */
package solredor.Scydo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import shared.MobileVoip.Debug;

public class EventDbs 
{
	/**
	 * The single shared log; EventLog reads from it and listens to it.
	 */
	public static final EventDbs instance=new EventDbs();
	
	
	public interface EventsListener
	{
		void OnEvent(Event e);
	}
	
	private Context mContext;
	
	/**
	 * Replaced by a new worker on each Start.
	 */
	private AddWorker mAddWorker = new AddWorker();
	/**
	 * Null before Start and after Stop; Add drops events while it is null, and Start only acts
	 * while it is null.
	 */
	private Thread mAddThread = null;
	
	private final String MY_DATABASE_NAME = "scydoDbs";
	private final String MY_DATABASE_TABLE = "events";
	
	/**
	 * Guarded by locking on the list itself; the worker only iterates over a copy.
	 */
	private ArrayList<EventsListener> mListeners = new ArrayList<EventsListener>();
	

	private class AddWorker implements Runnable
	{
		/**
		 * Unbounded, so Add never blocks; take() in run waits until an event arrives.
		 */
		private  LinkedBlockingQueue<Event> mQueue=new LinkedBlockingQueue<Event>();
		private boolean mRunning=true;
		/**
		 * Matched by identity in run, so its null date is never formatted or stored.
		 */
		public final   Event mStopEvent= new Event((Date)null,0,(String)null);
		
		public void Add(Event event)
		{
			// Once the worker has seen the sentinel or failed, mRunning is false and further
			// events are ignored.
			if(event!=null && mRunning)mQueue.add(event);
		}
		
		public void Stop()
		{
			// The sentinel goes behind the events already queued, so those are written before the
			// worker exits; anything queued after it is not.
			mQueue.add(mStopEvent);
		}
		
		public void run()
		{
			SQLiteDatabase dbs=null;
			int insertCount=0;
			try
			{
				
				// One connection for the worker's whole life, closed in finally.
				dbs=GetEventDbs();
				mRunning=true;
				while(mRunning) 
					{
						Event event=mQueue.take();
						if(event==mStopEvent){ mRunning=false; continue;}
						Debug.Trace(this,"run - %s, %s, %s",event.When.toLocaleString(),event.Type,event.Info);
						
						// Listeners run on this worker thread before the insert, and an exception
						// thrown by one ends the worker through the catch below.
						EventsListener[] al=GetCurrentListeners();
						for(EventsListener l:al)
						{
							l.OnEvent(event);
						}
						
						ContentValues initialValues = new ContentValues();
						// Stored as milliseconds since the epoch; GetEvents turns it back into a
						// Date with getLong.
						initialValues.put("whn",event.When.getTime());
						initialValues.put("type", event.Type.getId());
						initialValues.put("info", event.Info);
						long rowId= dbs.insert(MY_DATABASE_TABLE, null, initialValues);
						
						insertCount++;
						// Prunes once every 51 inserts: for rowId 500 it deletes rowid < 400,
						// keeping about the newest 101 rows. If the insert failed (rowId -1), the
						// bound is -101 and nothing is deleted.
						if(insertCount > 50)
						{
							int deleted = dbs.delete(MY_DATABASE_TABLE, "rowid < "+Long.toString(rowId-100), null);
							insertCount=0;
							Debug.Trace(this,"run - deleting %d logs old than %d",deleted,rowId-100);
							
						}
					}
				
			}
			catch(Throwable ex)
			{
				// Any failure ends the loop, but mAddThread stays set, so Start does nothing until
				// Stop is called.
				Debug.Trace(this,"run - EXCEPTION CAUGHT: %s",ex.toString());
				mRunning=false;
			}
			finally
			{
				if(dbs!=null)dbs.close();
			}
		}
		private int getLastRowId(SQLiteDatabase db) 
		{
		    Cursor cursor = null;
		    
		    try
		    {
		        cursor = db.rawQuery("SELECT MAX(rowid) FROM " + MY_DATABASE_TABLE , null);
		        if (!cursor.moveToFirst())
		        {
		            return 0;
		        }
	
		        return cursor.getInt(0);
		    } 
		    finally 
		    {
		        if (cursor != null)
		        {
		            cursor.close();
		        }
		    }
		}
	}
	
	public void Start(Context context)
	{
		// Does nothing while a worker thread is set; call Stop before starting again.
		if(mAddThread==null)
		{
			mContext = context;
			SQLiteDatabase dbs=null;
			try
			{
				dbs=GetEventDbs();
				// id is INTEGER PRIMARY KEY, so it is the rowid that the worker prunes by and
				// GetEvents orders by.
				String szSql="CREATE TABLE IF NOT EXISTS "+MY_DATABASE_TABLE+" (id INTEGER PRIMARY KEY AUTOINCREMENT, whn TIMESTAMP, type INTEGER, info VARCHAR );";
			
				dbs.execSQL(szSql);
			}
			catch(Throwable t)	{	System.out.print(t.toString());	}
			finally { if(dbs!=null){ try{ dbs.close(); }catch(Throwable t2){ } } }
			
			// The worker starts even if creating the table failed above. A new worker each start,
			// so a stopped one still draining its queue cannot take this one's events or stop it.
			mAddWorker=new AddWorker();
			mAddThread=new Thread(mAddWorker);
			mAddThread.start();
		}
	}
	public void Stop()
	{
		mAddWorker.Stop();
		// Returns without waiting for the worker; from here on Add drops events.
		mAddThread=null;
	}
	public void Add(EventType type, String info)
	{
		Add(new Event(type, info));
	}
	public void Add(Date when, EventType type, String info)
	{
		Add(new Event(when,type,info));
	}
	public void Add(Event event)
	{
		// Events added before Start or after Stop are silently dropped.
		if(mAddThread!=null)mAddWorker.Add(event);
	}
	
	private SQLiteDatabase GetEventDbs()
	{
		// Opens a new connection on every call; each caller closes its own.
		return mContext.openOrCreateDatabase(EventDbs.this.MY_DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
	}
	
	public void AddListener(EventsListener l)
	{
		synchronized(mListeners)
		{
			mListeners.add(l);	
		}
	}
	public void RemoveListener(EventsListener l)
	{
		synchronized(mListeners)
		{
			mListeners.remove(l);
		}
	}
	private EventsListener[] GetCurrentListeners()
	{
		synchronized(mListeners)
		{
			// Copies under the lock so the worker can call listeners while others are added or
			// removed.
			EventsListener[] selected = new EventsListener[mListeners.size()];
			selected=mListeners.toArray(selected);
			return selected;				
		}
	}

	public enum EventType 
	{
		Application(0),
		Connectivity(1),
		Phone(2),
		User(3),
		Creation(4),
		VoipOut(5),
		P2P(6),
		C2DM(7),
		VCCB(8),
		Chat(9),
		Unspecified(404);
		
	    private final int id;
	    EventType(int pId) { id = pId; }
	    public int getId() { return id; }
	    
	    /**
	     * Ids with no matching case fall through default into Unspecified, e.g. 12 gives
	     * Unspecified.
	     */
	    public static EventType parse(int id)
		{
			EventType type;
			
			switch(id)
			{
				case 0: type = EventType.Application;  break;
				case 1: type = EventType.Connectivity; break;
				case 2: type = EventType.Phone;        break;
				case 3: type = EventType.User;         break;
				case 4: type = EventType.Creation;     break;
				case 5: type = EventType.VoipOut;      break;
				case 6: type = EventType.P2P;          break;
				case 7: type = EventType.C2DM;         break;
				case 8: type = EventType.VCCB;         break;
				case 9: type = EventType.Chat;         break;

				default:				 
				case 404: type = EventType.Unspecified;break;
			}

			return type;
		}
	    
	    /**
	     * Three-letter label shown in the event list; Unspecified gives "???".
	     */
	    public String abbriviation()
	    {
	    	String s;
	    	switch(this)
			{
				case Application:  		s="APP"; break;
				case Connectivity: 		s="CON"; break;
				case Phone:        		s="PHN"; break;
				case User:         		s="USR"; break;
				case Creation:     		s="CRT"; break;
				case VoipOut:      		s="VOP"; break;
				case P2P:          		s="P2P"; break;
				case C2DM:         		s="C2D"; break;
				case VCCB:         		s="VCB"; break;
				case Chat:         		s="CHT"; break;
				case Unspecified: 		s="???"; break;
				default:     			s="???"; break;
			}
	    	return s;
	    }
	}
	
	public class Event
	{
		/**
		 * Id for events not read from the table; GetEvents fills in the stored id.
		 */
		public static final int ID_UNKNOWN=-1; 	   		
		public int Id;
		public Date When;
		public EventType Type;
		public String Info;
		
		public Event(Date when, EventType type, String info)
		{
			setValues(EventDbs.Event.ID_UNKNOWN,when,type,info);
		}
		/**
		 * The time is taken when the event is built, not when the worker stores it.
		 */
		public Event( EventType type, String info)
		{
			setValues(EventDbs.Event.ID_UNKNOWN,new Date(),type,info);
		}
		public Event(int id, Date when, EventType type, String info)
		{
			setValues(id,when,type,info);
		}
		public Event(int id, Date when, int type, String info)
		{
			setValues(id,when,EventType.parse(type),info);
		}
		public Event(Date when, int type, String info)
		{
			setValues(EventDbs.Event.ID_UNKNOWN,when,EventType.parse(type),info);
		}
		private void setValues(int id, Date when, EventType type, String info)
		{
			Id=id;
			When=when;
			Type=type;
			Info=info;
		}
	}
	
	public ArrayList<Event> GetEvents(int count)
	{
		SQLiteDatabase myDB=null;
		ArrayList<Event> ae=new ArrayList<EventDbs.Event>();
		 
		  try
		  {
			  myDB = GetEventDbs();
			  
			  
			  // query builds "SELECT * FROM " followed by this string, so it returns the newest
			  // count rows by id, e.g. count 100 gives the last 100 events, newest first.
			  String qry=MY_DATABASE_TABLE+ " ORDER BY id desc LIMIT "+Integer.toString(count)+";";
		      Cursor c = myDB.query(qry, null, null, null, null, null, null);
		      
		      int idColumn=c.getColumnIndex("id");
			  int whenColumn=c.getColumnIndex("whn");
			  int typeColumn=c.getColumnIndex("type");
			  int infoColumn=c.getColumnIndex("info");
		      
		      int i=0;
		      // An empty table gives an empty list, not null.
		      if (c.moveToFirst())
		      {
		     
		    	  do
		    	  {
		    		  i++;
		    		  int id = c.getInt(idColumn);
		    		  long when = c.getLong(whenColumn);
		    		  int type = c.getInt(typeColumn); 
		    		  String info = c.getString(infoColumn);
		    		  Event e=new Event(id,new Date(when),type,info);
		    		  ae.add(e);
		        } while (c.moveToNext());
		      }
		      c.close();
		  } 
		  catch(Throwable t)
		  {
			  // Any failure, including a call before Start has set the context, returns null
			  // instead of a list.
			  ae=null;
		  }
		  finally
		  {
			  if(myDB!=null)myDB.close();
		  }
		  return ae;
	}
}
