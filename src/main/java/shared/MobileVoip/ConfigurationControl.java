/*
 * Declares the settings contract on top of IConfigurationStorage: typed general settings looked up
 * by key with a caller-supplied default, a separate boolean flag, and a Country value type.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

public interface ConfigurationControl extends IConfigurationStorage
{
	public class Country implements Comparable<Country>
	{
		public Country()
		{
		}

		public Country(String name, int iso, String prefix)
		{
			this.Name = name;
			this.Iso = iso;
			this.Prefix = prefix;
		}

		public String Name;
		public int Iso;
		public String Prefix;

		public String toString()
		{
			return Name;
		}

		/**
		 * Orders countries by Name alone, so sorting gives an alphabetical list; Name must be
		 * non-null on both sides.
		 */
		public int compareTo(Country country)
		{
			return this.Name.compareTo(country.Name);
		}
	}

	public void SetGeneralSetting(String key, String value);

	public String GetGeneralSetting(String key, String defaultValue);

	public void SetGeneralSetting(String key, boolean value);

	public boolean GetGeneralSetting(String key, boolean defaultValue);

	public int GetGeneralSetting(String key, int defaultValue);

	public boolean GetSettingScydoOnly();

	public void SetSettingScydoOnly(boolean scydoOnly);
}
