/*
 * A single object holding one native lookup that turns a two-letter country code into the numeric
 * code CountryList uses.
 */
package GarleLin.Localization;

public class Localization {
	private static Localization m_cInstance = null;

	private Localization() {
	}

	public static Localization getInstance() {
		if (m_cInstance == null)
			m_cInstance = new Localization();

		return m_cInstance;
	}

	/**
	 * Maps a two-letter country code, such as the lower-case SIM country, to its numeric ISO-3166
	 * code as used in CountryList; 0 when unknown.
	 */
	public native int TwoCharCodeToIso(String sTwoLetterCode);
}
