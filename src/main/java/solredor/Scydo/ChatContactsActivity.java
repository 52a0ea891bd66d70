/*
 * Shows the contacts that are Scydo contacts, filtered by an optional case-insensitive name
 * search, and opens ChatNewActivity for a tapped contact. Each onResume starts a contacts query; a
 * ready result fills the list at once, otherwise a progress dialog shows until
 * IAsyncContactsSucces stores the result and posts FillView to the UI thread. FillView rebuilds
 * the filtered list and a new adapter from the stored result on every call, including each change
 * of the search text. A broadcast receiver closes the screen once the user is no longer logged on.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.ContactData;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.Debug;

public class ChatContactsActivity extends ScydoTabActivity implements IAsyncContacts 
{
	private ListView mListViewContacts;
	private EditText mEditTextSearch;
	private ContactAdapter mContactAdapter;
	private LinearLayout mLinearLayoutChatContactsSearch;
    private ImageButton mImageButtonClear;
    private CAsyncContactsQueryResult m_cACQR;
    private ArrayList<ContactData> m_cContacts = null;
	ProgressDialog m_cProgressDialog = null;
    /**
     * Created with the activity on its thread, so Runnables posted through it run FillView there
     * rather than on the thread that delivers the query result.
     */
    Handler fillView = new Handler();
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
		{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.chatcontacts);
	    
	    mLinearLayoutChatContactsSearch = (LinearLayout) findViewById(R.id.LinearLayoutChatContactsSearch);
	    mListViewContacts = (ListView) findViewById(R.id.ListViewChatContactsList);
	    mListViewContacts.setTextFilterEnabled(true);
	    mEditTextSearch = (EditText) findViewById(R.id.EditTextChatContactsSearch);
	    mEditTextSearch.addTextChangedListener(new TextWatcher()
			{
			public void afterTextChanged(Editable s)
				{
				}
	        
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
	        
			public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				// Every edit, the clear button's included, rebuilds the list from the stored query
				// result.
				FillView();
				}	        
			});

	    mImageButtonClear = (ImageButton) findViewById(R.id.ImageButtonChatContactsClear); 
	    mImageButtonClear.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// Emptying the text fires the watcher, so the unfiltered list comes back before
				// the panel is hidden.
				mEditTextSearch.setText("");
				mLinearLayoutChatContactsSearch.setVisibility(View.GONE);
				}
			});

	    // The search panel stays hidden until the menu item or the search key shows it.
	    mLinearLayoutChatContactsSearch.setVisibility(View.GONE);	// hide
	    
	    getVCCB().setSettingScydoOnly(true);
	    
	    // keep the soft keyboard hidden
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.chatcontacts_menu, menu);
    	return true;
		}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
    	boolean handled;
    	switch (item.getItemId()) 
    		{
    	    case R.id.menu_chatcontacts_search:
    	    	
    	    	mLinearLayoutChatContactsSearch.setVisibility(View.VISIBLE);
    	    	handled = true;
    	    	break;
    	    	
    	    default:
    	    	handled = false;
    		}
    	return handled;
    	}

    @Override
	public void onStart() 
		{
	    super.onStart();
		}

    @Override
	public void onPause()
		{
		super.onPause();
		}

    @Override
	public void onResume()
		{
		super.onResume();
		
		// A null result means the data is not ready yet. The dialog stays up until the callback
		// runs FillView, which dismisses it; a resume before then keeps the one dialog up.
		m_cACQR = CAsyncContacts.Instance().ContactsQuery(this, this);
		if (m_cACQR != null)
			FillView();
		else if (m_cProgressDialog == null || !m_cProgressDialog.isShowing())
			m_cProgressDialog  = ProgressDialog.show(this, "Contacts", "Loading. Please wait...", true);
		}

    /**
     * Does nothing beyond emptying m_cContacts when no result is stored, and then leaves any
     * dialog up. Each call builds a new ContactAdapter and click listener, so nothing carries over
     * between calls.
     */
    void FillView()
		{
    	m_cContacts = new ArrayList<ContactData>(); 
		
    	if (m_cACQR != null)
    		{
			m_cACQR.getContactData(m_cContacts);
    		
			ArrayList<ContactData> filtered = new ArrayList<ContactData>(); 
			Iterator<ContactData> itr = m_cContacts.iterator();  
			while (itr.hasNext()) 
				{ 
	        	ContactData cd = itr.next();
	        	if (cd.isScydoContact())
	        		{
	        		// only Scydo contacts are listed
	        		if (mEditTextSearch.getText().length() > 0)
	        			{
	        			// ignore casing
		        		if (cd.getName().toLowerCase().contains(mEditTextSearch.getText().toString().toLowerCase()))
		        			filtered.add(cd); 
	        			}
	        		else
	        			{
	        			filtered.add(cd); 
	        			}
	        		}
				}
			
			// The unfiltered list is dropped; m_cContacts now holds only what the adapter shows.
			m_cContacts = filtered; 
    		
    		mContactAdapter = new ContactAdapter(this, R.layout.contact_row, m_cContacts );
    		mListViewContacts.setAdapter(mContactAdapter);
    		mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    			{
    		    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	    		    {
    		    	try {
	    		    	// The item is read from the current adapter, so the position matches the
	    		    	// filtered list on screen.
	    		    	ContactData cd = (ContactData)mListViewContacts.getAdapter().getItem(position);
	    	        	Intent intent = new Intent(ChatContactsActivity.this, ChatNewActivity.class);
	    	        	intent.putExtra("fullname", cd.getName());
	    	        	intent.putExtra("email", cd.getMail());
	    	        	intent.putExtra("numbers", cd.getPhoneNumbers());
	    	        	intent.putExtra("scydocontact", cd.isScydoContact());
	    	        	intent.putExtra("scydocontactnumber", cd.getScydoContactNumber());
	    	        	// The picture extra is only added when the contact has one, so the next
	    	        	// screen must handle its absence.
	    	        	if (cd.hasPicture()) 
	    	        		intent.putExtra("picture", cd.getPicture());
	    	        	
	    	        	startActivity(intent);
	    		    } 
    		    	
    		    	catch (Throwable t)
	    		    	{
	    		    	// Any failure while building the intent or starting the screen is logged
	    		    	// and the tap has no effect.
	    		    	Debug.Trace(this, "onItemClick - Throwable caught: %s", t.toString());
	    		    	}
    		    	
    		    	
	    		    }
    			}); 
    		
    		// Dismisses the dialog opened by onResume once the list is filled.
    		if (m_cProgressDialog != null && m_cProgressDialog.isShowing())
    	    	m_cProgressDialog.dismiss();
    		}
		}

	
    @Override
    public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) 
		{
    	// Stored before posting so the posted FillView reads this result.
    	m_cACQR = cACQR;
    	fillView.post(new Runnable()
			{
			public void run()
				{
				FillView();
				} 
			});
		}
    
    @Override
	public boolean onSearchRequested() 
		{
    	mLinearLayoutChatContactsSearch.setVisibility(View.VISIBLE);
		return true;
		}

	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription) 
		{
		subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// The state int defaults to 0 when the extra is missing; any parsed state other
				// than LoggedOn closes the screen.
				IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
				if (userState != IUserAccount.UserState.LoggedOn) {
					finish();
				}				
			}
		});
		}
}
