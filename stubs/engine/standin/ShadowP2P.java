// Stands in for the native VoIP engine and its provider's servers under Robolectric: free calls
// between users of the service.
package standin;

import GarleLin.P2P.IP2P.CallResult;
import GarleLin.P2P.IP2P.SessionResult;
import GarleLin.P2P.P2P;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each session request hands its work to Engine.post and returns 0; only StartCallSession can
 * fail, with Engine.NOT_LOGGED_ON when no one is signed in, and otherwise it writes its new
 * reference into aiSessionRef[0].
 */
@Implements(P2P.class)
public class ShadowP2P
{
	@Implementation
	protected int StartCallSession(int[] aiSessionRef, String sBNumber, String sInformation)
	{
		if (Engine.signedIn() == null)
			return Engine.NOT_LOGGED_ON;
		int iRef = Engine.nextRef();
		aiSessionRef[0] = iRef;
		Engine.post(() -> Engine.sessionOut(iRef, sBNumber));
		return 0;
	}

	@Implementation
	protected int EndSession(int iSessionRef, String sInformation)
	{
		Engine.post(() -> Engine.sessionEnded(iSessionRef, Engine.localEndResult()));
		return 0;
	}

	@Implementation
	protected int EndSession(int iSessionRef, int eCallResult, String sInformation)
	{
		Engine.post(() -> Engine.sessionEnded(iSessionRef, eCallResult == CallResult.callResultBusy.getId() ? SessionResult.Busy : Engine.localEndResult()));
		return 0;
	}

	@Implementation
	protected int AcceptSession(int iSessionRef, String sInformation)
	{
		Engine.post(() -> Engine.sessionAccepted(iSessionRef));
		return 0;
	}

	@Implementation
	protected int RejectSession(int iSessionRef, String sInformation)
	{
		Engine.post(() -> Engine.sessionEnded(iSessionRef, SessionResult.Reject));
		return 0;
	}
}
