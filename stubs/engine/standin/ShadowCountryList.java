// Stands in for the native VoIP engine and its provider's servers under Robolectric: the engine's country
// table (GarleLin.Localization.CountryList), built from real data: names from java.util.Locale, numeric
// ISO-3166 codes from android.icu.util.Region and dialing prefixes from libphonenumber, for the regions
// that have all three.
package standin;

import GarleLin.Localization.CountryList;

import android.icu.util.Region;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CountryList.class)
public class ShadowCountryList
{
	private static int[] m_aiCodes = null;
	private static String[] m_asPrefixes;
	private static String[] m_asNames;
	private static Map<String, Integer> m_cCodeByLetters;

	private static synchronized void load()
	{
		if (m_aiCodes != null)
			return;
		List<Integer> listCodes = new ArrayList<Integer>();
		List<String> listPrefixes = new ArrayList<String>();
		List<String> listNames = new ArrayList<String>();
		m_cCodeByLetters = new HashMap<String, Integer>();
		for (String sLetters : new TreeSet<String>(PhoneNumberUtil.getInstance().getSupportedRegions()))
		{
			int iPrefix = PhoneNumberUtil.getInstance().getCountryCodeForRegion(sLetters);
			String sName = new Locale("", sLetters).getDisplayCountry();
			int iCode;
			try
			{
				iCode = Region.getInstance(sLetters).getNumericCode();
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			if (iPrefix <= 0 || iCode <= 0 || sName.isEmpty() || sName.equals(sLetters))
				continue;
			listCodes.add(iCode);
			listPrefixes.add(Integer.toString(iPrefix));
			listNames.add(sName);
			m_cCodeByLetters.put(sLetters, iCode);
		}
		m_asPrefixes = listPrefixes.toArray(new String[0]);
		m_asNames = listNames.toArray(new String[0]);
		m_aiCodes = new int[listCodes.size()];
		for (int i = 0; i < m_aiCodes.length; i++)
			m_aiCodes[i] = listCodes.get(i);
	}

	/** The numeric code of a listed country by its two letters (any case); 0 when not listed. */
	static int codeOf(String sTwoLetterCode)
	{
		load();
		Integer iCode = sTwoLetterCode == null ? null : m_cCodeByLetters.get(sTwoLetterCode.toUpperCase(Locale.ROOT));
		return iCode == null ? 0 : iCode;
	}

	@Implementation
	protected int GetCountryCount()
	{
		load();
		return m_aiCodes.length;
	}

	@Implementation
	protected int[] GetCountryCodes()
	{
		load();
		return m_aiCodes.clone();
	}

	@Implementation
	protected String[] GetCountryPrefixes()
	{
		load();
		return m_asPrefixes.clone();
	}

	@Implementation
	protected String[] GetCountryNames()
	{
		load();
		return m_asNames.clone();
	}
}
