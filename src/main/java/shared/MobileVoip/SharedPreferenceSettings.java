/*
 * Stores MobileSettings values in one private SharedPreferences file named after the settings.
 * Ints are kept as decimal strings and parsed back on read. Each write, clear or remove is
 * committed on the calling thread.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Settings kept in the application's shared preferences. Every value is stored as a string, as
 * FileSettings does, and every change is committed at once.
 */
public class SharedPreferenceSettings extends MobileSettings
{
	private SharedPreferences mPreferences;

	public SharedPreferenceSettings(String sName, Context context)
	{
		super(sName, context);
		mPreferences = context.getSharedPreferences(sName, Context.MODE_PRIVATE);
	}

	@Override
	public Boolean Contains(String key)
	{
		return mPreferences.contains(key);
	}

	@Override
	public String GetString(String key, String def)
	{
		return mPreferences.getString(key, def);
	}

	@Override
	public int GetInt(String key, int def)
	{
		// A missing key yields def as text, so 5 goes to "5" and back to 5; a stored value that is
		// not a decimal integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(this.GetString(key, Integer.toString(def)));
	}

	@Override
	public void Set(String key, int value)
	{
		Set(key, Integer.toString(value));
	}

	@Override
	public void Set(String key, String value)
	{
		// commit writes to storage before returning, unlike apply; its boolean result is dropped.
		mPreferences.edit().putString(key, value).commit();
	}

	@Override
	public Map<String, ?> GetAll()
	{
		return mPreferences.getAll();
	}

	@Override
	public void Clear()
	{
		mPreferences.edit().clear().commit();
	}

	@Override
	public void Remove(String key)
	{
		mPreferences.edit().remove(key).commit();
	}
}
