/*
 * Trace helpers used across the application. Trace builds the text, adding the caller's class name
 * as a prefix when an object is passed. Write then sends the text to the Android log under one
 * tag, and falls back to standard output.
 */
package shared.MobileVoip;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Trace output for the whole application, at debug level under the tag "MobileVoip".
 */
public final class Debug
{
	// Set to true in debug builds only
	private static boolean m_bIsDebugging = false;

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private Debug()
	{
	}

	public static boolean IsDebugging()
	{
		return m_bIsDebugging;
	}

	public static void Trace(String sMessage)
	{
		Write(sMessage);
	}

	/**
	 * The owner's class name prefixes the text. Static callers pass the format as owner and the
	 * first argument as format, so a String owner is taken as the format.
	 */
	public static void Trace(Object owner, String sFormat, Object... args)
	{
		String sPrefix = "";
		if(owner instanceof String)
		{
			// Example: Trace("%s=%d", "n", 3) has owner "%s=%d", so the format becomes "%s=%d" and
			// the arguments become "n" and 3, writing "n=3" with no prefix.
			Object[] aoArgs = new Object[args.length + 1];
			aoArgs[0] = sFormat;
			System.arraycopy(args, 0, aoArgs, 1, args.length);
			sFormat = (String) owner;
			args = aoArgs;
		}
		else if(owner != null)
		{
			sPrefix = owner.getClass().getName() + ": ";
		}

		String sText = sFormat;
		// With no arguments the text is written as given, so a lone "%" never reaches
		// String.format.
		if(args.length > 0)
		{
			try
			{
				sText = String.format(sFormat, args);
			}
			catch (IllegalFormatException e)
			{
				// A format that does not fit its arguments is written raw rather than lost.
				sText = sFormat;
			}
		}
		Write(sPrefix + sText);
	}

	private static void Write(String sText)
	{
		try
		{
			Log.d("MobileVoip", sText);
		}
		catch (Throwable t)
		{
			// Reached off the device, where Log.d can throw; standard output keeps the trace
			// visible.
			System.out.println("MobileVoip: " + sText);
		}
	}
}
