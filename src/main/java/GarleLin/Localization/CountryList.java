/*
 * A single object whose native getters return the engine's country table as three parallel arrays;
 * index i in each array describes the same country.
 */
package GarleLin.Localization;

/**
 * The countries the engine knows. The arrays are parallel: numeric ISO-3166 codes (never 0),
 * dialing prefixes without '+', and names.
 */
public class CountryList {
	private static CountryList m_cInstance = null;

	private CountryList() {
	}

	public static CountryList getInstance() {
		if (m_cInstance == null)
			m_cInstance = new CountryList();

		return m_cInstance;
	}

	public native int GetCountryCount();

	/**
	 * These are the values Localization.TwoCharCodeToIso returns for known codes.
	 */
	public native int[] GetCountryCodes();

	public native String[] GetCountryPrefixes();

	public native String[] GetCountryNames();
}
