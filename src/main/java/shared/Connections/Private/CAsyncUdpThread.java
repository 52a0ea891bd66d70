/*
 * Runs one UDP connection on its own thread. The constructor queues an open task, and run drains
 * the task queue in Talk: open creates a connected DatagramSocket and starts a listen thread,
 * writes are sent in queue order, and close or cancel ends the loop. Write, Close and Cancel only
 * add tasks, so the socket is used from this thread, while the listen thread hands received data
 * and its own shutdown back through IAsyncUdpThreadData and IAsyncUdpThreadClosed. Listener
 * callbacks are made while holding the lock from CLock.getInstance(), and an exception escaping
 * Talk is reported as closed when connected and as an error otherwise.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IAsyncUdp;

public class CAsyncUdpThread implements Runnable, IAsyncUdpThread {

    /**
     * Set by run and cleared by the eCancel and eClose tasks; it is what stops the Talk loop after
     * the current task.
     */
    private Boolean                     m_bKeepRunning;
    private DatagramSocket               m_cDatagramSocket;
    private CAsyncUdpListenThread       m_cListenThread;
    private Thread                      m_cListenThreadHandle;
    private int m_iClientReference;
    private IAsyncUdp                 m_itfAsyncUdp;
    private IAsyncUdpClosed           m_itfAsyncUdpClosed;
    private CSynchronizedTaskQueue      m_cTaskQueue;
    private CTaskObjectStorage          m_cTaskObjectStorage;

    private InetAddress                 m_cIpAddress;
    private int                         m_iPort;
    /**
     * True only from a finished open until close or cancel; it decides whether a failure counts as
     * a closed connection or an open error, and whether close and cancel have a socket and listen
     * thread to stop.
     */
    private Boolean m_bConnected;

    public CAsyncUdpThread(int             iClientReference,
                           IAsyncUdp itfAsyncUdp,
                           IAsyncUdpClosed  itfAsyncUdpClosed,
                           String          sIpAddress,
                           int                    iPort){
        m_iClientReference=iClientReference;
        m_itfAsyncUdp=itfAsyncUdp;
        m_itfAsyncUdpClosed=itfAsyncUdpClosed;
        // The queue exists before run starts, so the open task and any early writes wait in order
        // and are handled once the thread runs.
        m_cTaskQueue=new CSynchronizedTaskQueue();
        m_cTaskObjectStorage=new CTaskObjectStorage();
        try {
            // If the host cannot be resolved, m_cIpAddress stays null and the open reports an error.
            m_cIpAddress=InetAddress.getByName(sIpAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        m_iPort=iPort;
        m_bConnected=false;
        // Open goes in first, so writes queued later find a connected socket; a Cancel before run
        // clears it and no socket is ever opened.
        CAsyncTask cTask=new CAsyncTask();
        cTask.eTask=CAsyncTask.ETask.eOpen;
        try {
            m_cTaskQueue.add(cTask);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int GetClientReference(){
        return m_iClientReference;
    }

    @Override
    public void run(){
        m_bKeepRunning=true;
        try {
            Talk();
        } catch (Exception cException) {
            CLock.getInstance().myLock();
            if (m_bConnected){
                if (m_itfAsyncUdp !=null) {
                    m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
                }
                m_bConnected=false;
            }else{
                if (m_itfAsyncUdp !=null) {
                    m_itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, cException.getMessage());
                }
            }
            if (m_itfAsyncUdpClosed!=null){
                m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
            }
            CLock.getInstance().myUnlock();
        }
    }

    public void Write(byte[] abBuffer){
        CAsyncTask cTask=null;
        // Tasks already sent are kept in storage by Talk and reused here, so steady writing does
        // not allocate a task per packet; a new task is made only when storage is empty.
        if (m_cTaskObjectStorage.size()>0){
            cTask=m_cTaskObjectStorage.read();
        }
        if (cTask==null){
            cTask=new CAsyncTask();
        }
        cTask.eTask=CAsyncTask.ETask.eWrite;
        cTask.CopyBuffer(abBuffer);
        try {
            m_cTaskQueue.add(cTask);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are cleared first, so nothing is reported after Cancel. Pending tasks, including
     * unsent writes, are dropped. The eCancel task is the next one Talk reads, also when it was
     * busy with an open or a send, and Talk stops after it.
     */
    public void Cancel(){
        m_itfAsyncUdp=null;
        m_itfAsyncUdpClosed=null;
        m_cTaskQueue.clear();
        CAsyncTask cTask=new CAsyncTask();
        cTask.eTask=CAsyncTask.ETask.eCancel;
        try {
            m_cTaskQueue.add(cTask);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike Cancel, listeners and earlier writes stay queued, so pending data is sent before the
     * close is handled and reported.
     */
    public void Close(){
        CAsyncTask cTask=new CAsyncTask();
        cTask.eTask=CAsyncTask.ETask.eClose;
        try {
            m_cTaskQueue.add(cTask);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void Talk() throws IOException {
        // One packet is reused for every write; setData points it at each task's buffer, and since
        // the socket is connected the packet carries no address.
        byte[] abDummy=new byte[1];
        DatagramPacket cDatagramPacket=new DatagramPacket(abDummy,1);
        while (m_bKeepRunning) {
            CAsyncTask cTask=null;
            try {
                cTask=m_cTaskQueue.read();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt while waiting returns normally, so run's catch is skipped and no
                // listener is told.
                return;
            }
            switch (cTask.eTask) {
                // Task types without a case are ignored and the loop waits for the next one.
                default:
                    break;
                case eOpen:
                    m_cDatagramSocket =new DatagramSocket();
                    m_cDatagramSocket.connect(m_cIpAddress,m_iPort);
                    // The listen thread gets this object as its callback and the same socket, so
                    // received data comes back through IAsyncUdpThreadData.
                    m_cListenThread =new CAsyncUdpListenThread(this, m_cDatagramSocket);
                    m_cListenThreadHandle =new Thread(m_cListenThread);
                    m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
                    m_cListenThreadHandle.start();
                    CLock.getInstance().myLock();
                    if (m_itfAsyncUdp !=null) {
                        m_itfAsyncUdp.IAsyncUdpConnectionConnected(m_iClientReference);
                    }
                    m_bConnected=true;
                    CLock.getInstance().myUnlock();
                    break;
                case eWrite:
                    cDatagramPacket.setData(cTask.abBuffer,0,cTask.iBufLen);
                    m_cDatagramSocket.send(cDatagramPacket);
                    // Only after a successful send does the task go back to storage for Write to
                    // reuse; a throwing send skips this and ends Talk.
                    m_cTaskObjectStorage.add(cTask);
                    break;
                case eCancel:
                    // Cancel stops the listen thread and closes the socket but reports nothing,
                    // since Cancel already removed the listeners.
                    if (m_bConnected){
                        m_cListenThread.Cancel();
                        m_cDatagramSocket.close();
                        m_bConnected=false;
                    }
                    m_bKeepRunning=false;
                    break;
                case eClose:
                    // Closing a socket that never connected reports nothing; either way the thread ends.
                    if (m_bConnected){
                        // The listen thread is told to stop before its socket is closed.
                        m_cListenThread.Cancel();
                        m_cDatagramSocket.close();
                        CLock.getInstance().myLock();
                        if (m_itfAsyncUdp !=null) {
                            m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
                        }
                        if (m_itfAsyncUdpClosed!=null){
                            m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
                        }
                        m_bConnected=false;
                        CLock.getInstance().myUnlock();
                    }
                    m_bKeepRunning=false;
                    break;
            }
        }
    }

    @Override
    public void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength) {
        CLock.getInstance().myLock();
        if (m_itfAsyncUdp !=null) {
            m_itfAsyncUdp.IAsyncUdpConnectionData(m_iClientReference, abBuffer, iDataLength);
        }
        CLock.getInstance().myUnlock();
    }

    @Override
    public void IAsyncUdpThreadClosed() {
        CLock.getInstance().myLock();
        if (m_itfAsyncUdp !=null){
            m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference);
        }
        Cancel();
        CLock.getInstance().myUnlock();
    }
}
