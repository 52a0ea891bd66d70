/*
 * Chooses the MobileSettings implementation for the device and caches one group settings object
 * per instance and group name in a static map shared by all callers.
 */
package shared.MobileVoip;

import android.content.Context;

import java.util.HashMap;

import shared.Media.PhoneSpecific;

public class MobileSettingFactory {

	private static HashMap<String, MobileSettings> groupSettings = new HashMap<String, MobileSettings>();

	/**
	 * Creates an instance of MobileSettings based on the specific phone being
	 * used: encrypted file settings on a Galaxy S, shared preferences
	 * otherwise.
	 */
	public static MobileSettings Create(String sName, Context context) {
		return PhoneSpecific.isGalaxyS() ? new EncryptedFileSettings(
				sName, context)
				: new SharedPreferenceSettings(sName, context);
	}

	public static MobileSettings GetCachedGroupSettings(String sInstance,
			String sGroup, Context context) {
		// Both parts are lower-cased and joined without a separator. So "Ab" with "c" and "a" with
		// "bc" share the key "abc", and the store name becomes "Groupabc".
		String groupName = sInstance.toLowerCase() + sGroup.toLowerCase();
		// The object is created only on first request. Later calls return the cached one and
		// ignore the context they pass.
		if (!groupSettings.containsKey(groupName)) {
			groupSettings.put(groupName, Create("Group" + groupName, context));
		}
		return groupSettings.get(groupName);
	}
}
