/*
 * Engine callbacks for chat. Per-message delivery state is keyed by the caller's 64-bit reference.
 * Incoming messages arrive as MessageInfo and MessageData pairs. Query and deletion outcomes are
 * keyed by the int that the Chat request returned.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat events from the engine to the app, delivered with CLock held. The iSystemReference of a
 * result is the one the matching Chat request returned.
 */
public interface IChat {
	public void IChatMessageDeliveryFailed(Long i64UniqueReference, int iErrorNumber, String sDescription);

	public void IChatMessageDelivering(Long i64UniqueReference, UtcDate dateTime);

	public void IChatMessageDelivered(Long i64UniqueReference, UtcDate dateTime);

	/**
	 * One read notice can cover several messages, all marked read at the same dateTime.
	 */
	public void IChatMessageRead(long[] arrI64UniqueReference, UtcDate dateTime);

	public void IChatMessage(MessageInfo info, MessageData data, boolean bQueued, boolean bQueuedFirst);

	public void IChatAllConversations(int iSystemReference, Conversation[] arrConversations);

	/**
	 * arrInfos and arrDatas are passed as a pair, one header and one body per message.
	 */
	public void IChatMessagesResult(int iSystemReference, MessageInfo[] arrInfos, MessageData[] arrDatas);

	public void IChatDeleteConverationResult(int iSystemReference, boolean bSuccess);

	public void IChatDeleteMessageResult(int iSystemReference, boolean bSuccess);

	public void IChatGetUnreadMessageCountResult(int iSystemReference, boolean bSuccess, int iCount);
}
