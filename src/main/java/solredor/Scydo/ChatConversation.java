/*
 * Holds one conversation's summary in public fields: own and contact numbers, unread and total
 * message counts, last message time and text, and display name and picture. toString reports only
 * the id, numbers, counts and time.
 */
package solredor.Scydo;

import GarleLin.UtcDate;

import android.graphics.Bitmap;

public class ChatConversation
{
	public Integer ConversationId;
	public String OwnNumber;
	public String ContactNumber;
	public int UnreadMessages;
	public int TotalMessages;
	public UtcDate LastMessageTime;
	public String Name;
	public Bitmap Picture;
	public String LastMessage;
	
	public String toString()
	{
        return String.format("ConversationId=%s, OwnNumber=%s, ContactNumber=%s, UnreadMessages=%d, TotalMessages=%d, LastMessageTime=%s", ConversationId, OwnNumber, ContactNumber, UnreadMessages, TotalMessages, LastMessageTime);
	}
	
	/**
	 * Copies every field by assignment, so the copy shares the same UtcDate and Bitmap objects as
	 * the original.
	 */
	public ChatConversation clone()
	{
		ChatConversation myChatConversation = new ChatConversation();
		
		myChatConversation.ConversationId = ConversationId;
		myChatConversation.OwnNumber = OwnNumber;
		myChatConversation.ContactNumber = ContactNumber;
		myChatConversation.UnreadMessages = UnreadMessages;
		myChatConversation.TotalMessages = TotalMessages;
		myChatConversation.LastMessageTime = LastMessageTime;
		myChatConversation.Name = Name;
		myChatConversation.Picture = Picture;
		myChatConversation.LastMessage = LastMessage;
	
		return myChatConversation;
	}
}
