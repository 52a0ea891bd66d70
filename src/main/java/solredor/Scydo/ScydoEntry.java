/*
 * Acts as a launcher. It opens ScydoTabs in a new task and passes any conversation-update request
 * from its launching or later intent to the application. It then closes itself once the
 * application broadcasts a VCCB_STATE of Stopping or Stopped, or once it is resumed a second time,
 * which happens when the user comes back to it. The state receiver is registered in onCreate and
 * removed in onDestroy, so it listens for the activity's whole life.
 */
package solredor.Scydo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import shared.MobileVoip.Debug;

/**
 * ScydoEntry starts the ScydoTabs activity and asks the ScydoApplication
 * for ViewConversationUpdate when the intent requests a conversation update.
 * It finishes itself once the ScydoApplication is stopping or stopped.
 */
public class ScydoEntry 
  extends Activity 
{
  /**
   * Ignores every broadcast whose action is not VCCB_STATE. A missing CURRENT_STATE extra reaches
   * parse as -1, and only the Stopping and Stopped states finish the activity.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if( intent == null ||
          intent.getAction() == null ||
          intent.getAction().contentEquals("finerae.Scydo.Value.VCCB_STATE")==false )
        return;
      ScydoApplication.EVCCBState eState = ScydoApplication.EVCCBState.parse(
          intent.getIntExtra("finerae.Scydo.Value.CURRENT_STATE", -1));
      if( eState == ScydoApplication.EVCCBState.Stopping ||
          eState == ScydoApplication.EVCCBState.Stopped ) {
        Debug.Trace(this, "onReceive - FINISH after VCCBState became stopping or idle");
        ScydoEntry.this.finish();
      }
    }
  };
  /**
   * Counts resumes since creation. The first is the normal start and any later one finishes the
   * activity, for example when the user returns after ScydoTabs was shown. onDestroy resets it to
   * 0.
   */
  private int mResumed = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IntentFilter intentFilter = new IntentFilter("finerae.Scydo.Value.VCCB_STATE");
    registerReceiver(mReceiver, intentFilter);
    Intent intent = new Intent(this, ScydoTabs.class);
    // start ScydoTabs in a new task
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
    startActivity(intent);
    // The launching intent is checked after ScydoTabs has been started, so the conversation
    // request goes to the application once the tab screen is on its way.
    checkIntent(getIntent());
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    mResumed++;
    if( mResumed > 1 ) {
      Debug.Trace(this, "onResume - FINISH after mResumed > 1");
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mResumed = 0;
    unregisterReceiver(mReceiver);
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    Debug.Trace(this, "onNewIntent - intent=%s", intent);
    super.onNewIntent(intent);
    checkIntent(intent);
  }
  
  private void checkIntent(Intent intent) {
    try {
      if( intent != null ) {
        String sAction = intent.getAction();
        // With exactly one other party, that conversation is opened. No parties, several parties
        // or a missing extra pass null instead.
        if( sAction != null && sAction.contentEquals("solredor.Scydo.ConversationUpdate") ) {
          String[] parties = intent.getStringArrayExtra("otherparties");
          if( parties != null && parties.length == 1 )
            ((ScydoApplication) getApplication()).ViewConversationUpdate(parties[0], true);
          else
            ((ScydoApplication) getApplication()).ViewConversationUpdate(null, true);
        }
        // Clears the action so the same Intent object, for example the one getIntent returns
        // again, does not repeat the update on a later check.
        intent.setAction("");
      } // if()
    } catch( Throwable t ) {
      Debug.Trace(this, "checkIntent - Throwable caught: %s", t.toString());
    } // catch()
  } // checkIntent()
  
}
