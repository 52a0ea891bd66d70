/*
 * Lists chat conversations with a name search, opens a chat on tap and offers deletion on long
 * press. RefreshAll copies clones of all conversations from the chat control, under a global lock,
 * into mChatConversations. FillView then filters that copy by the search text and installs a fresh
 * adapter and listeners. Refreshes run on resume and on conversation update broadcasts. onResume,
 * onPause and the user-present broadcast together set the chat control's user focus to
 * conversations only while this screen is resumed and the keyguard does not block input.
 */
package solredor.Scydo;

import GarleLin.CLock;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

import shared.MobileVoip.Debug;
import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class ConversationsActivity extends ScydoTabActivity {
	private Button 				mButtonNewConversation;
	
	private ListView 			mListViewConversations;
	private ConversationsAdapter mConversationAdapter;
	private LinearLayout		mLinearLayoutConversationsSearch;
	private EditText			mEditTextSearch;
	private ImageButton			mImageButtonClear;

	/**
	 * Local snapshot of clones taken by RefreshAll; FillView and the adapter read only this list,
	 * never the chat control's own objects.
	 */
	private ArrayList<ChatConversation> mChatConversations = new ArrayList<ChatConversation>();
	
	/**
	 * Used by onFocused to tell whether the lock screen still restricts input.
	 */
	KeyguardManager				mKgm=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversations);

		mKgm=(KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		
		mLinearLayoutConversationsSearch = (LinearLayout)findViewById(R.id.LinearLayoutConversationsSearch);
		
		mListViewConversations 			= (ListView)findViewById(R.id.ListViewConversations);
		mListViewConversations.setTextFilterEnabled(true);
		
		mButtonNewConversation			= (Button)findViewById(R.id.ImageButtonConversationsNew);
		mButtonNewConversation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent myIntent = new Intent(ConversationsActivity.this, ChatContactsActivity.class);
				startActivity(myIntent);
			}
		});
		
		// Only while debugging: a long press on the new-conversation button erases all chat data.
		if(Debug.IsDebugging()){
			mButtonNewConversation.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
			        getScydo().mChatControl.EraseAll();					
					return true;
				}
			});
		}
		
		mEditTextSearch 				= (EditText)findViewById(R.id.EditTextConversationsSearch);
		mEditTextSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Every keystroke refilters the local snapshot; nothing is fetched from the chat
			// control here.
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				FillView();
			}
		});
	
		mImageButtonClear 	= (ImageButton)findViewById(R.id.ImageButtonConversationsClear);
		mImageButtonClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting empty text fires the watcher, which shows the full list again before the
				// bar hides.
				mEditTextSearch.setText("");
				mLinearLayoutConversationsSearch.setVisibility(View.GONE);
			}
		});
		// The search bar starts hidden and is shown by the search menu item or the search key.
		mLinearLayoutConversationsSearch.setVisibility(View.GONE);

		// keyboard will be hidden by default
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversations_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean bHandled=false;
		
		switch(item.getItemId()){
		case R.id.menu_conversations_exit:
			getVCCB().Stop();
			finish();
			break;
			
		case R.id.menu_conversations_search:
			// show the search entry
			mLinearLayoutConversationsSearch.setVisibility(View.VISIBLE);
			bHandled=true;
			break;
		}
		
		// Only the search item is reported as handled; other items, exit included, return false.
		return bHandled;
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription) {
		// receive and handle event
		subscription.add("solredor.Scydo.Broadcast.UPDATE.CONVERSATION", new IntentReceiver(){
			public void receive(Intent intent) {				
				// A single-conversation update still refreshes the whole list, but only when the
				// broadcast names the other party.
				String sOtherParty=intent.getStringExtra("solredor.Scydo.Value.CONVERSATION_OTHERPARTY");
				if(sOtherParty!=null)
					RefreshAll();
			}
		});
    	// register action for refresh broadcast
    	subscription.add("solredor.Scydo.Broadcast.UPDATE.CONVERSATIONS", new IntentReceiver(){
			public void receive(Intent intent) {
				RefreshAll();
			}
		});
		// register action called when user goes from sleep to awake
		subscription.add(Intent.ACTION_USER_PRESENT, new IntentReceiver(){
			// ACTION_USER_PRESENT arrives after the keyguard is dismissed, letting onFocused claim
			// focus it had to defer.
			public void receive(Intent intent) {
				onFocused();
			}
		});

	}

	@Override
	public boolean onSearchRequested() {
		// show the search entry
		mLinearLayoutConversationsSearch.setVisibility(View.VISIBLE);		
		return true;
	}

	
	/**
	 * The lock covers only the read and copy from the chat control; FillView runs after unlocking
	 * because it touches only the local snapshot. A null array leaves the previous snapshot in
	 * place.
	 */
	void RefreshAll(){
		CLock.getInstance().myLock();
		try{
			// get latest list of conversations
			ChatConversation[] arrConversations=getScydo().mChatControl.GetAllConversations();
			// update local in memory list
			if(arrConversations!=null)
			{
				mChatConversations.clear();
				for(ChatConversation chatConversation : arrConversations){
					// Clones keep the shown list apart from later changes the chat control makes
					// to its own objects.
					mChatConversations.add(chatConversation.clone());
				}
			}			
		} finally{
			CLock.getInstance().myUnlock();
		}
		// repaint view
		FillView();		
	}
	
    /**
     * A new adapter is built and both listeners are re-set on each call; the listeners read items
     * from the adapter, so positions match the filtered list.
     */
    void FillView(){
    	// check for any filter on name.
    	if(mEditTextSearch.getText().length()>0){
	    	ArrayList<ChatConversation> arrFilteredChatConversations = new ArrayList<ChatConversation>();
	    	for(ChatConversation chatConveration : mChatConversations){
	    		// Case-insensitive substring match on Name; for example, "an" matches "Anna",
	    		// while a conversation with no name never matches a non-empty filter.
	    		if(chatConveration.Name!=null && chatConveration.Name.toLowerCase().contains(mEditTextSearch.getText().toString().toLowerCase()))
	    			arrFilteredChatConversations.add(chatConveration);
	    	}
	    	// add wanted array to adapter
			mConversationAdapter = new ConversationsAdapter(this, R.layout.conversationrow, arrFilteredChatConversations);		
    	} else {
    		// not filtering, so use complete array
			mConversationAdapter = new ConversationsAdapter(this, R.layout.conversationrow, mChatConversations);
    	}
		mListViewConversations.setAdapter(mConversationAdapter);

		// Set a OnItemClickListener on the ListView
		mListViewConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		// ChatNewActivity is opened with only the contact number of the tapped
	    		// conversation.
	    		ChatConversation chatConversation = (ChatConversation) mListViewConversations.getAdapter().getItem(position);
	    		// start details activity
				Intent intent = new Intent(ConversationsActivity.this, ChatNewActivity.class);
				// fill intent
		        intent.putExtra("scydocontactnumber", chatConversation.ContactNumber);
		        // start activity
		        startActivity(intent);	   	    				
			}
		});	   	
	   	
	   	// Set a OnItemLongClickListener on the ListView
		mListViewConversations.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		
	    	@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    		ActionItem deleteAction = new ActionItem();        
	           
	    		deleteAction.setTitle("Delete");
	           	deleteAction.setIcon(getResources().getDrawable(R.drawable.delete_message));

	           	// create QuickAction
	           	final QuickAction mQuickAction = new QuickAction(view);

	    		ChatConversation chatConversation = (ChatConversation) mListViewConversations.getAdapter().getItem(position);
				// A null item gets no popup; the QuickAction built above is dismissed instead.
				if(chatConversation!=null){ 
	    			// add items
	    			mQuickAction.addActionItem(deleteAction);
	    		
	    			final ChatConversation fchatConversation = chatConversation;        
		           
		               // set listener for action item clicked
		           	deleteAction.setOnClickListener(new View.OnClickListener() {            
		           		// Deletion goes through the chat control only; the shown list is not
		           		// edited here and changes on the next RefreshAll.
		           		public void onClick(View v) {	           	        	
		           			// remove from conversations list
		           	        getScydo().mChatControl.DeleteConversation(fchatConversation.ContactNumber);	           	                               
		           			// close
		           	        mQuickAction.dismiss();
		           	    }
		           	}); 
		           	
		           	// show popup view on top of item
		           	mQuickAction.setAnimStyle(QuickAction.ANIM_AUTO); 
		           	mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
	                    public void onDismiss() {
	                    }
	                });
		           	mQuickAction.show();
				} else {
					// close when empty row
					mQuickAction.dismiss();					
				}
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});	   	
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	
	// handles event from receiver focused
	private void onFocused(){
		// While the keyguard restricts input, focus is deferred by leaving mWantsFocus set for the
		// user-present broadcast.
		if (mKgm.inKeyguardRestrictedInputMode()) {
			// we need to wait for the focus
			mWantsFocus = true;
		} else {
			// Focus is set when wanted: on resume, or after the keyguard let the user in again.
			if (mWantsFocus) {
				mWantsFocus = false;
				// set focus
		        getScydo().mChatControl.SetUserFocus("FOCUS.CONVERSATIONS");
			}
		}
	}
	
	/**
	 * True from onResume until focus is claimed or the activity pauses, so a user-present
	 * broadcast claims focus only for a resumed screen.
	 */
	private boolean mWantsFocus = false;

	@Override
	public void onPause() {
		super.onPause();

		// clear conversations focus
		mWantsFocus = false;
        // With the flag cleared above, a later user-present broadcast cannot set focus while this
        // screen is paused.
        getScydo().mChatControl.SetUserFocus("FOCUS.NONE");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The wish is set before onFocused, so focus is claimed now, or later when the user
		// unlocks.
		mWantsFocus = true;
		onFocused();
		RefreshAll();	
	}
}
