/*
 * Lets code register a receiver that is called for one broadcast action.
 */
package shared.MobileVoip;

public interface BroadcastSubscription
{
	void Add(String sAction, MobileApplicationBroadcastReceiver.IntentReceiver intentReceiver);
}
