/*
 * Handles call audio on Android. The constructor puts the AudioManager into in-call mode with the
 * speakerphone off. Start and stop hand the microphone and speaker to the CMicSpeaker and
 * PhoneSpecific singletons. Start sets up audio routing before opening the mic and speaker, and
 * stop closes them before resetting routing, so the two calls go as a pair. Playout quality scores
 * become text that is broadcast. Speakerphone and mute toggles flip flags kept in one
 * CAudioSettings object, and GetAudioSettings returns that same field.
 */
package shared.MobileVoip;

import GarleLin.Media.Media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import shared.Media.CMicSpeaker;
import shared.Media.PhoneSpecific;

public class AppMediaControl implements MediaControl
{

	/**
	 * Application context used both for system services and for sending broadcasts, held for the
	 * object's lifetime.
	 */
	private Context mContext;

	private AudioManager m_cAudioManager;



	/**
	 * The mode is set here at construction, so creating this object already switches the device
	 * into call mode before any call is started.
	 */
	public AppMediaControl(Context applicationContext)
	{
		mContext = applicationContext;

		// Get the audio manager instance
		m_cAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// Make sure in call mode
		m_cAudioManager.setMode(AudioManager.MODE_IN_CALL);

		// Turn off speaker phone
		m_cAudioManager.setSpeakerphoneOn(false);

	}// constructor(Context mContext)



	@Override
	public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz,
			boolean bIsCalibrating)
	{
		Debug.Trace(this, "IMediaStartMicrophone");

		// Calibration and a live call get different routing setups, and the choice is made before
		// Start so the mic and speaker open on the prepared routing.
		if (bIsCalibrating == false)
		{
			PhoneSpecific.Instance().setAudioManagerForCalls(mContext);
		}
		else
		{
			PhoneSpecific.Instance().setAudioManagerForCalibrating(mContext);
		}

		CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, mContext);

	}// IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, final boolean
		// bIsCalibrating)



	@Override
	public void IMediaStopMicrophoneAndSpeaker()
	{
		Debug.Trace(this, "IMediaStopMicrophone");

		// The mic and speaker are stopped first, and only then is routing put back to its non-call
		// state.
		CMicSpeaker.Instance().Stop();

		PhoneSpecific.Instance().resetAudioManager(mContext);

	}// IMediaStopMicrophoneAndSpeaker()



	@Override
	public void IMediaStreamPlayoutQuality(int iQuality)
	{
		Debug.Trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

		String sNetworkQuality;
		String sCallQuality;

		// Maps a 0..10 score into four bands. For example, 8 falls in 7..9 and gives the good
		// texts, while any value outside 0..10, such as -1 or 11, takes the default with an empty
		// call-quality text.
		switch(iQuality)
		{
			case 10:
			{
				sNetworkQuality = "Network quality is excellent";
				sCallQuality = "Expect excellent call quality";
			}
			break;

			case 9:
			case 8:
			case 7:
			{
				sNetworkQuality = "Network quality is good";
				sCallQuality = "Expect good call quality";
			}
			break;

			case 6:
			case 5:
			{
				sNetworkQuality = "Network quality is fair";
				sCallQuality = "Expect reasonable call quality";
			}
			break;

			case 4:
			case 3:
			case 2:
			case 1:
			case 0:
			{
				sNetworkQuality = "Network quality is poor";
				sCallQuality = "Expect poor call quality";
			}
			break;

			default:
			{
				sNetworkQuality = "Network quality is unknown";
				sCallQuality = "";
			}
			break;
		}

		// The raw score is sent along with both texts, so a receiver can show either. The action
		// and extra keys must match what receivers listen for.
		Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
		iIntent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", sNetworkQuality);
		iIntent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", sCallQuality);
		iIntent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
		mContext.sendBroadcast(iIntent);

	}// IMediaStreamPlayoutQuality

	/**
	 * The one settings object read by the toggles and returned by GetAudioSettings, so a caller
	 * holding it sees later toggles too.
	 */
	private MediaControl.CAudioSettings m_cAudioSettings = new MediaControl.CAudioSettings();



	/**
	 * The flag is recorded before being applied, so ToggleSpeakerPhone flips from this recorded
	 * value rather than from the device's actual speaker state.
	 */
	public void setSpeakerPhone(boolean bSpeakerPhoneOn)
	{
		m_cAudioSettings.bSpeakerPhone = bSpeakerPhoneOn;
		m_cAudioManager.setSpeakerphoneOn(bSpeakerPhoneOn);
	}



	@Override
	public void ToggleSpeakerPhone()
	{
		setSpeakerPhone(!m_cAudioSettings.bSpeakerPhone);
	}



	/**
	 * Mute goes through the Media singleton rather than the AudioManager. The flag stored here is
	 * what ToggleMicrophoneMute inverts.
	 */
	public void setMicrophoneMute(boolean bMuteOn)
	{
		m_cAudioSettings.bMicrophoneMuted = bMuteOn;
		Media.getInstance().MuteMicrophone(bMuteOn);
	}



	@Override
	public void ToggleMicrophoneMute()
	{
		setMicrophoneMute(!m_cAudioSettings.bMicrophoneMuted);
	}



	@Override
	public MediaControl.CAudioSettings GetAudioSettings()
	{
		return m_cAudioSettings;
	}


}// Class: AppMediaControl
