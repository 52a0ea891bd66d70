/*
 * Base activity for tab screens. It routes broadcasts to per-action handlers and keeps each
 * screen's visible state in the ScydoApplication. Subclasses fill the action-to-handler map in
 * onSetupReceivers, which runs from onCreate. One shared mReceiver is registered for every mapped
 * action in onStart and removed in onStop, so handlers only fire while the activity is started.
 * onStop stores saveVisibleState's bundle in the application under the concrete class, onStart
 * passes it back to restoreVisibleState, and onDestroy clears it. Creation and destruction are
 * also reported to the application.
 */
package solredor.Scydo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import shared.MobileVoip.Debug;

public class ScydoTabActivity 
  extends Activity  
{
  /**
   * Handle given to onSetupReceivers. add writes straight into the enclosing activity's map, so
   * adding the same action twice keeps only the second handler.
   */
  protected class BroadcastSubscription
  {
    void add(String sAction, IntentReceiver intentReceiver) {
      mIntentReceivers.put(sAction, intentReceiver);
    }
  } // BroadCastSubscription
  
  protected interface IntentReceiver {
    void receive(Intent intent);
  }
  
  /**
   * One receiver serves every subscribed action. Any Throwable from a handler is caught and traced
   * so it does not escape onReceive.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Debug.Trace(this, "onReceive - context=%s, intent=%s", context, intent);
      try {
        ScydoTabActivity.this.onIntentReceived(intent);
      } catch( Throwable t ) {
        Debug.Trace(this, "onReceive - Exception caught: %s", t.toString());
      }
    }
  };
  
  private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, IntentReceiver>();
  
  /**
   * Traces when the application is not started but returns it either way.
   */
  protected ScydoApplication getVCCB() {
    if( getScydo().IsStarted()==false )
      Debug.Trace(this, "getVCCB - +++++++++++++++++++++++ ACCESS TO UNSTARTED SCYDO APPLICATION ++++++++++++++++++++++");
    return getScydo();
  }
  
  protected ScydoApplication getScydo() {
    return ((ScydoApplication) getApplication());
  }
  
  /**
   * Only checks and traces; nothing is started here.
   */
  protected void startVCCB() {
    if( getScydo().IsStarted()==false )
      Debug.Trace(this, "startVCCB - +++++++++++++++++ SCYDO WAS STOPPED ++++++++++++++++");
  }
  
  protected void stopVCCB() {
    getScydo().Stop();
  }

  protected void addIntentReceiver(String sActionName, IntentReceiver intentReceiver) {
    mIntentReceivers.put(sActionName, intentReceiver);
  }
  
  protected void removeIntentReceiver(String sActionName) {
    mIntentReceivers.remove(sActionName);
  }
  
  /**
   * Each pass adds another filter for the same mReceiver, so it receives the union of all mapped
   * actions.
   */
  private void registerReceivers() 
  {
    Iterator<String> it = mIntentReceivers.keySet().iterator();
    while( it.hasNext() )
    {
      final String action = it.next();
      Debug.Trace(this, "registerReceivers - register for '%s'", action);
      IntentFilter intentFilter = new IntentFilter(action);
      registerReceiver(mReceiver, intentFilter);
    }
  }
  
  private void unregisterReceivers() 
  { 
    Debug.Trace(this, "unregisterReceivers");
    // A single unregisterReceiver removes every filter of mReceiver. The size check skips the call
    // when nothing was registered, because unregistering a receiver that was never registered
    // throws.
    if( mIntentReceivers.size() > 0 )
      unregisterReceiver(mReceiver);
  }
  
  private void onIntentReceived(Intent intent) {
    // Broadcasts arriving while the application is not started are traced and dropped without
    // reaching any handler.
    if( getScydo().IsStarted()==false )
      Debug.Trace(this, "getVCCB - +++++++++++++++++++++++ RECEIVED FROM NOT STARTED APP ++++++++++++++++++++++");
    else {
      IntentReceiver intentReceiver = mIntentReceivers.get(intent.getAction());
      if( intentReceiver != null ) {
        intentReceiver.receive(intent);
      } else {
        Debug.Trace(this, "onIntentReceived - No receiver found for intent=%s", intent);
      }
    }
  }
  
  protected void onSetupReceivers(BroadcastSubscription subscription) {
  }
  
  /** Called when the activity is first created by user */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);

    // Reported before super.onCreate and before subscriptions are set up.
    getVCCB().OnActivityCreated(getClass());
    
    // Important - do not forget to call base class method FIRST
    super.onCreate(savedInstanceState);
  
    // Must run before onStart, which registers for whatever actions the map holds at that moment.
    onSetupReceivers(new BroadcastSubscription());
  }
  
  @Override
  protected void onStart() {
    Debug.Trace(this, "onStart");
    
    // Important - do not forget to call base class method FIRST
    super.onStart();
    
    startVCCB();

    registerReceivers();
    
    // Returns the state an earlier onStop saved for this class. Restore is skipped when it is
    // null.
    Bundle bundle = getVCCB().getBundle(getClass());
    if( bundle != null )
      restoreVisibleState(bundle);
  }
  
  @Override
  protected void onRestart() {
    Debug.Trace(this, "onRestart");
    // Important - do not forget to call base class method FIRST
    super.onRestart();
  }
      
  @Override
  protected void onResume() {
    Debug.Trace(this, "onResume");
    super.onResume();
  }

  @Override
  protected void onPause() {
    Debug.Trace(this, "onPause");
    // Important - do not forget to call base class method LAST
    super.onPause();
  }
  
  @Override
  protected void onStop() {
    Debug.Trace(this, "onStop");
    // Important - do not forget to call base class method FIRST
    super.onStop();

    // Pairs with registerReceivers in onStart, so each start/stop cycle registers and unregisters
    // once.
    unregisterReceivers();
    
    Bundle bundle = new Bundle();
    saveVisibleState(bundle);
    getVCCB().saveBundle(this.getClass(), bundle);
  }
  
  @Override
  protected void onDestroy() {
    Debug.Trace(this, "onDestroy");
    // Important - do not forget to call base class method FIRST
    super.onDestroy();

    // Drops the saved state, so a new instance of this class starts without it.
    getVCCB().clearBundle(this.getClass());
    getVCCB().OnActivityDestroyed(getClass());
  }
  
  protected void saveVisibleState(Bundle bundle) {
  }

  protected void restoreVisibleState(Bundle bundle) {
  }
  
} // ScydoTabActivity
