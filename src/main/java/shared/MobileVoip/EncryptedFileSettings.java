/*
 * Keeps string settings in an in-memory map that is loaded once from a DES-encrypted app-private
 * file and rewritten in full after every Set, Clear or Remove. The cipher key and the IV both come
 * from getKeyFeed, so load and save must derive the same 8 bytes for a file to read back. If the
 * file cannot be opened or decrypted, load creates a SharedPreferenceSettings under the same name.
 * GetString and GetInt then read through to it and copy any non-default value into the encrypted
 * map.
 */
package shared.MobileVoip;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public  class EncryptedFileSettings extends MobileSettings
{
	/**
	 * Set only by a failed load; while non-null, reads that miss the map fall back to shared
	 * preferences.
	 */
	private SharedPreferenceSettings  					mSharedPrefSettings = null ;	
	private java.util.HashMap<String, String> 			namedValues = new java.util.HashMap<String, String>() ;
	private Context 									context ;

	public EncryptedFileSettings(String _preferenceName, Context ctx)
	{
		super(_preferenceName, ctx) ;
		context = ctx ;
		load() ;
	}

	//################### HERE STARTS THE FILE IMPLEMENTAITON ########################

	// 8 bytes derived from the hashes of the device id and the package name
	private byte[] getKeyFeed()
	{
	    TelephonyManager tm    = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    String deviceId        = tm.getDeviceId() ;
	    if(deviceId==null)
	    	deviceId = "hfuifeihfueihfehfeish" ;
	    String packageName     = context.getPackageName() ;
	    if(packageName ==null)
	    	packageName = "jce777483jfjeoif" ;
	    // The device-id hash fills bit 31 and up and the package hash fills the low bits, so both
	    // feed the key; hashes of 1 and 2 give 0x80000002.
	    long hashId = Math.abs((long)deviceId.hashCode()) << 31 |
	    			  Math.abs(packageName.hashCode()) ;

		byte[] kf = new byte[8] ;
		for(int i=0; i<8; i++)
		{
			// Bytes are taken low byte first: for 0x80000002, kf[0] is 0x02, kf[3] is 0x80 and the
			// rest are 0.
			kf[i] = (byte)(hashId >> (i*8)) ;
		}
		return kf ;
	}
	
	private SecretKey getSecretKey()
	{
    	// Build the DES key from the key feed
    	SecretKey key ;
        try {
    		// Any failure below leaves key null, which makes load and save return false without
    		// touching the file.
    		DESKeySpec ks = new DESKeySpec(getKeyFeed());
    		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
    		key = skf.generateSecret(ks);
		} catch (NoSuchAlgorithmException e) {
			key = null ;
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			key = null ;
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			key = null ;
			e.printStackTrace();
		}
        return key ;
	}
	
	//------------------ LOAD ----------------------------
	//  crude text document parser
	//----------------------------------------------------
	private boolean load() 
	{
		SecretKey key = getSecretKey() ;
		// Returning here skips creating the fallback, so GetString then serves only defaults.
		if(key==null)
			return false ;
		try 
		{
			FileInputStream fis = context.openFileInput(preferenceName);		
			namedValues.clear() ;
		
			Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");
			// The key feed doubles as the IV, exactly as in save; a different device id or package
			// name gives bytes that do not decrypt the stored text.
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(getKeyFeed()));
			CipherInputStream cis = new CipherInputStream(fis, c);		
			
			InputStreamReader isr = new InputStreamReader(cis);
			BufferedReader buffreader = new BufferedReader(isr);
		 
			while (true)
			{
				String line = buffreader.readLine() ;
				if(line==null)
					break ;
				Debug.Trace(this, "load - line='%s'", line) ;
				String [] la = line.split("\t") ;
				// Only lines holding exactly one key and one value load: "a\tb" loads, "a\t"
				// splits to one part because trailing empty strings are dropped, and "a\tb\tc"
				// gives three parts.
				if(la.length==2)
					namedValues.put(la[0], la[1]) ;
			}
			cis.close();
			return true ;
		}
		catch (java.lang.Throwable t)
		{
			Log.e("MobileVoip", t.toString());
			// Any failure, including a missing file, routes later reads to shared preferences with
			// the same name.
			mSharedPrefSettings = new SharedPreferenceSettings(this.preferenceName, this.context) ;
		}
		return false ;						
	}
		
	//------------------ SAVE ----------------------------
	private boolean save()
	{
		SecretKey key = getSecretKey() ;
		if(key==null)
			return false ;

		try
		{
			Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(getKeyFeed()));		

			// MODE_PRIVATE truncates the file, so after each save it holds exactly the current
			// map.
			CipherOutputStream cos = new CipherOutputStream(context.openFileOutput(preferenceName, Context.MODE_PRIVATE), c) ;			
			OutputStreamWriter outputStreamWriter  = new OutputStreamWriter(cos);
			java.util.Iterator<Map.Entry<String, String>> it = namedValues.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, String> pair = it.next();
				String line = pair.getKey()+"\t"+pair.getValue()+"\n" ;
				outputStreamWriter.write(line) ;
				Debug.Trace(this, "save - line='%s'", line) ;
			}
			outputStreamWriter.flush() ;
			// Closing the cipher stream finishes the cipher and closes the file stream beneath it.
			cos.close();
			return false ;
		}
		catch(java.lang.Throwable t)
		{
			Log.e("MobileVoip", t.toString());			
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
		if(value==null)
		{
			if(mSharedPrefSettings!=null)
			{
				value = mSharedPrefSettings.GetString(key, def) ;
				// A value that differs from the default is copied into the encrypted file through
				// Set, so the next lookup hits the map.
				if(value.compareTo(def)!=0)
					Set(key, value) ;
			}
			else
				value = def ;
		}
		return value ;
	}

	@Override
	public int GetInt(String key, int def)
	{
		int iRetVal = Integer.parseInt(this.GetString(key, Integer.toString(def)));
		// A result equal to def gets a second lookup through the fallback's GetInt, and a
		// different value is stored the same way.
		if(iRetVal==def && mSharedPrefSettings!=null)
		{
			iRetVal = mSharedPrefSettings.GetInt(key, def) ;
			if(iRetVal!=def)
				Set(key, iRetVal) ;
		}
		return iRetVal ;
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
		// The live map is returned, so changes made through it are not written to the file until
		// the next Set, Clear or Remove.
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
