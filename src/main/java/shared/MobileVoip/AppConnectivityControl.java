/*
 * Tracks the device's internet connection type and connects the Connections singleton to the
 * asynchronous TCP, UDP, SSL, DNS and web-request helpers. Start records the current active
 * network and then registers a broadcast receiver. When the network changes, the receiver updates
 * the type and can block calls and ask Connections to reconnect. The start-connection methods
 * store each reference's transport in a shared map, and send and cancel use that map to reach the
 * right helper. Close and error callbacks remove entries and forward results to Connections.
 * SetDependencies must run before broadcasts arrive, and Start must run before Stop.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.CDns;
import shared.MobileVoip.EventDbs.EventType;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

public class AppConnectivityControl implements ConnectivityControl
{
    /**
     * Set once by the constructor; used to look up the connectivity and Wifi system services and
     * to register the receiver.
     */
    private Context mContext = null;
    
    /**
     * Created by Start; Stop unregisters this same instance, so Stop depends on Start having run
     * first.
     */
    private ConnectionMonitor mConnectionReceiver; 
    
    /**
     * Used only by the receiver, to block calls while a reconnect over Wifi is requested; null
     * until SetDependencies runs.
     */
    private CallControl mCallControl;

    /**
     * Read by the receiver to decide whether a fast reconnect is worth issuing; null until
     * SetDependencies runs.
     */
    private UserControl mUserControl;

    public AppConnectivityControl(Context context)
    {
        mContext = context;
    }
    
    /**
     * The receiver uses both values when Wifi broadcasts arrive, so set them before Start
     * registers it.
     */
    public void SetDependencies(CallControl callControl, UserControl userControl)
    {
        mCallControl = callControl;
        
        mUserControl = userControl;
    }
    
    @Override
    public void Start()
    {
        // Determine current connectivity.
        ConnectivityManager conn_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when no network is active; that case and a network
        // that is not connected both give None.
        NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
        if (network_info != null && network_info.isConnected()) 
        {
            // Any other connected type counts as Mobile, not only cellular; for example,
            // TYPE_MOBILE gives Mobile, and so does any non-Wifi type.
            if (network_info.getType() == ConnectivityManager.TYPE_WIFI) 
            {
                setInternetConnectionType(ConnectivityControl.EInternetConnectionType.Wifi);
            } 
            else 
            {
                setInternetConnectionType(ConnectivityControl.EInternetConnectionType.Mobile);
            }
        } 
        else
        {
            setInternetConnectionType(ConnectivityControl.EInternetConnectionType.None);
        }
        
        // Register to connection state changes.
        mConnectionReceiver = new ConnectionMonitor();
        // The receiver is registered after the first type is stored, so later broadcasts are
        // compared with a known starting state.
        IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectionReceiver, aFilter); 
    }
    
    public void Stop()
    {
        mContext.unregisterReceiver(mConnectionReceiver);
        
        // The global lock is held for the whole walk and the clear, so no entries are added or
        // removed partway through.
        CLock.getInstance().myLock();
        Set<Integer> aSet = m_cConnectionTypeMap.keySet();
        Iterator<Integer> cIterator = aSet.iterator();
        while (cIterator.hasNext() == true)
        {
            int iClientReference = cIterator.next().intValue();
            EConnectionType eConnectionType = m_cConnectionTypeMap.get(iClientReference);
            // Each reference is cancelled on the helper that opened it, as recorded by the
            // start-connection methods.
            switch (eConnectionType)
            {
                case eTcp:
                {
                    CAsyncTcp.Instance().Cancel(iClientReference);
                    break;
                }
                case eUdp:
                {
                    CAsyncUdp.Instance().Cancel(iClientReference);
                    break;
                }
                case eSsl:
                {
                    CAsyncSsl.Instance().Cancel(iClientReference);
                    break;
                }
            }
        }
        // The map is cleared after cancelling, so any close or error callbacks that arrive later
        // for these references find nothing to remove.
        m_cConnectionTypeMap.clear();
        CLock.getInstance().myUnlock();
    }
    
    // Current type of internet connection.
    ConnectivityControl.EInternetConnectionType mInternetConnectionType;
    
    /**
     * Every call is logged, even when the value does not change, before the field is overwritten.
     */
    private void setInternetConnectionType(ConnectivityControl.EInternetConnectionType eInternetConnectionType)
    {
        EventDbs.instance.Add(EventType.Connectivity, eInternetConnectionType.toString());
        
        mInternetConnectionType = eInternetConnectionType;
    }
    
    /**
     * Stays null until Start has stored the first value.
     */
    public ConnectivityControl.EInternetConnectionType GetInternetConnectionType()
    {
        return mInternetConnectionType;
    }
         
    /**
     * Monitoring network connectivity receiver
     */
    private class ConnectionMonitor extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only connectivity-change broadcasts are handled; other actions are ignored.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
            {
                // True means no network is available at all. If the extra is absent, it defaults
                // to false and the network info branch runs.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity == true) 
                {
                    setInternetConnectionType(ConnectivityControl.EInternetConnectionType.None);
                }
                else
                {
                    // The extra describes the network that this broadcast is about, which is not
                    // necessarily the network that is active now.
                    NetworkInfo aNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // A Wifi network that went down while another took over is not Wifi connected.
                    if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && aNetworkInfo.isConnected())
                    {
                        // Wifi connected?
                        if (GetInternetConnectionType() != ConnectivityControl.EInternetConnectionType.Wifi)
                        {
                            // Reached when the type moves to Wifi from None or Mobile; the
                            // reconnect is requested before the new type is stored.
                            Debug.Trace("========== Detected Wifi network in range. Call ReconnectRequest() on VCCB ==========");
                            
                            // Block calls while reconnecting.
                            mCallControl.SetCallBlock(true);
                            EventDbs.instance.Add(EventType.Connectivity, "ReconnectRequest issued");
                            Connections.getInstance().ReconnectRequest();

                            // Remember that Wifi is the active connection.
                            setInternetConnectionType(ConnectivityControl.EInternetConnectionType.Wifi);
                        }
                        else
                        {
                            // Request a fast reconnect if the user is LoggedOn
                            if (mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
                            {
                                // Wifi was already the current type, so the type stays the same;
                                // only a logged-on user triggers a fast reconnect.
                                EventDbs.instance.Add(EventType.Connectivity, "FastReconnect issued");
                                Connections.getInstance().SetFastReconnect();
                            }
                        }
                    }
                    else
                    {
                        // Mobile connected, or Wifi lost with mobile taking over.
                        setInternetConnectionType(ConnectivityControl.EInternetConnectionType.Mobile);
                        // The type becomes Mobile in any case, but a reconnect is requested only
                        // when at least one connection is tracked. For example, if Wifi drops
                        // while mobile is up and two connections are open, the type becomes Mobile
                        // and ReconnectRequest is issued.
                        if( m_cConnectionTypeMap.size() > 0 )
                        {
                          // %d logs the numeric platform network type constant of the broadcast's
                          // network.
                          String sEvent = String.format("ReconnectRequest issued. Current connectiontype{%d}", aNetworkInfo.getType());
                          EventDbs.instance.Add(EventType.Connectivity, sEvent);
                          Connections.getInstance().ReconnectRequest();
                        }
                    }
                }
                
                // The flag is the inverse of noConnectivity, so "true" means a network is
                // available; this trace is written for every connectivity broadcast.
                String sEventTrace = String.format("Connectivity{%s} NetworkType{%s}", noConnectivity ? "false" : "true", GetInternetConnectionType().toString());
                EventDbs.instance.Add(EventType.Connectivity, sEventTrace);
            }
        }
    }
    
    /** Mapping between connection reference and type of connection. */
    private HashMap<Integer, EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
        
    /**
     * Records which async helper owns a reference, so that send and cancel can dispatch to it.
     */
    enum EConnectionType
    {
        eTcp,
        eUdp,
        eSsl
    };
    
    public void IConnectionsCancelConnection(int iSystemReference)
    {
        Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
        
        EventDbs.instance.Add(EventType.VCCB, "IConnectionsCancelConnection");
        
        // An unknown reference is only logged. A known one is cancelled on its helper and then
        // removed from the map.
        EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
        if (eCT != null)
        {
            switch (eCT)
            {
                case eTcp:
                {
                    CAsyncTcp.Instance().Cancel(iSystemReference);
                    break;
                }
                case eUdp:
                {
                    CAsyncUdp.Instance().Cancel(iSystemReference);
                    break;
                }
                case eSsl:
                {
                    CAsyncSsl.Instance().Cancel(iSystemReference);
                    break;
                }
            }
            
            m_cConnectionTypeMap.remove(iSystemReference);
        }
    }
    
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
    {
        Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);

        EventDbs.instance.Add(EventType.VCCB, "IConnectionsDnsQuery");
        
        // Always returns true. The result arrives later through IDnsError or IDnsSucces, because
        // this object is passed as the listener.
        CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
        
        return true;
    }
    
    public void IDnsError(int iSystemReference, String sHostName)
    {
        Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s", iSystemReference, sHostName);
        EventDbs.instance.Add(EventType.Connectivity, "IDnsError");
        // Forwards the failure for the reference to Connections unchanged.
        Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName);
    }
    
    public void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress)
    {
        Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
        EventDbs.instance.Add(EventType.Connectivity, "IDnsSucces");
        // Forwards the resolved address to Connections under the same reference.
        Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
    }
    
    public void IConnectionsSendData(int iSystemReference,
    byte[] abData,
    int iDataSize)
    {
        // Data for an unknown reference is dropped silently. iDataSize is not passed on, so the
        // whole abData array is written.
        EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
        if (eCT != null)
        {
            switch (eCT)
            {
                case eTcp:
                {
                    CAsyncTcp.Instance().Write(iSystemReference, abData);
                    break;
                }
                case eUdp:
                {
                    CAsyncUdp.Instance().Write(iSystemReference, abData);
                    break;
                }
                case eSsl:
                {
                    CAsyncSsl.Instance().Write(iSystemReference, abData);
                    break;
                }
            }
        }
    }
    
    public boolean IConnectionsStartSslConnection(int iSystemReference,
    String sTargetAddress,
    int iPortNr,
    String sSSlServiceName)
    {
        Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s",
                    iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);

        EventDbs.instance.Add(EventType.VCCB, "IConnectionsStartSslConnection");

        // The transport is recorded before Connect, so sends and cancels for this reference go to
        // the SSL helper from then on; reusing a reference overwrites its earlier type. Always
        // returns true.
        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eSsl);
        
        CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
        
        return true;
    }
    
    public boolean IConnectionsStartTcpConnection(int iSystemReference,
    String sTargetAddress,
    int iPortNr)
    {
        Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
                    iSystemReference, sTargetAddress, iPortNr);

        EventDbs.instance.Add(EventType.VCCB, "IConnectionsStartTcpConnection");

        // Recorded before Connect, as for SSL; always returns true whatever the connect outcome,
        // which is reported later through callbacks.
        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eTcp);
        
        CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);
        
        return true;
    }
    
    public boolean IConnectionsStartUdpConnection(int iSystemReference,
    String sTargetIpAddress,
    int iPortNr)
    {
        Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
                    iSystemReference, sTargetIpAddress, iPortNr);

        String sEventDbsInfo = "IConnectionsStartUdpConnection{"+ sTargetIpAddress + "}";
        EventDbs.instance.Add(EventType.VCCB, sEventDbsInfo);

        // Recorded before Connect; UDP results come back through the IAsyncUdp callbacks below.
        m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eUdp);
        
        CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this);
        
        return true;
    }
    
    public void IAsyncTcpConnectionClosed(int iSystemReference)
    {
        Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncTcpConnectionClosed");
        
        // The entry is removed first, so later sends for this reference are dropped; Connections
        // is then told with a fixed second argument of 0.
        m_cConnectionTypeMap.remove(iSystemReference);
        
        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
    }
    
    public void IAsyncTcpConnectionConnected(int iSystemReference)
    {
        Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncTcpConnectionConnected");
        // Connected results from TCP and SSL go to the same Connections method.
        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
    }
    
    public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }
    
    public void IAsyncTcpConnectionError(int iSystemReference, String sError)
    {
        Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncTcpConnectionError");
        
        m_cConnectionTypeMap.remove(iSystemReference);
        
        // The error text is only logged; Connections receives fixed zero codes.
        Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
    }
    
    public void IAsyncUdpConnectionClosed(int iSystemReference)
    {
        Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncUdpConnectionClosed");
        
        // A UDP close only removes the map entry; Connections is not notified.
        m_cConnectionTypeMap.remove(iSystemReference);
    }
    
    public void IAsyncUdpConnectionConnected(int iSystemReference)
    {
        Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
        // A UDP connect is only traced and logged; Connections is not notified.
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncUdpConnectionConnected");
    }
    
    public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
    }
    
    public void IAsyncUdpConnectionError(int iSystemReference, String sError)
    {
        Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
        // A UDP error is logged only, and the map entry stays, so sends for the reference are
        // still routed.
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncUdpConnectionError");
    }
    
    public void IAsyncSslConnectionClosed(int iSystemReference)
    {
        Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncSslConnectionClosed");
        
        // SSL follows the same path as TCP: remove the entry, then report through the shared
        // TCP/SSL closed call.
        m_cConnectionTypeMap.remove(iSystemReference);
        
        Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
    }
    
    public void IAsyncSslConnectionConnected(int iSystemReference)
    {
        Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncSslConnectionConnected");

        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
    }
    
    public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }
    
    public void IAsyncSslConnectionError(int iSystemReference, String sError)
    {
        Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
        EventDbs.instance.Add(EventType.Connectivity, "IAsyncSslConnectionError");
        
        m_cConnectionTypeMap.remove(iSystemReference);
        
        // Reported with fixed zero codes through the same call as TCP errors.
        Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
    }
    
// WIFI ===================================
//
    
    WifiManager.WifiLock m_cWifiLock = null;
    
    /** Get lock to the wifi if Wifi is connected. */
    public void GetWifiLock()
    {
        // A lock is taken only while Wifi is the current type; otherwise the field is left as it
        // was.
        if (GetInternetConnectionType() == ConnectivityControl.EInternetConnectionType.Wifi)
        {
            // Each call creates a new lock and replaces any earlier reference held in the field.
            m_cWifiLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
            m_cWifiLock.acquire();
        }
    }
    
    public void ReleaseWifiLock()
    {
        // Releases only a lock that is actually held; the field is cleared in every case, so the
        // next GetWifiLock starts fresh.
        if ((m_cWifiLock != null) && (m_cWifiLock.isHeld()))
        {
            m_cWifiLock.release();
        }
        
        m_cWifiLock = null;
    }
    
//
// End Wifi ===============================
    
    @Override
    public boolean IConnectionsStartWebRequest(final int iSystemReference, String sUrl)
    {
        boolean bSuccess;
        
        try
        {
            // The callback ignores its own reference and reports under the captured
            // iSystemReference, which is why that parameter is final. Any Throwable from Get is
            // logged and makes the method return false.
            CWebRequest.Instance().Get(iSystemReference, sUrl, new IWebRequest() {
                @Override
                public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize)
                {
                    Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, abData, iDataSize);
                }
            });
            bSuccess = true;
        }
        catch (Throwable throwable)
        {
            Log.e("MobileVoip", throwable.toString());
            bSuccess = false;
        }
        
        return bSuccess;
    }
    
    @Override
    public void IConnectionsCancelWebRequest(int iSystemReference)
    {
        // Cancels on the web helper by the same reference that was passed to Get.
        CWebRequest.Instance().Cancel(iSystemReference);
    }
    
}
