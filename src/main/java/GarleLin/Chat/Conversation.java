/*
 * A plain field holder for one conversation, delivered in IChat.IChatAllConversations and returned
 * through Storage.GetAllConversationsResult.
 */
package GarleLin.Chat;

/**
 * One conversation's summary. The UTC_ fields give the last message time in UTC; a UTC_Year of 0
 * means there is none.
 */
public class Conversation {
	public String sOtherParty;
	public String sDisplayName;
	public int iNumberOfMessages;
	public int iNumberOfUnreadMessages;
	public String sLastMessageText;
	public int eLastMessageType;

	public int UTC_Year;
	public int UTC_Month;
	public int UTC_Day;
	public int UTC_Hour;
	public int UTC_Minute;
	public int UTC_Second;
}
