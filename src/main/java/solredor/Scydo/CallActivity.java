/*
 * Runs the in-call screen for peer-to-peer sessions and outgoing VoIP calls. onCreate reads the
 * call type and number from the intent, wires the microphone, dialer, speaker and end buttons, and
 * pulls the current state once from getVCCB(). After that, state arrives through broadcasts
 * registered in onSetupReceivers. Both routes feed CallStateChanged or P2PStateChanged, which
 * start the one-second duration ticker on connect and close the screen on end. onStart/onStop pair
 * the wake lock and volume stream, and onResume/onPause pair the proximity listener and the
 * ticker, while the speaker, mute and start-time fields are shared by the buttons, saved state and
 * DrawButtons.
 */
package solredor.Scydo;

import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import shared.Media.PhoneSpecific;
import shared.MobileVoip.Debug;
import shared.MobileVoip.ProximityHandling;

/**
 * Relies on inherited getVCCB() and getScydo() for the call back-end, and overrides the
 * saveVisibleState, restoreVisibleState and onSetupReceivers hooks of ScydoTabActivity.
 */
public class CallActivity extends ScydoTabActivity 
{
	/**
	 * Set from the intent in onCreate or from the saved bundle. It decides which back-end call
	 * Finish makes, which state is pulled at startup, and which buttons DrawButtons shows.
	 */
	ScydoApplication.ECallType m_eCallType;
	private TextView textviewPhoneNumber;
	private TextView textviewCallState;
	private TextView textviewDuration;
	private TextView textviewCallQuality;
	private LinearLayout linearLayoutChargeAndQuality;
	private TextView textviewNetworkQuality;
	private TextView textviewCharge;
	private ImageButton buttonMicrophone;
	private ImageButton buttonDialer;
	private ImageButton buttonSpeaker;
	private ImageButton buttonEndCall;

	//
	// WakeLock
	//
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Returns false for every key, so no key is reported as consumed here, including the back key
	 * after it has ended the call.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// pressing back button results in same behaviour as end call button, ie all sessions ended, etc 
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	Finish();
	    }
	    return false;
	}
	
	/**
	 * Saves the visible state of the call screen, so it can be restored
	 * in restoreVisibleState.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) 
	{
		// These keys must match the ones read in restoreVisibleState. The texts are copied from
		// the views so the restored screen shows the same strings.
		bundle.putBoolean("speakerphone", m_bSpeakerPhone); 
		bundle.putBoolean("microphonemute", m_bMicrophoneMute); 
		bundle.putString("phonenumber", textviewPhoneNumber.getText().toString());
		bundle.putString("callstate", textviewCallState.getText().toString());
	    bundle.putInt("calltype", m_eCallType.getId());
	    // The start time exists only once the call has connected. Leaving it out makes
	    // restoreVisibleState keep dateCallStartTime null, so onResume does not restart the
	    // ticker.
	    if (dateCallStartTime != null)
	    {
		    bundle.putLong("callstarttime", dateCallStartTime.getTime());
	    }
		bundle.putString("charge", textviewCharge.getText().toString());
		bundle.putString("networkquality", textviewNetworkQuality.getText().toString());
		bundle.putString("callquality", textviewCallQuality.getText().toString());
	}
	
	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
		// With a null bundle nothing is restored, but the buttons are still redrawn at the end.
		if (bundle != null)
		{
			m_bSpeakerPhone = bundle.getBoolean("speakerphone", false);
			m_bMicrophoneMute = bundle.getBoolean("microphonemute", false);
	    	textviewPhoneNumber.setText(bundle.getString("phonenumber"));
	    	textviewCallState.setText(bundle.getString("callstate"));
			// A missing type is parsed from id 0, the same default onCreate uses for the intent
			// extra.
			m_eCallType = ScydoApplication.ECallType.parse(bundle.getInt("calltype", 0));
			long lStartTime = bundle.getLong("callstarttime", 0);
			// 0 marks a missing start time, matching the default above. A stored value of 5000
			// rebuilds a Date whose getTime() is 5000, so the duration continues from the original
			// start.
			if (lStartTime !=0)
			{
				dateCallStartTime = new Date();
				dateCallStartTime.setTime(lStartTime);
			}
			// Null or empty strings hide the matching views, and they also hide the whole row when
			// all three views end up hidden.
			setCharge(bundle.getString("charge"));
			setQuality(bundle.getString("networkquality"), bundle.getString("callquality"));

			// Re-reading live state from getVCCB() replaces the saved state text if the call moved
			// on while the screen was gone. An Ended or idle state found here closes the screen.
			switch (m_eCallType)
			{
	    	case P2PIncoming:
	    	case P2POutgoing:
				P2PStateChanged(getVCCB().getP2PState());
				break;
	    	case VoIPOut:
				CallStateChanged(getVCCB().getCurrentCallState());
				break;
			default:
				break;
			}
			
			// Make call screen control voice
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		}

		DrawButtons();
	}


	/**
	 * Applies the flag to the system AudioManager. m_cAudioManager must already be set, which
	 * onCreate does before the first call.
	 */
	private void SetSpeakerPhone()
	{
		m_cAudioManager.setSpeakerphoneOn(m_bSpeakerPhone);
	}

	/**
	 * Mute goes to the voice back-end, not to the AudioManager.
	 */
	private void SetMicrophoneMute()
	{
		getVCCB().setMicrophoneMute(m_bMicrophoneMute);
	}

	/**
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen on and turns it on when acquired.
	 * Any throwable is traced and swallowed, so the call screen still opens without a lock.
	 */
	private void acquireWakeLock()
	{
		try 
		{
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (pm != null)
			{
				mWakeLock = pm.newWakeLock
				(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"Scydo call"
				);  
				if (mWakeLock!= null)
				{
					mWakeLock.acquire();
					Log.i("scydo", "Wakelock acquired");
				}
			}
		}
		catch (Throwable t)
		{
			Debug.Trace(this, "Caught: %s", t.toString());
		}
	}
	
	/**
	 * Paired with acquireWakeLock through onStart and onStop. The null check covers the case where
	 * no lock was ever created.
	 */
	private void releaseWakeLock()
	{
		if (mWakeLock != null)
		{
			mWakeLock.release();
			Log.i("scydo", "Wakelock released");
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		
        //hide title bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);            
	    //show in fullscreen UI
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
	    // setContentView comes after requestWindowFeature, which Android requires to be called
	    // before any content is added.
	    setContentView(R.layout.calling);
	    //
	    // Get all the controls
	    //
	    textviewPhoneNumber = (TextView) findViewById(R.id.textviewtelephonenumber);
	    textviewCallState = (TextView) findViewById(R.id.textviewcallstate);
	    textviewDuration = (TextView) findViewById(R.id.textviewduration);
	    
	    // The charge and quality row starts hidden. setCharge and setQuality show it once any of
	    // its three texts is non-empty.
	    linearLayoutChargeAndQuality = (LinearLayout) findViewById(R.id.linearLayoutChargeAndQuality);
	    linearLayoutChargeAndQuality.setVisibility(View.GONE);
		textviewNetworkQuality=(TextView) (findViewById(R.id.textviewCallingNetworkQuality));
		textviewNetworkQuality.setVisibility(View.GONE);
		textviewCallQuality=(TextView) (findViewById(R.id.textviewCallingCallQuality));
		textviewCallQuality.setVisibility(View.GONE);
		textviewCharge=(TextView) (findViewById(R.id.textviewCallingCharge));
		textviewCharge.setVisibility(View.GONE);

	    //
	    // Obtain params from intent
	    //
	    m_eCallType =  ScydoApplication.ECallType.parse(getIntent().getIntExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", 0));
        textviewPhoneNumber.setText(getIntent().getStringExtra("phonenumber"));
        
	    //
	    // Hook the callbacks to the controls
	    //
	    m_cAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE); //for later on

        // Each toggle flips its flag, pushes the new value out, then redraws so the button
        // background shows the new state.
        buttonMicrophone=(ImageButton)findViewById(R.id.imagebuttonmicrophone);
        buttonMicrophone.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	m_bMicrophoneMute = ! m_bMicrophoneMute;
            	SetMicrophoneMute();
	    		DrawButtons();
            }
        });
 
        // The numpad is started under ACTIVITY_REQUEST_CALL_END, and onActivityResult ends the
        // call if it returns RESULT_CANCELED. The start time is passed as milliseconds, and only
        // once the call has connected.
        buttonDialer = (ImageButton)findViewById(R.id.imagebuttondialer);
        buttonDialer.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Start the NumPad as a child, as we want to get data back from it
        		Intent myIntent = new Intent();
        		myIntent.setClassName("solredor.Scydo", "solredor.Scydo.CallNumpadActivity");
        		// transfer the startime, so we can see the duration of the current call
        		if (dateCallStartTime != null)
        		{
            		myIntent.putExtra("starttime", dateCallStartTime.getTime());
        		}
        		startActivityForResult(myIntent, ScydoApplication.ACTIVITY_REQUEST_CALL_END);
            }
        });

        buttonSpeaker = (ImageButton)findViewById(R.id.imagebuttonspeaker);
        buttonSpeaker.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                m_bSpeakerPhone = ! m_bSpeakerPhone;
                SetSpeakerPhone();
	    		DrawButtons();
             }
        });

        // The end button takes the same path as the back key.
        buttonEndCall = (ImageButton)findViewById(R.id.imagebuttondisconnect);
        buttonEndCall.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Finish();
            }
        });
	    //
	    // State variables init
	    //
	    m_bScreenIsHidden=false;
	    // This is the view hideScreen makes invisible when the proximity sensor says the phone is
	    // at the ear.
	    m_cCallFrame = (FrameLayout) findViewById(R.id.call_frame);

	    // Every new screen starts with the speaker off and the microphone unmuted, and pushes both
	    // to the devices so they match the flags.
	    m_bSpeakerPhone=false;
	    SetSpeakerPhone();
	    m_bMicrophoneMute=false;
	    SetMicrophoneMute();
    	// Pulls the current state once so the screen is correct before any broadcast arrives.
    	switch (m_eCallType)
    	{
    	case P2PIncoming:
    	case P2POutgoing:
			P2PStateChanged(getVCCB().getP2PState());
			break;
    	case VoIPOut:
			CallStateChanged(getVCCB().getCurrentCallState());
			break;
    	default:
    		break;
    	}

	    //
	    // Draw Controls
	    //
	    DrawButtons();
    }

    
    /** pops up IncomingCall screen */
    private void startIncomingCallActivity(String name, String phonenumber, ScydoApplication.ECallType eCallType) 
    {
        // Its result comes back under ACTIVITY_REQUEST_CALL_ACCEPT. REORDER_TO_FRONT brings an
        // already running IncomingCallActivity forward instead of starting another.
        Intent intent_calling = new Intent(this, IncomingCallActivity.class);

        // A null or empty name or number is replaced by a display placeholder before being passed
        // on.
        if (name == null || name.compareTo("") == 0)
        {
        	name = "Anonymous";
        }
        intent_calling.putExtra("name",name);

        if (phonenumber == null || phonenumber.compareTo("") == 0)
        {
            phonenumber = "Private";
        }
        intent_calling.putExtra("phonenumber",phonenumber);
        intent_calling.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent_calling.putExtra("solredor.Scydo.Value.CURRENT_CALLTYPE", eCallType.getId());
        startActivityForResult(intent_calling, ScydoApplication.ACTIVITY_REQUEST_CALL_ACCEPT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only the two request codes below reach the trailing cancel check. Any other code returns
        // at once.
        switch (requestCode) 
        {
        case ScydoApplication.ACTIVITY_REQUEST_CALL_ACCEPT: // IncomingCallActivity
        {

            // For the incoming screen a cancel rejects the session and closes this screen; no end
            // is sent after the reject.
            if (resultCode == RESULT_CANCELED) 
            {
            	//
            	// This is the reject option
            	//
            	getVCCB().RejectSession("");
            	finish();
            	return;
            }
            else if (resultCode == RESULT_OK) 
            {
            	//
            	// This is the accept option
            	//
            	getVCCB().AcceptSession("");
            }
            else if (resultCode == IncomingCallActivity.RESULT_ABORTED)//Incoming Call Screen 
            {
            	Debug.Trace(this, "onActivityResult - Incoming was not needed anymore");
            	// RESULT_ABORTED returns before the cancel check, so the call screen stays open without
            	// accepting or rejecting.
            	return;
            }
            
            // After an accept the result is RESULT_OK, so the cancel check below does nothing.
            break;
        }
        case ScydoApplication.ACTIVITY_REQUEST_CALL_END: // NumpadActivity
        {
    		// The numpad returns no data that is used here. Only its result code matters, through
    		// the check below.
    		break;
        }
        default:
        	return;
        }    
        //
        // A canceled result terminates the call, also when it comes back from the numpad
        //
        if (resultCode == RESULT_CANCELED)
        {
        	this.Finish();
        }
    }

    /**
     * Ends the session on the back-end that matches m_eCallType, then closes with RESULT_OK. Other
     * call types just close. The lower-case finish() used on remote end or logout skips this
     * back-end call.
     */
    void Finish()
    {
    	switch (m_eCallType)
    	{
    	case P2PIncoming:
    		getVCCB().EndSession("");
    		break;
    	case P2POutgoing:
    		getVCCB().EndSession("");
    		break;
    	case VoIPOut:
    		getVCCB().StopCall();
    		break;
    	default:
    		break;
    	}

		setResult(RESULT_OK); //"success" code
		// Hand the volume control back to the ringer stream
		setVolumeControlStream(AudioManager.STREAM_RING);
		// close this activity
		finish();
    }

	/**
	 * Filled in onResume. onPause tests its size to decide whether to unregister.
	 */
	List<Sensor> m_cSensorList;
	private FrameLayout m_cCallFrame;
	/**
	 * Records whether m_cCallFrame is hidden, so repeated sensor events do not reapply the same
	 * change.
	 */
	boolean m_bScreenIsHidden;

	SensorManager m_cSensorManager = null; 
	
	/**
	 * Hiding sets FLAG_FULLSCREEN on the window and makes the call frame invisible. Showing only
	 * restores the frame's visibility and leaves the window flags as they are.
	 */
	protected void hideScreen(boolean bHide)
	{
		//hide the activity display
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes(); 
		if (bHide && !m_bScreenIsHidden)
		{
		  lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		  m_cCallFrame.setVisibility(View.INVISIBLE);
		  m_bScreenIsHidden = true;
		  getWindow().setAttributes(lAttrs);
		}
		else if(!bHide && m_bScreenIsHidden)
		{
		  m_cCallFrame.setVisibility(View.VISIBLE);
		  m_bScreenIsHidden = false;
		}
	}
	
	/**
	 * Events are classified by ProximityHandling.HideMe. Any result other than Hide or Show leaves
	 * the screen unchanged.
	 */
	SensorEventListener ProximityEventListener = new SensorEventListener() 
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			
		}
		
		public void onSensorChanged(SensorEvent cSensorEvent) 
		{
			switch (ProximityHandling.HideMe(cSensorEvent))
			{
				case Hide: 
					hideScreen(true);
					break;
				case Show:
					hideScreen(false);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Shared by the button handlers, saved state and DrawButtons. They start false here and are
	 * reset and pushed out in onCreate.
	 */
	boolean m_bSpeakerPhone = false;
	boolean m_bMicrophoneMute = false;
	AudioManager m_cAudioManager;

	/**
	 * Set on the first connected state and kept after that. Null means the call has not connected,
	 * which gates the ticker in onResume, the numpad extra and the saved start time.
	 */
	Date dateCallStartTime = null;
	
	/**
	 * Created with the no-argument constructor, so SecondTick runs on the looper of the thread
	 * that constructs the activity.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Reused by each tick to build the duration text without making a new builder every second.
	 */
	StringBuilder m_cStrBuild = new StringBuilder();
	
	/**
	 * Formats the elapsed time as H:MM:SS and reposts itself. It keeps running until
	 * removeCallbacks in onPause or onResume stops it. It is only posted after dateCallStartTime
	 * has been set.
	 */
	private Runnable SecondTick = new Runnable() 
	{
		public void run() 
		{
			//get the elapsed time
			long lElapsedms = System.currentTimeMillis() - dateCallStartTime.getTime();
			// For example, 3725000 ms gives 1 hour, 62-60=2 minutes and 3725-3600-120=5 seconds,
			// which is shown as 1:02:05. Minutes and seconds get a leading zero below 10, but
			// hours do not.
			int iHours = (int)lElapsedms/3600000;
			int iMinutes = (int)lElapsedms/60000-iHours*60;
			int iSeconds = (int)lElapsedms/1000-iHours*3600-iMinutes*60;
			m_cStrBuild.setLength(0);
			m_cStrBuild.append(iHours);
			m_cStrBuild.append(':');
			if (iMinutes <10)
				m_cStrBuild.append('0');
			m_cStrBuild.append(iMinutes);
			m_cStrBuild.append(':');
			if (iSeconds <10)
				m_cStrBuild.append('0');
			m_cStrBuild.append(iSeconds);
    		textviewDuration.setText(m_cStrBuild.toString());
			// tick again after one second
			mHandler.postDelayed(SecondTick, 1000);  
		}
	};



	/**
	 * Handle broadcast-intents for CURRENT_CALLSTATE
	 */
	public void CallStateChanged(ScydoApplication.ECallState eCallState)
	{
		switch (eCallState)
		{
		    case Connected:
				// An existing start time is kept, so a repeated Connected state from restore or a
				// broadcast does not reset the duration.
				if (dateCallStartTime == null)
				{
					dateCallStartTime= new Date();
				}
				mHandler.postDelayed(SecondTick, 1000);
			    break;
		    case Ended:
		    	// A call that ended for lack of balance keeps the screen open for the credit
		    	// dialog. Any other end closes the screen with finish(), without Finish's back-end
		    	// call.
		    	if (getVCCB().IsEndCauseNoBalance())
		    	{
		    		showBuyCallCreditDialog();
		    	}
		    	else
		    	{
		    		finish();
		    	}
				break;
		    default:
		    	break;
		}
		// The label is set even after finish(), so it reads Ended while the screen closes.
		textviewCallState.setText(getDescription(eCallState));
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. Both answers close the screen, and
	 * Yes first asks the back-end to open the website.
	 */
	private void showBuyCallCreditDialog()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Your credit is insufficient");
	    builder.setMessage("Do you want to visit the Scydo website to buy credit?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	           {
	               public void onClick(DialogInterface dialog, int id)
	               {
	            	   getVCCB().OpenWebsite();   	   
	            	   finish();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener()
	           {
	               public void onClick(DialogInterface dialog, int id)
	               {
	            	   finish();
	               }
		   });
	    AlertDialog alert = builder.create();
	    alert.show();

	}
	/**
	 * Handle broadcast-intents for P2P
	 */
	public void P2PStateChanged(ScydoApplication.EP2PState eP2PState)
	{
		// idle closes the screen. connected starts timing the same way CallStateChanged does for
		// Connected.
		switch (eP2PState)
		{
		    case idle:
		    	finish();
			    break;
		    case connected:
				if (dateCallStartTime == null)
				{
					dateCallStartTime= new Date();
				}
				mHandler.postDelayed(SecondTick, 1000);
				break;
		    default:
		    	break;
		}
		textviewCallState.setText(getDescription(eP2PState)); 
	}


	/**
	 * Handle when the screen appears on top of other screens, which can happen after some Dialogs or 
	 * the IncomingCall Screen 
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		// register the SensorEventListener
		m_cSensorManager =  (SensorManager)getSystemService(SENSOR_SERVICE);
		// The listener is registered on the first proximity sensor, and only if one exists.
		// onPause unregisters under the same size test.
		m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if (m_cSensorList.size() > 0)
		{
			m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}

		// An incoming P2P call still in the incomming state reopens the accept/reject screen on
		// each resume until it is answered.
		if (m_eCallType == ScydoApplication.ECallType.P2PIncoming)
    	{
    		if (getVCCB().getP2PState() == ScydoApplication.EP2PState.incomming)
    		{
    	        //obtain payload, which is a new incoming call
    			startIncomingCallActivity(getIntent().getStringExtra("name"), getIntent().getStringExtra("phonenumber"), m_eCallType);
    		}
    	}

		
		// Refreshes the charge text from getScydo() each time the screen comes back.
		setCharge(getScydo().getCurrentCharge());

		// The ticker that onPause stopped runs again once the call has connected.
		if (dateCallStartTime != null)
		{
			// Removing the pending tick before posting a new one leaves only one pending tick.
			mHandler.removeCallbacks(SecondTick);
			mHandler.postDelayed(SecondTick, 1000);
		}
	}


	//
	// Boilerplate code from now onwards
	// Register for broadcast intents, de-register when application gets closed
	//
	//
	/**
	 * Setup all the receivers for this tab
	 */
	@Override 
	protected void onSetupReceivers(BroadcastSubscription subscription)
	{
		// Each receiver feeds the same handlers used at startup. A missing state extra reads as -1
		// and is ignored.
		subscription.add("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE", new IntentReceiver()
		{
			public void receive(Intent intent)
			{
				if ((intent.getAction().compareTo("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE")) == 0)
	    		{
					int iCurrentCallState = intent.getIntExtra("solredor.Scydo.Value.CURRENT_CALLSTATE", -1);
				    if (iCurrentCallState != -1)
						CallStateChanged(ScydoApplication.ECallState.parse(iCurrentCallState));
	    		}
			}
		});

		subscription.add("solredor.Scydo.BroadCastId.P2P", new IntentReceiver()
		{
			public void receive(Intent intent)
			{
				if ((intent.getAction().compareTo("solredor.Scydo.BroadCastId.P2P")) == 0)
				{
					int iCurrentP2PState = intent.getIntExtra("solredor.Scydo.Value.P2P_TO_STATE", -1);
					int iFromP2PState = intent.getIntExtra("solredor.Scydo.Value.P2P_FROM_STATE", -1);
					String sInfo = intent.getStringExtra("solredor.Scydo.Value.P2P_EVENT_INFO");
					if (iCurrentP2PState != -1)
					{
						// A transition whose from and to states are equal is ignored. A missing
						// from state (-1) still counts as a change.
						if (iCurrentP2PState != iFromP2PState)
						{
							P2PStateChanged(ScydoApplication.EP2PState.parse(iCurrentP2PState));
						}
					}
					// Event info overrides the state label set just above. Any text containing
					// "waking", in any letter case, is shown with a fixed wording.
					if (sInfo != null && !sInfo.contentEquals(""))
                    {
						if (sInfo.toLowerCase().contains("waking"))
						{
							textviewCallState.setText("Waking up other device");
						}
                        else
                        {
							textviewCallState.setText(sInfo);
                        }
                    }
				}
			}
		});

		subscription.add("solredor.Scydo.BroadCastId.CURRENT_USER_STATE", new IntentReceiver()
		{
			public void receive(Intent intent)
			{
				IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.Scydo.Value.CURRENT_USER_STATE", 0));
                // Any user state other than LoggedOn closes the screen without ending the session.
                // A missing extra is parsed from 0.
                if (userState != IUserAccount.UserState.LoggedOn)
                {
                	finish();
                }
			}
		});

		subscription.add("finerae.Scydo.BroadcastId.CHARGE", new IntentReceiver()
		{
			public void receive(Intent intent)
			{
				// A null or empty charge hides the charge view.
				setCharge(intent.getStringExtra("solredor.Scydo.Value.CHARGE"));
			}
		});

		subscription.add("finerae.Scydo.BroadcastId.QUALITY", new IntentReceiver()
		{
			public void receive(Intent intent)
			{
				setQuality(intent.getStringExtra("solredor.Scydo.Value.NETWORK_QUALITY_STRING"),
						intent.getStringExtra("solredor.Scydo.Value.CALL_QUALITY_STRING"));
			}
		});
	}


	//
	// Boilerplate Above
	//
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// stop the ticker and unregister the SensorEventListener
		mHandler.removeCallbacks(SecondTick); 
		// m_cSensorList is filled in onResume, which runs before each onPause.
		if (m_cSensorList.size() > 0)
		{
			m_cSensorManager.unregisterListener(ProximityEventListener);
		}
		
	}
	@Override
	protected void onDestroy()
	{
        super.onDestroy(); 
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Make call screen control voice
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		//
		// Start a wakelock
		//
		acquireWakeLock();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// closest thing to using the default, which is All
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		releaseWakeLock();
	}
	
	/**
	 * Maps call states to label text. Any state not listed gives an empty label.
	 */
	private String getDescription(ScydoApplication.ECallState s) 
	{
		String toReturn = new String("");
		switch (s) {
		case Idle:
			toReturn = "Idle";
			break;
		case Dialing:
			toReturn = "Dialing";
			break;
		case Ringing:
			toReturn = "Ringing";
			break;
		case Connected:
			toReturn = "Connected";
			break;
		case Ended:
			toReturn = "Ended";
			break;
		default:
			break;
		}
		return toReturn;
	}

	/**
	 * Maps P2P states to label text. Any state not listed gives an empty label.
	 */
	private String getDescription(ScydoApplication.EP2PState p2pState)
	{
		String toReturn = new String("");
		switch (p2pState) 
		{
		case idle:
			toReturn = "Idle";
			break;
		case incomming:
			toReturn = "Incoming";
			break;
		case connected:
			toReturn = "Connected";
			break;
		case dialing:
			toReturn = "Dialing";
			break;
		case wakingupdevice:
			toReturn = "Waking up other device";
			break;
		case ringing:
			toReturn = "Ringing";
			break;
		default:
			break;
		}
		return toReturn;
	}

    /**
     * A null or empty value hides the charge text. The row is then shown if any of charge, network
     * or call quality is visible, and hidden if none is. For example, hiding the charge while call
     * quality is visible keeps the row.
     */
    void setCharge(String sCharge)
    {
        if (sCharge != null && sCharge.compareTo("") != 0)
        {
            textviewCharge.setText(sCharge);
            textviewCharge.setVisibility(View.VISIBLE);
        }
        else
        {
        	textviewCharge.setVisibility(View.GONE);
        }
        if ((textviewCharge.getVisibility() == View.GONE) && (textviewNetworkQuality.getVisibility() == View.GONE) && (textviewCallQuality.getVisibility() == View.GONE))
        {
        	linearLayoutChargeAndQuality.setVisibility(View.GONE);
        }
        else
        {
        	linearLayoutChargeAndQuality.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Applies the same rule as setCharge to both quality texts, then runs the same row check, so
	 * either setter can show or hide the row.
	 */
	void setQuality(String sNetworkQuality, String sCallQuality)
    {
        if (sNetworkQuality != null && sNetworkQuality.compareTo("") != 0)
        {
        	textviewNetworkQuality.setText(sNetworkQuality);
        	textviewNetworkQuality.setVisibility(View.VISIBLE);
        }
        else
        {
        	textviewNetworkQuality.setVisibility(View.GONE);
        }
        if (sCallQuality != null && sCallQuality.compareTo("") != 0)
        {
        	textviewCallQuality.setText(sCallQuality);
        	textviewCallQuality.setVisibility(View.VISIBLE);
        }
        else
        {
        	textviewCallQuality.setVisibility(View.GONE);
        }
        if ((textviewCharge.getVisibility() == View.GONE) && (textviewNetworkQuality.getVisibility() == View.GONE) && (textviewCallQuality.getVisibility() == View.GONE))
        {
        	linearLayoutChargeAndQuality.setVisibility(View.GONE);
        }
        else
        {
        	linearLayoutChargeAndQuality.setVisibility(View.VISIBLE);
        }
    }
	/**
	 * The dialer appears only for VoIPOut, and the speaker only where PhoneSpecific allows it. The
	 * four cases pick backgrounds by position, so the visible buttons form left/middle/right,
	 * left/right or single-button sets. Selected backgrounds mark mute or speaker as on.
	 */
	void DrawButtons()
	{
		boolean bDial = (m_eCallType == ScydoApplication.ECallType.VoIPOut);
		boolean bSpeaker = PhoneSpecific.Instance().allowSpeakerPhone();
		if (bDial && bSpeaker)
		{
    		//3 buttons, first left button, 2nd middle button, 3rd right button
			buttonMicrophone.setBackgroundResource((m_bMicrophoneMute)? R.drawable.numpadleftselectedbackground : R.drawable.numpadleftbackground);
            buttonMicrophone.setVisibility(View.VISIBLE);

        	buttonDialer.setBackgroundResource(R.drawable.numpadmiddlebackground);
            buttonDialer.setVisibility(View.VISIBLE);

        	buttonSpeaker.setBackgroundResource((m_bSpeakerPhone) ? R.drawable.numpadrightselectedbackground : R.drawable.numpadrightbackground);
            buttonSpeaker.setVisibility(View.VISIBLE);
		}
		else if (bDial && !bSpeaker)
		{
			//2 buttons, first left one, 2nd right one
			buttonMicrophone.setBackgroundResource((m_bMicrophoneMute)? R.drawable.numpadleftselectedbackground : R.drawable.numpadleftbackground);
            buttonMicrophone.setVisibility(View.VISIBLE);

        	// With no speaker button, the dialer takes the right-hand background.
        	buttonDialer.setBackgroundResource(R.drawable.numpadrightbackground);
            buttonDialer.setVisibility(View.VISIBLE);

        	buttonSpeaker.setVisibility(View.GONE);
		}
		else if (!bDial && bSpeaker)
		{
			//2 buttons, first left one, 2nd right one
			buttonMicrophone.setBackgroundResource((m_bMicrophoneMute)? R.drawable.numpadleftselectedbackground : R.drawable.numpadleftbackground);
            buttonMicrophone.setVisibility(View.VISIBLE);

            buttonDialer.setVisibility(View.GONE);

        	buttonSpeaker.setBackgroundResource((m_bSpeakerPhone) ? R.drawable.numpadrightselectedbackground : R.drawable.numpadrightbackground);
            buttonSpeaker.setVisibility(View.VISIBLE);
		}
		else if (!bDial && !bSpeaker)
		{
			//1 button: Microphone
			buttonMicrophone.setBackgroundResource((m_bMicrophoneMute)? R.drawable.numpadonlyoneselectedbackground : R.drawable.numpadonlyonebackground);
            buttonMicrophone.setVisibility(View.VISIBLE);

            buttonDialer.setVisibility(View.GONE);
            buttonSpeaker.setVisibility(View.GONE);
		}
	}
}
