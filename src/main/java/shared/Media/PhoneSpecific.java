/*
 * Adjusts Android AudioManager mode, speakerphone and stream volumes for calls, calibration and
 * ringing, with workarounds chosen by Build.MODEL and Build.MANUFACTURER. The first setter call
 * resets the audio manager once through Init. Volumes changed for calibration or for Galaxy-S
 * calls are saved and put back by resetAudioManager. The -1 field values mean that nothing has
 * been saved yet.
 */
package shared.Media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import shared.MobileVoip.Debug;

public class PhoneSpecific
{
	private static PhoneSpecific m_cInstance = null;

	private int m_iLastStreamMusicVolume = -1;
	private int m_iLastStreamCallVolume = -1;
	private boolean m_bAudioManagerInited = false;

	public static PhoneSpecific Instance()
	{
		if (null == m_cInstance) m_cInstance = new PhoneSpecific();
		return m_cInstance;
	}	

	/**
	 * Only the first call resets the manager; at that point nothing has been saved, so the reset
	 * only sets normal mode and turns the speakerphone off.
	 */
	private void Init(Context context)
	{
		if (!m_bAudioManagerInited) 
		{
			resetAudioManager(context);
			m_bAudioManagerInited = true;
		}
	}
	
	public boolean allowSpeakerPhone()
	{
		return !isGalaxyS();
	}

	/**
	 * Three paths are possible: devices without in-call mode stay in normal mode, Galaxy-S models
	 * get a volume change and a brief in-call switch, and all other devices are switched to
	 * in-call mode.
	 */
	public void setAudioManagerForCalls(Context context)
	{
		Init(context);
		AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setSpeakerphoneOn(false);
		if (DoesNotSupportInCallMode())
		{
			cAudioManager.setMode(AudioManager.MODE_NORMAL);
			Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_NORMAL}");
		}
		else
		{
			if (isGalaxyS())
			{
				Debug.Trace(context, "setAudioManagerForCalls() Samsun mode");
				m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				// Three quarters of the maximum in integer math; a maximum of 7 gives 21/4 = 5.
				cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 3) / 4, 0); 
				cAudioManager.setMode(AudioManager.MODE_IN_CALL);
				// This blocks the calling thread for 200 ms between the in-call switch and the
				// return to normal mode.
				sleep(200);
				cAudioManager.setMode(AudioManager.MODE_NORMAL);
				cAudioManager.setSpeakerphoneOn(false);
			}
			else
			{
				cAudioManager.setMode(AudioManager.MODE_IN_CALL);
				Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
			}
		}
	}
	
	public void setAudioManagerForCalibrating(Context context)
	{
		Init(context);
		AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
		// Remember the music volume and set it to 3/4 of its maximum
		m_iLastStreamMusicVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// With a stream maximum of 15 this sets 45/4 = 11.
		cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (cAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3) / 4, 0); 
		Debug.Trace(context, "setAudioManagerForCalibrating() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", cAudioManager.getStreamVolume(AudioManager.MODE_NORMAL));
	}

	/**
	 * A volume is restored only if one was saved, and the voice-call volume only on Galaxy-S
	 * models. The saved values are not cleared, so every later reset writes them again.
	 */
	public void resetAudioManager(Context context)
	{
		AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
		if (-1 != m_iLastStreamMusicVolume)
		{
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iLastStreamMusicVolume, 0);
		}
		if ((isGalaxyS()) && (-1 != m_iLastStreamCallVolume))
		{
			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_iLastStreamCallVolume, 0);
		}
		cAudioManager.setSpeakerphoneOn(false);
		Debug.Trace(context, "resetAudioManager() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", cAudioManager.getStreamVolume(AudioManager.MODE_NORMAL));
	}

	public void setAudioManagerForRinging(Context context)
	{
		Init(context);
		AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_RINGTONE);
	}

	public void resetAudioManagerForRinging(Context context)
	{
		AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	public boolean boostSpeakerVolume()
	{
		return isHtc();
	}

	public static boolean isGalaxyS()
	{
		String cModel = Build.MODEL;
		// Upper-cases the model and matches substrings, so "GT-P75" matches any model that
		// contains that prefix.
		return (cModel.toUpperCase().contains("GT-I9000")) || (cModel.toUpperCase().contains("GT-I9100")) || (cModel.toUpperCase().contains("SPH-D700")) || (cModel.toUpperCase().contains("SGH-I897")) || (cModel.toUpperCase().contains("SGH-T959")) || (cModel.toUpperCase().contains("SCH-I500")) || (cModel.toUpperCase().contains("SCH-I400")) || (cModel.toUpperCase().contains("NEXUS S")) || (cModel.toUpperCase().contains("GT-P1000")) || (cModel.toUpperCase().contains("GT-P75")); 
	}

	public static boolean DoesNotSupportInCallMode()
	{
		// Matches the manufacturer exactly, ignoring case, but matches the model as a substring.
		if (Build.MANUFACTURER.equalsIgnoreCase("LGE")) return true;
		String cModel = Build.MODEL;
		return cModel.toUpperCase().contains("GT-I5800");
	}

	private boolean isHtc()
	{
		String cManufacturer = Build.MANUFACTURER;
		return cManufacturer.toLowerCase().contains("htc");
	}

	private void sleep(int iMillisec)
	{
		try {Thread.sleep(iMillisec);}
		catch (InterruptedException e) {e.printStackTrace();}
	}
}
