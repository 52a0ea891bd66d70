/*
 * Declares chat storage requests for messages and conversations, keyed by own and contact numbers
 * or by message id. Every request returns void and takes a Callback plus an Object token. Each
 * request has a matching Callback method whose first arguments are a token and a success flag, so
 * results arrive through the Callback rather than as return values.
 */
package solredor.Scydo;

import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.UtcDate;

public interface ChatDAO
{
	/**
	 * InsertMessage pairs with InsertMessageResult, UpdateMessageStatus with UpdateMessageResult,
	 * and GetUnreadMessageCount with the Callback method of the same name.
	 */
	public static interface Callback
	{
		public void InsertMessageResult(Object token, boolean bOk);
		
		public void GetAllMessagesResult(Object token, boolean bOk, MessageInfo[] allMessageInfo, MessageData[] allMessageData);
		
		public void GetMessageResult(Object token, boolean bOk, MessageInfo messageInfo, MessageData messageData);
		
		public void DeleteMessageResult(Object token, boolean bOk);

		public void GetConversationResult(Object token, boolean bOk, Conversation conversation);
		
		public void DeleteConversationResult(Object token, boolean bOk);
		
		public void UpdateMessageResult(Object token, boolean bOk);

		public void GetConversationsResult(Object token, boolean bOk, Conversation[] allConversations);
		
		public void GetUnreadMessageCount(Object token, boolean bOk, int iCount);
	}
	
	public void InsertMessage(Callback cCallback, Object objToken, String strOwnNumber, MessageInfo messageInfo, MessageData messageData);
	
	public void GetAllMessages(Callback cCallback, Object objToken, String strOwnNumber, String strContactNumber);
	
	public void GetMessage(Callback cCallback, Object objToken, long lMessageId);
	
	public void DeleteMessage(Callback cCallback, Object objToken, long lMessageId);

	public void GetConversation(Callback cCallback, Object objToken, String strOwnNumber, String strContactNumber);
	
	/**
	 * Deletes the specified conversation
	 */
	public void DeleteConversation(Callback cCallback, Object objToken, String strOwnId, String strContactId);
	
	/**
	 * One call applies the same status, state time, error number and failure reason to every id in
	 * alMessageId.
	 */
	public void UpdateMessageStatus(Callback cCallback, Object objToken, String strOwnNumber, long[] alMessageId, int iStatus, UtcDate stateTime, int iErrorNumber, String strFailedReason);

	public void GetConversations(Callback cCallback, Object objToken, String strOwnNumber);
	
	public void GetUnreadMessageCount(Callback cCallback, Object objToken, String strOwnNumber);
}
