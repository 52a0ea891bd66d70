/*
 * Looks up the device contacts whose phone numbers match a given number, on background threads.
 * ResolveContactAsync starts an AsyncResolver on a new thread and records it in mRunningThreads.
 * The thread reduces numbers to their digits without leading zeros and scans every contact's
 * numbers for full or suffix matches, loading a photo for each match. It passes the matches to the
 * receiver unless the request was cancelled or nothing matched, then removes itself from the map.
 * Start must supply a Context first, and Stop cancels every request still running.
 */
package shared.MobileVoip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import shared.Data.ContactData;
import shared.MobileVoip.ContactsControl.AsyncResolveRequest;
import shared.MobileVoip.ContactsControl.ContactReceiver;
import shared.MobileVoip.ContactsControl.Match;

public class ContactResolver
{

	public static final ContactResolver instance = new ContactResolver();
	private Context mContext = null;

	/**
	 * Running requests mapped to their threads, locked on the map itself and cleaned up by stopped
	 * or Stop.
	 */
	private HashMap<AsyncResolveRequest, Thread> mRunningThreads = new HashMap<AsyncResolveRequest, Thread>();

	private ContactResolver()
	{
	}

	public void Start(Context context)
	{
		mContext = context;
	}

	/**
	 * The receiver is called only when at least one match is found; when nothing matches there is
	 * no callback at all.
	 */
	public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber)
	{
		AsyncResolveRequest request = new AsyncResolver(callbackReceiver, phoneNumber);
		synchronized (mRunningThreads)
		{
			Thread requestThread = new Thread(request);
			// The entry is added while the lock is held, so the removal that stopped performs at
			// the end of run always finds it.
			mRunningThreads.put(request, requestThread);
			requestThread.start();
		}
		return request;
	}

	public class AsyncResolver implements AsyncResolveRequest
	{

		private Object mSync = new Object();

		private ContactReceiver mContactReceiver;
		private String mPhoneNumber;

		public AsyncResolver(ContactReceiver receiver, String phoneNumber)
		{
			mContactReceiver = receiver;
			mPhoneNumber = phoneNumber;
		}

		public String GetPhoneNumber()
		{
			return mPhoneNumber;
		}

		/**
		 * Clears the receiver so run skips the callback; the contact scan itself still finishes.
		 */
		public void Cancel()
		{
			synchronized (mSync)
			{
				mContactReceiver = null;
			}
		}

		public ContactReceiver GetReceiver()
		{
			synchronized (mSync)
			{
				return mContactReceiver;
			}
		}

		public void run()
		{
			try
			{
				// findMatches returns null when nothing matched, and then no callback is made.
				Match[] matches = findMatches(mPhoneNumber);
				if (matches != null)
				{
					ContactReceiver receiver = GetReceiver();
					if (receiver != null)
						receiver.ContactResolved(this, matches);
				}
			}
			catch (Throwable t)
			{
				Log.e("MobileVoip", t.toString());
			}
			instance.stopped(this);
			mContactReceiver = null;
		}

		/**
		 * Every contact is scanned in display-name order, with one phone query per contact that
		 * has numbers. A number whose trimmed form equals the searched one is a full match.
		 * Otherwise it is an end match when its trimmed form has more than 4 digits and ends the
		 * searched number. Full matches win, and end matches are returned only when no full match
		 * exists. For example, "0031 20 1234567" trims to 31201234567, and a contact number
		 * "020-1234567" trims to 201234567, a suffix, so it becomes an end match.
		 */
		private Match[] findMatches(String phoneNumber)
		{
			List<Match> resultMatches = null;
			List<Match> fullMatches = new ArrayList<Match>();
			List<Match> endMatches = new ArrayList<Match>();

			String onlyNumericPhoneNumber = getTrimmedPhoneNumber(phoneNumber);

			String sWhere = null;
			ContentResolver cr = instance.mContext.getContentResolver();
			Cursor curCC = cr.query(ContactsContract.Contacts.CONTENT_URI, null, sWhere, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

			if (curCC.getCount() > 0)
			{
				while (curCC.moveToNext())
				{
					int iColumnIndex;
					String sId = curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts._ID));
					String sName = curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					// HAS_PHONE_NUMBER is read as a string and parsed; contacts without numbers
					// skip the phone query.
					int iHasPhoneNumber = Integer.parseInt(curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

					new ContactData().setName(sName);
					if (iHasPhoneNumber > 0)
					{
						Cursor curCU = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { sId }, null);
						while (curCU.moveToNext())
						{
							iColumnIndex = curCU.getColumnIndex(Phone.DATA1);
							if (iColumnIndex != -1)
							{
								String sNumber = curCU.getString(iColumnIndex);
								// Empty number entries are skipped.
								if (sNumber.length() > 0)
								{
									String trimmedNumber = getTrimmedPhoneNumber(sNumber);
									if (onlyNumericPhoneNumber.contentEquals(trimmedNumber))
									{
										Match fullMatch = new Match(sId, sName, sNumber, trimmedNumber, loadContactPhoto(cr, sId));
										fullMatches.add(fullMatch);
										Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
									}
									else if (trimmedNumber.length() > 4 && onlyNumericPhoneNumber.endsWith(trimmedNumber))
									{
										// Numbers of 4 digits or fewer never become end matches,
										// so short codes such as 1234 do not match every number
										// that ends in them.
										Match endMatch = new Match(sId, sName, sNumber, trimmedNumber, loadContactPhoto(cr, sId));
										endMatches.add(endMatch);
										Debug.Trace(this, "findMatch - End Match=%s", endMatch);
									}
								}
							}
						}
						curCU.close();
					}
				}
			}
			curCC.close();
			if (fullMatches.size() == 0 && endMatches.size() > 0)
			{
				// Longest trimmed numbers first.
				Collections.sort(endMatches, new Comparator<Match>()
				{

					public int compare(Match arg0, Match arg1)
					{
						return arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length();
					}
				});
				// An end match is dropped when its number is a suffix of another match's longer
				// number. For example, 12345 is dropped when 912345 also matched; matches with the
				// same number all stay.
				List<Match> toDelete = new ArrayList<Match>();
				for (Match m1 : endMatches)
				{
					// A match may be added to toDelete more than once when several longer matches
					// end with it; removeAll drops it either way.
					if (!toDelete.contains(m1))
					{
						for (Match m2 : endMatches)
						{
							if (m1 == m2)
								continue;

							if (m2.TrimmedPhoneNumber.length() > m1.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber))
								toDelete.add(m1);
						}
					}
				}
				endMatches.removeAll(toDelete);
				resultMatches = endMatches;
			}
			else if (fullMatches.size() > 0)
			{
				resultMatches = fullMatches;
			}
			Match[] results;
			// An empty result is returned as null rather than as an empty array.
			if (resultMatches != null && resultMatches.size() > 0)
			{
				results = new Match[resultMatches.size()];
				results = resultMatches.toArray(results);
			}
			else
				results = null;
			return results;
		}

		/**
		 * A failure to parse the id or to read the photo is logged and yields a null picture, so
		 * the match is still created.
		 */
		private Bitmap loadContactPhoto(ContentResolver cr, String sId)
		{
			Bitmap contactPicture = null;
			try
			{
				long id = Long.parseLong(sId);
				contactPicture = loadContactPhoto(cr, id);
			}
			catch (Throwable t)
			{
				Log.e("MobileVoip", t.toString());
			}
			return contactPicture;
		}

		/**
		 * Returns null when the contact has no photo; the stream is closed only after decoding.
		 */
		private Bitmap loadContactPhoto(ContentResolver cr, long id) throws IOException
		{
			Bitmap photo = null;
			InputStream input;

			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
			if (input == null)
			{
				return null;
			}
			photo = BitmapFactory.decodeStream(input);
			input.close();
			return photo;
		}

		/**
		 * Only zeros before the first non-zero digit are dropped, so "00 44 20 7946" gives
		 * "44207946" and keeps the inner zero. Input with no digits gives an empty string, and
		 * null input gives null.
		 */
		public String getTrimmedPhoneNumber(String phoneNumber)
		{
			// Keep only digits, dropping leading zeros
			if (phoneNumber != null)
			{
				StringBuffer strBuff = new StringBuffer();
				char c;
				boolean firstzeropassed = false;
				for (int i = 0; i < phoneNumber.length(); i++)
				{
					c = phoneNumber.charAt(i);
					if (Character.isDigit(c) == true)
					{
						if (!firstzeropassed && c == '0')
						{
						}
						else
						{
							firstzeropassed = true;
							strBuff.append(c);
						}
					}
				}
				return strBuff.toString();
			}
			return null;
		}
	}

	/**
	 * Called from run on the request's own thread.
	 */
	private void stopped(AsyncResolveRequest asyncResolveRequest)
	{
		synchronized (mRunningThreads)
		{
			mRunningThreads.remove(asyncResolveRequest);
		}
	}

	public void Stop()
	{
		synchronized (mRunningThreads)
		{
			Iterator<Thread> threadIter = mRunningThreads.values().iterator();
			while (threadIter.hasNext())
			{
				try
				{
					Thread thread = threadIter.next();
					thread.stop();
				}
				catch (Throwable t)
				{
					Log.e("MobileVoip", t.toString());
				}
			}
			// Thread.stop throws on Android, so the requests are also cancelled: no receiver is called.
			for (AsyncResolveRequest request : mRunningThreads.keySet())
				request.Cancel();
			mRunningThreads.clear();
		}
	}
}
