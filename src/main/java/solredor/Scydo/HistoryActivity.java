/*
 * Shows the device call log as a list and fills in missing caller names from contacts before
 * drawing it. On create and on each resume it asks for the call log asynchronously.
 * CallLogResolved names calls from a per-activity cache of contact matches. It then either posts
 * the list at once, or first starts a bulk contact lookup for the numbers still unknown and keeps
 * those calls in mCallsResolveRequests under that lookup. ContactBulkResolved caches the results,
 * names the remaining calls and posts an UpdateView, which builds the adapter and the tap menu on
 * the handler's thread. mResolveSync guards the shared request and cache state, and onDestroy
 * cancels requests, drops queued updates and clears the cache.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import solredor.Scydo.CallLogResolver.Call;
import solredor.Scydo.CallLogResolver.CallLogReceiver;
import solredor.Scydo.ContactResolver.AsyncBulkResolveRequest;
import solredor.Scydo.ContactResolver.BulkMatch;
import solredor.Scydo.ContactResolver.ContactReceiver;
import solredor.Scydo.ContactResolver.Match;

import shared.MobileVoip.Debug;
import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

///////////////////////////////////////////////////////////////////////////////

public class HistoryActivity  extends ScydoTabActivity implements CallLogReceiver, ContactReceiver
{
	/**
	 * Set by each fillView to the layout's history list, and null until the first update has run.
	 */
	private ListView lv;
	ProgressDialog m_cProgressDialog = null;
	/**
	 * A Vector, so its own locking covers adds from whatever thread delivers resolver callbacks
	 * and removes on the handler's thread.
	 */
	private Vector<UpdateView> mPendingUpdates = new Vector<UpdateView>();

	/////////////////////////////////////////////////////////////////////////////
	// create
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		// Starts the call log request; if it is still pending when the following onResume runs, no
		// second request is made.
		initiateResloveCalls();

	}
	/////////////////////////////////////////////////////////////////////////////
	// start
	public void onStart() 
	{
		super.onStart();
	}
	/////////////////////////////////////////////////////////////////////////////
	// pause
	public void onPause()
	{
		super.onPause();
	}
	/////////////////////////////////////////////////////////////////////////////
	// resume
	public void onResume()
	{
		super.onResume();
		// Refreshes the list on every return to the screen, because CallLogResolved clears the
		// pending request and a later resume can then start a new one.
		initiateResloveCalls();
	}

	/////////////////////////////////////////////////////////////////////////////
	// destroy
	protected void onDestroy() 
	{
		super.onDestroy();
		// Clears and nulls the match cache first; getMatch and ContactBulkResolved check for null,
		// so lookups after this find nothing.
		stopResolving();
		synchronized (mResolveSync) 
		{
			// Nulling the request also makes a late CallLogResolved do nothing, since it acts only
			// while a request is pending.
			if(mAsyncResolveRequest!=null)
			{
				mAsyncResolveRequest.Cancel();
				mAsyncResolveRequest = null;
			}
			// Removes queued list updates so none of them runs fillView after destroy.
			for(Runnable runnable : mPendingUpdates)
				mHandler.removeCallbacks(runnable);
			mPendingUpdates.clear();
			// A late ContactBulkResolved then finds no calls and posts nothing to the dropped handler.
			mCallsResolveRequests.clear();
			mHandler = null;
			if(mAsyncBulkResolveRequest!=null)
			{
				mAsyncBulkResolveRequest.Cancel();
				mAsyncBulkResolveRequest = null;
			}
		}
	}

	/**
	 * Lock for the request fields, the call map and the match cache, which both the lifecycle
	 * methods and the resolver callbacks touch.
	 */
	Object mResolveSync = new Object();
	CallLogResolver.AsyncResolveRequest mAsyncResolveRequest = null;
	/**
	 * Maps each bulk contact request to the calls waiting on it, so ContactBulkResolved can tell
	 * which list to finish; an unknown or cleared request maps to nothing.
	 */
	Hashtable<AsyncBulkResolveRequest, Call[]> mCallsResolveRequests = new Hashtable<AsyncBulkResolveRequest, Call[]>(); 
	AsyncBulkResolveRequest mAsyncBulkResolveRequest = null;
	/**
	 * Created with the activity, so updates posted here run on the thread that constructed it.
	 */
	Handler mHandler = new Handler();

	/////////////////////////////////////////////////////////////////////////////
	// initiate resolve calls
	private void initiateResloveCalls()
	{
		synchronized (mResolveSync) 
		{
			// Allows one call log request at a time; a new one is made only after the previous one
			// has been answered or cancelled.
			if(mAsyncResolveRequest==null)
			{
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// class updateView
	class UpdateView implements Runnable
	{
		private Call[] mCalls;
		
		public UpdateView(Call[] calls)
		{
			mCalls = calls;
			// Listed until it runs, so onDestroy can remove it from the handler.
			mPendingUpdates.add(this);
		}

		@Override
		public void run()
		{
			// Unlisted before fillView runs, so the list stays accurate even if fillView throws.
			mPendingUpdates.remove(this);
			try
			{
				fillView(mCalls);
			}
			catch(Throwable e)
			{
				// Failures while building the list are logged here, so they do not propagate out
				// of the handler.
				Log.e("History", "exception", e);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// fill view
	private void fillView(Call[] calls)
	{
		// Kept for the click listener: the adapter holds the same calls in the same order, so a
		// row position indexes this array directly.
		final Call [] listCalls = calls;
		ArrayList<Call> callsArray = new ArrayList<Call>();
		for (Call c: calls)
		{
			callsArray.add(c);
		}
		// A new adapter on each update replaces the whole list contents.
		CallLogAdapter cAdapter = new CallLogAdapter(this,R.layout.historyrow,callsArray);
		lv = (ListView)findViewById(R.id.ListViewHistory);
		lv.setAdapter(cAdapter);
		//
		final ActionItem callFreeAction = new ActionItem();
		callFreeAction.setTitle("Free call");
		callFreeAction.setIcon(getResources().getDrawable(R.drawable.ic_menu_scydo));
		final ActionItem callVoipAction = new ActionItem();
		callVoipAction.setTitle("Voip call");
		callVoipAction.setIcon(getResources().getDrawable(R.drawable.ic_menu_call));
		final ActionItem inviteAction = new ActionItem();
		inviteAction.setTitle("Invite");
		inviteAction.setIcon(getResources().getDrawable(R.drawable.ic_menu_invite));
		final ActionItem chatAction = new ActionItem();
		chatAction.setTitle("Chat");
		chatAction.setIcon(getResources().getDrawable(R.drawable.ic_menu_chat));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A new menu is anchored to the tapped row on each tap, so items added on earlier taps
			// don't carry over.
			final QuickAction mQuickAction 	= new QuickAction(view);
			Call call = listCalls[position];
			// chech if contat is registered
			final IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean() ;

			// phoneNumberClean is a holder; the cleaned number is read back from it after this
			// call, both in the trace and in the call actions.
			boolean bContactIsRegistered = UserAccount.getInstance().IsContactRegistered(call.PhoneNumber, phoneNumberClean);
			// Registered numbers get free call and chat, which use the cleaned number; other
			// numbers get invite, which uses the raw number and name.
			if( bContactIsRegistered )
			{
				Debug.Trace(this, "fillView - Is REGISTERED contact: %s (%s)", call.PhoneNumber, phoneNumberClean.sPhoneNumberClean); 

				callFreeAction.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v) 
					{
						getVCCB().StartCallSession(phoneNumberClean.sPhoneNumberClean, "From history");
						mQuickAction.dismiss();
					}
				});
				mQuickAction.addActionItem(callFreeAction);
				
				chatAction.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v) 
					{
						getVCCB().ViewConversationUpdate(phoneNumberClean.sPhoneNumberClean, false);
						mQuickAction.dismiss();
					}
				});
				mQuickAction.addActionItem(chatAction);

			}
			else		// contact is not registered yet...
			{
				Debug.Trace(this, "fillView - Is NOT registered contact: %s", call.PhoneNumber); 

				inviteAction.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v) 
					{
						Intent intent = new Intent(HistoryActivity.this, InviteActivity.class);
						intent.putExtra("email", "");
						intent.putExtra("numbers", new String[]{call.PhoneNumber});
						intent.putExtra("fullname", call.Name);
						startActivity(intent);
						mQuickAction.dismiss();
					}
				});
				mQuickAction.addActionItem(inviteAction);

			}
			// Every contact is offered a VoIP call, which dials the cleaned number when there is
			// one and otherwise the raw log number; for example, a null or empty clean value falls
			// back to call.PhoneNumber.
			callVoipAction.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					if(phoneNumberClean.sPhoneNumberClean!=null && phoneNumberClean.sPhoneNumberClean.compareTo("")!=0)
						getVCCB().StartCall(phoneNumberClean.sPhoneNumberClean);
					else
						getVCCB().StartCall(call.PhoneNumber);
					mQuickAction.dismiss();
				}
			});
			mQuickAction.addActionItem(callVoipAction);

			//animate in QuickAction menu
			mQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
			mQuickAction.show();
		}
		});
	}

	/////////////////////////////////////////////////////////////////////////////
	// call log resolved
	public void CallLogResolved(CallLogResolver.AsyncResolveRequest requestReference, Call[] calls) 
	{
		synchronized (mResolveSync) 
		{
			// A null request means onDestroy has already run or no request is pending, so the
			// result is ignored.
			if(mAsyncResolveRequest != null)
			{
				// Cleared first so that the next initiateResloveCalls can request again.
				mAsyncResolveRequest = null;
				Vector<String> unknownPhoneNumbers = new Vector<String>();
				for(Call call: calls)
				{
					// Only unnamed calls that have a number need a lookup; cached matches name
					// them straight away.
					if((call.Name==null || call.Name.compareTo("")==0) && call.PhoneNumber != null)
					{
						Match match = getMatch(call.PhoneNumber);
						if(match == null)
						{
							// Each number is requested once, even when it appears in many calls;
							// for example, three missed calls from one number add one entry.
							if(!unknownPhoneNumbers.contains(call.PhoneNumber))
								unknownPhoneNumbers.add(call.PhoneNumber);
						}
						else
						{
							call.Name = match.Name;
							call.Picture = match.Picture;
						}
					}
				}
				if(unknownPhoneNumbers.size()>0)
				{
					String[] phoneNumbers = new String[unknownPhoneNumbers.size()];
					unknownPhoneNumbers.toArray(phoneNumbers);
					// The calls wait in the map until ContactBulkResolved answers this request.
					mCallsResolveRequests.put(ContactResolver.instance.ResolveContactAsync(this, phoneNumbers), calls);
				}
				else
					mHandler.post(new UpdateView(calls));
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// contact resolved
	public void ContactResolved(ContactResolver.AsyncResolveRequest requestReference, Match[] matches) 
	{
	}

	/////////////////////////////////////////////////////////////////////////////
	// contact bulk resolved
	public void ContactBulkResolved(
			AsyncBulkResolveRequest requestReference, BulkMatch bulkMatch) 
	{
		synchronized (mResolveSync) 
		{
			// Null when the request isn't one of ours or onDestroy has cleared the map; in either
			// case nothing is updated.
			Call[] calls = mCallsResolveRequests.get(requestReference);
			if(calls == null)
				return;
			// Stores each requested number's match list, so later updates and getView reuse it
			// without a new lookup.
			if(mMatchedContacts != null && bulkMatch!=null)
			{
				for(String phoneNumber : requestReference.GetPhoneNumbers())
				{
					Match[] matches = bulkMatch.Get(phoneNumber);
					if(matches != null)
						mMatchedContacts.put(phoneNumber, matches);
				}
			}
			for(Call call: calls)
			{
				// Names each still-unnamed call from the refreshed cache; numbers with no match
				// stay unnamed and show as Unknown.
				if(call.Name==null || call.Name.compareTo("")==0)
				{
					Match match = getMatch(call.PhoneNumber);
					if(match != null)
					{
						call.Name = match.Name;
						call.Picture = match.Picture;
					}
				}
			}
			mHandler.post(new UpdateView(calls));
		}
	}

	/**
	 * Contact matches keyed by raw phone number, filled by ContactBulkResolved and kept across
	 * resumes until onDestroy nulls the cache.
	 */
	private Hashtable<String, Match[]> mMatchedContacts = new Hashtable<String, Match[]>();

	/////////////////////////////////////////////////////////////////////////////
	// get match
	private Match getMatch(String phoneNumber)
	{
		synchronized (mResolveSync) 
		{
			// Returns the first cached match, or null when the cache is gone, the number was never
			// resolved, or its match list is empty.
			if(mMatchedContacts != null)
			{
				Match[] matches = mMatchedContacts.get(phoneNumber);
				if(matches!=null && matches.length>0)
					return matches[0];
			}
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// stop resolving
	private void stopResolving()
	{
		synchronized (mResolveSync) 
		{
			mMatchedContacts.clear();
			mMatchedContacts = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// call log adapter
	public class CallLogAdapter extends ArrayAdapter<Call> 
	{
		/**
		 * Shared by all rows and reassigned in each getView, so these fields only point at the row
		 * currently being bound.
		 */
		private ImageView imageType;
		private TextView viewName;
		private TextView viewDate;
		private TextView viewNumber;
		private TextView viewDuration;
		private LinearLayout linearLayoutRow;

		private int textViewResourceId;
		private List<Call> calls;
		private final static String tag = "CallLogAdapter";
		/**
		 * Keeps at least two and at most five decimals; for example, 1.5 prints as 1.50 and
		 * 1.234567 as 1.23457.
		 */
		DecimalFormat mDecimalFormatter = new DecimalFormat("0.00###");
		
		/////////////////////////////////////////////////////////////////////////
		// constractor
		public CallLogAdapter(Context context, int textViewResourceId, List<Call> objects)
		{
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.calls = objects;
		}

		/////////////////////////////////////////////////////////////////////////
		// get count
		@Override public int getCount()
		{
			return calls == null ? 0 : calls.size();
		}

		/////////////////////////////////////////////////////////////////////////
		// get item
		@Override public Call getItem(int index)
		{
			return calls == null ? null : calls.get(index);
		}

		/////////////////////////////////////////////////////////////////////////
		// get view
		@Override public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses a recycled row when the list offers one and inflates only for new rows.
			View row = convertView;
			if (row == null) 
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(textViewResourceId, parent, false);
			}

			Call call = getItem(position);

			if (call != null) 
			{
				viewName = (TextView)row.findViewById(R.id.history_row_name);
				viewDuration = (TextView)row.findViewById(R.id.history_row_duration);
				viewNumber = (TextView)row.findViewById(R.id.history_row_number);
				viewDate = (TextView)row.findViewById(R.id.history_row_ago);
				imageType = (ImageView)row.findViewById(R.id.history_row_icon_type);

				String info = "";
				// Splits seconds into parts; for example, 3725 gives 1 hour, then 62 raw minutes
				// less 60 gives 2, then 3725 − 3600 − 120 gives 5, shown as 1 hour 2 mins 5 secs.
				// A duration of 45 alone shows as 45 secs with a leading space.
				if(call.Duration > 0)
				{
					long hours = call.Duration / 3600;
					long mins = call.Duration / 60;                
					if(hours > 0)
					{
						info = String.format("%d hour%s", hours, hours==1?"":"s");
						mins -= hours*60;
						info+=String.format(" %d min%s", mins, mins==1?"":"s");
						long secs = call.Duration - hours*60*60 - mins*60;
						info+=String.format(" %s sec%s", secs, secs==1?"":"s");
					}
					else if(mins > 0)
					{
						info = String.format("%d min%s", mins, mins==1?"":"s");
						long secs = call.Duration - mins*60;
						info+=String.format(" %s sec%s", secs, secs==1?"":"s");
					}
					else
						info = String.format(" %s sec%s", call.Duration, call.Duration==1?"":"s");
				}
				// A negative charge hides the amount, while a zero charge still shows the symbol
				// and 0.00.
				if(call.Charge >= 0)
				{
					if(info.length()>0)
						info+=" ";
					// Divides by 1,000,000 before formatting; for example, 2500000 shows as 2.50
					// after the currency symbol.
					info+= String.format("%s%s", getVCCB().GetCurrencySymbol(), mDecimalFormatter.format((double)call.Charge/1000000));
				}
				viewDuration.setText(info);
				if(call.Name!=null && !call.Name.contentEquals("")) 
					viewName.setText(call.Name);
				else
				{
					// Falls back to the cache, so a name resolved after the list was built still
					// appears when a row is rebound.
					Match match = getMatch(call.PhoneNumber);
					if(match!=null)
						viewName.setText(match.Name);
					else
						viewName.setText("Unknown");
				}
				// These four values all show as Private instead of a number.
				if(call.PhoneNumber==null || call.PhoneNumber.contentEquals("") || call.PhoneNumber.contentEquals("-2") || call.PhoneNumber.contentEquals("-1"))
					viewNumber.setText("Private");
				else
					viewNumber.setText(call.PhoneNumber);
				Date now = new Date();
				long timeDiff = now.getTime() - call.Date.getTime();
				// Within a day the age is relative; for example, 90 minutes gives 1 hour ago and
				// 45 minutes gives 45 mins ago. Older calls show the full local date.
				if(timeDiff <  24*60*60*1000)
				{
					long hours = timeDiff / (60*60*1000);
					long mins = timeDiff / (60*1000);
					String ago;
					if(hours > 0)
						ago = String.format("%d hour%s ago", hours, hours==1?"":"s");
					else
						ago = String.format("%d min%s ago", mins, mins==1?"":"s");
					viewDate.setText(ago);
				}
				else
					viewDate.setText(call.Date.toLocaleString());
				// Types other than incoming, outgoing and missed set no icon.
				switch(call.Type)
				{
				case CallLog.Calls.INCOMING_TYPE:
					imageType.setImageResource(R.drawable.sym_call_incoming);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					imageType.setImageResource(R.drawable.sym_call_outgoing);
					break;
				case CallLog.Calls.MISSED_TYPE:
					imageType.setImageResource(R.drawable.sym_call_missed);
					break;
				}
			}
			return row;
		}
	}
}
