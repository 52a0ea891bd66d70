/*
 * A Runnable that reads the device contacts through the ContentResolver into one
 * CAsyncContactsQueryResult. It builds one contact per Contacts row, then queries that contact's
 * phone numbers (only when the row says it has any) and its mail addresses. Every cursor is closed
 * in a finally block. run catches any Throwable, so the callback still fires with whatever was
 * gathered.
 */
package shared.Data.Private;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

/**
 * Loads every contact, in display-name order, with its phone numbers and mail addresses. The
 * result is always reported once; if the query fails, with the contacts read so far.
 */
public class CAsyncContactsThread implements Runnable
{
	private IAsyncContacts m_itfAsyncContacts;
	private Context m_cContext;

	public CAsyncContactsThread(IAsyncContacts itfAsyncContacts, Context cContext)
	{
		m_itfAsyncContacts = itfAsyncContacts;
		m_cContext = cContext;
	}

	@Override
	public void run()
	{
		// Created before the query, so a failure still leaves a result object to deliver.
		CAsyncContactsQueryResult cACQR = new CAsyncContactsQueryResult();
		try
		{
			Query(cACQR);
		}
		catch (Throwable t)
		{
			// Any failure, including a missing column, is only logged, and the partly filled
			// result is still delivered.
			Log.e("MobileVoip", t.toString());
		}
		// CAsyncContacts takes CLock itself
		m_itfAsyncContacts.IAsyncContactsSucces(cACQR);
	}

	private void Query(CAsyncContactsQueryResult cACQR)
	{
		ContentResolver cr = m_cContext.getContentResolver();
		// A null projection returns every column, and the sort keeps contacts in ascending
		// display-name order.
		Cursor curCC = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		if(curCC == null)
		{
			// With no cursor there are no contacts, and run still reports the empty result.
			return;
		}
		try
		{
			while(curCC.moveToNext())
			{
				CAsyncContactsQueryResult.Contact cContact = cACQR.getContact();
				cContact.sId = curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts._ID));
				String sName = curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// A contact without a display name gets an empty string, never null.
				cContact.sContactName = (sName != null) ? sName : "";
				// A STARRED value of 1 becomes "1"; any other value becomes "0".
				cContact.sStarred = (curCC.getInt(curCC.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1) ? "1" : "0";

				// The phone query runs only when the row reports a number; mail has no such flag,
				// so it is always queried.
				if(curCC.getInt(curCC.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0)
				{
					ReadColumn(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.NUMBER, cContact.sId, cContact.asPhoneNumberArray);
				}
				ReadColumn(cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTACT_ID,
						ContactsContract.CommonDataKinds.Email.DATA, cContact.sId, cContact.asMailArray);

				// Added only after both lists are filled, so a failure partway through a contact
				// leaves that contact out.
				cACQR.contactList.add(cContact);
			}
		}
		finally
		{
			curCC.close();
		}
	}

	/**
	 * Adds the non-null values of one column from the rows of one contact.
	 */
	private void ReadColumn(ContentResolver cr, Uri uri, String sContactIdColumn, String sColumn, String sId, ArrayList<String> asValues)
	{
		// The ? placeholder is bound to sId, so the id is passed as an argument rather than
		// written into the selection text.
		Cursor cur = cr.query(uri, new String[] { sColumn }, sContactIdColumn + " = ?", new String[] { sId }, null);
		if(cur == null)
		{
			return;
		}
		try
		{
			while(cur.moveToNext())
			{
				// Index 0 is sColumn, the only column in the projection.
				String sValue = cur.getString(0);
				// Null values are skipped, so the lists never contain null.
				if(sValue != null)
				{
					asValues.add(sValue);
				}
			}
		}
		finally
		{
			cur.close();
		}
	}
}
