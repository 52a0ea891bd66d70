/*
 * Reads the device call log on background threads and passes each result to a receiver.
 * ResolveCallsAsync wraps the receiver in an AsyncResolveRequest, starts a thread for it and
 * records the pair in mRunningThreads. The request queries the call log newest first, builds Call
 * objects, stores the array as the shared cache, calls back unless it was cancelled, and then
 * removes itself from the map. Start must supply a Context before any request runs, because the
 * query reads mContext through the singleton. Stop halts the recorded threads and empties the map.
 */
package solredor.Scydo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.Debug;

public class CallLogResolver
{
	/**
	 * Value of max meaning that no LIMIT clause is added to the query.
	 */
	public static final int NO_MAX_LIMIT = -1;

	/**
	 * Created eagerly, and the constructor is private, so request code that reaches it through
	 * instance or through CallLogResolver.this sees the same object.
	 */
	public static final CallLogResolver instance = new CallLogResolver();
	
	public interface CallLogReceiver
	{
		/**
		 * Called on the request's own worker thread, not on the thread that made the request.
		 */
		void CallLogResolved(AsyncResolveRequest request, Call[] calls);
	}
	
	public class Call
	{
		public String Name;
		public String PhoneNumber;
		public int Type;
		public long Duration;
		public Date Date;
		public Bitmap Picture;
		/**
		 * Stays -1 unless a charge was parsed from the call's number label.
		 */
		public long Charge; 
		
		public Call(String name, String phoneNumber, int type, long duration, Date date, long charge) {
			Name = name;
			PhoneNumber = phoneNumber;
			Type = type;
			Duration = duration;
			Date = date;
			Charge = charge;
		}
	}
	
	private CallLogResolver()
	{
	}
	
	private Context mContext = null;
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads = new HashMap<AsyncResolveRequest, Thread>();
	private Call[] cachedCalls = null; 
	
	public void Start(Context context)
	{
		mContext = context;
	}
	
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver)
	{
		return ResolveCallsAsync(callbackReceiver, NO_MAX_LIMIT);
	}
	
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver, int max)
	{
		AsyncResolveRequest request = new AsyncResolveRequest(callbackReceiver, max);
		// The thread starts while this lock is held, so its Stopped call waits until the entry has
		// been recorded. A fast request therefore cannot remove itself before it is added.
		synchronized(mRunningThreads)
		{
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
			return request;
		}			
	}

	/**
	 * Synchronized on the resolver itself, apart from the mRunningThreads lock. When requests
	 * overlap, the last one to finish sets the cache.
	 */
	private synchronized void setCachedCalls(Call[] calls)
	{
		cachedCalls = calls;
	}

	private synchronized Call[] getCachedCalls()
	{
		return cachedCalls;
	}

	private void Stopped(AsyncResolveRequest request)
	{
		synchronized(mRunningThreads)
		{
			mRunningThreads.remove(request);
		}			
	}
	
	/**
	 * Holding the map lock makes Stopped calls from finishing threads wait until the map has been
	 * cleared. Each stop is tried on its own, and a Throwable from one thread is logged while the
	 * loop moves on to the rest.
	 */
	public void Stop()
	{
		synchronized(mRunningThreads)
		{
			Collection<Thread> values = mRunningThreads.values();
			for (Iterator<Thread> iterator = values.iterator(); iterator.hasNext();)
			{
				try
				{
					Thread t = iterator.next();
					t.stop();
				}
				catch (Throwable t2)
				{
					Debug.Trace(this, "Stop - Thorwable caught: %s", t2.toString());
				}
			}
			mRunningThreads.clear();
		}			
	}
		
	public class AsyncResolveRequest implements Runnable
	{
		private CallLogReceiver mReceiver;
		private Object mSync = new Object();
		private int mMax;
		
		public AsyncResolveRequest(CallLogReceiver receiver)
		{
			mReceiver = receiver;
			mMax = NO_MAX_LIMIT;
		}

		public AsyncResolveRequest(CallLogReceiver receiver, int max)
		{
			mReceiver = receiver;
			mMax = max;
		}
				
		/**
		 * Clearing the receiver makes run skip the callback. The query still runs to the end and
		 * still updates the cache.
		 */
		public void Cancel()
		{
			synchronized(mSync)
			{
				mReceiver = null;
			}
		}
		
		public CallLogReceiver GetReceiver()
		{
			synchronized (mSync)
			{
				return mReceiver;
			}
		}
		
		
		/**
		 * Returns the array cached by whichever request finished last, or null before any has
		 * finished. It need not be this request's result.
		 */
		public Call[] CachedCalls() {
			return CallLogResolver.this.getCachedCalls();
		}
		
		public void run()
		{
			try
			{
				Call[] calls = this.getRecentCalls();
				if (calls != null)
				{
				CallLogReceiver receiver = this.GetReceiver();
						if (receiver != null)
						{
								receiver.CallLogResolved(this, calls);
						}
				}
			}
			catch (Throwable t)
			{
				Debug.Trace(this, "run - Caught: %s", t.toString());
				t.printStackTrace();
			}

			// Runs after both success and a caught Throwable, so the map entry is removed in
			// either case.
			CallLogResolver.instance.Stopped(this);
			mReceiver = null;
		}
		
		private Call[] getRecentCalls()
		{
			List<Call> calls = new ArrayList<CallLogResolver.Call>();
			
			ContentResolver cr = instance.mContext.getContentResolver();
			// With mMax 20 the sort order becomes "date DESC LIMIT 20". With NO_MAX_LIMIT the
			// suffix stays empty and every row is returned.
			String limitString = "";
			if (mMax != NO_MAX_LIMIT)
				limitString = String.format(" LIMIT %d", mMax);
			Cursor c = cr.query(CallLog.Calls.CONTENT_URI, 
					null,
					null, 
					null, 
					android.provider.CallLog.Calls.DATE + " DESC" + limitString);
			
			// Column indexes are looked up once, before the loop, and reused for every row.
			int numberColumn = c.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
			int dateColumn = c.getColumnIndex(android.provider.CallLog.Calls.DATE);
			int typeColumn = c.getColumnIndex(android.provider.CallLog.Calls.TYPE);
			int nameColumn = c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
			int durationColumn = c.getColumnIndex(android.provider.CallLog.Calls.DURATION);
            int labelColumn = c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL);

            if (c.getCount() > 0) 
			{
				while (c.moveToNext()) 
				{
					String name = c.getString(nameColumn);
					String number = c.getString(numberColumn);

					int type = c.getInt(typeColumn);
					long duration = c.getLong(durationColumn);
					long date = c.getLong(dateColumn);
					long charge = -1;
                    String label = c.getString(labelColumn);

                    // Outgoing calls may carry the call charge in the number label as "Scydo:<charge>"
                    if (type == CallLog.Calls.OUTGOING_TYPE && label != null)
					{
						try {
                            // The length check requires at least one character after the prefix.
                            // "Scydo:125" gives a charge of 125, while "Scydo:abc" throws
                            // NumberFormatException, which is logged and leaves charge at -1.
                            if (label.length() > 6 && label.startsWith("Scydo:"))
							    charge = Long.parseLong(label.substring(6));
						}
						catch (Throwable tt)
						{
							Debug.Trace(this, "Caught: %s", tt.toString());
						}
					}

					Call call = new Call(name, number, type, duration, new Date(date), charge);
					
					calls.add(call);
				}
			}
			c.close();
			
			// The array is presized to the list, so toArray fills arr itself. An empty log gives a
			// zero-length array, never null.
			Call[] arr = new Call[calls.size()];
			Call[] callArray = calls.toArray(arr);
			
			// The cache is set before returning, so CachedCalls already sees this result when the
			// receiver is called.
			setCachedCalls(callArray);
			
			return  callArray;
		}

	}
}
