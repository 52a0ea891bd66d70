/*
 * Holds one contact's name, mail, id, optional picture and a set of phone numbers, and asks the
 * UserAccount singleton which of those numbers are registered. isScydoContact and
 * getScydoContactNumber walk the number set the same way and stop at the first number the lookup
 * accepts.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Iterator;

public class ContactData
{
	private String m_sName;
	/**
	 * A set, so adding the same string twice keeps one entry, while strings that differ only in
	 * formatting stay separate entries.
	 */
	private HashSet<String> m_cPhoneNumbers = new HashSet<String>();
	private String m_sMail;
	private String m_sId;
	private String m_sScydoContactNumber;
	private Bitmap m_Picture = null;
	
	ContactData()
	{
	}
	
	public String getName()
	{
		return m_sName;
	}

	public void setName(String sName)
	{
		m_sName = sName;
	}

	public boolean isScydoContact()
	{		
		Iterator<String> iterPhone = m_cPhoneNumbers.iterator();
		// One holder is reused for every number in the loop; here only the boolean result of the
		// lookup is used.
		IUserAccount.PhoneNumberClean cRes = new IUserAccount.PhoneNumberClean();
		while(iterPhone.hasNext())
		{
			String sPhone = iterPhone.next();

			if(UserAccount.getInstance().IsContactRegistered(sPhone, cRes))
			{
				return true;
			}
		}
		
		return false;				
	}	

	public String getScydoContactNumber()
	{
		// HashSet iteration order is unspecified, so when several numbers are registered, which
		// one's cleaned form comes back does not follow the order of setPhoneNumber calls.
		Iterator<String> iterPhone = m_cPhoneNumbers.iterator();
		IUserAccount.PhoneNumberClean cRes = new IUserAccount.PhoneNumberClean();
		while(iterPhone.hasNext())
		{
			String sPhone = iterPhone.next();

			if(UserAccount.getInstance().IsContactRegistered(sPhone, cRes))
			{
				return cRes.sPhoneNumberClean;
			}
		}
				
		// Reached when the set is empty or no number is registered.
		return "";				
	}
	
	public void setPhoneNumber(String sPhoneNumber)
	{
		m_cPhoneNumbers.add(sPhoneNumber);
	}

	public String [] getPhoneNumbers()
	{
		// Sized to the set so toArray fills this array rather than allocating another.
		String [] asPhoneNumbers = new String[m_cPhoneNumbers.size()];
		asPhoneNumbers = m_cPhoneNumbers.toArray(asPhoneNumbers);				
		return asPhoneNumbers;
	}
	
	public String getMail()
	{
		return m_sMail;
	}

	public void setMail(String sEmail)
	{
		m_sMail = sEmail;
	}

	public String getId()
	{
		return m_sId;
	}

	public void setId(String sId)
	{
		m_sId = sId;
	}

	public void setPicture(Bitmap cPicture)
	{
		m_Picture = cPicture;
	}
	
	public Bitmap getPicture()
	{
		return m_Picture;	
	}
	
	public boolean hasPicture()
	{
		return m_Picture != null;	
	}
}
