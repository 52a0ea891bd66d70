package GarleLin.P2P;

import android.util.Log;

/**
 * P2P interface between native code and java code (e.g. UI)
 * 
 */
public interface IP2P {
	/**
	 * Trigger on incoming or outgoing session. Registers a new session. You can now use 3rd party call control (e.g. Initiate, Accept, Deny or End)
	 * 
	 * @param iSessionId
	 *          Unique identifier for this session.
	 * @param sCallerId
	 *          Identifier of the caller.
	 * @param sIdUser
	 *          Identifier of the user on whose device we are running. When empty, user identifer is not send by server.
	 * @param sFrom
	 *          Just a sender or receiver identifier.
	 */
	public void IP2PIncommingSession(int iSessionId, SessionType eSessionType, String sCallerId, String sIdUser, String sFrom);

	/**
	 * An error came form the server regarding this session, check error code and information for details.
	 * 
	 * @param iSessionId
	 * @param sCallerId
	 * @param iError
	 */
	public void IP2PSessionError(int iSessionId, SessionType eSessionType, String sCallerId, int iError, String sInfo);

	/**
	 * End session received. Log off all channels, da call has ended. E.g. can enable device to be locked by pin code again.
	 * 
	 * @param iSessionId
	 *          Identification of the session.
	 * @param eSessionType
	 *          Audio, video or chat.
	 * @param sCallerId
	 *          Identification of the caller depending on the type of the session.
	 * @param eCallResult
	 * @param sInfo
	 */
	public void IP2PEndSession(int iSessionId, SessionType eSessionType, String sCallerId, SessionResult eCallResult, String sInfo);

	/**
	 * Information received from server about the call. Signalling messages are informative.
	 * 
	 * @param iSessionId
	 *          Identification of the session.
	 * @param eSessionType
	 *          Audio, video or chat.
	 * @param sCallerId
	 *          Identification of the caller depending on the type of the session.
	 * @param sInfo
	 *          Some string information about the call.
	 */
	public void IP2PSessionServerInformation(int iSessionId, SessionType eSessionType, String sCallerId, String sInfo);

	/**
	 * Call accepted by some system on line.
	 * 
	 * @param iSessionId
	 *          Identification of the session.
	 * @param eSessionType
	 *          Audio, video or chat.
	 * @param sCallerId
	 *          Identification of the caller depending on the type of the session.
	 * @param sRemoteSystem
	 *          Information on the remote system that is connected, so this does not always identify the other party.
	 */
	public void IP2PSessionAccepted(int iSessionId, SessionType eSessionType, String sCallerId, String sRemoteSystem);

	/**
	 * This event is triggered when the receiver has send a alerting (ringoutput) back to the caller.
	 * 
	 * @param iSessionId
	 *          Identification of the session.
	 * @param eSessionType
	 *          Audio, video or chat.
	 * @param sCallerId
	 *          Identification of the caller depending on the type of the session.
	 * @param sRemoteSystem
	 *          Information on the remote system that is alerting, so this does not always identify the other party.
	 */
	public void IP2PSessionAlerting(int iSessionId, SessionType eSessionType, String sCallerId, String sRemoteSystem);

	/**
	 * Provides information about the call that has been terminated.
	 * 
	 * @param eSessionType
	 *          Audio, video or chat.
	 * @param sCaller
	 *          Caller of the call.
	 * @param sCalled
	 *          Callee of the call.
	 * @param eCallResult
	 *          Result of call indicates whether the call has been completed or not.
	 */
	public void				IP2PCallStatistics(	SessionType eSessionType, 			String sCaller, 						String sCalled, 			SessionResult eCallResult);


	/**
	 * Ids 0 to 5 map one to one. Note that these ids differ from SessionResult's: Busy is 5 here
	 * but 1 there.
	 */
	public enum CallResult
	{
		callResultUnknown( 0)
		,callResultAnswered( 1)
		,callResultRejected(2)
		,callResultMissed(3)
		,callResultAnsweredOtherDevice(4)
		,callResultBusy(5);

		private final int id;
		CallResult(int id) { this.id = id; }
		public int getId() { return id; }
		/**
		 * Every branch assigns, so this never returns null. An unknown id such as 7 gives
		 * callResultUnknown, the same as 0, so getId on the result can differ from the input.
		 */
		public static CallResult parse(int id) {
			CallResult eCallResult = null;

			switch (id) {
				case  0:eCallResult = callResultUnknown;break;
				case  1:eCallResult = callResultAnswered;break;
				case  2:eCallResult = callResultRejected;break;
				case  3:eCallResult = callResultMissed;break;
				case  4:eCallResult = callResultAnsweredOtherDevice;break;
				case  5:eCallResult = callResultBusy;break;
				default:
					eCallResult = callResultUnknown;
					break;
			}
			return eCallResult;
		}
	}

	/**
	 * Types of sessions ids send over P2P.
	 */
	public enum SessionType
	{
		sessionTypeCall( 1)
		,sessionTypeChat( 2);

		private final int id;
		SessionType(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * Unlike the other parse methods, an unknown id falls back to a real type,
		 * sessionTypeCall, and logs an error. parse(0) also gives sessionTypeCall, since ids start
		 * at 1.
		 */
		public static SessionType parse(int id) {
			SessionType eSessionType = null;

			switch (id) {
			case  1:eSessionType = sessionTypeCall;break;
			case  2:eSessionType	= SessionType.sessionTypeChat;break;
			
			default:
				// This call uses android.util.Log, so loading this interface needs the Android
				// classes.
				Log.e("Scydo", String.format("Invalid SessionType id %d, defaulting to sessionTypeCall", id));
				eSessionType = sessionTypeCall;
				break;
			}
			return eSessionType;
		}
	}

	/**
	 * parse accepts ids 0 to 10; any other id becomes Unspecified.
	 */
	public enum SessionResult
	{
		Unspecified( 0) //General error.
		,Busy( 1)		 //The callee is busy.
		,Reject(2)
		,NoCodecFound(3) //There was no fitting codec found.
		,AcceptedOtherDevice(4) //Accepted only from one device, so other device has accepted it.
		,NoProxyData(5)		//No proxy could be found to route to.
		,ProxyReleased(6) //No problem, proxy is found, but connection lost and needs re-login.
		,UserNotFound(7) //User was not found instead of incorrect address routed.
		,ConnectionLost(8) //Connection to server has been lost.
		,Missed(9) //Time out on receiving accept or alerting from the receiving device.
		,Accepted(10); //For normal flow, when initiating an session.

		private final int id;
		SessionResult(int id) {
			this.id = id;
		}
		public int getId() {
			return id;
		}
		
		public static SessionResult parse(int id) {
			// Starts as Unspecified, and the default branch sets it too, so an unknown id never
			// gives null.
			SessionResult eSessionResult = SessionResult.Unspecified;
			switch(id) {
				case 0: eSessionResult	= SessionResult.Unspecified;break;
				case 1: eSessionResult	= SessionResult.Busy;break;
				case 2: eSessionResult	= SessionResult.Reject;break;
				case 3: eSessionResult	= SessionResult.NoCodecFound;break;
				case 4: eSessionResult	= SessionResult.AcceptedOtherDevice;break;
				case 5: eSessionResult	= SessionResult.NoProxyData;break;
				case 6: eSessionResult	= SessionResult.ProxyReleased;break;
				case 7: eSessionResult	= SessionResult.UserNotFound;break;
				case 8: eSessionResult	= SessionResult.ConnectionLost;break;
				case 9: eSessionResult	= SessionResult.Missed;break;
				case 10: eSessionResult	= SessionResult.Accepted;break;
					default:
						eSessionResult = Unspecified;
						break;
			}
			return eSessionResult;
		}
		
		/**
		 * Returns readable text rather than the constant name: Reject prints "Rejected".
		 * valueOf(toString()) therefore fails; use name() to round-trip.
		 */
		@Override
		public String toString() {
			String s = "Unspecified";
			
			// This switches on id, so a new constant needs a case here as well as in parse, or it
			// prints "Unspecified".
			switch(id) {
			case 0: s	= "Unspecified";break;
			case 1: s	= "Busy";break;
			case 2: s	= "Rejected";break;
			case 3: s	= "No codec found";break;
			case 4: s	= "Accepted at another device";break;
			case 5: s	= "No proxy data";break;
			case 6: s	= "Proxy released";break;
			case 7: s	= "User not found";break;
			case 8: s	= "Connection lost";break;
			case 9: s	= "Missed";break;
			case 10: s	= "Accepted";break;
				default:
					s = "Unspecified";
					break;
			}
			return s;
		}
	}
}
