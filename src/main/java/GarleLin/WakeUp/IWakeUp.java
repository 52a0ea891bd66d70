/*
 * One callback the engine uses to fetch the push registration id, written into a holder object it
 * passes in.
 */
package GarleLin.WakeUp;

/**
 * Gives the push registration id the engine's server uses to wake the device.
 */
public interface IWakeUp {
	/**
	 * Returns true when the id is known now and set in wakeUpId.
	 */
	public boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpId);

	public static class WakeUpIdentifier {
		public String sRegistrationId;
	}
}
