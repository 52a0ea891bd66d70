/*
 * Obtains and keeps a C2DM push registration id and forwards incoming push messages to the
 * application. The static instance holds all state, and onReceive hands broadcasts that reach any
 * other instance over to it. Init reuses a stored id only when it was saved under the running app
 * version. Otherwise IWakeUpGetWakeUpId sends a registration request and returns false until a
 * REGISTRATION broadcast delivers an id, which is stored with the version and passed to the
 * application. Registration errors are retried on a Handler with a doubling delay, and Cancel
 * stops those retries.
 */
package solredor.Scydo;

import GarleLin.WakeUp.IWakeUp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettings;

public class PushReceiver extends BroadcastReceiver implements IWakeUp
{
	public static final PushReceiver instance = new PushReceiver();

	/**
	 * Unregistered and Cancelled both make the next IWakeUpGetWakeUpId request an id;
	 * WaitingForRegistrationId waits for the REGISTRATION broadcast; Registered means
	 * registration_Id can be handed out.
	 */
	public enum RegistrationState
	{
		Unregistered,
		WaitingForRegistrationId,
		Registered,
		Cancelled
	}

	/**
	 * Keys in MobileSettings; the stored id is reused only when the version stored beside it
	 * equals the running versionName.
	 */
	private static final String REGISTRATION_ID = "RegId";
	private static final String REGISTRATION_VERSION = "RegVersion";
	private RegistrationState state = RegistrationState.Unregistered;
	private String registration_Id;
	private Handler handler;
	private Context givenContext;
	private MobileSettings mobileSettings;
	/**
	 * Seconds before the next retry; it starts at 1 in Init and doubles after each error while
	 * below 300, so the delays run 1, 2, 4 ... 256 and then stay at 512.
	 */
	private int retryDelayTimeSecs;

	/**
	 * Posted by registrationError; it sends the request again and goes back to waiting for the id.
	 */
	private final Runnable registrationRetry = new Runnable()
	{
		@Override
		public void run()
		{
			Debug.Trace(this, "registrationError - run");

			registerForC2DM();
			state = RegistrationState.WaitingForRegistrationId;
		}
	};

	/**
	 * Returns the app's versionName, or "UNKNOWN" if the package cannot be found, so a failed
	 * lookup still yields a string to compare and store.
	 */
	private String getCurrentVersion(Context context)
	{
		String currentVersion = "UNKNOWN";

		try
		{
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}

		return currentVersion;
	}

	/**
	 * Must run before any other call, since registering, retrying and storing use the context,
	 * settings and handler set here; the Handler binds to the calling thread's looper, where
	 * retries then run.
	 */
	public void Init(Context context, MobileSettings mobileSettings)
	{
		givenContext = context;
		this.mobileSettings = mobileSettings;
		retryDelayTimeSecs = 1; // 1 second
		handler = new Handler();

		if (mobileSettings.Contains(REGISTRATION_ID))
		{
			if (mobileSettings.Contains(REGISTRATION_VERSION))
			{
				String regedVersion = mobileSettings.GetString(REGISTRATION_VERSION);
				String currentVersion = getCurrentVersion(context);

				// A stored id from another app version is not reused, and a new one will be
				// requested.
				if (currentVersion.contentEquals(regedVersion))
				{
					registration_Id = mobileSettings.GetString(REGISTRATION_ID);
					state = RegistrationState.Registered;
				}
				else
				{
					Debug.Trace(this, "Re-register because this is a different version: %s <> %s",
							regedVersion, currentVersion);
					state = RegistrationState.Unregistered;
				}
			}
			else
			{
				Debug.Trace(this, "Re-register because no registration version is known");
				state = RegistrationState.Unregistered;
			}
		}
		else
		{
			Debug.Trace(this, "Re-register because no registration id is known");
			state = RegistrationState.Unregistered;
		}
	}


	public void onError(Context context, String errorId)
	{
		Debug.Trace(this, "onError - context=%s, errorId=%s", context, errorId);
	}

	private void unregisterForC2DM()
	{
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		// The PendingIntent in the "app" extra identifies this application to the push service.
		unregIntent.putExtra("app", PendingIntent.getBroadcast(givenContext, 0,
				new Intent(), 0));

		givenContext.startService(unregIntent);
	}

	private void registerForC2DM()
	{
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The service package is addressed explicitly; startService returns null if no matching
		// service is found, and the trace below records the result.
		registrationIntent.setPackage("com.google.android.gsf");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(givenContext, 0,
				new Intent(), 0));
		registrationIntent.putExtra("sender", "push.sender@example.com");
		ComponentName compName = givenContext.startService(registrationIntent);

		Debug.Trace(this, "registerForC2DM - compName=%s", compName);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Debug.Trace(this, "onReceive - context=%s, intent=%s", context, intent);

		// Android can create a new receiver object for a broadcast, so only the static instance
		// processes intents and keeps the state.
		if (this == instance)
		{
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				handleRegistration(context, intent);
			}
			else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
			{
				handleMessage(context, intent);
			}
		}
		else // Use another instance
		{
			instance.onReceive(context, intent);
		}
	}

	public void Cancel()
	{
		Debug.Trace(this, "Cancel");

		// Only a pending request is marked Cancelled, so the next IWakeUpGetWakeUpId asks again;
		// Registered and Unregistered are left as they are.
		if( state == RegistrationState.WaitingForRegistrationId )
			state = RegistrationState.Cancelled;

		if (null != handler)
			handler.removeCallbacks(registrationRetry);
		// With no handler, registrationError posts no further retries until Init runs again.
		handler = null;
	}

	private void handleMessage(Context context, Intent intent)
	{
		Debug.Trace(this, "handleMessage - context=%s, intent=%s", context.toString(), intent.toString());
		((ScydoApplication) context.getApplicationContext()).HandlePushMessage(intent);
	}

	private void handleRegistration(final Context context, Intent intent)
	{
		String registration = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");

		Debug.Trace(this, "handleRegistration - context=%s, intent=%s, registration=%s",
				context, intent, registration);

		// An error takes precedence over the other extras; an id is stored only from a broadcast
		// that carries neither an error nor an unregistered extra.
		if (error != null)
		{
			registrationError(error);
		}
		else if (intent.getStringExtra("unregistered") != null)
		{
			// unregistration done, new messages from the authorized sender will be rejected
			Debug.Trace(this, "handleRegistration - unregistration done, new messages from the authorized sender will be rejected");
		}
		else if (registration != null)
		{
			registration_Id = registration;
			// The id and the version it was obtained under are stored together, so Init can decide
			// whether to reuse it.
			mobileSettings.Set(REGISTRATION_ID, registration_Id);
			mobileSettings.Set(REGISTRATION_VERSION, getCurrentVersion(context));
			// Must come before the state change, because sendRegistrationIdToServer passes the id
			// on only while the state is still WaitingForRegistrationId; a new id that arrives
			// while already Registered is stored but not passed on.
			sendRegistrationIdToServer(context, registration_Id);
			state = RegistrationState.Registered;
		}
	}

	private void registrationError(String error)
	{
		Debug.Trace(this, "registrationError - error=%s, retryDelayTimeSecs = %d",
				error, retryDelayTimeSecs);

		// After Cancel the handler is null and no retry is posted, although the delay still grows.
		if (null != handler)
			handler.postDelayed(registrationRetry, retryDelayTimeSecs * 1000);

		// Double the retry delay as long as it is below 300 seconds
		if( retryDelayTimeSecs < 300 )
			retryDelayTimeSecs *= 2;
	}

	private void sendRegistrationIdToServer(final Context context, String registration)
	{
		Debug.Trace(this, "sendRegistrationIdToServer - registration=%s", registration);

		// Still waiting for it or do we already have one ?
		if( state == RegistrationState.WaitingForRegistrationId )
			((ScydoApplication) context.getApplicationContext()).onReceivedRegistrationIdentifer(registration);
	}


	//=================================================================
	// Push
	//=================================================================
	@Override
	public boolean IWakeUpGetWakeUpId(IWakeUp.WakeUpIdentifier wakeUpId)
	{
		boolean bSyncResult = false;

		Debug.Trace(this, "IWakeUpGetWakeUpId - this.state = %s", this.state.toString());

		// Unregistered and Cancelled send a registration request and return false. Registered
		// fills in the id and returns true.
		if( this.state == RegistrationState.Unregistered )
		{
			// The request is asynchronous; the id arrives later through the REGISTRATION
			// broadcast.
			registerForC2DM();
			this.state = RegistrationState.WaitingForRegistrationId;
		}
		else if( this.state == RegistrationState.Registered )
		{
			bSyncResult = true;
			// The caller's identifier object is filled in place; in the other states it is left
			// unchanged.
			wakeUpId.sRegistrationId = registration_Id;
		}
		else if( this.state == RegistrationState.Cancelled )
		{
			registerForC2DM();
			this.state = RegistrationState.WaitingForRegistrationId;
		}
		else // WaitingForRegistrationId, just keep on waiting
		{
		}

		Debug.Trace(this, "IWakeUpGetWakeUpId - wakeUpId.sRegistrationId=%s, bSyncResult=%s", wakeUpId.sRegistrationId, Boolean.toString(bSyncResult));

		return bSyncResult;
	}


}
