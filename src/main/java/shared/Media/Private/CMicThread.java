/*
 * Records 16-bit mono audio from the microphone in frames of rate/50 samples and hands each frame
 * to the IMicThread callback until stopped. When recording ends, run reports IMicThread_Stopped
 * while holding the GarleLin.CLock lock. Stop keeps that report and Cancel suppresses it by
 * clearing the callback.
 */
package shared.Media.Private;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class CMicThread implements Runnable
{
	IMicThread m_cItf;
	boolean m_bKeepRunning;
	int m_iMicrophoneSampleRateHz;
	Context m_cContext;
	
	public CMicThread(int iMicrophoneSampleRateHz, Context cContext, IMicThread cItf)
	{
		m_cItf = cItf;
		m_iMicrophoneSampleRateHz = iMicrophoneSampleRateHz;
		m_cContext = cContext;
		m_bKeepRunning = true;
	}
	
	public void Stop()
	{
		m_bKeepRunning = false;
	}
	
	public void Cancel()
	{
		m_bKeepRunning = false;
		m_cItf = null;
	}
	
	public void run()
	{
	    Mic();
	    GarleLin.CLock.getInstance().myLock();
	    if (m_cItf != null)
		{
	        m_cItf.IMicThread_Stopped();
		}
	    GarleLin.CLock.getInstance().myUnlock();
	}

	private void Mic()
	{
		int iSampleFreq = m_iMicrophoneSampleRateHz;
		// getMinBufferSize gives bytes. Any value below 320, including negative error codes, ends
		// Mic at once, and run still reports the stop.
		int iBufferSize = AudioRecord.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (iBufferSize < 320)
		{
			return;
		}
		int iSamples = iSampleFreq / 50;
		// Always rounds up to the next multiple strictly above the value; with 640 and 160 samples
		// per frame this gives 800, even though 640 is already a multiple. The recorder then gets
		// eight times that: 6400.
		iBufferSize = ((iBufferSize + iSamples) / iSamples) * iSamples;
		AudioRecord cAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize << 3);
		try
		{
			short[] asSamples = new short[iSamples];
			if (AudioRecord.STATE_INITIALIZED != cAudioRecord.getState())
			{
				System.out.println("Could not start recording due to an initialization error");
				cAudioRecord.release();
				return;
			}
			cAudioRecord.startRecording();
			int iNrOfSampleReadOrStatus;
			while (m_bKeepRunning)
			{
				iNrOfSampleReadOrStatus = cAudioRecord.read(asSamples, 0, iSamples);
				// Zero or error results are skipped. The same array is reused for every read, so
				// the receiver must copy it. A Cancel from another thread may clear the callback
				// at any time.
				IMicThread cItf = m_cItf;
				if (iNrOfSampleReadOrStatus > 0 && cItf != null)
				{
					cItf.IMicThread_Data(asSamples);
				}
			}
			cAudioRecord.stop();
		}
		catch (Throwable t)
		{
			Log.e("MobileVoip", t.toString());
		}
		// Release happens only after the recorder has left the recording state, including after an
		// exception in the loop.
		while (cAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
		{
			android.os.SystemClock.sleep(5);
		}
		cAudioRecord.release();
	}
}
