/*
 * Reports a charge query's outcome by system reference: the setup charge, tariff and tariff
 * interval on success, and only the reference on failure.
 */
package GarleLin.Charge;

/**
 * Charge information from the engine. Charges are in 1/1,000,000 of the currency unit.
 */
public interface ICharge {
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

	public void IChargeInfoFailed(int iSystemReference);
}
