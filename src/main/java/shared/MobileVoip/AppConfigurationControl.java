/*
 * Backs the configuration-storage callbacks with three persistent setting groups (account,
 * proxies, general) plus one well-known address group per server name. Each read or write uses
 * plain access when the key array is empty and key-based access otherwise. The constructor also
 * builds a sorted country list and a map from numeric country code to country from the shared
 * country tables, and the prefix and lookup helpers query these. Storing a user account also hands
 * it to the user control, so SetDependencies must be called before that. The device number is
 * resolved once and then cached.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

public class AppConfigurationControl implements ConfigurationControl {
	private static final String SETTING_SCYDO_ONLY = "ScydoOnly";

	private UserControl mUserControl;
	
	private Context mContext;
	
	private TelephonyManager telephonyManager = null;
	/**
	 * Null until IConfigurationStorageGetUniqueNr first resolves it; afterwards every call returns
	 * this cached value.
	 */
	private String sDeviceUniqueNr = null;
	
	private IConfigurationStorage.ApplicationType mApplicationType;
	private IConfigurationStorage.Platform	mPlatform;
	private String						mApplicationDescription;
	
	private MobileSettings		settingsUserAccount;
	private MobileSettings		settingsProxyAddresses;
	private MobileSettings		settingsConfigGeneral;

	/**
	 * Each server name gets its own cached setting group under the shared well-known group name.
	 */
	private MobileSettings getWellKnownServerSetting(String sName) {
		return MobileSettingFactory.GetCachedGroupSettings("MobileVoipWellKnowns", sName, mContext);
	}

	private List<Country> mCountryList = null;
	/**
	 * Keys are boxed Integer codes, so lookups pass an int that autoboxes to an equal Integer.
	 */
	private HashMap<Object, Country> mIsoCountryMap = null;
	
	public AppConfigurationControl(Context context, IConfigurationStorage.ApplicationType applicationType, IConfigurationStorage.Platform platform, String applicationDescription) {
		mContext = context;
		mApplicationType = applicationType;
		mPlatform = platform;
		mApplicationDescription = applicationDescription;

		settingsUserAccount = MobileSettingFactory.Create("MobileVoipAccount", mContext);
		settingsProxyAddresses = MobileSettingFactory.Create("MobileVoipProxies", mContext);
		settingsConfigGeneral = MobileSettingFactory.Create("MobileVoipVCCB", mContext);
		
		
		mCountryList = new ArrayList<Country>();
    	mIsoCountryMap = new HashMap<Object, Country>();
    	
		int numberOfCountries = CountryList.getInstance().GetCountryCount();
		int countryCodes[] = CountryList.getInstance().GetCountryCodes();
		String countryPrefixes[] = CountryList.getInstance().GetCountryPrefixes();
		String countryNames[] = CountryList.getInstance().GetCountryNames();
    	
		// Reads index i from each of the four arrays, so each must hold at least numberOfCountries
		// entries.
		for (int i = 0; i < numberOfCountries; i++) {
			Country c = new Country(countryNames[i], countryCodes[i], countryPrefixes[i]);
			mCountryList.add(c);
			mIsoCountryMap.put(new Integer(countryCodes[i]), c);
		}
		
		// Sorts by Country's own ordering; the map holds the same objects and is unaffected.
		Collections.sort(mCountryList);
	}
	
	/**
	 * Must run before IConfigurationStorageStoreUserAccount, which dereferences mUserControl
	 * without a check.
	 */
	public void SetDependencies(UserControl userControl) {
		mUserControl = userControl;
	}
	
	@Override public int IConfigurationStorageGetMsTimestamp() {
		// The cast keeps only the low 32 bits of the epoch milliseconds, so the value wraps about
		// every 49.7 days and can be negative; only differences over short spans are meaningful.
		return (int)new Date().getTime();
	}

	@Override public IConfigurationStorage.Language IConfigurationStorageGetLanguage() {
		return IConfigurationStorage.Language.EN;
	}
	
	@Override public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo) {
		cApplicationInfo.eApplicationType = mApplicationType;
		cApplicationInfo.ePlatform = mPlatform;
		cApplicationInfo.sApplicationDescription = mApplicationDescription;	
    	// These defaults give 1.0.0 if the package lookup fails; a version name of 2.5.13 yields
    	// major 2 and minor 5, and build always stays 0.
    	cApplicationInfo.iBuild = 0;
    	cApplicationInfo.iMinor = 0;
    	cApplicationInfo.iMajor = 1;
    	
    	try {
			PackageInfo p = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	    	
			String sVersion = p.versionName;
	
			StringTokenizer st = new StringTokenizer(sVersion, "."); 
			
			int iCnt = 0;
			while (st.hasMoreTokens()) {
				switch (iCnt) {
				case 0:
					// A non-numeric part throws NumberFormatException, which the catch below does
					// not cover.
					cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
					break;
				case 1:
					cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
					break;
				default:
					// skip remaining version parts
					st.nextToken();
					break;
				}
				
				iCnt++;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the key is absent this returns false and leaves sValue untouched.
	 */
	@Override public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) {
		Debug.Trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);

		boolean	bReturn = false;

		if (settingsConfigGeneral.Contains(cSetting.sKey)) {
			bReturn = true;

			if (barrEncryptionKey.length == 0) {
				cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
			}
			else
			{
				cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);
			}
		}

		return bReturn;
	}

	@Override public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) {
		// A value stored under a key stays out of the trace.
		Debug.Trace(this, "IConfigurationStorageSettingSet - cSetting.sKey=%s, cSetting.sValue=%s", cSetting.sKey, barrEncryptionKey.length == 0 ? cSetting.sValue : "(encrypted)");
		
		if (barrEncryptionKey.length == 0) {
			settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
		}
		else
		{
			settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
		}
	}
	
	@Override public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr) {
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr");

		// Resolution order: telephony device id, then a UUID stored earlier, then a freshly
		// generated UUID that is persisted so later runs reuse it.
		if (sDeviceUniqueNr == null)
		{
			String sUniqueNr = null;
			
			try {
				if (telephonyManager == null)
					telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null)
					sUniqueNr = telephonyManager.getDeviceId();
			} catch (Throwable e) {
				Log.e("MobileVoip", e.toString());
			}
	
			if (sUniqueNr != null) {
				sDeviceUniqueNr = sUniqueNr;
			} else if (settingsUserAccount.Contains("UUID")) {
				sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
			} else {
				try {
					sDeviceUniqueNr = GenerateUUIDString();
					settingsUserAccount.Set("UUID", sDeviceUniqueNr);
				} catch (Throwable th) {
					Log.e("MobileVoip", th.toString());
					// This is the only path that returns false, and cUniqueNr is left unset.
					return false;
				}
			}
		}

		cUniqueNr.sNumber = sDeviceUniqueNr;
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
		
		return true;
	}
	
	private String GenerateUUIDString() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns false unless both usr and pwd exist; unlike the other methods, a null key array is
	 * accepted and treated as no key.
	 */
	@Override public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount cAccount) {
		Debug.Trace(this, "IConfigurationStorageGetUserAccount");

		boolean bReturn = true;

		if (settingsUserAccount.Contains("usr") && settingsUserAccount.Contains("pwd")) {
			bReturn = true;
			
			if (barrEncryptionKey == null || barrEncryptionKey.length == 0) {
				cAccount.sUserName = settingsUserAccount.GetString("usr");
				cAccount.sPassword = settingsUserAccount.GetString("pwd");
			} else {
				cAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");
				cAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
			}
		} else bReturn = false;
		
		return bReturn;
	}

	@Override public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount cAccount) {
		Debug.Trace(this, "IConfigurationStorageStoreUserAccount - cAccount.sUserName=%s", cAccount.sUserName);

		if (barrEncryptionKey.length == 0) {
			settingsUserAccount.Set("usr", cAccount.sUserName);
			settingsUserAccount.Set("pwd", cAccount.sPassword);
		} else {
			settingsUserAccount.Set(barrEncryptionKey, "usr", cAccount.sUserName);
			settingsUserAccount.Set(barrEncryptionKey, "pwd", cAccount.sPassword);
		}
		
		// After the account is persisted it is also made current in the user control.
		IUserAccount.UserAccountInfo aui = new IUserAccount.UserAccountInfo();
		aui.sUserName = cAccount.sUserName;
		aui.sPassword = cAccount.sPassword;
		mUserControl.SetCurrentAccountInfo(aui);
		
		return true;
	}
	
	@Override public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<IConfigurationStorage.CProxyAddress> listProxyAddress) {
		Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray");

		// Walks the list cursor, adding one address per entry that has all three fields; the first
		// entry missing any of them ends the walk. It returns true even when nothing was added.
		MobileSettings.List listProxies = settingsProxyAddresses.GetList();
		while (listProxies.Contains("prt") && listProxies.Contains("ip") && listProxies.Contains("ssl"))
		{
			IConfigurationStorage.CProxyAddress pA = new IConfigurationStorage.CProxyAddress();
			
			if (barrEncryptionKey.length == 0) {
				pA.iPortNr = listProxies.GetInt("prt");
				pA.sIpAddress = listProxies.GetString("ip");
				pA.sSslServiceName = listProxies.GetString("ssl");
			} else {
				pA.iPortNr = listProxies.GetInt(barrEncryptionKey, "prt");
				pA.sIpAddress = listProxies.GetString(barrEncryptionKey, "ip");
				pA.sSslServiceName = listProxies.GetString(barrEncryptionKey, "ssl");
			}
			
			listProxyAddress.add(pA);
			listProxies.Next();
		}

		return true;
	}
	
	@Override public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, IConfigurationStorage.CProxyAddress[] acProxyAddress) {
		Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray");

		MobileSettings.List listProxies;
		
		listProxies = settingsProxyAddresses.GetList();
		// Existing entries are cleared first, then each proxy's three fields are set at the cursor
		// before Next advances it.
		listProxies.Clear();		
		
		for (IConfigurationStorage.CProxyAddress proxy : acProxyAddress) {
			if (barrEncryptionKey.length == 0) {
				listProxies.Set("prt", proxy.iPortNr);
				listProxies.Set("ip", proxy.sIpAddress);
				listProxies.Set("ssl", proxy.sSslServiceName);
			} else {
				listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
				listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
				listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
			}
			listProxies.Next();
		}
	}
	
	@Override public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName,	List<IConfigurationStorage.CWellKnownAddress> listWellKnownAddress) {
		Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");

		MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
		// Same cursor walk as the proxy list, but an entry needs only port and address.
		while (listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip")) {
			IConfigurationStorage.CWellKnownAddress pA = new IConfigurationStorage.CWellKnownAddress();
			
			if (barrEncryptionKey.length == 0) {
				pA.iPortNr = listWellKnowns.GetInt("prt");
				pA.sIpAddress = listWellKnowns.GetString("ip");
			} else {
				pA.iPortNr = listWellKnowns.GetInt(barrEncryptionKey, "prt");
				pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
			}
			
			listWellKnownAddress.add(pA);
			listWellKnowns.Next();
		}

		return true;
	}
	
	@Override public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName,	IConfigurationStorage.CWellKnownAddress[] acWellKnownAddress) {
		Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");

		MobileSettings.List listWellKnowns;
		listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
		listWellKnowns.Clear();	
		for (IConfigurationStorage.CWellKnownAddress addr : acWellKnownAddress) {
			if (barrEncryptionKey.length == 0) {
				listWellKnowns.Set("prt", addr.iPortNr);
				listWellKnowns.Set("ip", addr.sIpAddress);
			} else {
				listWellKnowns.Set(barrEncryptionKey, "prt", addr.iPortNr);
				listWellKnowns.Set(barrEncryptionKey, "ip", addr.sIpAddress);
			}
			listWellKnowns.Next();
		}
	}
	
	@Override public void SetGeneralSetting(String sKey, String sValue) {
		if (settingsConfigGeneral != null) settingsConfigGeneral.Set(sKey, sValue);
	}
	
	@Override public String GetGeneralSetting(String sKey, String sDefaultValue) {
		String sReturn = sDefaultValue;
		
		if (settingsConfigGeneral != null) {
			String sVal = settingsConfigGeneral.GetString(sKey, sDefaultValue);
			// A null from the store is replaced by the default.
			if (sVal == null) sVal = sDefaultValue;
			sReturn = sVal;
		}
		
		return sReturn;
	}
	
	@Override public int GetGeneralSetting(String sKey, int iDefaultValue) {
		int iReturn = iDefaultValue;
		
		if (settingsConfigGeneral != null) iReturn = settingsConfigGeneral.GetInt(sKey, iDefaultValue);
		
		return iReturn;
	}
	
	@Override public void SetGeneralSetting(String sKey, boolean bValue) {
		// Booleans are stored as int 1 or 0 because the getter reads them back through GetInt.
		int i = 0;
		if (bValue) i = 1;
		if (settingsConfigGeneral != null) settingsConfigGeneral.Set(sKey, i);
	}
	
	@Override public boolean GetGeneralSetting(String sKey, boolean bDefaultValue) {
		boolean	bReturn = bDefaultValue;

		if (settingsConfigGeneral != null) {
			// -1 marks an absent value, so a stored -1 also yields the default; any other value
			// except 1, including 0, reads as false.
			int i = settingsConfigGeneral.GetInt(sKey, -1);
			if (i == -1) bReturn = bDefaultValue;
			else bReturn = (i == 1);
		}

		return bReturn;
	}	
	
	@Override public void SetSettingScydoOnly(boolean bValue) {
		// Goes through the boolean path, so it is stored as 1 or 0 under this key and defaults to
		// false on read.
		SetGeneralSetting(SETTING_SCYDO_ONLY, bValue);
	}

	@Override public boolean GetSettingScydoOnly() {
		return GetGeneralSetting(SETTING_SCYDO_ONLY, false);
	}
	
	
	/**
	 * Returns the live list, not a copy; the lock covers only this return, not callers that later
	 * iterate or modify it.
	 */
	public synchronized List<ConfigurationControl.Country> GetCountryList() {
		return mCountryList;
	}
	public int GetIsoCode(String countryIsoLetters) {
		return Localization.getInstance().TwoCharCodeToIso(countryIsoLetters);
	}
	String GetPrefix(String isoCountryLetters) {
		int isoCode = GetIsoCode(isoCountryLetters);
		return GetPrefix(isoCode);
	}
	String GetPrefix(int isoCode) {
		Country c = mIsoCountryMap.get(isoCode);
		// An unknown code leaves c null and throws NullPointerException here; a country with
		// prefix 44 yields +44.
		return "+" + c.Prefix;
	}
	Country GetCountry(int isoCode) {
		// Returns null for an unknown code.
		return mIsoCountryMap.get(isoCode);
	}
	Country GetCountry(String isoCountryLetters) {
		int isoCode = GetIsoCode(isoCountryLetters);
		return mIsoCountryMap.get(isoCode);
	}

	boolean hasValidPrefix(String phoneNumber, int isoCode) {
		String prefix = GetPrefix(isoCode);
		// A plain startsWith test, so the number must already carry the leading plus.
		return phoneNumber.startsWith(prefix);
	}
	
	/**
	 * Stops at the first country whose plus-prefix starts the number; no match, or an empty list,
	 * gives false.
	 */
	boolean hasAnyValidPrefix(String phoneNumber) {
		for (Country country : mCountryList) {
			if (phoneNumber.startsWith("+" + country.Prefix)) return true;
		}
		return false;
	}

}
