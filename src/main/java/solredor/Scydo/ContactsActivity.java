/*
 * Shows the device's contacts in a list, optionally narrowed to Scydo contacts, and opens a
 * details screen for a tapped contact. onResume asks the shared CAsyncContacts query for data. If
 * a result is ready, FillView builds the list at once. Otherwise a progress dialog stays up until
 * IAsyncContactsSucces stores the result and posts FillView to the UI thread. Tapping a row adds
 * the email and photo to that ContactData and starts ContactDetailsActivity for a result, and
 * onActivityResult turns the chosen entry into a call, a session or a chat view.
 */
package solredor.Scydo;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.ContactData;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;

public class ContactsActivity extends ScydoTabActivity implements IAsyncContacts {
	
	private ListView mListViewContacts;
	private CheckBox mCheckBoxScydoOnly;
	
	private ArrayList<ContactData> m_cContacts = null;
	private ContactAdapter mContactAdapter;
	ProgressDialog m_cProgressDialog = null;
	/**
	 * Query result read by FillView and by the row click handler; it is replaced on every onResume
	 * and on each async callback.
	 */
	private CAsyncContactsQueryResult m_cACQR;
	
    /**
     * Created with the activity, so posts through it run on that thread's looper; the async
     * callback uses it to run FillView on the UI thread.
     */
    Handler fillView = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		mListViewContacts = (ListView)findViewById(R.id.ListViewContactsList);
        mListViewContacts.setTextFilterEnabled(true);

		mCheckBoxScydoOnly = (CheckBox)findViewById(R.id.checkBoxContactsOnlyScydo);
		// The checkbox starts from the setting stored through getVCCB, and each change writes it
		// back there.
		mCheckBoxScydoOnly.setChecked(getVCCB().getSettingScydoOnly());
		mCheckBoxScydoOnly.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				getVCCB().setSettingScydoOnly(mCheckBoxScydoOnly.isChecked());
				// FillView reads the setting back from getVCCB, so it must be saved before the
				// rebuild.
				FillView();				
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// start query
		m_cACQR=CAsyncContacts.Instance().ContactsQuery(this, this);
		if(m_cACQR!=null){
			// data is ready
			FillView();			
		}
		else
			// data is pending
			m_cProgressDialog = ProgressDialog.show(this,"Contacts", "Loading. Please wait...", true);		
	}

	/**
	 * Builds a fresh list from the current query result on each call and swaps in a new adapter
	 * and click listener, so the first fill, a filter toggle and a late async result all take the
	 * same path.
	 */
	void FillView(){
		// create list
		m_cContacts=new ArrayList<ContactData>();
		// enumerate query result and create list
		m_cACQR.getContactData(m_cContacts);
		// do some filtering
		if(getVCCB().getSettingScydoOnly()){
			// filter none scydo
	    	ArrayList<ContactData> arrFiltered = new ArrayList<ContactData>();
	    	// Matches are copied into a new list rather than removed in place; for example, 5
	    	// contacts of which 2 are Scydo contacts give a 2-row list.
	    	for(ContactData cd : m_cContacts){	    		
	    		if(cd.isScydoContact())
	    			arrFiltered.add(cd);
	    	}
	    	m_cContacts=arrFiltered;
		}
		// set contacts
		mContactAdapter = new ContactAdapter(this, R.layout.contact_row, m_cContacts);		
		mListViewContacts.setAdapter(mContactAdapter);

		// Set a OnItemClickListener on the ListView
		mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		try {
	    			// The item comes from the adapter, so the position matches the filtered list;
	    			// email and photo are then filled onto that same ContactData, so a later tap
	    			// reuses a stored picture.
	    			ContactData cd = (ContactData) mListViewContacts.getAdapter().getItem(position);
	    			// fill email address in contact data

	    			m_cACQR.fillEmail(ContactsActivity.this, cd);
	
	    			// load picture
	    			if(cd.hasPicture()==false) cd.setPicture(loadContactPhoto(cd.getId()));
	    			// start details activity
	    			Intent i = new Intent(ContactsActivity.this, ContactDetailsActivity.class);
		    		i.putExtra("fullname", cd.getName());
		    		i.putExtra("email", cd.getMail());
		    		i.putExtra("numbers", cd.getPhoneNumbers());
		    		i.putExtra("scydocontact", cd.isScydoContact());
		    		i.putExtra("scydocontactnumber", cd.getScydoContactNumber());
		    		// The picture extra is added only when a photo was found; loadContactPhoto
		    		// yields null when there is none or on error.
		    		if(cd.hasPicture())
		    			i.putExtra("picture", cd.getPicture());
		    		// This request code is the one handled in onActivityResult.
		    		startActivityForResult(i, ScydoApplication.ACTIVITY_REQUEST_CHOOSE_PHONENUMBER);
	    		} catch(Throwable t)
	    		{
	    			Debug.Trace(this, "onItemClick - Throwable caught: %s", t.toString());
	    		}
			}
		});

		// if still open, cancel dialog;
		if(m_cProgressDialog!=null)
			if(m_cProgressDialog.isShowing()){
				// The dialog exists only when onResume found the data pending; it is closed once
				// the list is shown.
				m_cProgressDialog.dismiss();
			}
	}
	
	/**
	 * Contact ids arrive as strings; a non-numeric id or any failure in the lookup is logged and
	 * gives null, which callers treat as no picture.
	 */
	private Bitmap loadContactPhoto(String sId){
		Bitmap contactPicture = null;
    	try{
    		long lId = Long.parseLong(sId);
    		contactPicture = loadContactPhoto(getContentResolver(), lId);	    			
	    } catch(Throwable t)
	    {
	    	Debug.Trace(this, "loadContactPhoto - Throwable caught: %s", t.toString());	    			
	    }
    	return contactPicture;
	}
	
    /**
     * Builds the contact URI from the numeric id and decodes its photo; returns null when the
     * contact has no photo stream.
     */
    private Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        // The stream is closed once decoded, so each photo leaves no file open.
        try { return BitmapFactory.decodeStream(input); }
        finally { try { input.close(); } catch (Throwable t) { } }
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ScydoApplication.ACTIVITY_REQUEST_CHOOSE_PHONENUMBER:
    		// Both actions need a result that was not cancelled; the returned intent is then read
    		// for its action string.
    		if(resultCode!=RESULT_CANCELED){
    			if(data.getAction().compareTo("Call")==0){
	    			// now depending on call type start call
	    			// extract call type
	    			int iCallType = data.getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", -1); 
	        		// A value of -1 marks a missing call type, and then no call starts.
	        		if(iCallType!=-1){
	        			ScydoApplication.ECallType eCalltype=ScydoApplication.ECallType.parse(iCallType);
	        			// start call or start sip session
	        			switch(eCalltype){
	            		// P2P types, incoming or outgoing alike, open a session to the chosen
	            		// number with an empty second argument; VoIPOut places a plain call; any
	            		// other type does nothing.
	            		case P2PIncoming:
	            		case P2POutgoing:
	            			getVCCB().StartCallSession(data.getStringExtra("phonenumber"), "");
	            			break;
	            			
	            		case VoIPOut:
	            			getVCCB().StartCall(data.getStringExtra("phonenumber"));
	            			break;

	            		default:
	            			break;
	        			}
	        		}
    			}
    			// Checked separately from "Call", so a "Chat" result opens the conversation with
    			// the returned other party.
    			if(data.getAction().compareTo("Chat")==0){
    				getVCCB().ViewConversationUpdate(data.getStringExtra("otherparty"), false);
    			}
    		}
    		break;
        }
    }

	@Override
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {
		// update view based on result data		
		m_cACQR=cACQR;
		// The result is stored before posting, so the posted FillView reads the new data.
		fillView.post(new Runnable() {           
            @Override
            public void run() {
                // Apply the changes to the UI
            	FillView();         	            	
            }        
        });
	}
}
