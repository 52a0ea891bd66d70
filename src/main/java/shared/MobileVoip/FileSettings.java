/*
 * Keeps string settings in an in-memory map that mirrors a plain-text app-private file holding one
 * key, a tab and a value per line. The constructor loads the file once. Every Set, Clear or Remove
 * then rewrites the whole file from the map, and reads never touch the file.
 */
package shared.MobileVoip;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;

public  class FileSettings extends MobileSettings
{
	private java.util.HashMap<String, String> 			namedValues = new java.util.HashMap<String, String>() ;
	private Context 									context ;
	
	public FileSettings(String _preferenceName, Context ctx)
	{
		super(_preferenceName, ctx) ;
		context = ctx ;
		load() ;
	}

	//################### HERE STARTS THE FILE IMPLEMENTAITON ########################

	
	//------------------ LOAD ----------------------------
	//  crude text document parser
	//----------------------------------------------------
	private boolean load() 
	{
		FileInputStream fis = null ;
		try 
		{
			fis = context.openFileInput(preferenceName);
			if(fis!=null)
			{
				// Cleared only after the file has opened; a missing file leaves the map empty and
				// load returns false.
				namedValues.clear() ;
			
				InputStreamReader inputreader = new InputStreamReader(fis);
				BufferedReader buffreader = new BufferedReader(inputreader);
			 
				while (true)
				{
					String line = buffreader.readLine() ;
					if(line==null)
						break ;
					Debug.Trace(this, "load - line='%s'", line) ;
					String [] la = line.split("\t") ;
					// A line needs exactly one tab, so a value containing a tab, or an empty
					// value, is dropped on the next load.
					if(la.length==2)
						namedValues.put(la[0], la[1]) ;
				}
				fis.close();
				return true ;
			}
		}
		catch (java.lang.Throwable t)
		{
			Log.e("MobileVoip", t.toString());
			if(fis!=null)
				try {fis.close();} catch (IOException e) {}
		}
		return false ;						
	}
		
	//------------------ SAVE ----------------------------
	private boolean save()
	{
		FileOutputStream fos = null ;
		try
		{
			// MODE_PRIVATE truncates the file, so after each save it mirrors the whole map.
			fos = context.openFileOutput(preferenceName, Context.MODE_PRIVATE);
			if(fos!=null)
			{
				OutputStreamWriter outputStreamWriter  = new OutputStreamWriter(fos);
				java.util.Iterator<Map.Entry<String, String>> it = namedValues.entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry<String, String> pair = it.next();
					String line = pair.getKey()+"\t"+pair.getValue()+"\n" ;
					outputStreamWriter.write(line) ;
					Debug.Trace(this, "save - line='%s'", line) ;
				}
				outputStreamWriter.flush() ;
				fos.close();
				return true ;
			}
		}
		catch(java.lang.Throwable t)
		{
			Log.e("MobileVoip", t.toString());			
			if(fos!=null)
				try {fos.close();} catch (IOException e) {}
		}
		return false ;			
	}

	//----------------------------------------------------
	// INTERFACE
	//----------------------------------------------------
	@Override
	public Boolean Contains(String key) 
	{
		return namedValues.containsKey(key) ;
	}

	@Override
	public String GetString(String key, String def)
	{
		String value = namedValues.get(key) ;
		// A stored key always wins over def.
		if(value==null)
			return def ;
		return value ;
	}

	@Override
	public int GetInt(String key, int def)
	{
		// The default takes a round trip through a string; a stored non-numeric value makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(this.GetString(key, Integer.toString(def)));
	}

	@Override
	public void Set(String key, int value)
	{
		Set(key, Integer.toString(value)) ;
	}

	@Override
	public void Set(String key, String value)
	{
		namedValues.put(key, value) ;
		this.save() ;
	}

	@Override
	public Map<String, ?> GetAll()
	{
		// The live map is returned; edits made through it stay in memory until a later Set, Clear
		// or Remove saves them.
		return namedValues ;
	}

	@Override
	public void Clear()
	{
		namedValues.clear() ;
		this.save() ;
	}

	@Override
	public void Remove(String key)
	{
		namedValues.remove(key) ;
		this.save() ;
	}
}
