package GarleLin.CallControl;

/**
 * Each event is keyed by iCallId, the same id EndCall and SendDtmf take. Charge example: iCharge
 * 5000, iDuration 60 and iAmountOfUnits 1 means five eurocents per 60-second unit.
 */
public interface ICallControl {
	/**
	 * Indicates that a response on the INVITE has been received. The party is ringing now.
	 * 
	 * @param iCallId
	 */
	public void Ringing(int iCallId);

	/**
	 * Indicates that a successfull connection has been made. The person who was called has accepted the call and is connected.
	 * 
	 * @param iCallId
	 */
	public void Connected(int iCallId);

	/**
	 * Event send when the call has ended. The reason indicates why the call has ended.
	 * 
	 */
	public void End(int iCallId, int iReason);

	/**
	 * This event indicates the charge has been increaded. The charge is given in 1/1000th Eurocents (Millieuro).
	 * 
	 * @param iCallId
	 * @param iCharge
	 *          Current charge in 1/1000th cents (Millieuro), 500 Millieuro = half a eurocent
	 * @param iDuration
	 *          The iCharge is giving for this duration in seconds.
	 * @param iAmountOfUnits
	 *          The amount of units iCharge and iDuration is applying to. E.g. a charge per minute is the charge for 1 minute (duration=1 unit=minute)
	 */
	public void Charge(int iCallId, long iCharge, long iDuration, int iAmountOfUnits);
	
	/**
	 * Total Charge for this call.
	 * @param iCallId
	 * @param iTotalCharge charge in 1/1000th Eurocents (Millieuro)
	 * @param iTotalUnits amount of units for this charge e.g. total minutes
	 */
	public void TotalCharge(int iCallId, long iTotalCharge, int iTotalUnits);
}
