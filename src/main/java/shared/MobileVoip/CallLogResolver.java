/*
 * Reads the device call log on background threads and writes VoIP calls into it. ResolveCallsAsync
 * wraps the caller's receiver in an AsyncResolveRequest, records the request with its thread in
 * mRunningThreads and starts the thread. The thread queries calls newest first, turns each row
 * into a Call, stores the array in a cache shared by all requests, and hands it to the receiver
 * unless the request was cancelled. It then removes itself from the map. Start must supply a
 * Context before any query or insert, because both use mContext. InsertCallLogCall stores the call
 * cost in the number label, and the reader parses it back into Call.Charge.
 */
package shared.MobileVoip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CallLogResolver implements CallLogger
{

	/**
	 * Passed as max to mean that no LIMIT clause is appended to the sort order.
	 */
	public static final int NO_MAX_LIMIT = -1;

	/**
	 * The single shared object, since the constructor is private; requests reach the context and
	 * stopped through it.
	 */
	public static final CallLogResolver instance = new CallLogResolver();
	private Context mContext = null;

	/**
	 * Running requests mapped to their threads, guarded by locking the map itself; entries are
	 * removed by stopped when run ends, or all at once by Stop.
	 */
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads = new HashMap<AsyncResolveRequest, Thread>();

	private CallLogResolver()
	{
	}

	public void Start(Context context)
	{
		mContext = context;
	}

	/**
	 * Returns at once with the started request, which the caller can Cancel to suppress the
	 * callback; max limits the rows, or NO_MAX_LIMIT reads every row.
	 */
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver, int max)
	{
		AsyncResolveRequest request = new AsyncResolveRequest(callbackReceiver, max);
		synchronized(mRunningThreads)
		{
			Thread requestThread = new Thread(request);
			// The entry is added while the lock is held, so the removal that stopped performs at
			// the end of run always finds it.
			mRunningThreads.put(request, requestThread);
			requestThread.start();
		}
		return request;
	}

	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver)
	{
		return ResolveCallsAsync(callbackReceiver, NO_MAX_LIMIT);
	}

	/**
	 * Result of whichever request finished last, shared by all requests; null until the first
	 * query completes.
	 */
	private Call[]	cachedCalls	= null;

	private synchronized void setCachedCalls(Call[] calls)
	{
		cachedCalls = calls;
	}

	private synchronized Call[] getCachedCalls()
	{
		return cachedCalls;
	}

	public class AsyncResolveRequest implements Runnable
	{

		/**
		 * Lock guarding mReceiver between Cancel and the read made before the callback.
		 */
		private Object mSync = new Object();

		private CallLogReceiver mReceiver;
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
		 * Only clears the receiver so run skips the callback; the query still runs and still
		 * updates the shared cache.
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
			synchronized(mSync)
			{
				return mReceiver;
			}
		}

		/**
		 * May hold another request's result, not necessarily this one's.
		 */
		public Call[] CachedCalls()
		{
			return getCachedCalls();
		}

		@Override
		public void run()
		{
			// Any failure is logged and swallowed, so the request is still removed from the
			// running map below.
			try
			{
				Call[] calls = getRecentCalls();
				if (calls != null)
				{
					// The receiver is read once under the lock; a Cancel arriving after this read
					// does not stop a callback already under way.
					CallLogReceiver receiver = GetReceiver();
					if (receiver != null)
						receiver.CallLogResolved(this, calls);
				}
			}
			catch (Throwable t)
			{
				Log.e("MobileVoip", t.toString());
				t.printStackTrace();
			}
			instance.stopped(this);
			mReceiver = null;
		}

		/**
		 * An empty call log yields an empty array, not null, so the receiver is still called.
		 */
		private Call[] getRecentCalls()
		{
			List<Call> calls = new ArrayList<Call>();

			ContentResolver cr = instance.mContext.getContentResolver();
			Cursor c;

			String limit = "";
			if (mMax != NO_MAX_LIMIT)
			{
				// For example, max 20 gives the sort order "DATE DESC LIMIT 20".
				limit = String.format(" LIMIT %d", mMax);
			}

			c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC" + limit);

			int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
			int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
			int typeColumn = c.getColumnIndex(CallLog.Calls.TYPE);
			int nameColumn = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
			int durationColumn = c.getColumnIndex(CallLog.Calls.DURATION);
			int labelColumn = c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);

			if (c.getCount() > 0)
			{
				while (c.moveToNext())
				{
					String name = c.getString(nameColumn);
					String number = c.getString(numberColumn);
					int type = c.getInt(typeColumn);
					long callDuration = c.getLong(durationColumn);
					long callDate = c.getLong(dateColumn);

					// -1 means the charge is unknown; only outgoing calls whose label carries a
					// cost get a value.
					long callCharge = -1;
					String label = c.getString(labelColumn);

					if (type == CallLog.Calls.OUTGOING_TYPE && label != null)
					{
						try
						{
							// The prefix is 11 characters long, so "MobileVoip:250" yields 250;
							// text after the prefix that is not a number throws, is logged, and
							// leaves the charge at -1.
							if (label.length() > 11 && label.startsWith("MobileVoip:"))
							{
								callCharge = Long.parseLong(label.substring(11));
							}
						}
						catch (Throwable t)
						{
							Log.e("MobileVoip", t.toString());
						}
					}

					calls.add(new Call(name, number, type, callDuration, new Date(callDate), callCharge));
				}
			}
			c.close();

			Call[] results = new Call[calls.size()];
			results = calls.toArray(results);

			setCachedCalls(results);

			return results;
		}
	}

	private void stopped(AsyncResolveRequest asyncResolveRequest)
	{
		synchronized(mRunningThreads)
		{
			mRunningThreads.remove(asyncResolveRequest);
		}
	}

	public void Stop()
	{
		synchronized(mRunningThreads)
		{
			Iterator<Thread> threadIter = mRunningThreads.values().iterator();
			while (threadIter.hasNext())
			{
				try
				{
					Thread thread = threadIter.next();
					thread.stop();
				}
				catch (Throwable t)
				{
					Log.e("MobileVoip", t.toString());
				}
			}
			// Thread.stop throws on Android, so the requests are also cancelled: no receiver is called.
			for (AsyncResolveRequest request : mRunningThreads.keySet())
				request.Cancel();
			mRunningThreads.clear();
		}
	}

	public interface CallLogReceiver
	{
		public void CallLogResolved(AsyncResolveRequest request, Call[] calls);
	}

	/**
	 * One call log row; Type holds the CallLog.Calls type value and Charge is -1 when unknown.
	 */
	public class Call
	{
		public Call(String name, String number, int type, long duration, Date time, long charge)
		{
			Name = name;
			PhoneNumber = number;
			Type = type;
			Duration = duration;
			Date = time;
			Charge = charge;
		}

		public String	Name;
		public String	PhoneNumber;
		public int		Type;
		public long		Duration;
		public Date		Date;

		public long Charge;
	}

	/**
	 * Returns true once the row is inserted and false on any exception, which is logged. The name
	 * is stored only when non-empty and the number only when non-null. The label is "MobileVoip",
	 * or "MobileVoip:<cost>" when a cost is given, which is the form getRecentCalls parses. A
	 * missing duration is stored as 0. A null callDate throws and therefore returns false.
	 */
	@Override
	public boolean InsertCallLogCall(Date callDate, int callType, String sipUsername, String callerPhoneNumber, String callerName, Long cost, Long durationSecs)
	{
		try
		{
			ContentValues values = new ContentValues();

			if (callerName != null && !callerName.contentEquals(""))
			{
				values.put(CallLog.Calls.CACHED_NAME, callerName);
			}
			if (callerPhoneNumber != null)
			{
				values.put(CallLog.Calls.NUMBER, callerPhoneNumber);
			}
			if (cost == null)
			{
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip");
			}
			else
			{
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip:" + Long.toString(cost));
			}

			if (durationSecs == null)
			{
				values.put(CallLog.Calls.DURATION, 0);
			}
			else
			{
				values.put(CallLog.Calls.DURATION, durationSecs);
			}
			values.put(CallLog.Calls.TYPE, callType);
			// Milliseconds since the epoch, the same unit that getRecentCalls passes back to new
			// Date(long).
			values.put(CallLog.Calls.DATE, callDate.getTime());

			mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
			return true;
		}
		catch (Throwable e)
		{
			Log.e("MobileVoip", e.toString());
			return false;
		}
	}
}
