/*
 * Adds to IChat the calls for sending, resending, deleting and marking messages read, for reading
 * messages and conversations by id or other party, for setting user focus and for erasing
 * everything. It also holds string constants for focus values, broadcast action names and value
 * keys.
 */
package solredor.Scydo;

import GarleLin.Chat.IChat;

/**
 * Extruded interface to serve user interface components
 */
public interface ChatControl extends IChat
	{
	public final static String FOCUS_NONE = "FOCUS.NONE";
	public final static String FOCUS_CONVERSATIONS = "FOCUS.CONVERSATIONS";
	
	/**
	 * Action strings, one each for a single message, all messages, one conversation and all
	 * conversations.
	 */
	public final static String BROADCASTID_MESSAGEUPDATE = "solredor.Scydo.Broadcast.UPDATE.MESSAGE";
	public final static String BROADCASTID_MESSAGESUPDATE = "solredor.Scydo.Broadcast.UPDATE.MESSAGES";
	public final static String BROADCASTID_CONVERSATIONUPDATE = "solredor.Scydo.Broadcast.UPDATE.CONVERSATION";
	public final static String BROADCASTID_CONVERSATIONSUPDATE = "solredor.Scydo.Broadcast.UPDATE.CONVERSATIONS";
	public final static String VALUE_CHAT_ID = "solredor.Scydo.Value.CHAT_ID";
	public final static String VALUE_DELETED = "solredor.Scydo.Value.DELETED";
	public final static String VALUE_CONVERSATION_OTHERPARTY = "solredor.Scydo.Value.CONVERSATION_OTHERPARTY"; 
	
	void SetUserFocus(String inFocus); // set current user focus
	
	void EraseAll();
	
	void Send(ChatMessage inMessage);
	/**
	 * Ids are boxed Long, so callers can pass null; the result then depends on the implementing
	 * class.
	 */
	void DeleteMessage(Long inMessageId);
	void DeleteConversation(String inOtherParty);
	void Resend(Long inMessageId);

	void MessageRead(Long inMessageId);
	
	ChatMessage GetMessage(Long inMessageId);
	ChatMessage[] GetAllMessages(String inOtherParty); 
	
	ChatConversation[] GetAllConversations();
	
	ChatConversation GetConversation(String inOtherParty);
	

	}
