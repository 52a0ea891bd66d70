/*
 * Binds each ChatConversation to a conversation row: name or number, last message time, unread
 * badge, avatar and a shortened last message. getView reuses a recycled row when one is offered
 * and sets both states of every visibility it changes, because a reused row keeps whatever the
 * previous conversation left on it.
 */
package solredor.Scydo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

class ConversationsAdapter extends ArrayAdapter<ChatConversation> {
    
    /**
     * Longest last-message text shown as is; longer text is cut to LAST_MSG_MAX-4 characters plus
     * " ...".
     */
    private static final int LAST_MSG_MAX = 30;
    
    private ArrayList<ChatConversation> mItems;
    Context m_cContext;
    
    public ConversationsAdapter(Context context, int textViewResourceId, ArrayList<ChatConversation> items) {
            super(context, textViewResourceId, items);
            // Positions in getView index this list directly, so it must be the same list given to
            // the base adapter.
            mItems = items;
            m_cContext=context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.conversationrow, null);
            }
            
            ChatConversation c = mItems.get(position);

            if (c != null) {
            	ImageView ivAvator = (ImageView) v.findViewById(R.id.ConversationRowAvatar);
            	
            	TextView tvName = (TextView) v.findViewById(R.id.ConversationRowTextViewName);
            	TextView tvDate = (TextView) v.findViewById(R.id.ConversationRowTextViewDate);
            	TextView tvBadge = (TextView) v.findViewById(R.id.ConversationRowTextViewBadge);
            	TextView tvNewMessage = (TextView) v.findViewById(R.id.ConversationRowTextViewNewMessage);
            	TextView tvTxt = (TextView) v.findViewById(R.id.ConversationRowTextViewTxt);
            	
                // A null or empty name falls back to the contact number.
                if(tvName != null)
                {
                	// Name
                	if(c.Name!=null && c.Name.length()>0)
                	{
                		tvName.setText(c.Name);
                	}
                	else
                		tvName.setText(c.ContactNumber);
                }
                // A null time clears the text so a recycled row does not show an older date;
                // otherwise a long date with medium time is shown in the default locale's format.
                if(tvDate != null)
                {
                	// DateTime
                	if(c.LastMessageTime!=null)
                		tvDate.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(c.LastMessageTime.getTime()));
                	else
                		tvDate.setText("");
                }
                // The label is singular only for exactly one unread message; for example, 3 gives
                // badge "3" and "new messages".
                if(c.UnreadMessages > 0)
                {
                	tvBadge.setText(Integer.toString(c.UnreadMessages));
                	tvBadge.setVisibility(View.VISIBLE);
                	tvNewMessage.setText((c.UnreadMessages==1)?"new message":"new messages");
                	tvNewMessage.setVisibility(View.VISIBLE);
                }
                else
                {
                	tvBadge.setVisibility(View.GONE);
                	tvNewMessage.setVisibility(View.GONE);
                }
                if(ivAvator != null){
                	// The default avatar replaces any picture left on a recycled row.
                	if(c.Picture!=null)
                		ivAvator.setImageBitmap(c.Picture);
                	else
                		ivAvator.setImageResource(R.drawable.avatar);
                }
                // Message
                if(tvTxt != null)
                {
            	if(c.LastMessage!=null && c.LastMessage.length()>0)
            	{
            		tvTxt.setVisibility(View.VISIBLE);
            		// For example, a 40-character message shows its first 26 characters plus "
            		// ...", 30 characters in all.
            		if(c.LastMessage.length()>LAST_MSG_MAX)
            			tvTxt.setText(c.LastMessage.substring(0, LAST_MSG_MAX-4) + " ...");
            		else
            			tvTxt.setText(c.LastMessage);
            	}
            	else
            		tvTxt.setVisibility(View.GONE);            	
                }
            }
            return v;
    }
}
