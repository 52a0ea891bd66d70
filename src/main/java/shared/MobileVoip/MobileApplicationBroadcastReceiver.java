/*
 * Dispatches Android broadcasts to per-action handlers kept in a map from action string to
 * IntentReceiver. Handlers are added through Add or AddIntentReceiver. RegisterReceivers then
 * registers the single inner mReceiver with mContext once per action. Every broadcast that arrives
 * goes through onIntentReceived, which picks the handler by the intent's action. Handlers should
 * be added before RegisterReceivers, because an action added later is not registered until the
 * next call.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * MobileApplicationBroadcastReceiver is a class that does dispatching of
 * broadcast intents to listeners.
 * 
 * Broadcast intents are received and dispatched to interested listeners by a
 * java HashMap - the map associates an intent (action string) with an
 * IntentReceiver. Listeners register each intent with its corresponding
 * IntentReceiver (usually via a call to BroadcastSubscription.Add in the
 * Activity's onCreate (see MobileApplicationActivity.onCreate).
 * 
 * These interested listeners then register/unregister for those intents upon
 * (see MobileApplicationActivity.onStart and MobileApplicationActivity.onStop)
 * 
 **/
public class MobileApplicationBroadcastReceiver implements
		BroadcastSubscription {
	/**
	 * One receiver object serves every action. Anything a handler throws is caught and logged, so
	 * it never escapes onReceive.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Debug.Trace(this, "onReceive - context=%s, intent=%s", context,
					intent);
			try {
				onIntentReceived(intent);
			} catch (Throwable t) {
				Log.e("MobileVoip", t.toString());
			}
		}
	};
	/**
	 * Holds one handler per action. Adding an action again replaces its earlier handler.
	 */
	private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, IntentReceiver>();
	Context mContext;

	public MobileApplicationBroadcastReceiver(Context c) {
		mContext = c;
	}

	public void AddIntentReceiver(String sActionName,
			IntentReceiver intentReceiver) {
		mIntentReceivers.put(sActionName, intentReceiver);
	}

	public void RemoveIntentReceiver(String sActionName) {
		// Removing an action does not unregister it with Android. Later intents for it reach
		// onIntentReceived and are only traced.
		mIntentReceivers.remove(sActionName);
	}

	/**
	 * Registers a BroadcastReceiver for each action specified in
	 * {@link #Add(String, IntentReceiver)}.
	 */
	public void RegisterReceivers() {
		// Each action gets its own IntentFilter, but all of them are registered against the same
		// mReceiver.
		for (Iterator<String> it = mIntentReceivers.keySet().iterator(); it
				.hasNext();) {
			String action = it.next();
			Debug.Trace(this, "registerReceivers - register for '%s'", action);
			IntentFilter intentFilter = new IntentFilter(action);
			mContext.registerReceiver(mReceiver, intentFilter);
		}
	}

	/**
	 * Unregisters all the BroadcastReceiver's that were registered by the call
	 * to {@link #RegisterReceivers()}.
	 */
	public void UnregisterReceivers() {
		Debug.Trace(this, "unregisterReceivers");
		// A single unregisterReceiver call removes mReceiver from every filter it was registered
		// with. The size check skips the call when no handlers were ever added.
		if (mIntentReceivers.size() > 0) {
			mContext.unregisterReceiver(mReceiver);
		}
	}

	private void onIntentReceived(Intent intent) {
		// The lookup matches the exact action string. An intent whose action has no handler is
		// only traced.
		IntentReceiver intentReceiver = mIntentReceivers.get(intent
				.getAction());
		if (intentReceiver != null) {
			intentReceiver.receive(intent);
		} else {
			Debug.Trace(this,
					"onIntentReceived - No receiver found for intent=%s",
					intent);
		}
	}

	/*******************************************************************************
	 * BroadcastSubscription ({@link #Add(String, IntentReceiver)}) interface.
	 ******************************************************************************
	 */

	@Override
	public void Add(String sAction, IntentReceiver intentReceiver) {
		AddIntentReceiver(sAction, intentReceiver);
	}

	/**
	 * Handler interface that will be called when an intent is received.
	 * 
	 */
	public interface IntentReceiver {
		void receive(Intent intent);
	}
}
