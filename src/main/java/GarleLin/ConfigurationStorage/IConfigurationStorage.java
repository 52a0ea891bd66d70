package GarleLin.ConfigurationStorage;

import java.util.List;

/**
 * Load and Get methods return results through the object or List passed in, and report through the
 * boolean whether anything was found.
 */
public interface IConfigurationStorage {
	/**
	 * Miliseconds sinds a certain time the timer is started. Clock must be steady.
	 * 
	 * @return Unique, steady and incremential (global) ms count.
	 */
	public int IConfigurationStorageGetMsTimestamp();

	/**
	 * Get the account to use for the user.
	 * 
	 * @param abKey
	 *          Key to identifiy the stored info in cconfigurationstorage. Can be used for storing in android preference because a byte[] is not supported in
	 *          preferences.
	 * @param cAccount
	 * @return True if we got a usable combination of a username and the corresponding password. False if we have no proper setting (did not login, username/password
	 *         became obsolete).
	 */
	public boolean IConfigurationStorageGetUserAccount(byte[] abKey, CAccount cAccount);

	/**
	 * getId returns the explicit id, not the ordinal. These ids are not consecutive (1, 2, 100),
	 * so ordinal() cannot stand in for them.
	 */
	public enum ApplicationType {
		SolredorDialer(1), ViberClone(2), ScydoTest(100);
		private final int id;

		ApplicationType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Here the ids happen to equal the ordinals, but getId is still the value to use.
	 */
	public enum Language {
		NL(0), EN(1);
		private final int id;

		Language(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Ids run 0 to 2. Use getId rather than the ordinal so reordering the constants does not
	 * change them.
	 */
	public enum Platform {
		platformTest(0), platformIphone(1), platformAndroid(2);

		private final int id;

		Platform(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/**
	 * Returns information about the application running. This can be used for platform variants (e.g. branded black label product, or alternate Ui skin) or for
	 * identification.
	 * 
	 * @param cApplicationInfo
	 *          contains description of the application.
	 */
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo);

	public Language IConfigurationStorageGetLanguage();

	/**
	 * Generate a value which is unique for the device.
	 * 
	 * @param cUniqueNr
	 *          Output of unique nr.
	 * @return true if a unique number is present and check passed, otherwise false.
	 */
	public boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr);

	/**
	 * Stores the account for the user. This is also called when there is no account data.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param cAccount
	 */
	public boolean IConfigurationStorageStoreUserAccount(byte[] sIdPhoneHash, CAccount cAccount);

	/**
	 * Load the proxy ip address. The current proxy ip address object is given as an output param.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param cProxyAddress
	 *          The locally stored proxy ipaddress and port nr.
	 * @return true if we have an address stored
	 */
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] sIdPhoneHash, List<CProxyAddress> cProxyAddress);

	/**
	 * Store the proxy ip address or clear it.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param cProxyAddress
	 *          The address of the proxy to be stored. Array may be null, if null, clear the array in the storage.
	 */
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] sIdPhoneHash, CProxyAddress[] cProxyAddress);

	/**
	 * toString calls toString on eApplicationType and ePlatform, so both must be set first or it
	 * throws NullPointerException.
	 */
	public static class CApplicationInfo {
		public String sApplicationDescription;
		public int iMajor;
		public int iMinor;
		public int iBuild;
		public Platform ePlatform;
		public ApplicationType eApplicationType;

		@Override
		public String toString() {
			return String.format("eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationDescription{%s}", eApplicationType.toString(),
					ePlatform.toString(), iMajor, iMinor, iBuild, sApplicationDescription);
		}
	};

	/**
	 * Works as an output holder for IConfigurationStorageGetUserAccount and as input to
	 * IConfigurationStorageStoreUserAccount. The fields are public so the callee can fill them.
	 */
	public static class CAccount {
		public String sUserName;
		public String sPassword;
	};

	/**
	 * The information returned for the Proxy ip address, which is locally stored.
	 */
	public static class CProxyAddress {
		public String sIpAddress;
		public int iPortNr;
		public String sSslServiceName;
	}
	
	/**
	 * The information returned for a wellknown ip address, which is locally stored.
	 */
	public static class CWellKnownAddress {
		public String sIpAddress;
		public int iPortNr;
	}

	/**
	 * Used in and out: sKey selects the entry, and sValue is written on set and filled in on get.
	 */
	public static class CSetting {
		public String sKey;
		public String sValue;
	};

	/**
	 * Output holder: the unique number comes back in sNumber, because a String argument cannot be
	 * reassigned by the callee.
	 */
	public static class CUniqueNr {
		public String sNumber;
	};

	/**
	 * Stores a single value to persistent store.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param cSetting
	 */
	public void IConfigurationStorageSettingSet(byte[] sIdPhoneHash, CSetting cSetting);

	/**
	 * Retrieves an individual stored value.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param cSetting
	 * @return true if a value was found for this key, otherwise false.
	 */
	public boolean IConfigurationStorageSettingGet(byte[] sIdPhoneHash, CSetting cSetting);

	/**
	 * Store the known Ip Address array. This is a list of known ip addresses and portnumbers.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param wellKnownAddressArray
	 *          Known address array. When null, then the array is cleared.
	 */
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] sIdPhoneHash, String sProtocol,
			CWellKnownAddress[] wellKnownAddressArray);

	/**
	 * Load the known ip address array.
	 * 
	 * @param sIdPhoneHash
	 *          UI way to identified the phone.
	 * @param out_wellKnownAddressArray
	 * @return True if we have an stored version of the cache.
	 */
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] sIdPhoneHash, String sProtocol,
			List<CWellKnownAddress> out_wellKnownAddressArray);

}
