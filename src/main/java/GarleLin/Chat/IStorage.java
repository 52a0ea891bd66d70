/*
 * Lets the engine keep chat messages and conversations in the app's own storage. sSelfId names the
 * local user in every request, and each answer goes back through Storage carrying the same
 * iSystemReference.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Requests from the engine to store chat. Each one is answered later through the Storage method
 * of the same name, with the same iSystemReference. iStatus is a message state id.
 */
public interface IStorage {
	/**
	 * Names an earlier request only by its iSystemReference.
	 */
	public void IStorageCancel(int iSystemReference);

	public void IStorageGetAllConversations(int iSystemReference, String sSelfId);

	public void IStorageDeleteConversation(int iSystemReference, String sSelfId, String sPartnerId);

	public void IStorageGetMessages(int iSystemReference, String sSelfId, String sPartnerId);

	public void IStorageInsertMessage(int iSystemReference, String sSelfId, MessageInfo info, MessageData data);

	/**
	 * One call sets every listed message to the same status and time, and the error fields go with
	 * that status.
	 */
	public void IStorageUpdateMessageStatus(int iSystemReference, String sSelfId, long[] arrI64MessageReference, int iStatus,
			UtcDate dateTime, int iErrorNumber, String sErrorDescription);

	public void IStorageDeleteMessage(int iSystemReference, String sSelfId, long i64MessageReference);

	public void IStorageGetMessage(int iSystemReference, String sSelfId, long i64MessageReference);

	public void IStorageGetUnreadMessageCount(int iSystemReference, String sSelfId);
}
