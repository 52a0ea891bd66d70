/*
 * Builds and keeps a chat list in which each message and each day header is a ready-made View,
 * held in time order. handleMessage is the entry point. An id not yet drawn is inserted, a message
 * leaving the Sending state is removed and re-inserted by its time, and any other repeat only has
 * its status icon and text refreshed in place. ChatAdapterElementAdmin owns the ordered element
 * list, which is also the list handed to ArrayAdapter, plus an id lookup. mMessageIdMap holds the
 * status views per id and mDrawnDatesInTableLayout the day strings that already have a header, and
 * RemoveAll clears all three together.
 */
package solredor.Scydo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import solredor.Scydo.ChatMessage.DirectionType;
import solredor.Scydo.ChatMessage.MessageState;

class ChatAdapter extends ArrayAdapter<ChatAdapterElement> 
	{
	/**
	 * Static, so every ChatAdapter instance reads and writes the same element list and id map,
	 * while mMessageIdMap and mDrawnDatesInTableLayout belong to one instance.
	 */
	static ChatAdapterElementAdmin mChatAdapterElementAdmin = new ChatAdapterElementAdmin();

	String piet = new String();
	
	/**
	 * Message id to the status views built for it; an entry here is what marks a message as drawn
	 * in handleMessage, and UpdateMessage reads it to change the status in place.
	 */
	private HashMap<Long, UpdatableViews> mMessageIdMap = new HashMap<Long, UpdatableViews>();
    /**
     * Long-format local date strings that already have a header row; RemoveMessage leaves them
     * here, so only RemoveAll lets a header for that day be built again.
     */
    private HashSet<String> mDrawnDatesInTableLayout = new HashSet<String>(); 

	Context m_cContext;
	/**
	 * Density scale; every padding and margin below is a dip value multiplied by it and cut to
	 * int.
	 */
	float mDip;
	
	public ChatAdapter(Context context, float dip) {

		// The admin's own list is passed, so rows inserted or deleted through the admin are the
		// rows the adapter reports, without going through ArrayAdapter's add and remove.
		super(context, 0, mChatAdapterElementAdmin.getChatAdapterElementList());
		m_cContext = context; 
		mDip = dip;
	}
	
	public void handleMessage(ChatMessage c)
		{
		
		if (mMessageIdMap.get(c.MessageId) != null)
			{
			// message or outgoing message is already drawn 
			ChatAdapterElement chatAdapterElement = mChatAdapterElementAdmin.get(c.MessageId);
			// A message drawn while Sending was put at the end of the list; once its state moves
			// on it is moved to the slot its message time gives.
			if (chatAdapterElement.state == MessageState.Sending && c.State != MessageState.Sending)
				{
				RemoveMessage(c.MessageId);
				InsertMessage(c); // re-inserted at the position matching its message time
				}
			else
				{
				UpdateMessage(c);
				}
			}
		else
			{
			InsertMessage(c);
			}
		}
	
	/**
	 * Position in the shown list, which counts day header rows too; an index outside the list
	 * throws.
	 */
	public ChatAdapterElement getMessageInfo(int iPosition){
		return mChatAdapterElementAdmin.get(iPosition);
	}
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    	{
    	// Views are built once at insert time and returned as they are, so convertView is never
    	// reused and each row keeps its own view.
    	ChatAdapterElement c = mChatAdapterElementAdmin.get(position);
		return c.view;
    	}

    private void UpdateMessage(ChatMessage chatMessage)
		{
    	UpdatableViews updatableViews = mMessageIdMap.get(chatMessage.MessageId);
    	ChatAdapterElement c = GetChatAdapterElement(chatMessage.MessageId);
    	// Both lookups must succeed; a message whose entries were dropped by RemoveMessage is
    	// skipped without any change.
    	if (updatableViews != null && c != null)
    		{
			// fill the new state
    		c.state = chatMessage.State;
    		c.stateDate = chatMessage.StateTime;
    		c.error = chatMessage.Error;
    		// Incoming messages have no status icon, and their status text stays empty because
    		// GetMessageStateText returns "" for them.
    		if (chatMessage.Direction == DirectionType.Outgoing)
    			updatableViews.mStatusImageView.setImageResource(GetMessageStateImageResource(c));
    		updatableViews.mStatusTextView.setText(GetMessageStateText(c));
    		}
		}
    
    public void RemoveAll()
    	{
    	mChatAdapterElementAdmin.clear();
    	mMessageIdMap.clear();
        mDrawnDatesInTableLayout.clear(); 
    	}
    

    /**
     * Only the message row goes; its day header row and date entry stay, so a later message of
     * that day is placed under the old header.
     */
    public void RemoveMessage(long messageId) 
		{
    	mChatAdapterElementAdmin.delete(messageId);
    	mMessageIdMap.remove(messageId);
		}

    private ChatAdapterElement GetChatAdapterElement(long messageId)
		{
		return mChatAdapterElementAdmin.get(messageId);
		}

	/**
	 * Places a message, and first a header if its day has none yet. Example: the day is new and
	 * getInsertPosition gives 4, so the header goes at 4 and the message at 5, right under it.
	 */
	private void InsertMessage(ChatMessage c) {
        int iInsertPosition;

        String sDate = c.Time.toLocalDateString(DateFormat.LONG); 
        
        // in case the date is new then take and create new date
        if (!mDrawnDatesInTableLayout.contains(sDate)) 
        	{
        	// use incoming message time to find position in list
        	iInsertPosition = mChatAdapterElementAdmin.getInsertPosition(c); 
        	ChatAdapterElement newChatAdapterElement = new ChatAdapterElement(c.Time, false, c);
            
            formatView(newChatAdapterElement);
            mChatAdapterElementAdmin.insert(iInsertPosition, newChatAdapterElement);

            mDrawnDatesInTableLayout.add(sDate);
            
            // The message goes straight after its new header whatever its state, so a Sending
            // message of a new day is not sent to the end.
            iInsertPosition++; // next position in list
        	}
        else
        	{
        	// an outgoing message that is still being sent goes to the end of the list
        	if (c.State == MessageState.Sending) 
        		{
        		// place it in last position
        		iInsertPosition = mChatAdapterElementAdmin.getLastPosition();
        		}
        	else
        		{
        		// for other messages use their legitimate/historic time to place them
            	iInsertPosition = mChatAdapterElementAdmin.getInsertPosition(c); 
        		}
        	}
        	
        // Shared last step of both branches; formatView builds the view and registers the status
        // views before the element enters the list.
        ChatAdapterElement newChatAdapterElement = new ChatAdapterElement(c.Time, true, c);
        formatView(newChatAdapterElement);
        mChatAdapterElementAdmin.insert(iInsertPosition, newChatAdapterElement);
    }

	private void formatView(ChatAdapterElement c) 
		{
		// Day headers get a plain text view; only message rows register status views in
		// mMessageIdMap.
		if (c.isMessage)
			c.view = formatMessage(c);
		else
			c.view = formatDate(c);
		}
	
	/**
	 * Builds a horizontal row of two columns: a balloon with content and status text, and a column
	 * with the time label and, for outgoing messages, a status icon. The column order is mirrored
	 * by direction.
	 */
	private View formatMessage(ChatAdapterElement c) 
		{
		LinearLayout myLayout = new LinearLayout(m_cContext);
		
		TextView txtViewContent = new TextView(m_cContext);
		txtViewContent.setTextColor(Color.BLACK);
		txtViewContent.setTextSize(15);
		txtViewContent.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Outgoing text gets 15 dip on the left and 25 on the right, incoming the reverse, 10 dip
		// on top; with mDip 1.5, 25 dip becomes 37 pixels.
		txtViewContent.setPadding( c.direction== DirectionType.Outgoing ? (int)(15*mDip) : (int)(25*mDip), (int)(10*mDip), c.direction== DirectionType.Outgoing ? (int)(25*mDip) :  (int)(15*mDip), (int)(0*mDip));
		// Linkify.ALL makes web addresses, mail addresses, phone numbers and map addresses in the
		// text clickable.
		txtViewContent.setAutoLinkMask(Linkify.ALL);  
		txtViewContent.setText(c.text);
		

		TextView txtViewStatus = new TextView(m_cContext);
		txtViewStatus.setTextColor(Color.GRAY);
		txtViewStatus.setTextSize(11);
		txtViewStatus.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txtViewStatus.setTypeface(null,Typeface.BOLD);
		txtViewStatus.setPadding( c.direction== DirectionType.Outgoing ? (int)(15*mDip) : (int)(25*mDip), (int)(0*mDip), c.direction== DirectionType.Outgoing ? (int)(25*mDip) :  (int)(15*mDip), (int)(5*mDip));
		txtViewStatus.setText(GetMessageStateText(c));
		
		LinearLayout myLayoutTextView = new LinearLayout(m_cContext);
		myLayoutTextView.setBackgroundResource(c.direction== DirectionType.Outgoing ? R.drawable.chat_balloon_purple : R.drawable.chat_balloon_grey);
		myLayoutTextView.setPadding(0, 0, 0, 0);
		myLayoutTextView.setOrientation(LinearLayout.VERTICAL); 
		LinearLayout.LayoutParams myLayoutTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 here against 5 on the image column decides how the row's width is shared
		// between balloon and column.
		myLayoutTextViewParams.weight = 1;
		myLayoutTextView.setLayoutParams(myLayoutTextViewParams);
		myLayoutTextView.addView(txtViewContent);
		myLayoutTextView.addView(txtViewStatus);

		ImageView image = new ImageView(m_cContext); 
		if (c.direction== DirectionType.Outgoing)
			image.setImageResource(GetMessageStateImageResource(c));
		
		// Kept so UpdateMessage can change icon and text later without rebuilding the row; put
		// replaces any earlier entry for the same id.
		UpdatableViews updatableViews = new UpdatableViews(image, txtViewStatus);
		mMessageIdMap.put(c.messageId, updatableViews);
		
        
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The icon sits 20 dip below the top, under the time label pinned at the top left of the
        // same RelativeLayout.
        params2.topMargin = (int) (20 * mDip);
        params2.leftMargin = (int) (15 * mDip);
        
        image.setLayoutParams(params2);
		TextView txtViewTime = new TextView(m_cContext);
		txtViewTime.setTextColor(Color.WHITE);
		txtViewTime.setText(c.sTime);
		txtViewTime.setTextSize(12);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.topMargin =  0;
		params.leftMargin =  0;
		
		txtViewTime.setLayoutParams(params);
		RelativeLayout myRelativeLayoutImage = new RelativeLayout(m_cContext);
		RelativeLayout.LayoutParams relativeLayoutImageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		myRelativeLayoutImage.setLayoutParams(relativeLayoutImageParams);
		myRelativeLayoutImage.addView(txtViewTime);
		myRelativeLayoutImage.addView(image);

		
		LinearLayout myLayoutImage = new LinearLayout(m_cContext);
		LinearLayout.LayoutParams myLayoutImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		myLayoutImageParams.weight = 5;
		myLayoutImage.setLayoutParams(myLayoutImageParams);
		myLayoutImage.addView(myRelativeLayoutImage);  
		
		// Outgoing: column then balloon; incoming: balloon then column.
		if (c.direction== DirectionType.Outgoing)
			{
			myLayout.addView(myLayoutImage);
			myLayout.addView(myLayoutTextView);
			}
		else
			{
			myLayout.addView(myLayoutTextView);
			myLayout.addView(myLayoutImage);
			}
		
		return myLayout;
		}

	/**
	 * Header row: the long day string in bold white, centred, with 10 dip above and below.
	 */
	private View formatDate(ChatAdapterElement c) 
		{
		TextView txtDateView = new TextView(m_cContext);
		txtDateView.setTextColor(Color.WHITE);
		txtDateView.setTextSize(15);
		txtDateView.setText(c.sDate);
		txtDateView.setGravity(Gravity.CENTER);
		txtDateView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		txtDateView.setPadding(0, (int)(10*mDip), 0, (int)(10*mDip));
		return txtDateView;
		}

	/**
	 * Sending and any state not listed share the initial icon.
	 */
	private int GetMessageStateImageResource(ChatAdapterElement c)
		{
		int i;
		switch (c.state)
			{
			case Failed:
				i = R.drawable.chat_status_failed_16;
				break;
			case Delivering:
				i = R.drawable.chat_status_server_16;
				break;
			case Delivered:
				i = R.drawable.chat_status_delivered_16;
				break;
			case Read:
				i = R.drawable.chat_status_read_16;
				break;
			case Sending:
			default:
				i = R.drawable.chat_status_initial_16;
				break;
			}
		return i;
		}

	/**
	 * Builds the grey status line for outgoing messages only; incoming ones always get "". Failed
	 * shows the state plus the error, giving "Failed " with a trailing space when error is null;
	 * Delivered and Read append " at " and the state time, so stateDate must be set for those.
	 */
	private String GetMessageStateText(ChatAdapterElement c)
		{
		String s;
		if (c.direction ==DirectionType.Outgoing)
			{
			switch (c.state)
				{
				case Failed:
					s =  c.state.toString() + " " + (c.error==null ? "" : c.error);
					break;
					
				case Delivering:
					s = c.state.toString();
					break;
				case Delivered:
					s = c.state.toString() + " at " + c.stateDate.toLocalDateTimeString(DateFormat.MEDIUM, DateFormat.MEDIUM);
					break;
				case Read:
					s = c.state.toString() + " at " + c.stateDate.toLocalDateTimeString(DateFormat.MEDIUM, DateFormat.MEDIUM);
					break;
				case Sending:
				default:
					s = c.state.toString();
					break;
				}
			}
		else
			{
			s= "";
			}
		return s;
		}

	/**
	 * The two views of a row that change after it is built; stored per message id in
	 * mMessageIdMap.
	 */
	private class UpdatableViews 
		{
		public UpdatableViews(ImageView statusImageView, TextView statusTextView)
			{
			mStatusImageView = statusImageView;
			mStatusTextView = statusTextView;
			}
		
		public ImageView mStatusImageView;
		public TextView mStatusTextView;
		}; 

	/**
	 * Keeps the ordered element list and an id map in step; every insert, delete and clear touches
	 * both.
	 */
	static class ChatAdapterElementAdmin
		{
		private ArrayList<ChatAdapterElement> mChatAdapterElementList = new ArrayList<ChatAdapterElement>();
		private HashMap<Long, ChatAdapterElement> mChatAdapterElementMap = new HashMap<Long, ChatAdapterElement>();
			
		public ArrayList<ChatAdapterElement> getChatAdapterElementList()
			{
			return mChatAdapterElementList;
			}

		public void insert(int iPosition, ChatAdapterElement c)
			{
			mChatAdapterElementList.add(iPosition, c);
			mChatAdapterElementMap.put(c.messageId, c);
			}

		public void delete(int iPosition) // delete messageId from 2 lists
			{
			// An out-of-range position throws from ArrayList.get before the null check is reached.
			ChatAdapterElement c = mChatAdapterElementList.get(iPosition);
			if (c != null)
				{
				mChatAdapterElementMap.remove(c.messageId);
				mChatAdapterElementList.remove(iPosition);
				}
			}
		
		/**
		 * Linear scan that removes the first row with this id; the break is needed because going
		 * on with the for-each after a removal would throw ConcurrentModificationException. The
		 * map entry is removed even when no row matched.
		 */
		public void delete(long messageId) // delete messageId from 2 lists
			{
			int iPosition = 0; 
			for (ChatAdapterElement tmpC : mChatAdapterElementList)
				{
				if (tmpC.messageId == messageId)
					{
					mChatAdapterElementList.remove(iPosition);
					break;
					}
				
				iPosition++;
				}
			
			mChatAdapterElementMap.remove(messageId);
			}

		public ChatAdapterElement get(int iPosition)
			{
			return mChatAdapterElementList.get(iPosition);
			}

		public ChatAdapterElement get(long messageId)
			{
			return mChatAdapterElementMap.get(messageId);
			}

		public void clear()
			{
			mChatAdapterElementList.clear();
			mChatAdapterElementMap.clear();
			}

		/**
		 * Returns the index of the first element whose key is strictly later than the message
		 * time, or the list size if none is. Equal keys do not stop the scan, so a message in the
		 * same second as an existing row goes after it: keys ending 140509, 140509, 140600 and a
		 * new 140509 give index 2.
		 */
		public int getInsertPosition(ChatMessage c)
			{
			int iPosition = 0;
			for (ChatAdapterElement tmpC : mChatAdapterElementList)
				{
				if (tmpC.after( c.Time))
					break; 
				iPosition +=1;
				}
			return iPosition;
			}

		/**
		 * The index just past the last row, so inserting here appends.
		 */
		public int getLastPosition()
			{
			return 	mChatAdapterElementList.size();
			}

		}

}
