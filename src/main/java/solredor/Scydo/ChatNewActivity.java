/*
 * Shows the conversation with the contact number passed in the intent extra, lists its messages
 * through a ChatAdapter and sends typed text. Outgoing messages and message actions go to
 * getScydo().mChatControl, and broadcast receivers bring changes back: a single-message update
 * patches the adapter, an all-messages update reloads it, and conversation updates redraw the
 * header. Incoming unread messages are marked read as they are loaded or updated. User focus is
 * set to the contact on resume and on unlock and cleared on pause, and the activity finishes when
 * the user is no longer logged on.
 */
package solredor.Scydo;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UtcDate;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;

import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class ChatNewActivity extends ScydoTabActivity {

	/**
	 * Created near the end of onCreate; it holds the list rows and is cleared and refilled by
	 * RefreshAll.
	 */
	private ChatAdapter mChatAdapter;
	
	private ListView mListViewChat;
	/**
	 * Contact number from the "scydocontactnumber" extra; it keys message and conversation
	 * lookups, user focus and the broadcast filtering below.
	 */
	private String mOtherPartyNr;
	EditText mEditTextChat;
	Button mButtonSendChat;
	ScrollView mScrollViewChat;
	TextView mTextMessages;
	ImageView mImageAvator;
	TextView mTextName;
	TextView mTextBadge;
	TextView mTextDate;
	
	ProgressDialog m_cProgressDialog = null;
	
	/**
	 * Used in onResume to skip setting focus while the lock screen restricts input.
	 */
	KeyguardManager mKgm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chatnew);
		
		mKgm = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		
		mListViewChat = (ListView)findViewById(R.id.ListViewChatNew);
		// Rows stack from the bottom edge of the list rather than the top.
		mListViewChat.setStackFromBottom(true);
		
		// These three items are built once and reused by every long press; each press installs new
		// click listeners on them, so the actions act on the message pressed last.
		final ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle("Delete");
		deleteAction.setIcon(this.getResources().getDrawable(R.drawable.delete_message));

		final ActionItem resendAction = new ActionItem();
		resendAction.setTitle("Resend");
		resendAction.setIcon(this.getResources().getDrawable(R.drawable.resend_message));

		final ActionItem infoAction = new ActionItem();
		infoAction.setTitle("Info");
		infoAction.setIcon(this.getResources().getDrawable(R.drawable.info_message));
		
		mListViewChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				final QuickAction mQuickAction;
				 
				{
		            mQuickAction = new QuickAction(view);
		            // A null entry or a non-message row consumes the long press without showing a
		            // menu.
		            final ChatAdapterElement c = mChatAdapter.getMessageInfo(position);
		            
		            if(c == null || !c.isMessage)
		            	return true;
		            
		  			// Resend is offered only for an outgoing message in the Failed state.
		  			if(c.direction == ChatMessage.DirectionType.Outgoing && c.state == ChatMessage.MessageState.Failed)
					{
		  				mQuickAction.addActionItem(resendAction);
						
		  				//Set listener for action item clicked
				        resendAction.setOnClickListener(new View.OnClickListener() {      
				            @Override
				            public void onClick(View v) {
				            	getScydo().mChatControl.Resend(c.messageId);
				                mQuickAction.dismiss();
				            }
				        });
					}	
		  			else
		  			{
		  				mQuickAction.dismiss();		  				
		  			}

		  			// Delete and Info are added for every message row, after Resend when it is
		  			// present.
		  			mQuickAction.addActionItem(deleteAction);
		  			
		  			//Set listener for action item clicked
		  			deleteAction.setOnClickListener(new View.OnClickListener() {      
		  				@Override
		  				public void onClick(View v) {
		  					getScydo().mChatControl.DeleteMessage(c.messageId);
		  					mQuickAction.dismiss();
		  				}
		  			});

		  			mQuickAction.addActionItem(infoAction);
		  			
		  			//Set listener for action item clicked
		  			infoAction.setOnClickListener(new View.OnClickListener() {      
		  				@Override
		  				public void onClick(View v) {
		  					// Shows the error only for failed messages.
		  					final String strText = String.format("Id: %d\n" +
		  														 "Direction: %s\n" +
		  														 "State: %s\n" +
		  														 "At: %s\n" +											
		  														 "%s",
		  														 c.messageId,
		  														 c.direction == ChatMessage.DirectionType.Incoming ? "incoming" : "outgoing",
		  														 c.state.toString(), 
		  														 c.stateDate.toLocalDateTimeString(DateFormat.MEDIUM, DateFormat.MEDIUM),
		  														 c.state == ChatMessage.MessageState.Failed ? "Error: " + c.error : "");

		  					popUp("Info", strText);
		  					mQuickAction.dismiss();
		  				}
		  			});

		            //set the transition style of quickaction dialog
		            mQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
		            mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
		                @Override
		                public void onDismiss() {
		                }});
		            mQuickAction.show();
				}
				// Returning true marks the long press as consumed, as the early return for
				// non-message rows also does.
				return true;
			}
		});
		
		mImageAvator = (ImageView)findViewById(R.id.chatImageAvatar);
		mTextName = (TextView)findViewById(R.id.chatTextViewName);
		mTextBadge = (TextView)findViewById(R.id.chatTextViewBadge);
		mTextDate = (TextView)findViewById(R.id.chatTextViewDate);
		mTextMessages = (TextView)findViewById(R.id.chatTextViewTotalMessages);
		
		mOtherPartyNr = getIntent().getStringExtra("scydocontactnumber");
		
		mEditTextChat = (EditText)findViewById(R.id.EditTextChatNew);
		mButtonSendChat = (Button)findViewById(R.id.ButtonSendChatNew);
		
		mButtonSendChat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Whitespace-only input is ignored, but text that passes is sent untrimmed, e.g. "
				// hi " keeps its spaces.
				if(mEditTextChat.getText().toString().trim().length() > 0)
				{
					// The new message gets a random id, Outgoing direction, Sending state, and one
					// UtcDate shared by Time and StateTime; OwnNumber and ConversationId stay null
					// here.
					ChatMessage chatMessage = ChatMessage.CreateUniqueMessage();
					chatMessage.ContactNumber = mOtherPartyNr;
					chatMessage.Content = mEditTextChat.getText().toString();
					chatMessage.Direction = ChatMessage.DirectionType.Outgoing;
					chatMessage.State = ChatMessage.MessageState.Sending;
					chatMessage.Time = new UtcDate();
					chatMessage.StateTime = chatMessage.Time;
					chatMessage.Type = ChatMessage.MessageType.Text;

					getScydo().mChatControl.Send(chatMessage);

					mEditTextChat.setText("");
				}
			}
		});

		// Passes the pixel size of one dip, e.g. 2.0 on a display of density 2.0.
		mChatAdapter = new ChatAdapter(this, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));		
		mListViewChat.setAdapter(mChatAdapter);

		// Keeps the soft keyboard hidden whenever this window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Binds each broadcast action to its receiver; ACTION_USER_PRESENT arrives after the user
	 * unlocks the device, which restores the focus onResume skips behind the keyguard.
	 */
	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription)
	{
		subscription.add("solredor.Scydo.Broadcast.UPDATE.MESSAGE", receiveUpdateMessage);
		subscription.add("solredor.Scydo.Broadcast.UPDATE.MESSAGES", receiveUpdateMessages);
		subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", receiveStateChange);
		subscription.add("solredor.Scydo.Broadcast.UPDATE.CONVERSATION", receiveUpdateConversation);
		subscription.add("solredor.Scydo.Broadcast.UPDATE.CONVERSATIONS", receiveUpdateConversaions);
		
        subscription.add(Intent.ACTION_USER_PRESENT, receiveUserPresent);
	}
	
	/**
	 * Shows a dialog whose Done button only closes it.
	 */
	private void popUp(String header, String description) {
		new AlertDialog.Builder(this)   
	    .setTitle(header)   
	    .setMessage(description)   
	    .setPositiveButton("Done", new DialogInterface.OnClickListener() {   
	        public void onClick(DialogInterface dialog, int which) {   
	            // Empty
	        }}).show();
	}
	
	/**
	 * Reloads the whole message list each time the activity becomes visible.
	 */
	public void onStart() {
		super.onStart();
		
		RefreshAll();
	}
	
	/**
	 * Clearing the focus whenever the activity leaves the foreground pairs with setting it in
	 * onResume.
	 */
	public void onPause() {
		super.onPause();
		
		getScydo().mChatControl.SetUserFocus("FOCUS.NONE");
	}
	
	public void onResume() {
		super.onResume();
		
		//Set the focus to the current conversation
		if(!mKgm.inKeyguardRestrictedInputMode())
		{
			getScydo().mChatControl.SetUserFocus(mOtherPartyNr);
		}
		
		//Show the conversation header
		updateHeader();
	}
	
	IntentReceiver receiveStateChange = new IntentReceiver()
	{
		@Override
		public void receive(Intent intent) {
			// A missing extra is read as 0; any state other than LoggedOn closes the activity.
			IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
			
			//Only show the message panel when logged on
			if(userState != IUserAccount.UserState.LoggedOn)
			{
				finish();
			}
		}
	};
	
	IntentReceiver receiveUserPresent = new IntentReceiver()
	{
		@Override
		public void receive(Intent intent) {
			getScydo().mChatControl.SetUserFocus(mOtherPartyNr);
		}
	};
	
	IntentReceiver receiveUpdateConversation = new IntentReceiver() {
        public void receive(Intent intent)
        {
        	String strOtherParty = intent
					.getStringExtra("solredor.Scydo.Value.CONVERSATION_OTHERPARTY");
			// Only a non-null other party matching this contact, ignoring case, redraws the
			// header.
			if (strOtherParty != null && mOtherPartyNr.equalsIgnoreCase(strOtherParty)) 
			{
				updateHeader();
			}
        }
	};
	
	/**
	 * Handles the received update-conversations broadcast <br>
	 * To update the header of this conversation
	 */
	IntentReceiver receiveUpdateConversaions = new IntentReceiver() {
        public void receive(Intent intent)
        {
    		// Redraws the header for any conversation change, whichever contact it concerns.
    		updateHeader();
        }
	};
	
	/**
	 * Handles the received update-message broadcast <br>
	 */
	IntentReceiver receiveUpdateMessage = new IntentReceiver()
	{
		@Override
		public void receive(Intent intent) 
		{
			// A missing CHAT_ID extra yields -1.
			long MessageId = intent.getLongExtra("solredor.Scydo.Value.CHAT_ID", -1);
			// The shared CLock singleton is held across the adapter change and notify, the same
			// lock updateHeader takes; finally releases it even when a call throws.
			CLock.getInstance().myLock();
			try {
				
				// A deleted message is removed by id without asking the chat control for it.
				if(intent.getBooleanExtra("solredor.Scydo.Value.DELETED", false))
				{
					mChatAdapter.RemoveMessage(MessageId);
				}
				else
				{				
					ChatMessage chatMessage = getScydo().mChatControl.GetMessage(MessageId);
		            // Only a message of this conversation is shown and marked read here.
		            if (chatMessage != null && mOtherPartyNr.equalsIgnoreCase(chatMessage.ContactNumber))
		            {
		        		mChatAdapter.handleMessage(chatMessage);
		        		SetMessageRead(chatMessage);
		            }
				}
				// Notifies in both branches, even when the message belonged to another
				// conversation and nothing changed.
				mChatAdapter.notifyDataSetChanged();
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	};
	
	/**
	 * Handles the received update-messages broadcast <br>
	 */
	IntentReceiver receiveUpdateMessages = new IntentReceiver()
	{
		@Override
		public void receive(Intent intent) 
		{
			RefreshAll();
		}
	};
	
	/**
	 * Reloads all messages of this conversation
	 */
	void RefreshAll()
	{
		// Clearing first keeps the reload from adding rows twice.
		mChatAdapter.RemoveAll();
		
		// A null result leaves the list empty.
		ChatMessage[] arrChatMessages = getScydo().mChatControl.GetAllMessages(mOtherPartyNr);
        if(arrChatMessages != null)
        {	//Loop through all messages
            for(ChatMessage chatMessageElement : arrChatMessages)
            {
        		mChatAdapter.handleMessage(chatMessageElement);
        		// Each loaded incoming unread message is marked read during the reload.
        		SetMessageRead(chatMessageElement);
            }
        }
        
        mChatAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only an Incoming message is reported read; an outgoing message is left alone even if its
	 * state is Unread.
	 */
	void SetMessageRead(ChatMessage c)
	{
		//Set the current message to read if it is an unread message
		if(c.Direction == ChatMessage.DirectionType.Incoming && c.State == ChatMessage.MessageState.Unread)
			getScydo().mChatControl.MessageRead(c.MessageId);
	}
	
	/**
	 * Prefers the stored conversation; when the chat control returns none, the intent extras fill
	 * the header. Runs under the shared CLock.
	 */
	private void updateHeader() {
		CLock.getInstance().myLock();
		try {
			ChatConversation chatConversation = getScydo().mChatControl.GetConversation(mOtherPartyNr);
			if(chatConversation != null)
			{
				updateHeader(chatConversation);
			}
			else
			{
				updateHeader(getIntent());
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Fallback header from the "fullname" and "picture" extras: the name falls back to the contact
	 * number, the date shows the current time, the badge 0 and the label "messages".
	 */
	private void updateHeader(android.content.Intent data) {
		String strFullName = data.getStringExtra("fullname");
		Bitmap cPicture = (Bitmap)data.getParcelableExtra("picture");
		if (mImageAvator != null) {
			if (cPicture != null) {
				mImageAvator.setVisibility(View.VISIBLE);
				mImageAvator.setImageBitmap(cPicture);
			} else {
				mImageAvator.setVisibility(View.GONE);
			}
		}

		if (mTextName != null) {
			if (strFullName != null) {
				mTextName.setText(strFullName);
			} else {
				mTextName.setText(mOtherPartyNr);
			}
		}

		if (mTextDate != null) {
			UtcDate tmpDate = new UtcDate();
			mTextDate.setText(tmpDate.toLocalString());
		}

		if (mTextBadge != null) {
			mTextBadge.setText("0");
		}

		if (mTextMessages != null) {
			mTextMessages.setText("messages");
		}
	}
	
	/**
	 * An empty or null Name falls back to the conversation's ContactNumber, and the badge shows
	 * TotalMessages, not the unread count.
	 */
	private void updateHeader(ChatConversation chatConversation) {
		
		if (mImageAvator != null)
		{
			if (chatConversation.Picture != null)
			{
				mImageAvator.setVisibility(View.VISIBLE);
				mImageAvator.setImageBitmap(chatConversation.Picture);
			}
			else
			{
				mImageAvator.setVisibility(View.GONE);
			}
		}
		
		if(mTextName != null)
		{
			if (chatConversation.Name != null && chatConversation.Name.length() > 0)
			{
				mTextName.setText(chatConversation.Name);
			}
			else
			{
				mTextName.setText(chatConversation.ContactNumber);
			}
		}
		
		if(mTextDate != null)
		{
			// A conversation without a timed message has no date.
			mTextDate.setText(chatConversation.LastMessageTime == null ? "" : chatConversation.LastMessageTime.toLocalString());
		}
		
		if(mTextBadge != null)
		{
			mTextBadge.setText(Integer.toString(chatConversation.TotalMessages));
		}
		
		if(mTextMessages != null)
		{
			// Singular only for exactly one, so 0 shows as 0 messages and 2 as 2 messages.
			if(chatConversation.TotalMessages == 1)
			{
				mTextMessages.setText("message");
			}
			else
			{
				mTextMessages.setText("messages");
			}
		}
	}
}
