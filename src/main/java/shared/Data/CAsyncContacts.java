/*
 * Loads the device contacts once on a background CAsyncContactsThread and keeps the result for
 * every caller in the process through one shared instance. ContactsQuery moves through Idle,
 * Loading and Loaded: the first call starts the load and registers the caller, calls during the
 * load only register, and once loaded the caller gets a deep copy at once. When the thread reports
 * back through IAsyncContactsSucces, the cache is replaced, each registered caller is notified and
 * the set is emptied. State and the caller set are changed under the lock from
 * CLock.getInstance().
 */
package shared.Data;

import GarleLin.CLock;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Iterator;

import shared.Data.Private.CAsyncContactsThread;

public class CAsyncContacts implements IAsyncContacts {

    private static CAsyncContacts m_cInstance =null;

    EAsyncContactState m_eAsyncContactState=EAsyncContactState.Idle;
    /**
     * Callers waiting for the current load; being a set, a caller that registers twice is notified
     * once, and Cancel takes it out before the result arrives.
     */
    private HashSet<IAsyncContacts> m_cAsyncContactItfSet=new HashSet<IAsyncContacts>();
    CAsyncContactsQueryResult m_cACQR=new CAsyncContactsQueryResult();


    private CAsyncContacts(){
    }

    public static CAsyncContacts Instance(){
        if (m_cInstance ==null) {
            m_cInstance =new CAsyncContacts();
        }
        return m_cInstance;
    }

    EAsyncContactState getAsyncContactState(){
        return m_eAsyncContactState;
    }

    void setAsyncContactState(EAsyncContactState eAsyncContactState){
        m_eAsyncContactState=eAsyncContactState;
    }

    /**
     * Returns null when a load is started or still running, with the result delivered later by
     * callback; only in the Loaded state is a copy returned directly.
     */
    public CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts, Context cContext){
        CAsyncContactsQueryResult cACQR=null;
        CLock.getInstance().myLock();
        switch (m_eAsyncContactState){
            case Idle:
                // The cached result is emptied before a new load, so a Reload drops the previous
                // contacts until the thread reports.
                m_cACQR.Clear();
                setAsyncContactState(EAsyncContactState.Loading);
                CAsyncContactsThread cAsyncContactsThread= new CAsyncContactsThread(this, cContext);
                Thread cThread=new Thread(cAsyncContactsThread);
                m_cAsyncContactItfSet.add(itfAsyncContacts);
                cThread.start();
                CLock.getInstance().myUnlock();
                break;
            case Loading:
                m_cAsyncContactItfSet.add(itfAsyncContacts);
                CLock.getInstance().myUnlock();
                break;
            case Loaded:
                cACQR=(CAsyncContactsQueryResult) m_cACQR.clone();
                CLock.getInstance().myUnlock();
                break;
            default:
                CLock.getInstance().myUnlock();
                break;
        }
        return cACQR;
    }

    public void Cancel(IAsyncContacts itfAsyncContacts){
        CLock.getInstance().myLock();
        m_cAsyncContactItfSet.remove(itfAsyncContacts);
        CLock.getInstance().myUnlock();
    }

    /**
     * Only a finished load is redone; Idle and Loading are left alone. The null listener it
     * registers is skipped when results are delivered.
     */
    public void Reload(Context cContext){
        CLock.getInstance().myLock();
        if (m_eAsyncContactState==EAsyncContactState.Loaded){
            m_eAsyncContactState=EAsyncContactState.Idle;
            ContactsQuery(null, cContext);
        }
        CLock.getInstance().myUnlock();
    }

    @Override
    public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {
        CLock.getInstance().myLock();
        IAsyncContacts itf;
        setAsyncContactState(EAsyncContactState.Loaded);
        // The cache keeps its own copy of what the thread sent, and the registered callers all
        // receive that cached object itself.
        m_cACQR=(CAsyncContactsQueryResult) cACQR.clone();
        for (Iterator iterator=m_cAsyncContactItfSet.iterator();iterator.hasNext();){
            itf=(IAsyncContacts)iterator.next();
            if (itf!=null){
                itf.IAsyncContactsSucces(m_cACQR);
            }
        }
        m_cAsyncContactItfSet.clear();
        CLock.getInstance().myUnlock();
    }

    /**
     * The ids follow declaration order, and parse maps 0, 1 and 2 back to states, throwing
     * InvalidParameterException for any other value.
     */
    private enum EAsyncContactState{
        Idle(0),
        Loading(1),
        Loaded(2);

        private final int id;
        EAsyncContactState(int id) { this.id = id; }
        public int getId() { return id; }
        public static EAsyncContactState parse(int id) {
            EAsyncContactState eAsyncContactState = null;
            switch (id) {
                case 0:
                    eAsyncContactState = Idle;
                    break;
                case 1:
                    eAsyncContactState = Loading;
                    break;
                case 2:
                    eAsyncContactState = Loaded;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return eAsyncContactState;
        }
    }
}
