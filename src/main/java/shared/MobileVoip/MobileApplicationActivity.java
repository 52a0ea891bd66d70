/*
 * Base activity that links its lifecycle to the application's broadcast dispatcher and to
 * per-class saved state held by mTabControl. onCreate lets the subclass add action handlers to
 * mBroadcastReceiver, then adds its own handler that finishes the activity once the VCCB state
 * reports Stopping or Stopped. onStart registers those handlers with Android and onStop
 * unregisters them, so broadcasts arrive only while the activity is started. State travels as a
 * Bundle: onStop has saveVisibleState fill a new Bundle and stores it under the activity's class,
 * onStart fetches it back for restoreVisibleState, and onDestroy clears it. A menu resource passed
 * to the constructor turns on built-in menu handling.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class to handle application activity housekeeping including saving state
 * across the lifecycle methods.
 * 
 * Subclasses must provide application specific state save and restore handling.
 * Useful for handling event broadcasts.
 * 
 */
public abstract class MobileApplicationActivity extends Activity {
	/**
	 * Menu resource to inflate. It is only read when mOwnMenu is true, so the default 0 is never
	 * inflated.
	 */
	private int mMenuId = 0;
	/**
	 * Only the int constructor sets this to true.
	 */
	private boolean mOwnMenu = false;

	/**
	 * Created once per activity instance with the activity as its Context, so every registration
	 * made through it belongs to this activity.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(
			this);

	/**
	 * Instantiates a MobileApplicationActivity class with no handling for a
	 * menu.
	 */
	public MobileApplicationActivity() {
		mOwnMenu = false;
	}

	/**
	 * Instantiates a MobileApplicationActivity class and provide the resource
	 * ID of a menu resource to use for menu inflation. This class will then
	 * handle inflation of the menu and call {@link #onMenuItemSelected(int)}
	 * for item selection.
	 * 
	 * @param menuId
	 *            Resource ID for the menu used in this activity
	 */
	public MobileApplicationActivity(int menuId) {
		mMenuId = menuId;
		mOwnMenu = true;
	}

	/**
	 * Handle creation of menu for this activity by inflation the menu resource
	 * provided to the constructor.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = true;
		// With no menu of its own, the platform default decides whether a menu is shown.
		if (mOwnMenu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(mMenuId, menu);
		} else {
			retVal = super.onCreateOptionsMenu(menu);
		}
		return retVal;
	}

	/**
	 * Handle item selection for the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Evaluation stops early, so without an own menu the subclass hook is never called. With
		// an own menu, super runs only when onMenuItemSelected returns false, and its result is
		// then returned.
		if (!mOwnMenu || !onMenuItemSelected(item.getItemId())) {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Subclasses should override this for handling menu item selection. If not
	 * handled, this will call default processing.
	 * 
	 * @param id
	 *            The resource identifier of the menu item that was selected.
	 * @return True if handled, false if default processing is desired
	 */
	protected boolean onMenuItemSelected(int id) {
		// Returning false sends every item on to the default processing in onOptionsItemSelected.
		return false;
	}

	/**
	 * Returns the top level application object as a MobileApplication instead
	 * of the base Android Application class.
	 */
	protected MobileApplication getApp() {
		// The cast throws ClassCastException if the application object is not a MobileApplication.
		return (MobileApplication) getApplication();
	}

	/**
	 * Returns the application instance as a MobileApplication instance and
	 * checks to make sure the underlying services are running.
	 */
	protected MobileApplication getRunningApp() {
		MobileApplication mobApp = getApp();
		// Start runs on every call. onStart uses this method, so the application is started before
		// mTabControl is read.
		mobApp.Start();
		return mobApp;
	}

	/**
	 * Sets up activity in response to being created. This method will call the
	 * onSetupReceivers() method to allow the subclass to register for
	 * broadcasts. Also it handles shutting down the activity gracefully when
	 * services are being shut down.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreated - savedInstanceState=%s",
				savedInstanceState);
		super.onCreate(savedInstanceState);

		// Subclass handlers are added before the built-in VCCB handler. Because the dispatcher
		// keeps one handler per action, the built-in one replaces any subclass handler for the
		// same action.
		onSetupReceivers(mBroadcastReceiver);

		mBroadcastReceiver
				.Add(
						"solredor.MobileVoip.Value.VCCB_STATE",
						new MobileApplicationBroadcastReceiver.IntentReceiver() {
							@Override
							public void receive(Intent intent) {
								// A missing state extra is passed to parse as -1. Only Stopping or
								// Stopped leads to finish; any other parsed value leaves the
								// activity running.
								VCCBControl.EVCCBState currentVCCBState = VCCBControl.EVCCBState
										.parse(intent
												.getIntExtra(
														"solredor.MobileVoip.Value.CURRENT_STATE",
														-1));
								if (currentVCCBState == VCCBControl.EVCCBState.Stopping
										|| currentVCCBState == VCCBControl.EVCCBState.Stopped) {
									Debug
											.Trace(this,
													"onReceive - FINISH after VCCBState became stopping or stopped");
									finish();
								}
							}
						});
	}

	/**
	 * Callback responsible for restoring specific state for the activity and
	 * for performing any main processing.
	 * 
	 * @param savedInstanceState
	 *            The saved state from the application
	 */
	abstract protected void restoreVisibleState(Bundle savedInstanceState);

	/**
	 * Callback responsible for allowing application specific broadcasts to be
	 * registered.
	 * 
	 * @param subscription
	 *            Broadcaster registration object
	 */
	protected abstract void onSetupReceivers(
			BroadcastSubscription subscription);

	/**
	 * Callback responsible for saving specific state for the activity. This
	 * method will be called when the activity is stopped. Application
	 * specific state should be added to the Bundle. Note that this state is not
	 * preserved across sessions with the application; it is only on a temporary
	 * basis. Use {@link MobileSettings} to persist any application state.
	 * 
	 * @param savedInstanceState
	 *            State from the application
	 */
	abstract protected void saveVisibleState(Bundle savedInstanceState);

	/**
	 * Finishes handling starting of activity on entering the foreground.
	 * Services are checked out and desired settings are restored.
	 */
	@Override
	protected void onStart() {
		Debug.Trace(this, "onStart");
		super.onStart();

		// Register receivers before any saved data is restored.
		mBroadcastReceiver.RegisterReceivers();

		// The bundle is keyed by the concrete subclass, so each activity class has its own saved
		// state. It is null on a first start or after onDestroy cleared it, and then restore is
		// skipped.
		Bundle state = getRunningApp().mTabControl.GetBundle(this.getClass());
		if (state != null) {
			restoreVisibleState(state);
		}
	}

	/**
	 * When activity is restarting from being stopped.
	 */
	@Override
	protected void onRestart() {
		Debug.Trace(this, "onRestart");
		super.onRestart();
	}

	/**
	 * When returning to the foreground.
	 */
	@Override
	protected void onResume() {
		Debug.Trace(this, "onResume");
		super.onResume();
	}

	/**
	 * When switching out of this application to the background.
	 */
	@Override
	protected void onPause() {
		Debug.Trace(this, "onPause");
		super.onPause();
	}

	/**
	 * When no longer visible (e.g. orientation changes, etc.)
	 */
	@Override
	protected void onStop() {
		Debug.Trace(this, "onStop");
		super.onStop();

		// Unregister receivers before we save any state
		mBroadcastReceiver.UnregisterReceivers();

		// Each stop builds a new, empty Bundle, so the subclass writes its complete state every
		// time.
		Bundle state = new Bundle();
		saveVisibleState(state);
		// This uses getApp, not getRunningApp, so stopping does not start the application.
		getApp().mTabControl.SaveBundle(this.getClass(), state);
	}

	/**
	 * When completely taken out the activity stack
	 */
	@Override
	protected void onDestroy() {
		Debug.Trace(this, "onDestroy");
		super.onDestroy();

		// Android calls onStop before onDestroy, so the bundle saved there is discarded here. The
		// next instance of this class then starts without restored state.
		getApp().mTabControl.ClearBundle(this.getClass());
	}
}
