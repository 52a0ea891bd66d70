/*
 * Reads a contact from the launching Intent in onCreate, builds a de-duplicated list of
 * ContactPhone rows marking which numbers IsContactRegistered accepts, and shows the name and
 * picture. On each resume FillView binds that list to PhoneAdapter and sets a row click listener
 * that opens a QuickAction popup: free call and chat for registered numbers, invite for the rest,
 * and a VoIP call for every row. Call and chat end the activity with RESULT_OK and an Intent whose
 * action is "Call" or "Chat"; invite starts InviteActivity for a result, which onActivityResult
 * answers with a toast.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class ContactDetailsActivity extends Activity
{
	String mFullName;
	String mEmailAddress;
	Boolean mScydoContact;
	String mScydoContactNumber;

	LinearLayout mPhoneNumbersViewGroup;
	TextView mTextViewFullName;
	ImageView mImageViewAvator;

	/**
	 * Filled once in onCreate and shared by reference with PhoneAdapter and the click listener, so
	 * a list index matches the adapter position.
	 */
	ArrayList<ContactPhone> mPhoneNumbers = new ArrayList<ContactPhone>();

	/**
	 * One list row: for a registered number the stored string is the cleaned form read from the
	 * lookup holder, otherwise the raw string from the Intent.
	 */
	private static class ContactPhone
	{
		public String mPhoneNumber;
		public boolean mScydoContact;

		public ContactPhone(String sPhoneNumber, boolean bScydoContact)
		{
			mPhoneNumber = sPhoneNumber;
			mScydoContact = bScydoContact;
		}
	}

	View mCallScydoView;
	View mInviteView;
	View mChatScydoView;

	PhoneAdapter mPhoneAdapter;

	private ListView mListViewPhones;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details);

		mEmailAddress = getIntent().getStringExtra("email");
		mFullName = getIntent().getStringExtra("fullname");
		// Defaults to false when the extra is absent.
		mScydoContact = getIntent().getBooleanExtra("scydocontact", false);
		mScydoContactNumber = getIntent().getStringExtra(
				"scydocontactnumber");

		mListViewPhones = (ListView) findViewById(R.id.ListViewPhoneList);

		// Dedupes on the stored form: two raw strings whose lookups both succeed with the same
		// cleaned value give one row, while unregistered numbers dedupe only on an exact string
		// match.
		Vector<String> cAddedNumbers = new Vector<String>();
		IUserAccount.PhoneNumberClean cRes = new IUserAccount.PhoneNumberClean();
		// Requires the "numbers" extra; the enhanced for loop throws NullPointerException if the
		// array is null.
		String[] asNumbers = getIntent().getStringArrayExtra("numbers");
		for (String sPhoneNumber : asNumbers)
		{
			if (UserAccount.getInstance().IsContactRegistered(
					sPhoneNumber, cRes))
			{
				if (!cAddedNumbers
						.contains(cRes.sPhoneNumberClean))
				{
					mPhoneNumbers.add(new ContactPhone(
							cRes.sPhoneNumberClean, true));
					cAddedNumbers
							.add(cRes.sPhoneNumberClean);
				}
			} else
			{
				if (!cAddedNumbers.contains(sPhoneNumber))
				{
					mPhoneNumbers.add(new ContactPhone(sPhoneNumber, false));
					cAddedNumbers
							.add(sPhoneNumber);
				}
			}
		}

		mTextViewFullName = (TextView) findViewById(R.id.ContactDetailsTextViewName);

		mTextViewFullName.setText(mFullName);

		mImageViewAvator = (ImageView) findViewById(R.id.ContactDetailsImageViewAvator);
		// The picture is optional; without it the avatar keeps whatever the layout sets.
		Bitmap cPicture = getIntent().getParcelableExtra("picture");
		if (cPicture != null)
			mImageViewAvator.setImageBitmap(cPicture);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so the adapter and click listener are rebuilt each time, including
		// after returning from InviteActivity.
		FillView();
	}

	private void startChat(String sPhoneNumber)
	{
		Intent intent = new Intent();
		intent.setAction("Chat");
		intent.putExtra("otherparty", sPhoneNumber);
		// The result must be set before finish so the caller receives the number; the action
		// string tells it a chat was chosen.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void selectPhoneNumber(String sPhoneNumber,
			ScydoApplication.ECallType eValue)
	{
		Intent intent = new Intent();
		intent.setAction("Call");
		intent.putExtra("phonenumber", sPhoneNumber);
		// The call type travels as its id under this key.
		intent.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE",
				eValue.getId());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
		case ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE:
			// Any result code other than RESULT_CANCELED shows the thanks toast.
			if (resultCode != RESULT_CANCELED)
				Toast.makeText(ContactDetailsActivity.this,
						"Thank you for sending an invitation!", Toast.LENGTH_SHORT)
						.show();
			break;
		}
	}

	void FillView()
	{
		mPhoneAdapter = new PhoneAdapter(this,
				R.layout.phone_row, mPhoneNumbers);
		mListViewPhones.setAdapter(mPhoneAdapter);

		// These items are created once per FillView and shared by all clicks; each click replaces
		// their listeners, so a listener always refers to the latest clicked row and popup.
		final ActionItem callFreeAction = new ActionItem();
		callFreeAction.setTitle("Free call");
		callFreeAction.setIcon(getResources().getDrawable(
				R.drawable.ic_menu_scydo));

		final ActionItem callVoipAction = new ActionItem();
		callVoipAction.setTitle("Voip call");
		callVoipAction.setIcon(getResources().getDrawable(
				R.drawable.ic_menu_call));

		final ActionItem inviteAction = new ActionItem();
		inviteAction.setTitle("Invite");
		inviteAction.setIcon(getResources().getDrawable(
				R.drawable.ic_menu_invite));

		final ActionItem chatAction = new ActionItem();
		chatAction.setTitle("Chat");
		chatAction.setIcon(getResources().getDrawable(
				R.drawable.ic_menu_chat));

		mListViewPhones.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id)
			{
				// A new popup is anchored on the clicked row view for every click.
				final QuickAction mQuickAction = new QuickAction(v);

				// The index maps straight into mPhoneNumbers because the adapter wraps that same
				// list.
				final ContactPhone cPhone = mPhoneNumbers.get(index);

				if (cPhone.mScydoContact)
				{
					callFreeAction
							.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									selectPhoneNumber(
											cPhone.mPhoneNumber,
											ScydoApplication.ECallType.P2POutgoing);
									mQuickAction.dismiss();
								}
							});

					mQuickAction.addActionItem(callFreeAction);

					chatAction
							.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									startChat(cPhone.mPhoneNumber);
									mQuickAction.dismiss();
								}
							});

					mQuickAction.addActionItem(chatAction);

				} else
				{
					inviteAction
							.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Intent i = new Intent(
											ContactDetailsActivity.this,
											InviteActivity.class);
									i.putExtra(
											"email",
											mEmailAddress);
									// Forwards the original unfiltered numbers extra, not the
									// de-duplicated list.
									i.putExtra(
											"numbers",
											getIntent()
													.getStringArrayExtra(
															"numbers"));
									i.putExtra(
											"fullname",
											mFullName);
									// This request code is the one onActivityResult checks before
									// showing the invitation toast.
									startActivityForResult(
											i,
											ScydoApplication.ACTIVITY_REQUEST_CHOOSE_INVITE);
									mQuickAction.dismiss();
								}
							});

					mQuickAction.addActionItem(inviteAction);
				}

				// Offered for every row, registered or not, and added after the other items.
				callVoipAction
						.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								selectPhoneNumber(cPhone.mPhoneNumber,
										ScydoApplication.ECallType.VoIPOut);
								mQuickAction.dismiss();
							}
						});

				mQuickAction.addActionItem(callVoipAction);

				mQuickAction.show();
			}
		});
	}

	/**
	 * Renders each ContactPhone as a phone_row showing the number and a back icon that is visible
	 * only for registered numbers; it keeps its own reference to the list for position lookups.
	 */
	private static class PhoneAdapter extends ArrayAdapter<ContactPhone>
	{
		private ArrayList<ContactPhone> mItems;
		Context m_cContext = null;

		public PhoneAdapter(Context context, int textViewResourceId,
				ArrayList<ContactPhone> items)
		{
			super(context, textViewResourceId, items);
			this.mItems = items;
			m_cContext = context;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			View v = convertView;
			// Reuses a recycled row view and inflates only when none is supplied.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) m_cContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.phone_row, null);
			}

			ContactPhone o = mItems.get(position);
			if (o != null)
			{
				TextView tvPhone = (TextView) v
						.findViewById(R.id.phone_row_text);
				ImageView ivBackIcon = (ImageView) v
						.findViewById(R.id.phone_row_backicon);

				if (tvPhone != null)
				{
					tvPhone.setText(o.mPhoneNumber);
				}

				if (ivBackIcon != null)
				{
					if (o.mScydoContact)
						ivBackIcon.setVisibility(View.VISIBLE);
					else
						ivBackIcon.setVisibility(View.INVISIBLE);
				}
			}

			return v;
		}
	}
}
