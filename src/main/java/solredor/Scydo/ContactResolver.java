/*
 * Resolves phone numbers to address-book contacts for callers that receive results through
 * ContactReceiver. The singleton gets a Context from Start. ResolveContactAsync then wraps one
 * number or an array in a request, records it in mRequests and posts it to mHandler, and Stop
 * cancels and unposts whatever is still recorded. Requests read contacts either through the shared
 * CAsyncContacts query or, in QueryAsyncResolveRequest, straight from the contacts provider. They
 * normalize numbers with getTrimmedPhoneNumber and keep exact digit matches, or failing those the
 * longest suffix matches. When a request finishes it removes itself from mRequests and drops its
 * receiver.
 */
package solredor.Scydo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.ContactData;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;

public class ContactResolver 
{
	private Context mContext = null;
	/**
	 * Created along with the static instance, so it posts to the Looper of the thread that first
	 * loads ContactResolver, and posted requests run there. It is also the lock that keeps Stop,
	 * stopped and new posts from interleaving on mRequests.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Requests posted and not yet finished. A request whose contacts query gave no immediate
	 * result stays here until its run(queryResult) finishes or Stop clears it.
	 */
	private Vector<ResolveRequest> mRequests = new Vector<ContactResolver.ResolveRequest>();
	
	static final public ContactResolver instance = new ContactResolver();
	
	private ContactResolver()
	{	
	}
	
	/**
	 * Must be called before any request executes, because requests read mContext for their content
	 * resolver and contacts query. With a null context, run fails into its catch block and no
	 * callback is made.
	 */
	public void Start(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns at once and matching happens later on mHandler's thread. The returned object is the
	 * one passed back to ContactResolved, and its Cancel drops that one callback.
	 */
	public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber)
	{
		AsyncResolveRequest request = new AsyncContactResolveRequest(callbackReceiver, phoneNumber);
		
		// Adding and posting under the lock Stop uses means Stop either sees this request and
		// unposts it, or finishes before it is added.
		synchronized (mHandler) 
		{
			mRequests.add(request);
			mHandler.post(request);
			return request;
		}
	}

	/**
	 * One contacts query serves every number in the array, and the receiver gets a single
	 * BulkMatch keyed by the numbers exactly as passed in.
	 */
	public AsyncBulkResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String[] phoneNumber)
	{
		AsyncBulkResolveRequest request = new AsyncBulkResolveRequest(callbackReceiver, phoneNumber);
		
		synchronized (mHandler) 
		{
			mRequests.add(request);
			mHandler.post(request);
			return request;
		}
	}

	
	/**
	 * Called by each request when it finishes, so mRequests holds only work that is still pending.
	 */
	private void stopped(ResolveRequest asyncResolveRequest) 
	{
		synchronized (mHandler) 
		{
			mRequests.remove(asyncResolveRequest);
		}
	}	
	
	/**
	 * Cancel clears each receiver, so a request that is already running, or that completes later
	 * through IAsyncContactsSucces, delivers nothing. removeCallbacks drops posts that have not
	 * run yet. New requests can be issued afterwards without calling Start again.
	 */
	public void Stop()
	{
		synchronized (mHandler) 
		{
			for (ResolveRequest request : mRequests)
			{
				request.Cancel();
				mHandler.removeCallbacks(request);
			}
			
			mRequests.clear();
		}
	}	
	
    /**
     * One matching contact phone: PhoneNumber is the number as stored, and TrimmedPhoneNumber is
     * its normalized form, used for ordering and pruning. Picture is null when no photo could be
     * loaded.
     */
    public class Match
    {
    	public String Id;
    	public String Name;
    	public String PhoneNumber;
    	public String TrimmedPhoneNumber;
    	public Bitmap  Picture;
    	
    	public Match(String id, String name, String phoneNumber, String trimmedPhoneNumber, Bitmap picture)
    	{
    		Id = id;
    		Name = name;
    		PhoneNumber = phoneNumber;
    		TrimmedPhoneNumber = trimmedPhoneNumber;
    		Picture = picture;
    	}
    	
    	public String toString()
    	{
    		return String.format("Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", Id, Name, PhoneNumber, Picture);
    	}
    }

    public class BulkMatch
    {
    	public Hashtable<String, Match[]> mPhoneMatches = new Hashtable<String, ContactResolver.Match[]>();
    	
    	public void Add(String phoneNumber, Match[] matches)
    	{
    		// Numbers with no match are never stored, since Hashtable rejects null values. Get
    		// therefore returns null for them, just as it does for numbers that were never asked
    		// about.
    		if (matches != null) mPhoneMatches.put(phoneNumber, matches);
    	}
    	
    	public Match[] Get(String phoneNumber)
    	{
    		return mPhoneMatches.get(phoneNumber);
    	}
    }
    
	/**
	 * Base of every request. It holds the receiver under mSync so that a Cancel from another
	 * thread and the delivering thread see one value, and it supplies photo loading and number
	 * normalization.
	 */
	public abstract class ResolveRequest implements Runnable
	{
		protected ContactReceiver mContactReceiver;
		protected Object mSync = new Object();
		
		public ResolveRequest(ContactReceiver receiver)
		{
			mContactReceiver = receiver;
		}
		
	    public void Cancel()
	    {
	    	synchronized (mSync)
	    	{
	    		mContactReceiver = null;
	    	}
	    }
	    
	    /**
	     * Callers fetch the receiver once and use that local copy, so a Cancel after the fetch
	     * cannot cause a call on null, though it can still let that one delivery through.
	     */
	    public ContactReceiver GetReceiver()
	    {
	    	synchronized (mSync) 
	    	{
	    		return mContactReceiver;
			}
	    }
	    
	    /**
	     * Contact ids arrive as strings. A non-numeric id, or any failure opening or decoding the
	     * photo, is logged and gives a null Picture instead of failing the match.
	     */
	    protected Bitmap loadContactPhoto(ContentResolver cr, String sId) 
	    {
	    	Bitmap contactPicture = null;
	    	
	        try 
	        {
	           long id = Long.parseLong(sId);
	           contactPicture = loadContactPhoto(cr, id);
	        }
	        catch (Throwable t)
	        {
	        	Debug.Trace(this, "findMatch - Throwable caught: %s", t.toString());
	        }
	        
	        return contactPicture;
	    }	    
	    
	    /**
	     * Returns null when the contact has no photo; otherwise the whole photo is decoded into a
	     * Bitmap.
	     */
	    protected Bitmap loadContactPhoto(ContentResolver cr, long id) 
	    {
	        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	        if (input == null) 
	        {
	            return null;
	        }
	        
	        // The stream is closed once decoded, so each match leaves no file open.
	        try { return BitmapFactory.decodeStream(input); }
	        finally { try { input.close(); } catch (Throwable t) { } }
	    }
	    
	    /**
	     * Keeps only digits and drops zeros before the first nonzero digit, so numbers compare by
	     * their remaining digits. For example, "0031 20-555 1234" gives "31205551234" and "020 555
	     * 1234" gives "205551234". Inner zeros stay, null gives null, and an all-zero input gives
	     * an empty string.
	     */
	    public String getTrimmedPhoneNumber(String str)
	    {
	    	if (str != null)
	    	{
		    	StringBuffer strBuff = new StringBuffer();
		    	
		    	boolean firstzeropassed = false;
		    	for(int i = 0; i < str.length(); i++)
		    	{
		    		char c = str.charAt(i);
		    		
		    		// The flag turns true at the first nonzero digit, and every zero after that is
		    		// kept.
		    		if(Character.isDigit(c) && (firstzeropassed ? true : c != '0'))
		    		{
		    			firstzeropassed = true;
		    			strBuff.append(c);
		    		}
		    	}
		    	
		    	return strBuff.toString();
	    	}
	    	else
	    	{
	    		return null;
	    	}
	    }	    
	}
	
	public abstract class AsyncResolveRequest extends ResolveRequest
	{
	    protected String mPhoneNumber;
	    
	    public String GetPhoneNumber() { return mPhoneNumber; }

		public AsyncResolveRequest(ContactReceiver receiver, String phoneNumber)
		{
			super(receiver);
			
			mPhoneNumber = phoneNumber;
		}
	}	
	
	/**
	 * Reads contacts from the contacts provider directly on the running thread instead of through
	 * CAsyncContacts; the matching rules are the same as in the other requests.
	 */
	public class QueryAsyncResolveRequest extends AsyncResolveRequest
	{
		public QueryAsyncResolveRequest(ContactReceiver receiver, String phoneNumber)
		{
			super(receiver, phoneNumber);
		}
		
		@Override
		public void run() 
		{
		    // The receiver is called only when at least one match exists. In every outcome the
		    // request then unregisters itself and clears its receiver.
		    try
		    {
				Match[] matches = findMatches(mPhoneNumber);
				if (matches != null)
				{
					ContactReceiver receiver = GetReceiver();
					if (receiver != null)
					{
						receiver.ContactResolved(this, matches);
					}
				}
		    }
		    catch(Throwable t)
		    {
		    	Debug.Trace(this, "run - Caught: %s", t.toString());
		    }
		    
		    instance.stopped(this);
		    mContactReceiver = null; // Cancel any further mess
		}
	
	    /**
	     * Scans every contact's numbers. An exact trimmed match is a full match, and a stored
	     * number of more than four trimmed digits that the searched number ends with is an end
	     * match. For example, searching "+31 20 555 1234" ("31205551234") against a stored "020
	     * 555 1234" ("205551234") gives an end match. Any full match makes end matches ignored,
	     * and the method returns null when nothing matches.
	     */
	    private Match[] findMatches(String phoneNumber)
	    {
	    	Match[] result = null;
	    	List<Match> resultMatches = null;
	    	List<Match> fullMatches = new ArrayList<Match>();
	    	List<Match> endMatches = new ArrayList<Match>();
			
	    	String onlyNumericPhoneNumber = getTrimmedPhoneNumber(phoneNumber);
	    	
			ContentResolver cr = instance.mContext.getContentResolver();
			// Rows come sorted by display name, so full matches are returned in name order.
			Cursor curCC = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
	
			if(curCC.getCount() > 0)
			{
				while(curCC.moveToNext()) // iterate contacts
				{
					String sId = curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts._ID));
					String sName = curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					
					ContactData cContactData = new ContactData();
					cContactData.setName(sName);
			
			            // The flag column is read as a string and parsed. Contacts with no numbers
			            // skip the per-contact phone query.
			            int iHasPhone = Integer.parseInt(curCC.getString(curCC.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
			            if (iHasPhone > 0)
			            {
			                // Query the phone numbers of this contact
			                Cursor curCU = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
			                                        new String[]{sId}, null);
			                String sNumber = null;
			               
			                while(curCU.moveToNext()) // iterate phone numbers of the contact
			                {
			                	// For phone rows DATA1 holds the number, and a missing column
			                	// means the row is skipped.
			                	int iColumnIndex = curCU.getColumnIndex(ContactsContract.Data.DATA1);
			                	
			                	if (iColumnIndex != -1)
			                	{
				                    sNumber = curCU.getString(iColumnIndex);
				    		    	if (sNumber.length() > 0)
				    		    	{
				    		       		String trimmedNumber = getTrimmedPhoneNumber(sNumber);
				
				    		       		// The more-than-four-digit floor stops a short stored
				    		       		// number such as "1234" from end-matching every searched
				    		       		// number that happens to end in those digits.
				    		       		if (onlyNumericPhoneNumber.contentEquals(trimmedNumber))
				    		    		{
				    		       			Match fullMatch = new Match(sId, sName, sNumber, trimmedNumber, loadContactPhoto(cr, sId));
				    		       			fullMatches.add(fullMatch);
				    		    			Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
				    		    		}
				    		       		else if (trimmedNumber.length() > 4 && onlyNumericPhoneNumber.endsWith(trimmedNumber))
				    		    		{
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
				// Sorts longest trimmed number first, so the returned array lists the end matches
				// that agree on the most digits first. The pruning below yields the same set in
				// any order.
				Collections.sort(endMatches, new Comparator<Match>() 
											{
												public int compare(Match arg0, Match arg1) 
												{
													return (arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length());
												}
											}
								 );
				
				// Drops any match whose number is a shorter suffix of another match's number. For
				// example, with "2123456" and "123456", only the longer one is kept; matches with the
				// same number (one number in two contacts) are all kept.
				List<Match> toDelete = new ArrayList<ContactResolver.Match>();
				for (Match m1 : endMatches)
				{
					// contains compares by identity because Match does not override equals. m1 can
					// be added more than once, which removeAll handles.
					if (!toDelete.contains(m1))
					{
						for (Match m2 : endMatches)
						{				
							if (m2.TrimmedPhoneNumber.length() > m1.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber))
							{
								toDelete.add(m1);
							}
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
			
			// result stays null when neither list has entries; pruning always keeps the longest
			// end match.
			if (resultMatches != null && resultMatches.size() > 0)
			{
				result = new Match[resultMatches.size()];
				result = resultMatches.toArray(result);
			}
					
			return result;
	    }

	}	
	
	/**
	 * Matches several numbers against one contacts query result and calls the receiver once with
	 * all of them.
	 */
	public class AsyncBulkResolveRequest extends ResolveRequest implements IAsyncContacts
	{
		private String[] mPhoneNumbers;
		
		public String[] GetPhoneNumbers()
		{
			return mPhoneNumbers;
		}
		
		public AsyncBulkResolveRequest(ContactReceiver receiver, String[] phoneNumber)
		{
			super(receiver);
			
			mPhoneNumbers = phoneNumber;
		}
		
		@Override
		public void run() 
		{
		    try
		    {
		    	// A non-null result is processed at once on this thread. On null nothing more
		    	// happens here and the request stays in mRequests, with IAsyncContactsSucces as
		    	// the other path into run(queryResult).
		    	CAsyncContactsQueryResult syncResult = CAsyncContacts.Instance().ContactsQuery(this, mContext);
		    	
		    	if (syncResult != null)
		    	{
		    		run(syncResult);
		    	}
		    }
		    catch(Throwable t)
		    {
		    	Debug.Trace(this, "run - Caught: %s", t.toString());
		    	
			    // Only the failure path unregisters here, because run(queryResult) unregisters
			    // itself.
			    instance.stopped(this);
			    mContactReceiver = null; // Cancel any further mess
		    }
		}
	
		@Override
		public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) 
		{
			run(cACQR);
		}	
		
		/**
		 * Unlike the single-number request, this calls the receiver even when no number matched,
		 * passing an empty BulkMatch.
		 */
		public void run(CAsyncContactsQueryResult queryResult)
		{
		    try
		    {
		    	BulkMatch bulkMatch = new BulkMatch();
		    	for(String phoneNumber : mPhoneNumbers)
				{
		    		Match[] matches = findMatches(queryResult, phoneNumber);
		    		bulkMatch.Add(phoneNumber, matches);
				}
		    	
		    	ContactReceiver receiver = GetReceiver();
				if (receiver != null)
				{
					receiver.ContactBulkResolved(this, bulkMatch);
				}
		    }
		    catch(Throwable t)
		    {
		    	Debug.Trace(this, "run - Caught: %s", t.toString());
		    }
		    
		    instance.stopped(this);
		    mContactReceiver = null; // Cancel any further mess
		}		
		
	    /**
	     * Uses the same full-then-end matching as QueryAsyncResolveRequest, but over the contacts
	     * in asyncResult. It skips null contacts, contacts without a number array, and empty
	     * numbers.
	     */
	    private Match[] findMatches(CAsyncContactsQueryResult asyncResult, String phoneNumberToFind)
	    {
	    	Match[] result = null;
	    	List<Match> resultMatches = null;
	    	List<Match> fullMatches = new ArrayList<ContactResolver.Match>();
	    	List<Match> endMatches = new ArrayList<ContactResolver.Match>();
			
			ContentResolver cr = instance.mContext.getContentResolver();
			
			String onlyNumericPhoneNumber = getTrimmedPhoneNumber(phoneNumberToFind);
	
			for(CAsyncContactsQueryResult.Contact contact : asyncResult.contactList)
			{
				if (contact != null && contact.asPhoneNumberArray != null)
				{
					for (String phoneNumber : contact.asPhoneNumberArray)
					{
				    	if (phoneNumber.length() > 0)
				    	{
				       		String trimmedNumber = getTrimmedPhoneNumber(phoneNumber);
				
				       		if (onlyNumericPhoneNumber.contentEquals(trimmedNumber))
				    		{
				    			// A contact with two matching numbers gets two Match entries, each
				    			// with its own decoded photo.
				    			Match fullMatch = new Match(contact.sId, contact.sContactName, phoneNumber, trimmedNumber, loadContactPhoto(cr, contact.sId));
				    			fullMatches.add(fullMatch);
				    			Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
				    		}
				       		else if (trimmedNumber.length() > 4 && onlyNumericPhoneNumber.endsWith(trimmedNumber))
				    		{
				    			Match endMatch = new Match(contact.sId, contact.sContactName, phoneNumber, trimmedNumber, loadContactPhoto(cr, contact.sId));
				    			endMatches.add(endMatch);
				    			Debug.Trace(this, "findMatch - End Match=%s", endMatch);
				    		}
				    	}
					}
				}
			}
			
			if (fullMatches.size() == 0 && endMatches.size() > 0)
			{
				Collections.sort(endMatches, new Comparator<Match>() 
											{
												public int compare(Match arg0, Match arg1) 
												{
													return (arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length());
												}
											}
								 );
				
				// Same pruning as in QueryAsyncResolveRequest: the end matches stay sorted longest
				// first, and any one whose number is a shorter suffix of another is dropped.
				List<Match> toDelete = new ArrayList<ContactResolver.Match>();
				for (Match m1 : endMatches)
				{
					if (!toDelete.contains(m1))
					{
						for (Match m2 : endMatches)
						{				
							if (m2.TrimmedPhoneNumber.length() > m1.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber))
							{
								toDelete.add(m1);
							}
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
			
			if (resultMatches != null && resultMatches.size() > 0)
			{
				result = new Match[resultMatches.size()];
				result = resultMatches.toArray(result);
			}
					
			return result;
	    }	
	}
	
	/**
	 * Request that ResolveContactAsync creates for a single number. It uses the shared contacts
	 * query like the bulk request and reports through ContactResolved only when something matched.
	 */
	public class AsyncContactResolveRequest extends AsyncResolveRequest implements IAsyncContacts
	{
		public AsyncContactResolveRequest(ContactReceiver receiver, String phoneNumber)
		{
			super(receiver, phoneNumber);
		}
		
		@Override
		public void run() 
		{
		    try
		    {
		    	// As in the bulk request, only an immediate result is processed here; otherwise
		    	// run(queryResult) waits for IAsyncContactsSucces.
		    	CAsyncContactsQueryResult syncResult = CAsyncContacts.Instance().ContactsQuery(this, mContext);
		    	
		    	if (syncResult != null)
		    	{
		    		run(syncResult);
		    	}
		    }
		    catch(Throwable t)
		    {
		    	Debug.Trace(this, "run - Caught: %s", t.toString());
		    	
			    instance.stopped(this);
			    mContactReceiver = null; // Cancel any further mess
		    }
		}

		/**
		 * ContactResolved then runs on whichever thread calls this method, not necessarily
		 * mHandler's.
		 */
		@Override
		public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) 
		{
			run(cACQR);
		}
		
		public void run(CAsyncContactsQueryResult queryResult)
		{
		    try
		    {
		    	Match[] matches = findMatches(queryResult);
				if (matches != null)
				{
					ContactReceiver receiver = GetReceiver();
					if (receiver != null)
					{
						receiver.ContactResolved(this, matches);
					}
				}
		    }
		    catch(Throwable t)
		    {
		    	Debug.Trace(this, "run - Caught: %s", t.toString());
		    }
		    
		    instance.stopped(this);
		    mContactReceiver = null; // Cancel any further mess
		}			
	    
	    /**
	     * Matches mPhoneNumber against asyncResult with the same rules, ordering and pruning as
	     * the bulk findMatches.
	     */
	    private Match[] findMatches(CAsyncContactsQueryResult asyncResult)
	    {
	    	Match[] result = null;
	    	List<Match> resultMatches = null;
	    	List<Match> fullMatches = new ArrayList<ContactResolver.Match>();
	    	List<Match> endMatches = new ArrayList<ContactResolver.Match>();
			
			ContentResolver cr = instance.mContext.getContentResolver();
			
			String onlyNumericPhoneNumber = getTrimmedPhoneNumber(mPhoneNumber);
	
			for(CAsyncContactsQueryResult.Contact contact : asyncResult.contactList)
			{
				if (contact != null && contact.asPhoneNumberArray != null)
				{
					for (String phoneNumber : contact.asPhoneNumberArray)
					{
				    	if (phoneNumber.length() > 0)
				    	{
				       		String trimmedNumber = getTrimmedPhoneNumber(phoneNumber);
				
				       		if (onlyNumericPhoneNumber.contentEquals(trimmedNumber))
				    		{
				    			Match fullMatch = new Match(contact.sId, contact.sContactName, phoneNumber, trimmedNumber, loadContactPhoto(cr, contact.sId));
				    			fullMatches.add(fullMatch);
				    			Debug.Trace(this, "findMatch - Full Match=%s", fullMatch);
				    		}
				       		else if (trimmedNumber.length() > 4 && onlyNumericPhoneNumber.endsWith(trimmedNumber))
				    		{
				    			Match endMatch = new Match(contact.sId, contact.sContactName, phoneNumber, trimmedNumber, loadContactPhoto(cr, contact.sId));
				    			endMatches.add(endMatch);
				    			Debug.Trace(this, "findMatch - End Match=%s", endMatch);
				    		}
				    	}
					}
				}
			}
			
			if (fullMatches.size() == 0 && endMatches.size() > 0)
			{
				Collections.sort(endMatches, new Comparator<Match>() 
											{
												public int compare(Match arg0, Match arg1) 
												{
													return (arg1.TrimmedPhoneNumber.length() - arg0.TrimmedPhoneNumber.length());
												}
											}
								 );
				
				List<Match> toDelete = new ArrayList<ContactResolver.Match>();
				for (Match m1 : endMatches)
				{
					if (!toDelete.contains(m1))
					{
						for (Match m2 : endMatches)
						{				
							if (m2.TrimmedPhoneNumber.length() > m1.TrimmedPhoneNumber.length() && m2.TrimmedPhoneNumber.endsWith(m1.TrimmedPhoneNumber))
							{
								toDelete.add(m1);
							}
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
			
			if (resultMatches != null && resultMatches.size() > 0)
			{
				result = new Match[resultMatches.size()];
				result = resultMatches.toArray(result);
			}
					
			return result;
	    }
	}
	
	/**
	 * Callbacks run on the thread that executes the request. ContactResolved always gets a
	 * non-empty array, while ContactBulkResolved gets a BulkMatch that may hold no entries.
	 */
	public interface ContactReceiver
	{
		public void ContactResolved(AsyncResolveRequest request, Match[] matches);
		public void ContactBulkResolved(AsyncBulkResolveRequest request, BulkMatch bulkMatch);
	}
}
