/*
 * A single object through which the app answers IStorage requests in native code. Each answer
 * passes back the request's reference, a Result id and any data asked for.
 */
package GarleLin.Chat;

/**
 * The app's answers to IStorage requests. iSystemReference is the request's, iResult a
 * Result id.
 */
public class Storage {
	private static Storage m_cInstance = null;

	private Storage() {
	}

	public static Storage getInstance() {
		if (m_cInstance == null)
			m_cInstance = new Storage();

		return m_cInstance;
	}

	public native void GetMessageResult(int iSystemReference, int iResult, MessageInfo info, MessageData data);

	public native void GetMessagesResult(int iSystemReference, int iResult, MessageInfo[] arrInfos, MessageData[] arrDatas);

	public native void GetAllConversationsResult(int iSystemReference, int iResult, Conversation[] arrConversations);

	public native void InsertMessageResult(int iSystemReference, int iResult);

	public native void UpdateMessageStatusResult(int iSystemReference, int iResult);

	public native void DeleteMessageResult(int iSystemReference, int iResult);

	public native void DeleteConversationResult(int iSystemReference, int iResult);

	public native void GetUnreadMessageCountResult(int iSystemReference, int iResult, int iCount);

	/**
	 * Native answers take the int from getId, so these ids are the values the engine receives.
	 */
	public enum Result {
		/**
		 * The ids are explicit, not ordinals, so reordering the constants leaves them unchanged.
		 */
		Ok(0), NotFound(1), Error(2);

		private final int id;

		Result(int id) { this.id = id; }

		public int getId() { return id; }
	}
}
