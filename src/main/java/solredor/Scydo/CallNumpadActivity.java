/*
 * Runs the in-call keypad screen: each digit, star and pound button sends that DTMF tone through
 * getVCCB(), while the return and stop buttons close the screen with RESULT_OK and
 * RESULT_CANCELED. While resumed, it takes call-state updates from a broadcast receiver and blanks
 * the call frame from proximity sensor readings. Call-state changes update the state label, start
 * a once-a-second duration timer on Connected and close the screen on Ended. onResume registers
 * the receiver and the sensor listener, and onPause unregisters both and stops the timer, so the
 * two must stay paired.
 */
package solredor.Scydo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import shared.MobileVoip.ProximityHandling;

public class CallNumpadActivity extends ScydoTabActivity
{	
	private ImageButton button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonstar, buttonpound;
	private ImageButton buttonreturn, buttonstop;
	private TextView textviewPhoneNumber, textviewCallState, textviewDuration;
		
	/**
	 * True while the call frame is blanked; hideScreen checks it so that only a real change of
	 * state does any work.
	 */
	boolean m_bScreenIsHidden;
	private FrameLayout m_cCallFrame;
	
	SensorManager m_cSensorManager = null;
	List<Sensor> m_cSensorList;
	
	SensorEventListener ProximityEventListener = new SensorEventListener()
    { //proximity sensor callback: hides the screen when the phone is held to the ear
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        	
        }
        public void onSensorChanged(SensorEvent cSensorEvent)
        {
    	    // Any result other than Hide or Show matches no case, so the frame stays as it is.
    	    switch (ProximityHandling.HideMe(cSensorEvent))
    		{
    		case Hide:
    			hideScreen(true);
		    	break;
    		case Show:
		    	hideScreen(false);
		    	break;
		    }
        }
    };

    /**
     * Reused for the duration text on every tick; it is cleared with setLength(0) rather than
     * reallocated.
     */
    StringBuilder m_cStrBuild = new StringBuilder();
	/**
	 * Zero means the start time is not yet known; it is filled from the "starttime" intent extra
	 * or from the clock.
	 */
	long callStartTime = 0;
	
	MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Publishes this activity through the static instance field declared at the end of the
        // class.
        instance=this;
        setContentView(R.layout.layout_call_numpad);        
       
		button1 = (ImageButton) findViewById(R.id.imagebutton1);
		button1.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("1"); }
		});
		button2 = (ImageButton) findViewById(R.id.imagebutton2);
		button2.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("2"); }
		});
		button3 = (ImageButton) findViewById(R.id.imagebutton3);
		button3.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("3"); }
		});
		button4= (ImageButton) findViewById(R.id.imagebutton4);
		button4.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("4"); }
		});
		button5= (ImageButton) findViewById(R.id.imagebutton5);
		button5.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("5"); }
		});
		button6= (ImageButton) findViewById(R.id.imagebutton6);
		button6.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("6"); }
		});
		button7= (ImageButton) findViewById(R.id.imagebutton7);
		button7.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("7"); }
		});
		button8= (ImageButton) findViewById(R.id.imagebutton8);
		button8.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("8"); }
		});
		button9= (ImageButton) findViewById(R.id.imagebutton9);
		button9.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("9"); }
		});
		button0= (ImageButton) findViewById(R.id.imagebutton0);
		button0.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("0"); }
		});
		buttonpound= (ImageButton) findViewById(R.id.imagebuttonpound);
		buttonpound.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("#"); }
		});
		buttonstar= (ImageButton) findViewById(R.id.imagebuttonstar);
		buttonstar.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) { getVCCB().SendDTMF("*"); }
		});
		buttonreturn= (ImageButton) findViewById(R.id.imagebuttonreturn);
		buttonreturn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
		    }
		});
		buttonstop= (ImageButton) findViewById(R.id.imagebuttonstop);
		buttonstop.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				// RESULT_CANCELED marks the stop button; return and call end both report
				// RESULT_OK.
				setResult(Activity.RESULT_CANCELED);
				finish();
		    }
		});
		
		textviewPhoneNumber = (TextView) findViewById(R.id.textviewcallnumpadtelephonenumber);
		textviewCallState = (TextView) findViewById(R.id.textviewcallnumpadcallstate);
		textviewDuration = (TextView) findViewById(R.id.textviewcallnumpadduration);
			
		m_bScreenIsHidden=false;
		m_cCallFrame = (FrameLayout)findViewById(R.id.call_numpad_frame);
	}
	
		
    /**
     * Hiding sets FLAG_FULLSCREEN on the window, makes the frame invisible and applies the
     * attributes. Showing only makes the frame visible again and leaves the window flags alone.
     * Repeating the current state does nothing.
     */
    protected void hideScreen(boolean bHide)
	{
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
		if (bHide && m_bScreenIsHidden==false)
		{
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			m_cCallFrame.setVisibility(View.INVISIBLE);
			m_bScreenIsHidden=true;
			getWindow().setAttributes(lAttrs);
		} else
		if (!bHide && m_bScreenIsHidden)
		{
			m_cCallFrame.setVisibility(View.VISIBLE);
			m_bScreenIsHidden=false;
		}
	}
	
	private Handler mHandler = new Handler();
    
	/**
	 * Called from onResume with the current state and from the broadcast receiver. On Connected,
	 * the first call fixes the start time from the intent extra, or from the clock when the extra
	 * is missing or zero, then posts SecondTick, which keeps itself going.
	 */
	public void CallStateChanged(ScydoApplication.ECallState eCallState)
	{
		switch (eCallState)
		{
			case Connected:
				if (callStartTime==0) 
				{
					callStartTime = getIntent().getLongExtra("starttime", 0);
					if (callStartTime==0) callStartTime = System.currentTimeMillis();
				}
				mHandler.postDelayed(SecondTick, 1000);
				break;
			case Ended: 				
				// Ended finishes the screen; the label below is still set afterwards.
				setResult(Activity.RESULT_OK);
				finish();
				break;
		}
		textviewCallState.setText(eCallState.toString());
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
    	
        // This action string must match the one onReceive compares against, or updates are
        // dropped.
        IntentFilter intentFilter = new IntentFilter("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE"); 
		registerReceiver(mReceiver, intentFilter);
		
		// Syncs with the call state at once, because broadcasts sent while the screen was paused
		// were not received.
		CallStateChanged(getVCCB().getCurrentCallState());
		textviewPhoneNumber.setText(getVCCB().getSelectedPhoneNumber());
		
		//ProximiySensor
        m_cSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); //sensor to calculate proximity
        m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        // Only the first proximity sensor is used; on devices without one, no listener is
        // registered.
        if (m_cSensorList.size() > 0)
            m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mReceiver);
        // Stops the tick loop. After resuming, it starts again only when CallStateChanged sees
        // Connected.
        mHandler.removeCallbacks(SecondTick);
        
        // m_cSensorList is assigned in onResume, so this relies on onResume having run before
        // onPause.
        if (m_cSensorList.size() > 0)
        	m_cSensorManager.unregisterListener(ProximityEventListener);
    }

	@Override
    protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private Runnable SecondTick = new Runnable()
	{
		public void run()
		{
			// Retries the intent extra in case the start time was not set when the timer began.
			if (callStartTime==0)
			{
				callStartTime = getIntent().getLongExtra("starttime", 0);
			}
			if (callStartTime!=0)
			{
				long lElapsedms = System.currentTimeMillis() - callStartTime;
				// Worked example: 3,725,000 ms elapsed gives 1 hour, 62 − 60 = 2 minutes and 3725
				// − 3600 − 120 = 5 seconds, shown as "1:02:05". Minutes and seconds are
				// zero-padded to two digits; hours are not.
				int iHours = (int)lElapsedms / 3600000;
				int iMinutes = (int)lElapsedms / 60000 - iHours*60;
				int iSeconds = (int)lElapsedms / 1000 - iHours*3600 - iMinutes*60;
				m_cStrBuild.setLength(0);
				m_cStrBuild.append(iHours);
				m_cStrBuild.append(':');
				if (iMinutes<10) m_cStrBuild.append('0');
				m_cStrBuild.append(iMinutes);
				m_cStrBuild.append(':');
				if (iSeconds<10) m_cStrBuild.append('0');
				m_cStrBuild.append(iSeconds);
				textviewDuration.setText(m_cStrBuild.toString());
			} else
			{
				// With no start time yet known, a zeroed duration is shown.
				textviewDuration.setText("0:00:00");
			}
			// Reposts itself every second until onPause removes it.
			mHandler.postDelayed(SecondTick, 1000);
		}
	};
	
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {	
        	// compareTo returning 0 means the action equals the expected string.
        	if (intent.getAction().compareTo("solredor.Scydo.BroadCastId.CURRENT_CALLSTATE")==0)
        	{
        		// -1 stands for a missing extra, and such an intent is ignored.
        		int iCurrentCallState = intent.getIntExtra("solredor.Scydo.Value.CURRENT_CALLSTATE", -1);
        		if (iCurrentCallState==-1) return;
        		CallStateChanged(ScydoApplication.ECallState.parse(iCurrentCallState));
        	}
        }
    }
    /**
	 * Used by services (gui) to get them-self current object-instance of this activity.
	 */	
    public static CallNumpadActivity instance=null;

}
