/*
 * Plays call-related sounds: the incoming ringtone, with vibration when the ringer settings ask
 * for it, and generated tones for outgoing ringback, busy, call end and errors. The ringtone is
 * kept going by a Handler runnable that checks every 500 ms and restarts it if it has stopped,
 * until StopIncomingRingtone removes the runnable. Starting and stopping the ringing also switch
 * audio routing through PhoneSpecific, so each start should be matched by a stop. All generated
 * tones share one ToneGenerator on the voice-call stream, so each Stop method stops whatever tone
 * is currently playing.
 */
package shared.MobileVoip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import shared.Media.PhoneSpecific;

public class AppToneControl implements ToneControl 
{
    private Context mContext;
    private Ringtone mRingtone;
    private Vibrator mVibrator;
    private Handler mLoopHandler;
    /**
     * Re-posts itself every RINGTONE_DURATION ms while mRingtone is non-null. StopIncomingRingtone
     * ends the loop with removeCallbacks.
     */
    private final Runnable mRingtoneLoper; 
    
    /**
     * Polling interval in milliseconds for the restart loop, not the length of the ringtone.
     */
    private static final long RINGTONE_DURATION = 500;
    
    private ToneGenerator mToneGenerator;
    
    public AppToneControl( Context applicationContext )
    {
        mRingtone = null;
        mVibrator = null;
        // Created without a Looper argument, so the handler is bound to the constructing thread's
        // Looper and the loop runs on that thread.
        mLoopHandler = new Handler();
        // Restarts the ringtone whenever it stops, until it is cleared
        mRingtoneLoper = new Runnable()
        {
            @Override
            public void run()
            {
                if ( mRingtone != null )
                {
                    if ( mRingtone.isPlaying() == false )
                    {
                        mRingtone.play();
                    }
                    mLoopHandler.postDelayed( mRingtoneLoper, RINGTONE_DURATION );
                }
            }
        };
        
        mToneGenerator = new ToneGenerator( AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME );
        mContext = applicationContext;
    }

    @Override
    public void StartIncomingRingtone()
    {
        PhoneSpecific.Instance().setAudioManagerForRinging( mContext );
        
        AudioManager cAudioManager = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
        int iRingerMode = cAudioManager.getRingerMode();
        // Vibrates in vibrate mode, or in normal mode when the ringer vibrate setting is on. In
        // silent mode nothing vibrates.
        if ( iRingerMode == AudioManager.RINGER_MODE_VIBRATE || 
                ( iRingerMode == AudioManager.RINGER_MODE_NORMAL && cAudioManager.getVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER ) == AudioManager.VIBRATE_SETTING_ON ) )
        {
            mVibrator = (Vibrator) mContext.getSystemService( Context.VIBRATOR_SERVICE );
            if ( mVibrator != null )
            {
                // Pattern: wait 500 ms, buzz 800 ms, pause 400 ms. Repeat index 1 loops from the
                // 800 ms buzz until cancel is called.
                mVibrator.vibrate( new long[] {500,800,400}, 1 );
            }
        }
        
        // The ringtone is looked up once and reused. If there is no default ringtone URI it stays
        // null, and only vibration (if any) happens.
        if ( mRingtone == null )
        {   
            Uri alert = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
            if ( alert != null )
            {
                mRingtone = RingtoneManager.getRingtone( mContext, alert );
            }
        }
        
        if ( mRingtone != null )
        {
            if ( mRingtone.isPlaying() == false )
            {
                mRingtone.play();
            }
            // Starts the restart loop. removeCallbacks in StopIncomingRingtone drops every pending
            // post of this runnable.
            mLoopHandler.postDelayed( mRingtoneLoper, RINGTONE_DURATION );
        }
    }

    @Override
    public void StopIncomingRingtone()
    {   
        // Callbacks are removed only when a ringtone exists, because without one the loop was
        // never posted.
        if ( mRingtone != null )
        {
            mLoopHandler.removeCallbacks( mRingtoneLoper );
            if ( mRingtone.isPlaying() )
            {
                mRingtone.stop();
            }
        }
        
        if ( mVibrator != null )
        {
            mVibrator.cancel();
        }
        
        PhoneSpecific.Instance().resetAudioManagerForRinging( mContext );
    }

    @Override
    public void StartOutgoingRingingTone()
    {
        mToneGenerator.startTone( ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK );
    }

    @Override
    public void StopOutgoingRingingTone()
    {
        mToneGenerator.stopTone();
    }

    @Override
    public void StartBusyTone()
    {   
        // The busy tone ends by itself after 3000 ms, and the end and error tones after 2000 ms,
        // while ringback plays until stopped.
        mToneGenerator.startTone( ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000 );
    }

    @Override
    public void StopBusyTone()
    {
        mToneGenerator.stopTone();
    }

    @Override
    public void StartEndTone()
    {
        mToneGenerator.startTone( ToneGenerator.TONE_SUP_CONFIRM, 2000 );
    }

    @Override
    public void StopEndTone()
    {
        mToneGenerator.stopTone();
    }

    @Override
    public void StartErrorTone()
    {
        mToneGenerator.startTone( ToneGenerator.TONE_SUP_ERROR, 2000 );
    }

    @Override
    public void StopErrorTone()
    {
        mToneGenerator.stopTone();
    }
}//Class: AppToneControl
