/*
 * A single object for native chat calls. Queries and deletions return a reference to match against
 * the later IChat result. Sends and read marks instead take the caller's own 64-bit message
 * reference.
 */
package GarleLin.Chat;

/**
 * Chat requests to the engine. The int returned by a request is the iSystemReference its IChat
 * result carries.
 */
public class Chat {
	private static Chat m_cInstance = null;

	private Chat() {
	}

	public static Chat getInstance() {
		if (m_cInstance == null)
			m_cInstance = new Chat();

		return m_cInstance;
	}

	public native int GetConversations();

	public native int GetMessages(String sOtherParty);

	/**
	 * Takes a reference returned by one of the int-returning requests.
	 */
	public native void Cancel(int iSystemReference);

	/**
	 * Delivery progress for this message comes back through IChat, keyed by i64UniqueReference.
	 */
	public native void SendTextMessage(long i64UniqueReference, String sOtherParty, String sText);

	public native void MessageRead(long i64UniqueReference, String sOtherParty);

	public native int DeleteMessage(long i64UniqueReference);

	public native int DeleteConversation(String sOtherParty);
}
