/*
 * Shows the called party as plain text and closes itself once the library's call control reports
 * no call in progress. It checks on every resume and whenever a call-state or P2P broadcast
 * arrives.
 */
package example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;

/**
 * The caller's call screen: shows who is called and closes when no call is left.
 */
public class ExampleCallActivity extends MobileApplicationActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// A missing extra shows as the text null, because string concatenation renders a null
		// reference that way.
		text.setText(getIntent().getStringExtra("name") + " " + getIntent().getStringExtra("phonenumber"));
		setContentView(text);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Without this, a call that ended before the screen returned would leave it open until the
		// next broadcast.
		finishWhenNoCall();
	}

	private void finishWhenNoCall()
	{
		if (!getApp().mCallControl.IsACallInProgress())
			finish();
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription)
	{
		IntentReceiver receiver = new IntentReceiver()
		{
			public void receive(Intent intent)
			{
				finishWhenNoCall();
			}
		};
		// One receiver serves both broadcasts, since either may follow the end of the last call.
		subscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", receiver);
		subscription.Add("solredor.MobileVoip.BroadCastId.P2P", receiver);
	}

	/**
	 * Nothing to keep, since onCreate rebuilds the text from the intent.
	 */
	@Override
	protected void restoreVisibleState(Bundle savedInstanceState)
	{
	}

	@Override
	protected void saveVisibleState(Bundle savedInstanceState)
	{
	}
}
