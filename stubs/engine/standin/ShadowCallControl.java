// Stands in for the native VoIP engine and its provider's servers under Robolectric: calls to phone
// numbers, billed from the signed-in user's credit.
package standin;

import GarleLin.CallControl.CallControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CallControl.class)
public class ShadowCallControl
{
	@Implementation
	protected int StartCall(int[] aiSystemReference, String sBNummer, int iCodecFilter)
	{
		if (Engine.signedIn() == null)
			return Engine.NOT_LOGGED_ON;
		int iRef = Engine.nextRef();
		aiSystemReference[0] = iRef;
		Engine.post(() -> Engine.callOut(iRef, sBNummer));
		return 0;
	}

	@Implementation
	protected int EndCall(int iCallId)
	{
		Engine.post(() -> Engine.hangUp(iCallId));
		return 0;
	}

	@Implementation
	protected int SendDtmf(int iCallId, String sDtmf)
	{
		System.out.println("[stand-in] DTMF " + sDtmf + " on call " + iCallId);
		Engine.post(() -> Engine.dtmf(iCallId, sDtmf));
		return 0;
	}
}
