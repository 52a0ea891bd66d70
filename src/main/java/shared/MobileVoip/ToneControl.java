/*
 * Start and stop pairs for each call tone: incoming ringtone, outgoing ringing, busy, end and
 * error.
 */
package shared.MobileVoip;

public interface ToneControl
{
	void StartIncomingRingtone();
	void StopIncomingRingtone();
	void StartOutgoingRingingTone();
	void StopOutgoingRingingTone();
	void StartBusyTone();
	void StopBusyTone();
	void StartEndTone();
	void StopEndTone();
	void StartErrorTone();
	void StopErrorTone();
}
