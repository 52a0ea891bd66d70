/*
 * Lists the user's favorite contacts and turns a chosen number into a call. Each onResume asks
 * CAsyncContacts for a query result: if one comes back at once the list is filled directly;
 * otherwise a progress dialog shows until IAsyncContactsSucces delivers it and posts FillView to
 * the main thread. Tapping a contact fills in its email and photo and opens ContactDetailsActivity
 * for a result. onActivityResult reads the chosen call type and number and starts either a VoIP
 * call or a P2P session through getVCCB.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;

public class FavoritesActivity extends ScydoTabActivity implements IAsyncContacts
{
	/**
	 * Rebuilt on each FillView from the current query result.
	 */
	private ArrayList<shared.Data.ContactData> m_cContacts = null;
	/**
	 * Set either by the return value of ContactsQuery or by the async callback; FillView and the
	 * click handler read it.
	 */
	private CAsyncContactsQueryResult m_cACQR;
	
	/**
	 * Set only when the result was not ready; FillView dismisses it once the list is filled.
	 */
	ProgressDialog m_cProgressDialog = null;
	
	private ListView lv;
	/**
	 * Created on the main thread, so FillView posted here from the callback runs where views may
	 * be changed.
	 */
	Handler fillView = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);
        
    }
    
    @Override
	public void onStart()
	{
    	super.onStart();
	}
    
        
    public void onPause()
	{
		super.onPause();
	}
    
    public void onResume()
	{
		super.onResume();
		
		// A new query on every resume; a null result means the data comes later through
		// IAsyncContactsSucces.
		m_cACQR = CAsyncContacts.Instance().ContactsQuery(this, this);
	
    	if (m_cACQR != null)
    	{
    		FillView();
    	}
    	else
    	{
            m_cProgressDialog = ProgressDialog.show(this, "Contacts", "Loading. Please wait...", true);
    	}

	}
    
    void FillView()
    {
        m_cContacts = new ArrayList<shared.Data.ContactData>();
        m_cACQR.getFavoriteContactData(m_cContacts);
        
        final ContactAdapter cContactAdapter = new ContactAdapter(this, R.layout.contact_row, m_cContacts);
		
        lv = (ListView)findViewById(R.id.ListViewFavoritesList);
   		lv.setAdapter(cContactAdapter);     		
   		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
   		{
   			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   			{
    			try
            	{
    				shared.Data.ContactData cd = (shared.Data.ContactData)lv.getAdapter().getItem(position);
            		
    				m_cACQR.fillEmail(FavoritesActivity.this, cd);
    				
            		if (!cd.hasPicture())
            		{
            			// Loaded only when the contact has none yet; stays null if the id is not a
            			// number or the contact has no photo.
            			cd.setPicture(loadContactPhoto(cd.getId()));
            		}
            		
            		Intent intent = new Intent(FavoritesActivity.this, ContactDetailsActivity.class);
            		intent.putExtra("fullname", cd.getName());
            		intent.putExtra("email", cd.getMail());
            		intent.putExtra("numbers", cd.getPhoneNumbers());
            		intent.putExtra("scydocontact", cd.isScydoContact());
            		intent.putExtra("scydocontactnumber", cd.getScydoContactNumber());
            		// The picture extra is added only when a picture exists.
            		if (cd.hasPicture())
            		{
            			intent.putExtra("picture", cd.getPicture());
            		}

            		// This request code is what onActivityResult matches to handle the call choice.
            		startActivityForResult(intent, ScydoApplication.ACTIVITY_REQUEST_CHOOSE_PHONENUMBER);
            	}
            	catch (Throwable t) 
            	{
            		Debug.Trace(this, "onItemClick - Throwable caught: %s", t.toString());
            	}
   			}
   		});

   		if (m_cProgressDialog != null)
    	{
	    	if (m_cProgressDialog.isShowing())
	    	{
	    		m_cProgressDialog.dismiss();
	    	}
    	}
    }    
   
    private Bitmap loadContactPhoto(final String sId) 
    {
    	Bitmap contactPicture = null;
    	
    	try
    	{
    			// A non-numeric id throws here and is caught below, giving null.
    			long id = Long.parseLong(sId);
    			contactPicture = loadContactPhoto(getContentResolver(), id);
    	} 
    	catch (Throwable t) 
    	{
    		Debug.Trace(this, "loadContactPhoto - Throwable caught: %s", t.toString());
    	}
    	
    	return contactPicture;
    }
    private Bitmap loadContactPhoto(final ContentResolver cr, final long id) 
    {
        // Builds the contact's URI by appending the id, e.g. id 42 gives the Contacts content URI
        // followed by /42.
        final Uri uri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id);
        final InputStream input = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        // A null stream means the contact has no photo.
        return input == null ? null : BitmapFactory.decodeStream(input);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
			case ScydoApplication.ACTIVITY_REQUEST_CHOOSE_PHONENUMBER:
				
			// A cancelled detail screen does nothing.
			if (resultCode != RESULT_CANCELED) 
    		{
				int iCallType = data.getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", -1);
				
				// -1 is the default when the extra is missing; such results are ignored.
				if (iCallType != -1)
				{
					ScydoApplication.ECallType eCalltype = ScydoApplication.ECallType.parse(iCallType);
					
					switch(eCalltype)
					{
						case VoIPOut:
							getVCCB().StartCall(data.getStringExtra("phonenumber"));
						
						break;
						
						// Both P2P call types start a session to the chosen number.
						case P2POutgoing:
						case P2PIncoming:
						{
							getVCCB().StartCallSession(data.getStringExtra("phonenumber"), "");
						}
						
						break;
						default:
							
							break;
					}
				}
    		}
			
			break;
		default:
				
			break;
		}
	}

	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR)
	{
		// May be called from the querying side; posting makes FillView run on the main thread
		// through the Handler.
		m_cACQR = cACQR;
		fillView.post(new Runnable(){
		        public void run() {
		        	FillView();
		        }
		    });
	}
}
