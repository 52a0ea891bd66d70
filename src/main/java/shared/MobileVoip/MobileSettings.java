/*
 * Stores settings as strings and ints through storage that subclasses supply, and adds an
 * encrypted layer on top of it. A caller's byte key is hashed with MD5, and the first 8 bytes of
 * that hash become a DES key. The encrypt and decrypt ciphers for each key are cached by the key's
 * contents. Encrypted values, numbers included, are stored as Base64 text through the abstract
 * Set(String, String). The nested List class lays out indexed records under keys of the form
 * "[index]name", using a cursor that callers move with Next and Previous.
 */
package shared.MobileVoip;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public abstract class MobileSettings 
{
	/**
	 * Protected so subclasses can use it; in the code shown it only appears in the Set trace
	 * output.
	 */
	protected String preferenceName;
	
	//Cipher variables
    private MessageDigest md5 = null;
	/**
	 * Keyed by EncryptionKey, which compares array contents, so two distinct arrays holding the
	 * same bytes share one cipher pair.
	 */
	private Map<EncryptionKey, Ciphers> keyCiphers = new HashMap<EncryptionKey, Ciphers>();

	public MobileSettings(String preferenceName, Context context)
	{
		// If MD5 is unavailable, the exception is only traced and md5 stays null; construction
		// still finishes.
		Debug.Trace(this, "MobileSettings created for " + preferenceName);
		// Create MD5 Hash
	    try 
	    {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) 
		{
			Debug.Trace(this, "Exception chaught: %s", e.toString());
		}
	    
	    this.preferenceName = preferenceName;
	}
	
    // Create cipher when needed and store them in the hashmap for later use
    private Ciphers getCiphers(byte[] barrKey)
    {
    // Returns the cached pair when there is one. On any setup exception it returns null and caches
    // nothing, so the next call tries again.
    Ciphers ciphers = null;
    EncryptionKey encryptionKey = new EncryptionKey(barrKey);
    
    if(keyCiphers.containsKey(encryptionKey)) {
    	ciphers = keyCiphers.get(encryptionKey);
    } else {
            try {
    	
                ciphers = new Ciphers();
                SecretKey key64 = createDESKey(barrKey);
                
                // Both ciphers are built from the same derived key, which is what lets decrypt
                // reverse encrypt.
                ciphers.encrypt =  Cipher.getInstance("DES");
                ciphers.encrypt.init(Cipher.ENCRYPT_MODE, key64);
                
                ciphers.decrypt = Cipher.getInstance("DES");
                ciphers.decrypt.init(Cipher.DECRYPT_MODE, key64);
                
                // The pair is cached only after both ciphers have initialised, so the map never
                // holds a half-built entry.
                keyCiphers.put(encryptionKey, ciphers);
            
            } catch (NoSuchPaddingException e) {
    			Debug.Trace(this, "Exception caught: %s", e.toString());
    			ciphers = null;
            } catch (NoSuchAlgorithmException e) {
    			Debug.Trace(this, "Exception caught: %s", e.toString());
    			ciphers = null;
            } catch (InvalidKeyException e) {
    			Debug.Trace(this, "Exception caught: %s", e.toString());
    			ciphers = null;
            }
    }
    return ciphers;
}

	private SecretKey createDESKey(byte[] barrKey) 
	{
		// The MD5 digest is 16 bytes; only bytes 0 to 7 are copied, because a DES key takes 8
		// bytes.
		byte[] key = new byte[8];
		// digest(byte[]) finishes the hash and resets md5, so the shared instance can derive the
		// next key without leftover state.
		ByteBuffer.wrap(md5.digest(barrKey)).get(key, 0, 8);
		return new SecretKeySpec(key, "DES");
	}
	
    private String encrypt(byte[] barrKey, String text) 
    {
        // Stays null when the ciphers are missing or encryption throws; callers then store or
        // return null.
        String encrypted = null;
        try {
                Ciphers ciphers = getCiphers(barrKey);
                if(ciphers != null)
                {
                	byte[] encrKey = text.getBytes("UTF8");
                 
                     // doFinal leaves the cached cipher ready for its next use, so the same
                     // instance is reused across calls.
                     byte[] enc = ciphers.encrypt.doFinal(encrKey);
                 
                     // return B64 representation
                     encrypted = Base64.encodeBytes(enc);
                }
        } catch (BadPaddingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IllegalBlockSizeException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (UnsupportedEncodingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
        }
        
        return encrypted;
    }   
    
    // Decrypt text using the same secret key as used during encrypts
    private String decrypt(byte[] barrKey, String encrypted) 
    {
        // Null on any failure: Base64 that cannot be decoded (IOException), a different key or
        // corrupt data (BadPaddingException), or a wrong block length.
        String clearText = null;
        try {
                Ciphers ciphers = getCiphers(barrKey);
                if(ciphers != null)
                {
                byte[] dec = Base64.decode(encrypted);
                
                byte[] utf8 = ciphers.decrypt.doFinal(dec);
                 
                clearText = new String(utf8, "UTF8");
                }
        } catch (BadPaddingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IllegalBlockSizeException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (UnsupportedEncodingException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IOException e) {
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}
        return clearText;
    }  
    
    private String encryptNumber(byte[] barrKey, int iNumber)
    {
        // Numbers are encrypted as their decimal text, so 42 becomes "42" before encryption.
        return encrypt(barrKey, Integer.toString(iNumber));    
    }
    
    private int decryptNumber(byte[] barrKey, String base64EncryptedNumber)
    {
    	try
    	{
	    	String value = decrypt(barrKey, base64EncryptedNumber); 
	    	
	    	if(value != null)
	    		return Integer.parseInt(value);
	    	else
	    		Debug.Trace(this, "Decryption resulted in a null String");
	    		
    	} catch (NumberFormatException e) {
    		Debug.Trace(this, "Exception caught: %s", e.toString());
    	}
    	
    	// Every failure gives -1, so a stored -1 cannot be told apart from a failed read.
    	return -1;
    }
    
    public String GetString(byte[] barrKey, String key)
    {
    	// Reads the raw Base64 text, with "" as the default, and decrypts it with the key that was
    	// passed to Set.
    	return this.decrypt(barrKey, this.GetString(key, ""));
    }
	  
	public String GetString(String key)
	{
		return GetString(key, "");
	}
	
	public abstract String GetString(String key, String def);

	public int GetInt(byte[] barrKey, String key)
	{
		// Encrypted ints are stored as text, so they are read back with GetString and parsed.
		// Reading them with the plain GetInt(String) would not decrypt them.
		return this.decryptNumber(barrKey, this.GetString(key));
	}

	public int GetInt(String key)
	{
		return GetInt(key, 0);
	}
	
	public abstract int GetInt(String key, int value);

	public void Set(byte[] barrKey, String key, int value)
	{
        Debug.Trace(this, "(%s).Set - barrKey=%s, key=%s\n", this.preferenceName, barrKey, key);
		// The encrypted number is stored through the String overload, not Set(String, int).
		this.Set(key, this.encryptNumber(barrKey, value));
	}

	public void Set(byte[] barrKey, String key, String value)
	{
        Debug.Trace(this, "(%s).Set - barrKey=%s, key=%s\n", this.preferenceName, barrKey, key);
		this.Set(key, this.encrypt(barrKey, value));
	}

	/**
	 * Subclasses implement these raw, unencrypted storage operations; every other method here
	 * routes through them.
	 */
	public abstract void Set(String key, String value);
	public abstract void Set(String key, int value);
	public abstract Boolean Contains(String key);
	public abstract void Remove(String key);
	public abstract void Clear();
	/**
	 * List relies on this returning every stored key, so it can scan for "[index]" prefixes.
	 */
	public abstract Map<String, ?> GetAll();
	
	
	private class Ciphers
	{
		public Cipher encrypt;
		public Cipher decrypt;
	}
	
	/**
	 * Wraps a byte array because arrays use identity equals and hashCode, which would make every
	 * new array miss the cache.
	 */
	private class EncryptionKey
	{
		private byte[] barrKey;
		
		public EncryptionKey(byte[] barrKey)
		{
			this.barrKey = barrKey;
		}

	    @Override public boolean equals(Object aThat)
	    {
	        //check for null
	        if ( aThat == null ) return false;
	        
	        //check for reference equality
	        if ( this == aThat  ) return true;
	        
	        //type check and cast
	        if ( !(aThat instanceof EncryptionKey) ) return false;
	        EncryptionKey that = (EncryptionKey)aThat;
	        
	        //compare significant fields
	        return Arrays.equals(this.barrKey, that.barrKey);
	      }
	    
	    @Override public int hashCode()
	    {
	    	return Arrays.hashCode(this.barrKey);
	    }
	}

	/*
	 * List can be used to store a list of value which has the same structure and belong together 
	 * List usage:
	 * MobileSettings Settings
	 * MobileSettings.List list = settings.GetList()
	 * 
	 * for each member in list:
	 * do stuff
	 * list.Next();
	 * 
	 * list.Set(...)
	 * to insert at the end of the list:
	 * int index = 0;
	 * while(true)
	 * {
	 *   if(!list.Contains("State")) // Any field can be used to identify empty spot but you have to be consistant.
	 *   	break;
	 *   
	 *   list.Next();
	 *   index++;
	 * }
	 * 
	 * Data is stored as [index]Name where Name is any key
	 * Because of how index is stored make sure you never do: list.Set(name,value) list.Next() 'loop' list.Set(name,value)
	 * Every Set has an index so after Next you need a Set
	 */
	public class List
	{
		/**
		 * The cursor has no bounds; Previous at 0 gives -1, and keys then read "[-1]name".
		 */
		private int i = 0;
		private MobileSettings mobileSettings;
		
		private List(MobileSettings mobileSettings)
		{
			this.mobileSettings = mobileSettings;
		}
		
		public void Next()
		{
			i++;
		}
		
		public void Previous()
		{
			i--;
		}
		
		public int GetIndex()
		{
			return i;
		}
		
		private String getListKey(String key)
		{
			// With i = 3 and key "State", this gives "[3]State"; every per-record method below
			// goes through it.
			return String.format("[%d]%s", i, key);
		}
		
		public Boolean Contains(String key)
		{
			return mobileSettings.Contains(getListKey(key));
		}
		
		public String GetString(byte[] barrKey, String key)
		{
			return mobileSettings.GetString(barrKey, getListKey(key));
		}

		public String GetString(String key)
		{
			return GetString(key, "");
		}

		public String GetString(String key, String def)
		{
			return mobileSettings.GetString(getListKey(key), def);
		}

		public int GetInt(byte[] barrKey, String key)
		{
			return mobileSettings.GetInt(barrKey, getListKey(key));
		}

	
		public int GetInt(String key)
		{
			return GetInt(key, 0);
		}

		
		public int GetInt(String key, int def)
		{
			return mobileSettings.GetInt(getListKey(key), def);
		}

		public void Set(byte[] barrKey, String key, int value)
		{
			mobileSettings.Set(barrKey, getListKey(key), value);
		}

		public void Set(byte[] barrKey, String key, String value)
		{
			mobileSettings.Set(barrKey, getListKey(key), value);
		}

		public void Set(String key, int value)
		{
			mobileSettings.Set(getListKey(key), value);
		}

		public void Set(String key, String value)
		{
			mobileSettings.Set(getListKey(key), value);
		}

		public void Remove(String key)
		{
			mobileSettings.Remove(getListKey(key));
		}
		
		public Map<String, ?> GetAll()
		{
			// The prefix includes the closing bracket, so at i = 1 "[1]State" matches but
			// "[10]State" does not; the prefix is then stripped, giving "State".
			String indexPrefix = String.format("[%d]", i);
			Map<String, Object> result = new HashMap<String, Object>();
			
			for(Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet())
			{
				if(entry.getKey().startsWith(indexPrefix))
				{
					result.put(entry.getKey().substring(indexPrefix.length()), entry.getValue());
				}
			}
			return result;
		}

		/**
		 * ListKey defines no equals or hashCode, so the map from GetTotalList can be iterated but
		 * not looked up with a new ListKey.
		 */
		public class ListKey
		{
			public int index;
			public String Key;
		}
		
		// Makes instead of an index and Key into: Data, Index
		public Map<ListKey, ?> GetTotalList()
		{
			Map<ListKey, Object> result = new HashMap<ListKey, Object>();
			for(Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet())
			{
				if(entry.getKey().startsWith("["))
				{
					// Searching from position 2 requires at least one character between the
					// brackets. For "[12]Name", endTag is 3, the index is 12 and the Key is
					// "Name"; a key with no ']' gives -1 and is skipped.
					int endTag = entry.getKey().indexOf(']', 2);
					if(endTag > 1)
					{
						// If the brackets hold anything other than an integer, parseInt throws
						// NumberFormatException and it propagates to the caller.
						int index = Integer.parseInt(entry.getKey().substring(1, endTag));
						ListKey lk = this.new ListKey();
						lk.index = index;
						lk.Key = entry.getKey().substring(endTag + 1);
						result.put(lk, entry.getValue());;
					}					
				}
			}
			return result;			
		}

		/**
		 * Removes keys at every index, not just the current one. Keys are collected first and
		 * removed afterwards, in a separate pass over the GetAll result.
		 */
		public void Clear()
		{
			ArrayList<String> toBeDeleted = new ArrayList<String>();
			for(Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet())
			{
				if(entry.getKey().startsWith("["))
				{
					toBeDeleted.add(entry.getKey());
				}
			}
			for(String key : toBeDeleted)
			{
				mobileSettings.Remove(key);
			}
		}
	}
	
	public List GetList()
	{
		// Each call returns a fresh cursor at index 0.
		return this.new List(this);
	}
}
