/*
 * Shows a phone dial pad that builds a number in a text field, plays a short DTMF tone for each
 * key and hands the number to getVCCB().StartCall. The digit, star and pound keys append their
 * character to the end of the field and call PlayDTMF. PlayDTMF starts a tone and schedules a
 * StopTone on a Timer 20 ms later. The UI thread and the timer thread share currentStopTone and
 * the tone generator under a lock on m_cToneGenerator. Broadcasts update the balance line or
 * replace the number, and the number is saved and restored as visible state.
 */
package solredor.Scydo;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.Debug;

public class NumpadActivity extends ScydoTabActivity {
	/**
	 * Holds the number being dialled; it is the only source for calls and saved state, and every
	 * key edits it.
	 */
	private TextView txtnumber;
	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button4;
	private ImageButton button5;
	private ImageButton button6;
	private ImageButton button7;
	private ImageButton button8;
	private ImageButton button9;
	private ImageButton buttonstar;
	private ImageButton button0;
	private ImageButton buttonpound;
	private ImageButton buttonplus;
	private ImageButton buttondelete;
	private ImageButton buttoncall;

	private TextView balanceInfoView;

	private int cursorpos;
	
	/**
	 * Set by a long press on plus and consumed by the next long press on delete, which then opens
	 * EventLog instead of clearing the field.
	 */
	private boolean mAddLongClicked = false;
	private boolean mDelLongClicked = false;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this,"onCreate - savedInstanceState=%s", savedInstanceState);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.numpad);

		txtnumber=(TextView)findViewById(R.id.number);
		
		balanceInfoView = (TextView)findViewById(R.id.balanceinfo);
		// Shows the balance already known at creation; later values arrive through the
		// USERBALANCE_INFORMATION broadcast.
		UpdateBalanceInfo(getVCCB().getUserBalanceInformation());
		
		// Must exist before any key press, because PlayDTMF, StopDTMF and onDestroy all lock on
		// this object; it plays on the voice call stream at full volume.
		m_cToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,ToneGenerator.MAX_VOLUME);

		
		// Prevent moving of cursor
		txtnumber.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks every touch as handled, so the field's own touch handling,
				// including cursor placement and selection, never runs.
				return true;
			}
		});
		
		// Number-1
		button1 = (ImageButton)findViewById(R.id.imagebutton1);
		// Switches off the system click sound so the key is heard only through its DTMF tone;
		// plus, delete and call keep the click.
		button1.setSoundEffectsEnabled(false); 
		button1.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				// Appends to the end rather than at the cursor; with "06" shown, this key gives
				// "061".
				txtnumber.setText(txtnumber.getText() + "1");
				PlayDTMF(1);
			}
		});

				
		// Number-2 
		button2 = (ImageButton)findViewById(R.id.imagebutton2);
		button2.setSoundEffectsEnabled(false); 
		button2.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "2");
				PlayDTMF(2);
			}
		});

				
		// Number-3
		button3 = (ImageButton)findViewById(R.id.imagebutton3);
		button3.setSoundEffectsEnabled(false); 
		button3.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "3");
				PlayDTMF(3);
			}
		});

				
		// Number-4
		button4 = (ImageButton)findViewById(R.id.imagebutton4);
		button4.setSoundEffectsEnabled(false); 
		button4.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "4");
				PlayDTMF(4);
			}
		});

				
		// Number-5
		button5 = (ImageButton)findViewById(R.id.imagebutton5);
		button5.setSoundEffectsEnabled(false); 
		button5.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "5");
				PlayDTMF(5);
			}
		});



		// Number-6 
		button6 = (ImageButton)findViewById(R.id.imagebutton6);
		button6.setSoundEffectsEnabled(false); 
		button6.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "6");
				PlayDTMF(6);
			}
		});

				
		// Number-7
		button7 = (ImageButton)findViewById(R.id.imagebutton7);
		button7.setSoundEffectsEnabled(false); 
		button7.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "7");
				PlayDTMF(7);
			}
		});

				
		// Number-8
		button8 = (ImageButton)findViewById(R.id.imagebutton8);
		button8.setSoundEffectsEnabled(false); 
		button8.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "8");
				PlayDTMF(8);
			}
		});

				
		// Number-9
		button9 = (ImageButton)findViewById(R.id.imagebutton9);
		button9.setSoundEffectsEnabled(false); 
		button9.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "9");
				PlayDTMF(9);
			}
		});

				
		// Number-0
		button0 = (ImageButton)findViewById(R.id.imagebutton0);
		button0.setSoundEffectsEnabled(false); 
		// Long-clickable so that holding 0 can enter '+'.
		button0.setLongClickable(true);
		button0.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "0");
				PlayDTMF(0);
			}
		});
		
		button0.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "+");	
				// Returning true consumes the long press, so the click listener does not also
				// append a 0; no tone is played for '+'.
				return true;
			} 
		});

				
		// Number-#
		buttonpound = (ImageButton)findViewById(R.id.imagebuttonpound);
		buttonpound.setSoundEffectsEnabled(false); 
		buttonpound.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "#");
				// Digits 0-9 map directly to ToneGenerator.TONE_DTMF_0..9.
				PlayDTMF(ToneGenerator.TONE_DTMF_P);
			}
		});

				
		// Number-*
		buttonstar = (ImageButton)findViewById(R.id.imagebuttonstar);
		buttonstar.setSoundEffectsEnabled(false); 
		buttonstar.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "*");
				// Star and pound have no digit value, so they pass the generator's own S and P
				// tone constants.
				PlayDTMF(ToneGenerator.TONE_DTMF_S);
			}
		});

				
		// Button Call
		buttoncall = (ImageButton)findViewById(R.id.imagebuttoncall);
		buttoncall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String sPhoneNumber = txtnumber.getText().toString();
				// An empty field starts no call; any non-empty text, even just '+' or '#', is
				// passed unchanged.
				if( sPhoneNumber.length() > 0 )
					getVCCB().StartCall(sPhoneNumber);
			}
		});


		// Number-'+' 
		buttonplus = (ImageButton)findViewById(R.id.imagebuttonplus);
		// Appends '+' without a tone and with the system click left on.
		buttonplus.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cursorpos = txtnumber.getSelectionStart();
				txtnumber.setText(txtnumber.getText() + "+");
			}
		});
		
		buttonplus.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Only arms the EventLog shortcut; it appends nothing, and the flag stays set
				// until a long press on delete.
				mAddLongClicked = true;
				return true;
			} 
		});
		

		// Number-'DEL'
		buttondelete = (ImageButton)findViewById(R.id.imagebuttondelete);
		buttondelete.setOnClickListener(new ImageButton.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				txtnumber.getSelectionStart();
				String txt = txtnumber.getText().toString();
				if(txt.length() > 0)
				{
					// Drops the last character, e.g. "0612" becomes "061"; the cursor position is
					// not consulted.
					txt = txt.substring(0, txt.length()-1);
					txtnumber.setText(txt);
				} 
				else
				{
					// An empty field stays empty, so further presses change nothing.
					txtnumber.setText("");
				}
			}
		});
		
		buttondelete.setOnLongClickListener(new ImageButton.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Holding plus and then holding delete is the only path to EventLog; the flag is
				// cleared first, so the next long press on delete clears the field again.
				if (mAddLongClicked)
				{
					mAddLongClicked = false;
					try
					{
						// Any failure to start EventLog is caught and dropped, leaving the number
						// untouched.
						Intent intent = new Intent(NumpadActivity.this,EventLog.class);
						startActivity(intent);
					}
					catch (Throwable th)
					{
					}
				}
				else
				{
					// Clears the whole number in one step.
					txtnumber.setText("");	
				}
				
				return true;
			} 
		});

    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The timer thread and the native tone generator belong to this screen; a stop still due
		// no longer matches currentStopTone.
		synchronized (m_cToneGenerator)
		{
			// The lock makes these three steps atomic against StopDTMF on the timer thread, so
			// stopTone is never called on the generator after release.
			mPostponedTimer.cancel();
			currentStopTone = null;
			m_cToneGenerator.release();
		}
	}
    
    //=================================================================
	// DTMF
	//=================================================================
    	
	ToneGenerator m_cToneGenerator;
	
	/**
	 * Timer task that ends the tone it was scheduled for; StopDTMF compares the task object itself
	 * with currentStopTone, so each PlayDTMF needs a fresh instance.
	 */
	private class StopTone extends TimerTask
	{
		
		@Override
		public void run() 
		{
			StopDTMF(this);
		}	
	}
	/**
	 * The stop task for the tone now sounding, or null when none is; read and written only under
	 * the lock on m_cToneGenerator.
	 */
	private StopTone currentStopTone = null;
	/**
	 * One timer thread for the activity's lifetime; once it is cancelled in onDestroy, it cannot
	 * schedule again.
	 */
	Timer mPostponedTimer = new Timer();

	/**
	 * Starts the given ToneGenerator tone type and schedules its stop; a press within 20 ms of the
	 * last one stops the earlier tone first. Example: key 1 at 0 ms schedules task A; key 2 at 10
	 * ms stops tone 1, starts tone 2 and schedules task B; A runs at 20 ms, no longer matches and
	 * is ignored; B stops tone 2 at 30 ms.
	 */
	void PlayDTMF(int iToneType)
	{
		synchronized (m_cToneGenerator)
		{
			if( null != currentStopTone )
			{
				m_cToneGenerator.stopTone();
			}
			m_cToneGenerator.startTone(iToneType);
			currentStopTone = new StopTone();
			// Stop the tone again after 20 msec
			mPostponedTimer.schedule(currentStopTone,20);
		}
		
	}
	
	/**
	 * Runs on the timer thread and stops the tone only when stopTone is still the latest task, so
	 * a stale stop never cuts short a newer key's tone.
	 */
	void StopDTMF(StopTone stopTone)
	{
	    
		synchronized (m_cToneGenerator)
		{
			// Other sequence numbers ignored for now (only one at a time)
			if( currentStopTone == stopTone )
			{
				m_cToneGenerator.stopTone();
				currentStopTone = null;
			}
		}    
	}	
    
    
	//=================================================================
	// Broadcast related
	//=================================================================
	
	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription)
	{
    	// Replaces the balance text with the value carried by the broadcast.
    	subscription.add("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION", new IntentReceiver()
    	{
    		@Override
    		public void receive(Intent intent)
    		{
    			UpdateBalanceInfo(intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION"));
    		}
    	});    	
    	// Replaces the whole number, discarding anything typed, with the number carried by the
    	// broadcast.
    	subscription.add("solredor.Scydo.BroadCastId.SELECTED_PHONENUMBER", new IntentReceiver()
    	{
    		@Override
    		public void receive(Intent intent)
    		{
    			txtnumber.setText(intent.getStringExtra("solredor.Scydo.Value.SELECTED_PHONENUMBER"));
    		}
    	});    	
	}

	//=================================================================
	// State store / restore
	//=================================================================

    @Override
	protected void saveVisibleState(Bundle bundle)
	{
	    // Saved under the key "txtnumber", which restoreVisibleState reads back.
	    bundle.putString("txtnumber", txtnumber.getText().toString());
    }
    
	@Override
	protected void restoreVisibleState(Bundle bundle)
    {
        txtnumber.setText(bundle.getString("txtnumber"));
		// The balance is read again from getVCCB() rather than saved, so it shows the current
		// value.
		UpdateBalanceInfo(getVCCB().getUserBalanceInformation());
    }

	public void UpdateBalanceInfo( String sBalanceInfo )
	{
		Debug.Trace(this,"UpdateBalanceInfo - sBalanceInfo=%s", sBalanceInfo);
		
		balanceInfoView.setText( sBalanceInfo );
	}
}
