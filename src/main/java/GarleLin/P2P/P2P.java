/*
 * A single object for native session control: start a call session to a B-number, then accept,
 * reject or end a session by its reference.
 */
package GarleLin.P2P;

/**
 * Session control towards the engine. The int results are 0 on success.
 */
public class P2P {
	private static P2P m_cInstance = null;

	private P2P() {
	}

	public static P2P getInstance() {
		if (m_cInstance == null)
			m_cInstance = new P2P();

		return m_cInstance;
	}

	/**
	 * On success iSessionRef[0] holds the new session's reference.
	 */
	public native int StartCallSession(int[] iSessionRef, String sBNumber, String sInformation);

	public native int EndSession(int iSessionRef, String sInformation);

	/**
	 * Unlike the other requests, this overload returns no status.
	 */
	public void EndSession(int iSessionRef, IP2P.CallResult eCallResult, String sInformation) {
		// The id, not the enum, crosses to native code.
		EndSession(iSessionRef, eCallResult.getId(), sInformation);
	}

	/**
	 * Kept private, so callers pass an IP2P.CallResult and never a raw id.
	 */
	private native int EndSession(int iSessionRef, int eCallResult, String sInformation);

	public native int AcceptSession(int iSessionRef, String sInformation);

	public native int RejectSession(int iSessionRef, String sInformation);
}
