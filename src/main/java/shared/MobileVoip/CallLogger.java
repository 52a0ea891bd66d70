/*
 * Interface that records one call, with caller details, cost and duration in seconds, in the
 * device call log.
 */
package shared.MobileVoip;

import java.util.Date;

/**
 * Writes a call to the phone's call log; callType is 1 incoming, 2 outgoing or 3 missed.
 */
public interface CallLogger
{
	boolean InsertCallLogCall(Date callDate, int callType, String sipUsername, String callerPhoneNumber, String callerName, Long cost, Long durationSecs);
}
