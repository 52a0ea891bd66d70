/*
 * Base tab activity that starts the MobileApplication, sets up broadcast handlers and turns
 * incoming call intents into calls. Receivers are set up and registered once in onCreate and stay
 * registered until onDestroy or the exit menu item. mReceiversRegistered prevents registering or
 * unregistering twice, and onResume registers again if needed. The current tab index is saved to a
 * Bundle in onStop and brought back in onStart through mTabControl, and subclasses apply it in
 * restoreTabState. A number dialled while the user is not logged on is held in mPostponedCall and
 * dialled when a LoggedOn user-state broadcast arrives.
 */
package shared.MobileVoip;

import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Base class to handle application activity housekeeping including saving state
 * across the lifecycle methods.
 * 
 * Subclasses must provide application specific state save and restore handling.
 * Useful for handling event broadcasts.
 * 
 * Any broadcast listening has to be setup by implementing the 
 * onSetupReceivers(BroadcastSubscription) method.
 */
public abstract class MobileApplicationTabActivity extends TabActivity {
	/**
	 * Set in onCreate. Every other method reads it without a null check, so none of them may run
	 * before onCreate.
	 */
	protected MobileApplication mApplication;
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(
			this);
	/**
	 * True while mReceiver is registered with Android. It keeps RegisterReceivers and
	 * UnregisterReceivers from running twice in a row.
	 */
	private boolean mReceiversRegistered = false;
	/**
	 * Holds only one number, so a second postponed call overwrites the first.
	 */
	private String mPostponedCall = null;

	/**
	 * Sets up activity in response to being created. This method will call the
	 * onSetupReceivers() method to allow the subclass to register for
	 * broadcasts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreated - savedInstanceState=%s",
				savedInstanceState);
		super.onCreate(savedInstanceState);
		mApplication = (MobileApplication) getApplication();
		mApplication.Start();

		onSetupReceivers(mBroadcastReceiver);
		// Registration happens here rather than in onStart. Handlers therefore stay active while
		// the activity is stopped, until onDestroy or exit.
		mBroadcastReceiver.RegisterReceivers();
		mReceiversRegistered = true;

		// A shortcut failure is logged and does not stop creation. The hasshortcut flag is written
		// only after the shortcut and toast succeed, so after a failure the next creation tries
		// again.
		try {
			// Add a desktop shortcut only once
			if (!mApplication.mConfigurationControl.GetGeneralSetting(
					"hasshortcut", false)) {
				createShortcutOnDesktop();
				mApplication.mUserControl.PopupToast("A shortcut to "
						+ mApplication.mTabControl.GetAppName()
						+ " was added to your desktop.", 10000);
				mApplication.mConfigurationControl.SetGeneralSetting(
						"hasshortcut", true);
			}
		} catch (Throwable t) {
			Log.e("MobileVoip", t.toString());
		}

		// A call intent that launched this activity; a recreated one already placed its call.
		if (savedInstanceState == null)
			checkStartCallIntent(getIntent());
	}

	private void askShortCutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Desktop shortcut");
		builder
				.setMessage(
						"Do you want a shortcut to "
								+ mApplication.mTabControl.GetAppName()
								+ " on your desktop?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								createShortcutOnDesktop();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void createShortcutOnDesktop() {
		// Builds the launcher's install-shortcut broadcast. The shortcut opens getIntentShortcut's
		// intent and takes its name and icon from mTabControl.
		Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				getIntentShortcut());
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mApplication.mTabControl.GetAppName());
		Parcelable iconResource = Intent.ShortcutIconResource
				.fromContext(this, mApplication.mTabControl.GetIconId());
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				iconResource);
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(shortcutIntent);
	}

	public Intent getIntentShortcut() {
		Intent i = new Intent();
		i.setComponent(new ComponentName(this, mApplication.mTabControl
				.GetShortCutActivity()));
		// NEW_TASK plus CLEAR_TOP means that launching the shortcut brings up the target activity
		// and clears any activities above it in its task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
	
	protected abstract void buildTabs();

	/**
	 * Restores application state.
	 * 
	 * @param savedInstanceState
	 *            The saved state from the application
	 */
	protected void restoreVisibleState(Bundle savedInstanceState) {
		// Tab index 2 is used when the saved Bundle has no currentTab entry.
		int currentTab = savedInstanceState.getInt("currentTab", 2);
		restoreTabState(currentTab);
	}

	protected void restoreTabState(int currentTab) {
		// The subclass receives both the index and the application-wide tab state held by
		// mTabControl.
		TabControl.TabState state = mApplication.mTabControl.GetTabState();
		restoreTabState(currentTab, state);
	}

	protected abstract void restoreTabState(int currentTab, TabControl.TabState state);

	/**
	 * Callback responsible for allowing application specific broadcasts to be
	 * registered.
	 * 
	 * @param subscription
	 *            Broadcaster registration object
	 */
	protected void onSetupReceivers(BroadcastSubscription subscription) {
		subscription.Add("finarae.MobileVoip.Value.TABS_STATE",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						// A missing tab extra gives -1, which leaves the current tab unchanged.
						// The enable flags are passed on even when the array extra is absent, so
						// enableTabs can receive null.
						int currentTab = intent.getIntExtra(
								"finarae.MobileVoip.Value.CURRENT_TAB", -1);
						Debug
								.Trace(this, "VALUE_CURRENT_TAB=%d",
										currentTab);
						if (currentTab > -1) {
							TabControl.ETab eTab = TabControl.ETab.parse(currentTab);
							setCurrentTab(eTab);
						}
						boolean[] bTabsState = intent
								.getBooleanArrayExtra("finarae.MobileVoip.Value.TABS_STATE");
						Debug.Trace(this, "BROADCASTID_TABS_STATE=%s",
								bTabsState);
						enableTabs(bTabsState);
					}

				});
		subscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						// A missing user-state extra is parsed from 0. A call is placed only when
						// the state is LoggedOn and a number is waiting.
						IUserAccount.UserState currentState = IUserAccount.UserState
								.parse(intent
										.getIntExtra(
												"solredor.MobileVoip.Value.CURRENT_USER_STATE",
												0));
						if (currentState == IUserAccount.UserState.LoggedOn
								&& isPostponendCallWaiting()) {
							Debug
									.Trace(this,
											"receive - Starting postponed call after user logged on");
							continuePostponedAnyTypeCall();
						}
					}
				});
		
		subscription.Add("solredor.MobileApplication.Value.POPUP_TOAST",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						String sText = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
						// A missing duration defaults to 0. That value goes straight to
						// Toast.makeText, where 0 equals Toast.LENGTH_SHORT.
						int iDuration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION",0);
						Debug.Trace(this,"RECEIVING BROADCASTID_POPUP_TOAST sText{%s} iDuration{%d}",sText,iDuration);
						// The outer activity is taken explicitly because this, inside the handler,
						// is the anonymous IntentReceiver.
						Context context = MobileApplicationTabActivity.this;
						Toast toast = Toast.makeText(context, sText, iDuration);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

	}

	/**
	 * Finishes handling starting of activity on entering the foreground.
	 * Services are checked out and desired settings are restored.
	 */
	@Override
	protected void onStart() {
		Debug.Trace(this, "onStart");
		super.onStart();
		// Start runs on every start. Unlike the single-activity base class, receivers are not
		// registered here; onCreate and onResume do that.
		mApplication.Start();

		Bundle state = mApplication.mTabControl.GetBundle(this.getClass());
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
		// This path matters after the exit menu item unregistered the receivers.
		if (!mReceiversRegistered) {
			mBroadcastReceiver.RegisterReceivers();
			mReceiversRegistered = true;
		}
		mApplication.Start();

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

		// Only the tab index is saved, and receivers stay registered through the stop.
		Bundle state = new Bundle();
		saveVisibleState(state);
		mApplication.mTabControl.SaveBundle(this.getClass(), state);
	}

	/**
	 * When completely taken out the activity stack
	 */
	@Override
	protected void onDestroy() {
		Debug.Trace(this, "onDestroy");
		super.onDestroy();
		// The guard skips unregistering when the exit menu item already did it.
		if (mReceiversRegistered) {
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}
	}

	protected void saveVisibleState(Bundle savedInstanceState) {
		savedInstanceState.putInt("currentTab", getTabHost().getCurrentTab());
	}
	
	protected abstract void setCurrentTab(TabControl.ETab eTab);

	protected abstract void enableTabs(boolean[] bTabsState);

	@Override
	protected void onNewIntent(Intent intent) {
		Debug.Trace(this, "onNewIntent - intent=%s", intent);
		super.onNewIntent(intent);
		// A call intent delivered to a running instance goes through the same check as the intent
		// that launched it.
		checkStartCallIntent(intent);
	}

	private void checkStartCallIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& action.contentEquals("android.intent.action.CALL_PRIVILEGED")) {
				// Percent-decoded only, so the '+' of "tel:+31..." stays a plus.
				String sData = Uri.decode(intent.getData().toString());
				Debug.Trace(this, "sData=%s", sData);
				if (sData != null
						&& sData
								.startsWith("tel:")) {
					// For example, data "tel:%2B123" decodes to "tel:+123", and substring(4)
					// leaves "+123".
					String phonenumber = sData
							.substring(4);
					IUserAccount.UserState currentUserState = mApplication.mUserControl
							.GetCurrentUserState();
					// If the user is logged on, the call starts at once. Otherwise the number
					// waits for the user-state broadcast.
					if (currentUserState == IUserAccount.UserState.LoggedOn) {
						startAnyTypeCall(phonenumber);
					} else {
						startPostponedAnyTypeCall(phonenumber);
					}
				}
			} else if (action != null
					&& action.contentEquals(Intent.ACTION_CALL_BUTTON)) {
				// The call button does not dial; it only asks mTabControl to switch to the
				// dialler.
				mApplication.mTabControl.TryToSwitchToDailer();
			}
		}
	}

	private boolean isPostponendCallWaiting() {
		return mPostponedCall != null;
	}

	private void startPostponedAnyTypeCall(String phoneNumber) {
		Debug.Trace(this,
				"startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
		mPostponedCall = phoneNumber;
	}

	private void continuePostponedAnyTypeCall() {
		// The call starts first, and the number is cleared only after StartAnyTypeCall returns.
		startAnyTypeCall(mPostponedCall);
		mPostponedCall = null;
	}

	private void startAnyTypeCall(String phoneNumber) {
		mApplication.mCallControl.StartAnyTypeCall(phoneNumber);
	}

	/**
	 * Handle creation of menu for this activity by inflating the numpad menu
	 * resource provided by the tab control.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(mApplication.mTabControl.GetNumpadMenuId(), menu);
		return true;
	}
	
	/**
	 * Handle item selection for the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		// The settings and exit items both return true. Any other item returns false without
		// calling super.
		if (item.getItemId() == mApplication.mTabControl.GetSettingsMenuOptionId()) {
			mApplication.mTabControl.TryToSwitchToTab(TabControl.ETab.Settings);
			retVal = true;
		} else if (item.getItemId() == mApplication.mTabControl.GetExitMenuOptionId()) {
			if (!mApplication.mCallControl.IsACallInProgress()) {
				// Receivers are unregistered before Stop and finish. Clearing the flag keeps
				// onDestroy from unregistering a second time.
				if (mReceiversRegistered) {
					mBroadcastReceiver.UnregisterReceivers();
					mReceiversRegistered = false;
				}
				mApplication.Stop();
				finish();
			} else {
				mApplication.mUserControl.PopupToast("You can not exit the application when there is a call in progress.",5000);
			}
			retVal = true;
		}
		return retVal;
	}
	
}
