/*
 * Keeps a pool of Recycable objects, one stack per class, behind a single lock. Get pops a pooled
 * instance, or creates one through the no-argument constructor, and calls Recycle(args) on it
 * either way. Recycle pushes an object back under its runtime class, and FlushAll drops every
 * pooled object.
 */
package shared.MobileVoip;

import android.util.Log;

import java.util.HashMap;
import java.util.Stack;

public class Recycler
{
	private static HashMap<Class<? extends Recycable>, Stack<Recycable>> mRecycleStacks;
	
	static
	{
		mRecycleStacks = new HashMap<Class<? extends Recycable>, Stack<Recycable>>();	 
	}
	
	/**
	 * Returns null if creating the instance or its first Recycle call throws; the error is traced
	 * and logged.
	 */
	public static Object Get(Class<? extends Recycable> cls, Object... args)
	{
		synchronized(mRecycleStacks)
		{
			Stack<Recycable> stk;
			Recycable rc;
			
			stk = mRecycleStacks.get(cls);
			if ( (stk== null) || stk.isEmpty())
			{
				try
				{
					rc = cls.newInstance();
					rc.Recycle(args);
					Debug.Trace(null, "Recycler.Get - New Instance Created of %s", cls.toString());
				}
				catch (Throwable t)
				{
					Debug.Trace(null, "Recycler.Get - cls=%s caught exception: %s", cls.toString(), t.toString());
					
					Log.e("MobileVoip", t.toString());
					rc = null;
				}
			}
			else
			{
				rc = stk.pop();
				rc.Recycle(args);
			}
			return rc;
		}
	}
	
	/**
	 * Filed under getClass(), so a later Get only finds the object when it passes that exact
	 * class, not a superclass.
	 */
	public static void Recycle(Recycable obj)
	{
		synchronized(mRecycleStacks)
		{
			Stack<Recycable> stk;
			
			stk = mRecycleStacks.get(obj.getClass());
			if (stk == null)
			{
				stk = new Stack<Recycable>();
				mRecycleStacks.put(obj.getClass(), stk);
			}
			stk.add(obj);
		}
	}


	public static void FlushAll()
	{
		synchronized(mRecycleStacks)
		{
			mRecycleStacks.clear();
		}
	}
}
