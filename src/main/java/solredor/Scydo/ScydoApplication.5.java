package solredor.Scydo;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.CDns;
import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.Data.IAsyncContacts;
import shared.Media.CMicSpeaker;
import shared.Media.PhoneSpecific;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileSettings;
import shared.Web.IWebRequest;

/**
 * Application object that implements every engine-facing interface at once: engine requests go to
 * the TCP, UDP, SSL, DNS and media singletons with this object as listener, and their results go
 * back to the engine through Connections.getInstance().
 */
public 
class ScydoApplication
   extends Application
   implements ICallControl,
              IConfigurationStorage,
              IConnections, IMedia, IAsyncTcp, IAsyncUdp, IAsyncSsl, IUserAlert, IDns, IAsyncContacts, IUserAccount, IWebRequest, IP2P, ChatDAO.Callback, IStorage, IChat, ICharge
{
   private MobileSettings settingsProxyAddresses;
   private MobileSettings settingsUserAccount;
   /**
    * Transport type per iSystemReference. An entry is added by the Start*Connection methods and
    * removed on cancel, on TCP and SSL close or error, and on UDP close. Send and cancel look up
    * this map, so a reference without an entry is ignored.
    */
   private HashMap<Integer, EConnectionType> m_cConnectionTypeMap = new HashMap<Integer, EConnectionType>();
   private TelephonyManager telephonyManager = null;
   /**
    * Cached for the process lifetime; once set, later calls skip the telephony and settings
    * lookups.
    */
   private String sDeviceUniqueNr = null;

   /**
    * Returns the device id when the telephony service gives one. Otherwise it reuses the UUID
    * persisted under "UUID", or generates and persists a new one. Returns false only when
    * generating or storing that UUID throws.
    */
   @Override
   public boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr)
   {
      Debug.Trace(this, "IConfigurationStorageGetUniqueNr");

      // Determine unique number of phone. Prefer IMEI number.
      if (sDeviceUniqueNr == null)
      {
         String deviceId = null;
         // Any failure here, including a missing phone permission, leaves deviceId null and falls
         // through to the UUID path.
         try
         {
            if (telephonyManager == null) telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) deviceId = telephonyManager.getDeviceId();
         }
         catch (Throwable t)
         {
            Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString());
         }
         if (deviceId != null)
         {
            sDeviceUniqueNr = deviceId;
         }
         else
         {
            // If IMEI number is not available, check if a UUID has already
            // been generated in the past, and reuse this.
            
            if (settingsUserAccount.Contains("UUID"))
            {
               // Reusing the stored UUID keeps the number the same across restarts on devices
               // without a device id.
               sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
            }
            else
            {
               // UUID not available yet. Generate and store one now.
               try
               {
                  sDeviceUniqueNr = GenerateUUIDString();
                  settingsUserAccount.Set("UUID", sDeviceUniqueNr);
               }
               catch (Throwable t)
               {
                  // Generating UUID failed. 
                  Debug.Trace(this, "IConfigurationStorageGetUniqueNr - Exception caught: %s", t.toString());
                  return false;
               }
            }
         }
      }

      // Return IMEI or UUID value
      cUniqueNr.sNumber = sDeviceUniqueNr;
      Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
      return true;
   }
   
   /**
    * Random UUID in canonical text form: 36 characters, hex groups of 8-4-4-4-12 separated by
    * hyphens.
    */
   private String GenerateUUIDString()
   {
      // Generate UUID.
      UUID id = UUID.randomUUID();
      return id.toString();
   }
   
   /**
    * An empty key reads the values as stored; a non-empty key uses the keyed getters and must
    * match the key used when storing. The key must not be null. Both "usr" and "pwd" must exist,
    * otherwise the method returns false and cAccount is left untouched.
    */
   @Override
   public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
   {
      Debug.Trace(this, "IConfigurationStorageGetUserAccount");

      // Check if there is a user account stored.
      boolean bHasAccount;
      if (settingsUserAccount.Contains("usr") && settingsUserAccount.Contains("pwd"))
      {
         // Values available.
         if (barrEncryptionKey.length == 0)
         {
            // Load values 'as stored'.
            cAccount.sUserName = settingsUserAccount.GetString("usr");
            cAccount.sPassword = settingsUserAccount.GetString("pwd");
         }
         else
         {
            // Load values encrypted.
            cAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");
            cAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
         }
         bHasAccount = true;
      }
      else
      {
         bHasAccount = false;
      }
      
      // Return result.
      return bHasAccount;
   }

   /**
    * Uses the same key convention as IConfigurationStorageGetUserAccount. Always returns true.
    */
   @Override
   public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
   {
      Debug.Trace(this, "IConfigurationStorageStoreUserAccount - cAccount.sUserName=%s", cAccount.sUserName);
      if (barrEncryptionKey.length == 0)
      {
         // Save values 'as is'.
         settingsUserAccount.Set("usr", cAccount.sUserName);
         settingsUserAccount.Set("pwd", cAccount.sPassword);
      }
      else
      {
         // Save values encrypted.
         settingsUserAccount.Set(barrEncryptionKey, "usr", cAccount.sUserName);
         settingsUserAccount.Set(barrEncryptionKey, "pwd", cAccount.sPassword);
      }
      
      // Result.
      return true;
   }
   
   /**
    * Appends to listProxyAddress without clearing it. Reading stops at the first record that lacks
    * any of "prt", "ip" or "ssl". Returns true even when no record is found.
    */
   @Override
   public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> listProxyAddress)
   {
      Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray");

      // Loop over all proxies.
      MobileSettings.List listProxies = settingsProxyAddresses.GetList();
      while (listProxies.Contains("prt") && listProxies.Contains("ip") && listProxies.Contains("ssl"))
      {
         // Proxy available.
         CProxyAddress pA = new CProxyAddress();
         if (barrEncryptionKey.length == 0)
         {
            // Load proxy address record 'as stored'.
            pA.iPortNr = listProxies.GetInt("prt");
            pA.sIpAddress = listProxies.GetString("ip");
            pA.sSslServiceName = listProxies.GetString("ssl");
         }
         else
         {
            // Load proxy address record encrypted.
            pA.iPortNr = listProxies.GetInt(barrEncryptionKey, "prt");
            pA.sIpAddress = listProxies.GetString(barrEncryptionKey, "ip");
            pA.sSslServiceName = listProxies.GetString(barrEncryptionKey, "ssl");
         }
         
         // Add to list.
         listProxyAddress.add(pA);
         
         // Proceed to next proxy.
         listProxies.Next();
      }
      
      // Return result.
      return true;
   }

   /**
    * The old list is cleared first, so an empty array leaves no proxies stored. The key must match
    * the one later passed to the load method.
    */
   @Override
   public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] acProxyAddress)
   {
      Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray");
      
      // Remove existing list of proxies.
      MobileSettings.List listProxies = settingsProxyAddresses.GetList();
      listProxies.Clear();
      
      // Loop over received proxies and store them.
      for (CProxyAddress proxy : acProxyAddress)
      {
         if (barrEncryptionKey.length == 0)
         {
            // Save proxy address record 'as is'.
            listProxies.Set("prt", proxy.iPortNr);
            listProxies.Set("ip", proxy.sIpAddress);
            listProxies.Set("ssl", proxy.sSslServiceName);
         }
         else
         {
            // Save proxy address record encrypted.
            listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
            listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
            listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
         }
      }
   }
   
   /**
    * Each server name has its own list. A record needs only "prt" and "ip". Results are appended
    * to listWellKnownAddress, and the method always returns true.
    */
   @Override
   public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<CWellKnownAddress> listWellKnownAddress)
   {
      Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");

      // Loop over all wellknownServers.
      MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
      while (listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip"))
      {
         CWellKnownAddress pA = new CWellKnownAddress();
         if (barrEncryptionKey.length == 0)
         {
            // Load 'as stored'.
            pA.iPortNr = listWellKnowns.GetInt("prt");
            pA.sIpAddress = listWellKnowns.GetString("ip");
         }
         else
         {
            // Load encrypted.
            pA.iPortNr = listWellKnowns.GetInt(barrEncryptionKey, "prt");
            pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
         }
         
         // Add to list.
         listWellKnownAddress.add(pA);
         
         // Proceed to next.
         listWellKnowns.Next();
      }
      
      // Return result.
      return true;
   }

   /**
    * Clears and rewrites the list for sServerName only; lists for other server names are kept.
    */
   @Override
   public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, CWellKnownAddress[] acWellKnownAddress)
   {
      Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");
      
      // Remove existing list.
      MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
      listWellKnowns.Clear();
      
      // Loop over received list and save it.
      for (CWellKnownAddress addr : acWellKnownAddress)
      {
         if (barrEncryptionKey.length == 0)
         {
            // Save 'as is'.
            listWellKnowns.Set("prt", addr.iPortNr);
            listWellKnowns.Set("ip", addr.sIpAddress);
         }
         else
         {
            // Save encrypted.
            listWellKnowns.Set(barrEncryptionKey, "prt", addr.iPortNr);
            listWellKnowns.Set(barrEncryptionKey, "ip", addr.sIpAddress);
         }
         
         // Proceed to next.
         listWellKnowns.Next();
      }
   }
   
   /**
    * Remembered per reference so that send and cancel reach the singleton that owns the
    * connection.
    */
   enum EConnectionType
   {
      eTcp,
      eUdp,
      eSsl
   }
   
   /**
    * A reference that is unknown or already removed is ignored. The entry is removed after
    * cancelling, so later sends for this reference do nothing.
    */
   @Override
   public void IConnectionsCancelConnection(int iSystemReference)
   {
      Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelConnection");

      // Dispatch depending on connection type.
      EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
      if (eCT != null)
      {
         switch (eCT)
         {
         case eTcp:
             CAsyncTcp.Instance().Cancel(iSystemReference);
             break;
       
         case eUdp:
             CAsyncUdp.Instance().Cancel(iSystemReference);
             break;
             
         case eSsl:
             CAsyncSsl.Instance().Cancel(iSystemReference);
             break;
         }
         
         // Remove from map.
         m_cConnectionTypeMap.remove(iSystemReference);
      }
   }

   /**
    * Always returns true; the answer arrives asynchronously through IDnsSucces or IDnsError with
    * the same iSystemReference.
    */
   @Override
   public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
   {
      Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsDnsQuery");

      // Invoke DNS resolver.
      CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
      
      // Result
      return true;
   }
   
   /**
    * Data for a reference that is unknown or already removed is dropped silently.
    */
   @Override
   public void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
   {
      // Dispatch depending on connection type.
      EConnectionType eCT = m_cConnectionTypeMap.get(iSystemReference);
      if (eCT != null)
      {
         switch (eCT)
         {
         case eTcp:
             CAsyncTcp.Instance().Write(iSystemReference, abData);
             break;
       
         case eUdp:
             CAsyncUdp.Instance().Write(iSystemReference, abData);
             break;
             
         case eSsl:
             CAsyncSsl.Instance().Write(iSystemReference, abData);
             break;
         }
      }
   }
   
   /**
    * The type is recorded before Connect so that the reference can already be routed when send,
    * cancel or result callbacks for it arrive. Always returns true; connect failures come later
    * through IAsyncSslConnectionError.
    */
   @Override
   public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
   {
      Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartSslConnection");

      // Store connection type in map.
      m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eSsl);
      
      // Initiate connection.
      CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
      
      // Result.
      return true;
   }
   
   /**
    * The type is recorded before Connect so that the reference can already be routed. Always
    * returns true; failures are reported through IAsyncTcpConnectionError.
    */
   @Override
   public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
   {
      Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartTcpConnection");
      
      // Store connection type in map.
      m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eTcp);
      
      // Initiate connection.
      CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);

      // Return  result.
      return true;
   }
   
   /**
    * The type is recorded before Connect so that sends can be routed to the UDP singleton. Always
    * returns true.
    */
   @Override
   public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
   {
      Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartUdpConnection");

      // Store connection type in map.
      m_cConnectionTypeMap.put(iSystemReference, EConnectionType.eUdp);
      
      // Initiate connection.
      CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this);

      // Return  result.
      return true;
   }
   
   /**
    * The audio manager mode is set before capture starts; calibration uses its own mode instead of
    * the call mode.
    */
   @Override
   public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
   {
      Debug.Trace(this, "IMediaStartMicrophone");
      
      if (!bIsCalibrating)
      {
         PhoneSpecific.Instance().setAudioManagerForCalls(this);
      }
      else
      {
         PhoneSpecific.Instance().setAudioManagerForCalibrating(this);
      }
      CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, this);
   }
   
   /**
    * Stops capture before resetting the audio manager, the reverse of the start order.
    */
   @Override
   public void IMediaStopMicrophoneAndSpeaker()
   {
      Debug.Trace(this, "IMediaStopMicrophone");
      CMicSpeaker.Instance().Stop();
      PhoneSpecific.Instance().resetAudioManager(this);
   }
   
   /**
    * Maps the quality score to texts: 0-4 poor, 5-6 fair, 7-9 good, 10 excellent. Any other value,
    * such as -1 or 11, gives "unknown" with an empty call-quality text. The raw score is broadcast
    * as well.
    */
   @Override
   public void IMediaStreamPlayoutQuality(int iQuality)
   {
      Debug.Trace(this, "IMediaStopMicrophone - iQuality=%d", iQuality);
      // Display network quality as network quality and call issues.
      String sNetworkQuality;
      String sCallQuality;
      switch (iQuality)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         sNetworkQuality = "Network quality is poor"; 
         sCallQuality = "Expect poor call quality";
         break;
         
      case 5:
      case 6:
         sNetworkQuality = "Network quality is fair";
         sCallQuality = "Expect reasonable call quality";
         break;

      case 7:
      case 8:
      case 9:
         sNetworkQuality = "Network quality is good";
         sCallQuality = "Expect good call quality";
         break;
         
      case 10:
         sNetworkQuality = "Network quality is excellent";
         sCallQuality = "Expect excellent call quality";
         break;
        
      default:
         sNetworkQuality = "Network quality is unknown";
         sCallQuality = "";
         break;
     
      }
      
      // Broadcast the network quality.
      Intent iIntent = new Intent("finerae.Scydo.BroadcastId.QUALITY");
      iIntent.putExtra("solredor.Scydo.Value.NETWORK_QUALITY_STRING", sNetworkQuality);
      iIntent.putExtra("solredor.Scydo.Value.CALL_QUALITY_STRING", sCallQuality);
      iIntent.putExtra("solredor.Scydo.Value.QUALITY_INT", iQuality);
      sendBroadcast(iIntent);
      }
   
   /**
    * The entry is removed before the engine is told, so no further sends are routed to the closed
    * reference. The close is reported with code 0.
    */
   @Override
   public void IAsyncTcpConnectionClosed(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionClosed");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
      
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
   }

   @Override
   public void IAsyncTcpConnectionConnected(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionConnected");
      
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
   }

   /**
    * Not traced, unlike the other callbacks; data is passed on with its length unchanged.
    */
   @Override
   public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
   {
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
   }

   /**
    * The error text is only logged; the engine always receives error code 0 and subcode 0.
    */
   @Override
   public void IAsyncTcpConnectionError(int iSystemReference, String sError)
   {
      Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncTcpConnectionError");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
      
      // Report to engine via connections handler, with constant error code and subcode.
      Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
   }
   
   /**
    * Only the map entry is removed; the engine is not told about UDP closes.
    */
   @Override
   public void IAsyncUdpConnectionClosed(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionClosed");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
   }

   /**
    * Only logged; unlike TCP and SSL, a UDP connect is not reported to the engine.
    */
   @Override
   public void IAsyncUdpConnectionConnected(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionConnected");
   }

   @Override
   public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
   {
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
   }

   @Override
   public void IAsyncUdpConnectionError(int iSystemReference, String sError)
   {
      Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionError");
   }

   /**
    * Same order as the TCP close: the entry is removed first, then the close is reported with code
    * 0.
    */
   @Override
   public void IAsyncSslConnectionClosed(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionClosed");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);

      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
   }

   @Override
   public void IAsyncSslConnectionConnected(int iSystemReference)
   {
      Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionConnected");

      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
   }

   @Override
   public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
   {
      // Report to engine via connections handler.
      Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
   }
   
   @Override
   public void IAsyncSslConnectionError(int iSystemReference, String sError)
   {
      Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncSslConnectionError");
      
      // Remove from map.
      m_cConnectionTypeMap.remove(iSystemReference);
      
      // Report to engine via connections handler, with constant error code and subcode.
      Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
   }

   @Override
   public void IUserAlertAlert(String sAlertMessage)
   {
      Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
   }
   
   @Override
   public void IUserAlertStatus(String sAlertMessage)
   {
      Debug.Trace(this, "IUserAlertStatus - %s", sAlertMessage);
   }
  
   @Override
   public void IDnsError(int iSystemReference, String sHostName)
   {
      Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s", iSystemReference, sHostName);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsError");
      
      // Report to engine via connections handler.
      Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName);
   }
   
   @Override
   public void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress)
   {
      Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
      EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsSucces");
      
      // Report to engine via connections handler.
      Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
   }
   
   /**
    * The logon state is passed on together with its error code and text.
    */
   @Override
   public void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError)
   {
      Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", connectionType.toString(), state.toString(), iError, sError);
      EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountUserLogonResult");
      setCurrentUserState(state, iError, sError);
   }
}
