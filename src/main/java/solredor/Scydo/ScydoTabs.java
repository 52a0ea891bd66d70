/*
 * Hosts the app's main six-tab screen and routes dial intents and broadcasts into it. onCreate
 * builds the tabs, applies the saved enable flags and starting tab, starts getVCCB(), and opens
 * WelcomeActivity unless the user is already logged on. The welcome result either stops and closes
 * the app or shows a toast. A dial intent that arrives before logon is kept in mPostponedCall and
 * placed when a CURRENT_USER_STATE broadcast reports LoggedOn. Other receivers switch and enable
 * tabs, pop toasts and trace call and P2P state, all relying on the tab indices 0 to 5 that follow
 * the order buildTabs adds them.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import shared.MobileVoip.Debug;

public class ScydoTabs extends	ScydoTabHostActivity {

	/**
	 * Number from a call intent that arrived before logon; null means nothing is waiting. It holds
	 * one number, so a second early intent replaces the first.
	 */
	private String mPostponedCall = null;
	
	/**
	 * Launches WelcomeActivity for a result only when the user isn't LoggedOn. A stored account
	 * with a non-empty user name is passed on with its password and autosignin=true; a null
	 * account or an empty name sends no extras.
	 */
	private void startWelcomeActivity() {
		IUserAccount.UserAccountInfo uai = getVCCB().getCurrentAccountInfo(); 
		
		IUserAccount.UserState userState = getVCCB().getCurrentUserState();
		
		/*
		 * Only trigger welcome dialog when user not yet logged on.
		 */
		if(userState != UserState.LoggedOn) {
			Intent i = new Intent(this, WelcomeActivity.class);
        
        	if(uai != null && 
        			uai.sUserName != null && 
        			!uai.sUserName.contentEquals("")) {
        		i.putExtra("usr", uai.sUserName);
        		i.putExtra("pwd", uai.sPassword);
        		i.putExtra("autosignin", true);
        	}
        	startActivityForResult(i, REQ_STARTED_WELCOME);
		}
		else {
			Debug.Trace(this, "startWelcomeActivity - User already logged on, not starting welcome.");
		}
	}
	
	/**
	 * Runs on every resume, not just after creation, so the application is told it has focus each
	 * time the tabs come back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		ScydoApplication app = (ScydoApplication) getApplication();
		app.ApplicationGotFocus();
	}	

	/**
	 * Handles only the welcome request. A cancel while the user is still not logged on stops
	 * getVCCB() and finishes this activity, closing the tabs. A cancel after a logon, or any other
	 * result code, shows the same ready toast instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
    		case REQ_STARTED_WELCOME: {
    			if(resultCode == RESULT_CANCELED) {
	    			// user no longer logged on, close app
    				if(getVCCB().getCurrentUserState() != UserState.LoggedOn) {
    					this.getVCCB().Stop();
    					finish();
    				}
    				else {
    					Debug.Trace(this, "onActivityResult - User already logged on, skipping restart of welcome UI.");
    					
         				String sMsg = "You can now use our services";
        				Toast.makeText(this, sMsg, 2000).show();	
    				}
        		}
        		else {
        			String sMsg = "You can now use our services";
    				Toast.makeText(this, sMsg, 2000).show();	

        		}
    		}
    		break;    		
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);		

		setContentView(R.layout.main);

		// The tabs must exist before restoreTabState, which enables children 0 to 5 by index.
		buildTabs();
		
		// restore the default tab state
		restoreTabState(2);

		// Started before the welcome check and the call intent, both of which read
		// getCurrentUserState().
		getVCCB().Start();
		
		startWelcomeActivity();
		
		// Only the launch intent is checked here; later intents come through onNewIntent.
		checkStartCallIntent(this.getIntent());
		
		getVCCB().getP2PState();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		checkStartCallIntent(intent);
	}
	
	/**
	 * Handles two dial actions. CALL_PRIVILEGED with a tel: URI calls the rest of the URI at once
	 * if the user is logged on, or parks it in mPostponedCall otherwise. CALL_BUTTON asks
	 * getVCCB() to switch to the dialer. Other actions and null intents are ignored.
	 */
	private void checkStartCallIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.contentEquals("android.intent.action.CALL_PRIVILEGED")) {
				String sData;
				// The URI is percent-decoded before the "tel:" check, so "tel:%2B123" yields
				// the number "+123"; a literal '+' stays a '+'.
				sData = Uri.decode(intent.getData().toString());

				Debug.Trace(this, "sData=%s", sData);
				if(sData != null && sData.startsWith("tel:")) {
					// Everything after the four-character "tel:" prefix is passed on unchanged,
					// with no cleanup of spaces or separators.
					String phoneNumber = sData.substring("tel:".length());
					if(getVCCB().getCurrentUserState() == UserState.LoggedOn) {
						startAnyTypeCall(phoneNumber);
					}
					else {
						startPostponedAnyTypeCall(phoneNumber);
					}
				}
			}
			else if(action != null && action.contentEquals("android.intent.action.CALL_BUTTON")) {
				getVCCB().tryToSwitchToDailer();
			}
		}
	}
	
	private boolean isPostponendCallWaiting() {
		return this.mPostponedCall != null;
	}
	
	private void startPostponedAnyTypeCall(String phoneNumber) {
		Debug.Trace(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
		mPostponedCall = phoneNumber;
	}
	
	/**
	 * Called from the user-state receiver once logon is reported. It places the parked number
	 * first and then clears it, so a later LoggedOn broadcast doesn't repeat the call.
	 */
	private void continuePostponedAnyTypeCall() {
		startAnyTypeCall(mPostponedCall);
		mPostponedCall = null;
	}

	private void startAnyTypeCall(String phoneNumber) {
		getVCCB().StartAnyTypeCall(phoneNumber);
	}
	
	/**
	 * Adds six tabs in a fixed order: Chat 0, history 1, contacts 2, dialer 3, settings 4, web 5.
	 * Each tab hosts its activity through an Intent. Reordering them breaks the hard-coded indices
	 * in the receivers and in restoreTabState.
	 */
	private void buildTabs() {
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab
		intent = new Intent().setClass(this, ConversationsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Chat")
				.setIndicator("Chat", res.getDrawable(R.drawable.chat))
				.setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, HistoryActivity.class);
		spec = tabHost
				.newTabSpec("history")
				.setIndicator("history", res.getDrawable(R.drawable.clock))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ContactsActivity.class);
		spec = tabHost
				.newTabSpec("contacts")
				.setIndicator("contacts", res.getDrawable(R.drawable.usericon))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, NumpadActivity.class);
		spec = tabHost
				.newTabSpec("dialer")
				.setIndicator("dialer", res.getDrawable(R.drawable.phone))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, StatusActivity.class);
		spec = tabHost
				.newTabSpec("settings")
				.setIndicator("settings", res.getDrawable(R.drawable.gear))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, WebActivity.class);
		spec = tabHost.newTabSpec("web")
				.setIndicator("web", res.getDrawable(R.drawable.compass))
				.setContent(intent);
		tabHost.addTab(spec);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

    /**
     * Registers five receivers: tab switching and enabling, user-state changes, call state, toast
     * popups and P2P state.
     */
    @Override
    protected void onSetupReceivers(BroadcastSubscription subscription) {
    	subscription.add("finerae.Scydo.Value.TABS_STATE", new IntentReceiver() {

			@Override
			public void receive(Intent intent) {
				// The value is -1 when the extra is missing, so the switch is skipped and only the
				// enable flags are applied.
				int iCurrent = intent.getIntExtra("finerae.Scydo.Value.CURRENT_TAB", -1);
				Debug.Trace(this, "VALUE_CURRENT_TAB=%d", iCurrent);
				
				if(iCurrent > -1) {
					ScydoApplication.ETab currentTab = ScydoApplication.ETab.parse(iCurrent);
					// Maps each ETab to the index buildTabs gave it; for example, Numpad selects
					// tab 3. A value with no case falls to default and changes nothing.
					switch(currentTab) {
		        		case Chat: {
		        			getTabHost().setCurrentTab(0);
		        		}
		        		break;
		        		case History: {
		        			getTabHost().setCurrentTab(1);
		        		}
		        		break;
		        		case Contacts: {
		        			getTabHost().setCurrentTab(2);
		        		}
		        		break;
		        		case Numpad: {
		        			getTabHost().setCurrentTab(3);
		        		}
		        		break;
		        		case Settings: {
		        			getTabHost().setCurrentTab(4);
		        		}
		        		break;
		        		case Web: {
		        			getTabHost().setCurrentTab(5);
		        		}
		        		break;
		        		default:
		        		break;
		        	}			
				}
				
				
				// The flags are applied only for an array of exactly six; null or any other length
				// leaves every tab as it is.
				boolean[] enableds = intent.getBooleanArrayExtra("finerae.Scydo.Value.TABS_STATE");
				
				Debug.Trace(this, "BROADCASTID_TABS_STATE=%s", ""+enableds);
				// the broadcast order differs from the tab order
				if(enableds != null && enableds.length == 6) {
					// Broadcast slots are the ETab ids plus one: 6 to Chat, 1 to History, 2 to Contacts,
					// 3 to Numpad, 4 to Settings and 5 to Web; tab 2 (Contacts), for example,
					// reads enableds[1].
					getTabHost().getTabWidget().getChildTabViewAt(0).setEnabled(enableds[6 -1]);
					getTabHost().getTabWidget().getChildTabViewAt(1).setEnabled(enableds[1 -1]);
					getTabHost().getTabWidget().getChildTabViewAt(2).setEnabled(enableds[2 -1]);
					getTabHost().getTabWidget().getChildTabViewAt(3).setEnabled(enableds[3 -1]);
					getTabHost().getTabWidget().getChildTabViewAt(4).setEnabled(enableds[4 -1]);
					getTabHost().getTabWidget().getChildTabViewAt(5).setEnabled(enableds[5 -1]);
				}
			}
    	});
    	
    	subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver() {

			@Override
			public void receive(Intent intent) {
				int iNewUserState = intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0);
            	UserState newUserState = UserState.parse(iNewUserState);
            	// Any state other than LoggedOn leaves a parked number waiting for a later
            	// broadcast.
            	if(newUserState == UserState.LoggedOn && isPostponendCallWaiting()) {
            		Debug.Trace(this, "receive - Starting postponed call after user logged on");
            		continuePostponedAnyTypeCall();
            	}
			}
    		
    	});
    	
		subscription.add("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE", new IntentReceiver() {

		@Override
		public void receive(Intent intent) {
			// Missing extras default to 0 before parsing; this receiver only traces the call
			// state.
			int iCallState = intent.getIntExtra("solredor.Scydo.Value.CURRENT_CALLSTATE",
					0);
			ScydoApplication.ECallState callState = ScydoApplication.ECallState.parse(iCallState);

			int iCallType = intent.getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE",
					0);
			ScydoApplication.ECallType.parse(iCallType);

			Debug.Trace(this,
					"RECEIVING BROADCAST_CURRENT_CALLSTATE{%s}", callState
							.toString());
		}
    	});
    	
    	subscription.add("finerae.Scydo.Value.POPUP_TOAST", new IntentReceiver() {

			@Override
			public void receive(Intent intent) {
				String sText = intent.getStringExtra("finerae.Scydo.Value.POPUP_TOAST_TEXT");
				int iDuration = intent.getIntExtra("finerae.Scydo.Value.POPUP_TOAST_DURATION", 0);

				Debug.Trace(this,
						"RECEIVING BROADCASTID_POPUP_TOAST sText{%s} iDuration{%d}",
						sText, iDuration);
				
				// Shown centred on the screen. The text and duration come straight from the
				// broadcast, and the duration defaults to 0.
				Toast toast = Toast.makeText(ScydoTabs.this, sText, iDuration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
			}
    		
    	});
    	
    		subscription.add("solredor.Scydo.BroadCastId.P2P", new IntentReceiver() {

				@Override
				public void receive(Intent intent) {
					// Missing from and to states default to 0 before parsing, and the transition
					// is traced.
					int iP2PFromState = intent.getIntExtra("solredor.Scydo.Value.P2P_FROM_STATE",
							0);
					int iP2PToState = intent.getIntExtra("solredor.Scydo.Value.P2P_TO_STATE",
							0);

					ScydoApplication.EP2PState eP2PFromState = ScydoApplication.EP2PState.parse(iP2PFromState);
					ScydoApplication.EP2PState eP2PToState = ScydoApplication.EP2PState.parse(iP2PToState);

					Debug.Trace(this,
							"RECEIVING BROADCASTID_P2P_STATE eP2PFromState{%s} eP2PToState{%s}",
							eP2PFromState.toString(), eP2PToState.toString());

					String sEventBnr = intent
							.getStringExtra("solredor.Scydo.Value.P2P_EVENT_BNR");
					String sOtherPartyNr = intent
							.getStringExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NR");
					String sOtherPartyName = intent
							.getStringExtra("solredor.Scydo.Value.P2P_OTHER_PARTY_NAME");
					
					int iCallType = intent.getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE",
							0);
					ScydoApplication.ECallType callType = ScydoApplication.ECallType.parse(iCallType);

					if (eP2PToState != eP2PFromState) {

						switch (eP2PToState) {

						case dialing: {
							callType = ScydoApplication.ECallType.P2POutgoing;
						}
						break;
						default:
						break;

						}
					}
				}
				});
    	}
	
	@Override
	protected void saveVisibleState(Bundle bundle) {
		// Saves the visible tab index so that restoreVisibleState can return to it.
		bundle.putInt("currentTab", getTabHost().getCurrentTab());
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
		// Falls back to 2, the contacts tab, when no index was saved.
		int savedCurrentTab = bundle.getInt("currentTab", 2);
		restoreTabState(savedCurrentTab);
	}
	
	
	/**
	 * Applies the enable flags from getVCCB().getTabState() and then selects a tab. If that state
	 * is null, only savedCurrentTab is selected and the enable flags stay as they are.
	 */
	private void restoreTabState(int savedCurrentTab) {
		
		ScydoApplication.TabState tabState = getVCCB().getTabState();
		
		if(tabState != null) {
			Debug.Trace(this, "tabState=%s", tabState.toString());
			getTabHost().getTabWidget().getChildTabViewAt(0).setEnabled(tabState.ChatEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(1).setEnabled(tabState.HistoryEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(2).setEnabled(tabState.ContactsEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(3).setEnabled(tabState.NumpadEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(4).setEnabled(tabState.SettingsEnabled);
			getTabHost().getTabWidget().getChildTabViewAt(5).setEnabled(tabState.WebEnabled);
		
				
			// If History, Contacts or Numpad is disabled, the tab recorded in tabState replaces
			// the requested index. For example, NumpadEnabled false with currentTab Chat selects 0
			// even when 2 was requested. A currentTab with no case keeps the requested index.
			if(!tabState.HistoryEnabled || !tabState.ContactsEnabled || !tabState.NumpadEnabled) {
				switch(tabState.currentTab) {
	        		case Chat: {
	        			savedCurrentTab = 0;
	        		}
	        		break;
	        		case History: {
	        			savedCurrentTab = 1;
	        		}
	        		break;
	        		case Contacts: {
	        			savedCurrentTab = 2;
	        		}
	        		break;
	        		case Numpad: {
	        			savedCurrentTab = 3;
	        		}
	        		break;
	        		case Settings: {
	        			savedCurrentTab = 4;
	        		}
	        		break;
	        		case Web: {
	        			savedCurrentTab = 5;
	        		}
	        		break;
	        		default:
	        		break;
	        	}			
			}
		}
		getTabHost().setCurrentTab(savedCurrentTab);
	}

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {
		// Fills the menu from tabs_menu; returning true lets it be shown.
		getMenuInflater().inflate(R.menu.tabs_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// Exit stops getVCCB() and then closes the activity. The method returns false for every
		// item, including exit.
		switch (item.getItemId()) {

		case R.id.menu_exit: 
		{
			getVCCB().Stop();
			this.finish();
		}
		break;

		} 

		return false;
	}
	
	/**
	 * Request code for WelcomeActivity, matched in onActivityResult.
	 */
	private static final int REQ_STARTED_WELCOME = 0x0005;
}
