package solredor.Scydo;

import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton built once when the class loads. It holds the countries as a sorted list plus an index
 * keyed by numeric country code.
 */
public class PhoneValidation
{
	public static final PhoneValidation instance = new PhoneValidation();
	
	private List<Country> mCountryList = null;
	private HashMap<Object,Country> mIsoCountryMap = null;
	
	private PhoneValidation()
	{
        mCountryList = new ArrayList<Country>();
		mIsoCountryMap = new HashMap<Object,Country>();
        int iCountryCount = CountryList.getInstance().GetCountryCount();
    	int[] aCountryCodes = CountryList.getInstance().GetCountryCodes();
    	String[] aCountryPrefixes = CountryList.getInstance().GetCountryPrefixes();
    	String[] aCountryNames = CountryList.getInstance().GetCountryNames();

		for(int i=0; i<iCountryCount; i++)
    	{
    		Country newCountry = new Country(aCountryNames[i],aCountryCodes[i],aCountryPrefixes[i]);

    		mCountryList.add(newCountry);
    		// A later entry with the same code replaces the earlier one in the map, but both stay
    		// in the list. int lookups autobox to Integer and so match these keys.
    		mIsoCountryMap.put(new Integer(aCountryCodes[i]), newCountry);
    	}
		
    	// Sort list
		Collections.sort(mCountryList);
	}
	
	
	public synchronized List<Country> GetCountryList()
	{
		return mCountryList;
	}


	//=================================================================
	// Misc utils
	//=================================================================
    
	public int GetIsoCode( String countryIsoLetters )
	{
		// Convert to ISO 3166 code (a number)
		return Localization.getInstance().TwoCharCodeToIso(countryIsoLetters);
	}

	/**
	 * Get prefix for a given ISO country (passed as a 2 character string). 
	 * The prefix is returned with a leading '+'.
	 * ASSUMES: ISO countrycode is valid.
	 * @param isoCountryLetters As two characters (like 'NL')
	 * @return	Prefix
	 */
	String GetPrefix(String isoCountryLetters)
	{
		return GetPrefix(GetIsoCode(isoCountryLetters));
	}

	/**
	 * Get prefix for a given ISO country (passed as a numeric ISO code). 
	 * The prefix is returned with a leading '+'.
	 * Assumes that ISO country code is valid.
	 * @param isoCode As a number
	 * @return	Prefix
	 */
	String GetPrefix(int isoCode)
	{	
		// For a code not in the map, get returns null and .Prefix throws NullPointerException.
		return "+" + mIsoCountryMap.get(isoCode).Prefix;
	}
	
	Country GetCountry(int isoCode) 
	{
		// Returns null for an unknown code.
		return mIsoCountryMap.get(isoCode);
	}

	Country GetCountry(String isoCountryLetters) 
	{
		 return mIsoCountryMap.get(GetIsoCode(isoCountryLetters));
	}

	boolean hasValidPrefix(String phoneNumber, int isoCode )
	{
		return phoneNumber.startsWith(GetPrefix(isoCode));  
	}
	
	boolean hasAnyValidPrefix(String phoneNumber)
	{
		boolean bFound = false;

		for (Country c : mCountryList)
	    {
			// Prefixes are compared with a leading '+', so a number without '+' never matches. For
			// example, "+3161..." matches prefix "31".
			if (phoneNumber.startsWith("+"+c.Prefix))
			{
				bFound = true;
				break;
			}
	    }
		
		return bFound;
	}

}
