/*
 * Implements ContactsControl by passing contact queries, cancel and reload to the CAsyncContacts
 * singleton with the stored Context. Number resolution and Start/Stop go to the ContactResolver
 * singleton. Also holds an in-memory list of VoipClientContact entries and the selected
 * ContactView, which starts as All; both are kept only here and returned on request.
 */
package shared.MobileVoip;

import android.content.Context;

import java.util.ArrayList;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public class AppContactsControl implements ContactsControl
{
    private Context mContext;
    
    /**
     * Kept in insertion order; duplicates are not checked, and only ClearVoipClientContacts
     * empties it.
     */
    private ArrayList<VoipClientContact> listVoipClientContacts = new ArrayList<VoipClientContact>();
    
    private ContactView contactView = ContactView.All;
    
    public AppContactsControl(Context context)
    {
        mContext = context;
    }

    @Override
    public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts)
    {
        return CAsyncContacts.Instance().ContactsQuery(itfAsyncContacts, mContext);
    }

    @Override
    public void Cancel(IAsyncContacts itfAsyncContacts)
    {
        CAsyncContacts.Instance().Cancel(itfAsyncContacts);
      
    }

    @Override
    public void Reload()
    {
        CAsyncContacts.Instance().Reload(mContext);
    }
    
    @Override
    public void Start()
    {
        ContactResolver.instance.Start(mContext);
    }
    
    @Override
    public void Stop()
    {
        ContactResolver.instance.Stop();
    }

    @Override
    public AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber)
    {
        return ContactResolver.instance.ResolveContactAsync(callbackReceiver, phoneNumber);
    }
    
    @Override
    public void AddVoipClientContact(
            String sFirstName,
            String sMiddleName,
            String sLastName,
            String sCompanyName,
            int iPhoneNrArrayCount,
            String[] arrPhoneNrArray,
            int[] arrPhoneNrType)
    {
        listVoipClientContacts.add(new VoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, 
                iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType));
        
    }
    
    @Override
    public void ClearVoipClientContacts()
    {
        listVoipClientContacts.clear();
        
    }
    
    @Override
    public VoipClientContact[] GetVoipClientContacts()
    {
        // The array is sized to the list so toArray fills it exactly; the caller gets a new array
        // that later adds do not change.
        VoipClientContact[] result = new VoipClientContact[listVoipClientContacts.size()];
        listVoipClientContacts.toArray(result);
        return result;
    }
    
    @Override
    public void SetContactsView(ContactView view)
    {
        contactView = view;
    }

    @Override
    public ContactView GetContactsView()
    {
        return contactView;
    }
    
}
