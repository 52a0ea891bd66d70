/*
 * Gives the tab host the same broadcast routing and saved-state handling, built on TabActivity but
 * with different lifetimes. Subscriptions are collected and mReceiver is registered once in
 * onCreate and unregistered in onDestroy, so handlers keep running while the activity is stopped.
 * Every onStart calls the application's Start, then restores the bundle the application holds for
 * this class. onStop saves the visible state under the class and onDestroy leaves it in place, so
 * a later instance restores the last saved state.
 */
package solredor.Scydo;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import shared.MobileVoip.Debug;

public class ScydoTabHostActivity 
  extends TabActivity 
{
  /**
   * add writes into the enclosing map. Actions added after onCreate's registerReceivers get a
   * handler lookup but no filter.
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
   * One receiver for all subscribed actions. Throwables from handlers are caught and traced
   * instead of escaping onReceive.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Debug.Trace(this, "onReceive - context=%s, intent=%s", context, intent);
      try {
        ScydoTabHostActivity.this.onIntentReceived(intent);
      } catch( Throwable t ) {
        Debug.Trace(this, "onReceive - Exception caught: %s", t.toString());
      }
    }
  };
  
  private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, IntentReceiver>();
  
  protected ScydoApplication getVCCB() {
    return getScydo();
  }
  
  protected ScydoApplication getScydo() {
    return ((ScydoApplication) getApplication());
  }
  
  /**
   * Runs on every onStart, including after onRestart.
   */
  protected void startVCCB() {
    getScydo().Start();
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
   * Each action adds one more filter to the same mReceiver.
   */
  private void registerReceivers() 
  {
    Debug.Trace(this, "registerReceivers");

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
    // One call removes every filter of mReceiver. The guard avoids the exception thrown when
    // unregistering a receiver that was never registered.
    if( mIntentReceivers.size() > 0 )
      unregisterReceiver(mReceiver);
  }
  
  private void onIntentReceived(Intent intent) {
    // Anything received while the application is not started is traced and dropped.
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

    getVCCB().OnActivityCreated(getClass());
    
    // Important - do not forget to call base class method FIRST
    super.onCreate(savedInstanceState);
  
    onSetupReceivers(new BroadcastSubscription());
    
    // Registers right after the subscription setup, for the lifetime of the activity up to
    // onDestroy.
    registerReceivers();
  }
  
  @Override
  protected void onStart() {
    Debug.Trace(this, "onStart");
    
    // Important - do not forget to call base class method FIRST
    super.onStart();
    
    startVCCB();

    // A null bundle means nothing was saved for this class, and restore is skipped.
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

    Bundle bundle = new Bundle();
    saveVisibleState(bundle);
    // Stored under the concrete class. No clearBundle follows in onDestroy, so this state outlives
    // the instance.
    getVCCB().saveBundle(this.getClass(), bundle);
  }
  
  @Override
  protected void onDestroy() {
    Debug.Trace(this, "onDestroy");
    // Important - do not forget to call base class method FIRST
    super.onDestroy();

    // Pairs with the registration done at the end of onCreate.
    unregisterReceivers();
    
    getVCCB().OnActivityDestroyed(getClass());
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    Debug.Trace(this, "onNewIntent - intent=%s", intent);
    super.onNewIntent(intent);
  }

  protected void saveVisibleState(Bundle bundle) {
  }

  protected void restoreVisibleState(Bundle bundle) {
  }
  
} // ScydoTabHostActivity
