/*
 * Resolves one hostname on its own thread and reports the numeric address text, or a lookup
 * failure, to an IDns listener while holding the lock from CLock.getInstance().
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IDns;

public class CDnsThread implements Runnable {

    private int         m_iClientReference;
    private IDns        m_itfDns;
    private String      m_sHostname;

    public CDnsThread(int iClientReference,
                      IDns itfDns,
                      String sHostname){
        m_iClientReference=iClientReference;
        m_itfDns=itfDns;
        m_sHostname=sHostname;
    }

    public void Cancel(){
        // Only the listener is dropped; a lookup already running still finishes, but its result is
        // then discarded.
        m_itfDns=null;
    }

    @Override
    public void run(){
        try {
            // getByName blocks this thread until the name is resolved or fails with
            // UnknownHostException.
            InetAddress cINetAddress=InetAddress.getByName(m_sHostname);
            CLock.getInstance().myLock();
            if (m_itfDns !=null) {
                m_itfDns.IDnsSucces(m_iClientReference,m_sHostname,cINetAddress.getHostAddress());
            }
            CLock.getInstance().myUnlock();
        } catch (UnknownHostException cUnknownHostException) {
            CLock.getInstance().myLock();
            if (m_itfDns !=null){
                m_itfDns.IDnsError(m_iClientReference,m_sHostname);
            }
            CLock.getInstance().myUnlock();
        }
    }
}
