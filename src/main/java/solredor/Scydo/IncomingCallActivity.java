/*
 * Shows an incoming call screen and returns the user's choice as the activity result. onCreate
 * shows the number and name from the intent extras and starts an asynchronous contact lookup for
 * the number. ContactResolved posts updateNamesAndPictures to the handler, which puts the first
 * match in the header and adds each further match as its own row. Accept returns RESULT_OK and
 * Reject returns RESULT_CANCELED. The screen closes with RESULT_ABORTED when the P2P state isn't
 * incomming at start or in a broadcast, or when a broadcast user state isn't LoggedOn.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solredor.Scydo.ContactResolver.AsyncBulkResolveRequest;
import solredor.Scydo.ContactResolver.AsyncResolveRequest;
import solredor.Scydo.ContactResolver.BulkMatch;
import solredor.Scydo.ContactResolver.ContactReceiver;
import solredor.Scydo.ContactResolver.Match;

/////////////////////////////////////////////////////////////////////////////
// class IncomingCallActivity
public class IncomingCallActivity extends ScydoTabActivity implements ContactReceiver
{
	Button mButtonAccept;
	Button mButtonReject;
	TextView mTextViewName;
	ImageView mImageViewAvator;
	TextView mTextViewPhoneNumber;
	LinearLayout mLinearLayoutContacts;
	
	MediaPlayer mMediaPlayer;
	Object mResolveSync = new Object();
	/**
	 * Non-null while a lookup is live; ContactResolved posts only while it is set, and onDestroy
	 * nulls it.
	 */
	ContactResolver.AsyncResolveRequest mAsyncResolveRequest = null;
	Handler mHandler;
	ContactResolver.Match[] mMatches = null;
	/**
	 * Differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell
	 * an aborted call from a choice.
	 */
	public static final int RESULT_ABORTED = 2;

	private void updateMainContactView(Match match)
	{
		// Overwrites only the fields the match has, so the intent's name and number stay when the
		// match lacks them.
		if(match.Name!=null && !match.Name.contentEquals(""))
		{
			mTextViewName.setText(match.Name);
			mTextViewName.setVisibility(View.VISIBLE);
		}
		if(match.Picture != null)
		{
			mImageViewAvator.setImageBitmap(match.Picture);
			mImageViewAvator.setVisibility(View.VISIBLE);
		}
		if(match.PhoneNumber!=null && !match.PhoneNumber.contentEquals(""))
			mTextViewPhoneNumber.setText(match.PhoneNumber);
	}
	
	private void addContactView(Match match)
	{
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(lparams);
		ll.setPadding(15, 15, 15, 15);
		LinearLayout.LayoutParams lpAv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		if(match.Picture != null)
		{
			ImageView imAvator = new ImageView(this);
			imAvator.setScaleType(ImageView.ScaleType.FIT_XY);
			final float SCALE = getResources().getDisplayMetrics().density;
			// Converts 100dp to pixels with rounding; for example, a density of 2.0 gives 200.5,
			// which truncates to 200.
			int pxs100dp = (int)(100f * SCALE + 0.5f);

			imAvator.setLayoutParams(new Gallery.LayoutParams(pxs100dp, pxs100dp));
			imAvator.setImageBitmap(match.Picture);
			imAvator.setPadding(15, 15, 15, 15);
			ll.addView(imAvator);
		}
		LinearLayout lldetail = new LinearLayout(this);
		lldetail.setGravity(Gravity.CENTER);
		lldetail.setOrientation(LinearLayout.VERTICAL);
		lldetail.setLayoutParams(lparams);
		lldetail.setPadding(5, 5, 5, 5);
		if(match.Name!=null && !match.Name.contentEquals(""))
		{
			TextView tv = new TextView(this);
			tv.setPadding(5, 20, 5, 5);
			tv.setTextSize(20);
			tv.setText(match.Name);
			tv.setTextColor(Color.BLACK);
			tv.setLayoutParams(lpAv);
			lldetail.addView(tv);
		}
		// Always added, even when the match has no name, so every row shows a number.
		TextView tv = new TextView(this);
		tv.setPadding(10, 10, 10, 10);
		tv.setTextSize(20);
		tv.setText(match.PhoneNumber);
		tv.setTextColor(Color.BLACK);
		tv.setLayoutParams(lpAv);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		lldetail.addView(tv);
		ll.addView(lldetail);
		mLinearLayoutContacts.addView(ll);
	}
    private Runnable updateNamesAndPictures = new Runnable() 
    {
       public void run() 
       {
    	   // Null until ContactResolved delivers a result, so a run before that shows nothing.
    	   if(mMatches == null)
    		   return;
    	   boolean first = true;
    	   for(Match m : mMatches)
    	   {
    		   if(first)
    		   {
    			   first = false;
    			   updateMainContactView(m);
    		   }
    		   else
    			   addContactView(m);
    	   }
        }
    };
	
	public void ContactResolved(AsyncResolveRequest requestReference, Match[] matches) 
	{
		synchronized (mResolveSync) 
		{
			// After onDestroy has nulled the request, nothing is posted to the dropped handler.
			if(mAsyncResolveRequest != null)
			{
				mMatches = matches;
				mHandler.post(updateNamesAndPictures);
			}
		}
	}

	public void ContactBulkResolved(
			AsyncBulkResolveRequest requestReference, BulkMatch bulkMatch) 
	{
	}

	@Override protected void restoreVisibleState(Bundle bundle) 
	{
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incomingcall);
		mHandler = new Handler();
		mTextViewName = (TextView)findViewById(R.id.IncomingCallName); 
		mImageViewAvator = (ImageView)findViewById(R.id.IncomingCallAvator);
		mTextViewPhoneNumber = (TextView)findViewById(R.id.IncomingCallNumber);
		mLinearLayoutContacts = (LinearLayout)findViewById(R.id.IncomingCallLinearLayoutContacts);
		
		String intentPhoneNumber = getIntent().getStringExtra("phonenumber");
		String intentName = getIntent().getStringExtra("name");
		mTextViewPhoneNumber.setText(intentPhoneNumber);
		// With no name given, the name view keeps its layout state until a match fills it.
		if(intentName == null || intentName.contentEquals(""))
		{
		}
		else
		{
			mTextViewName.setText(intentName);
			mTextViewName.setVisibility(View.VISIBLE);
		}
		// Started after mHandler exists, because the result is posted to it.
		mAsyncResolveRequest = ContactResolver.instance.ResolveContactAsync(this, intentPhoneNumber);
		
		mButtonAccept = (Button)findViewById(R.id.IncomingCallButtonAccept);
		mButtonAccept.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setResult(RESULT_OK);
				Finish();
			}
		});
		mButtonReject = (Button)findViewById(R.id.IncomingCallButtonReject);
		mButtonReject.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Toast.makeText(IncomingCallActivity.this, "You rejected the call.", 2000).show();
				setResult(RESULT_CANCELED);
				Finish();
			}
		});
	}

	@Override protected void onDestroy() 
	{
		super.onDestroy();
		// Takes the same lock as ContactResolved, so a result either arrives before the queued
		// update is removed here or finds the request gone and posts nothing.
		synchronized (mResolveSync) 
		{
			if(mAsyncResolveRequest!=null)
			{
				mAsyncResolveRequest.Cancel();
				mAsyncResolveRequest = null;
				mHandler.removeCallbacks(updateNamesAndPictures);
				mHandler = null;
			}
		}
	}

	protected void onStart()
	{
		super.onStart();
		// Checked on every start, so a call that ended while the screen was hidden closes it on
		// return.
		if(getVCCB().getP2PState() != ScydoApplication.EP2PState.incomming)
		{
			setResult(RESULT_ABORTED);
			Finish();
		}
	}

	@Override protected void onSetupReceivers(BroadcastSubscription subscription) 
	{
		subscription.add("solredor.Scydo.BroadCastId.P2P", new IntentReceiver(){public void receive(Intent intent) {
			// A missing extra parses from -1; like any state other than incomming, it aborts the
			// screen.
			ScydoApplication.EP2PState p2pState = ScydoApplication.EP2PState.parse(intent.getIntExtra("solredor.Scydo.Value.P2P_TO_STATE", -1));
			if(p2pState != ScydoApplication.EP2PState.incomming)
			{
				setResult(RESULT_ABORTED);
				Finish();
			}}});

		subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver(){public void receive(Intent intent) {
			// A missing extra parses from 0; any user state other than LoggedOn aborts with a
			// message.
			IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
			if(userState != IUserAccount.UserState.LoggedOn)
			{
				Toast.makeText(IncomingCallActivity.this, "Connection failure. Please try again.", 2000).show();
				setResult(RESULT_ABORTED);
				Finish();
			}}});
	}

	void Finish()
	{
		// Every exit path in this class goes through Finish after setting its result.
		finish();
	}

}
