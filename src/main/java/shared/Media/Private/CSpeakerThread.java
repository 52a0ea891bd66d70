/*
 * Plays 16-bit mono frames on the voice-call stream, reading from the CFrameQueue it is given.
 * When that queue is empty it asks GarleLin.Media.Media.GetSamplesForPlayer for a frame. Writes
 * are paced by comparing the samples written with the track's playback head, waiting in 20 ms
 * steps while too much is still pending. When playback ends, run reports ISpeakerThread_Stopped
 * unless Cancel has cleared the callback.
 */
package shared.Media.Private;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CSpeakerThread implements Runnable
{
	private ISpeakerThread m_cItf;
	private boolean m_bKeepRunning;
	private int m_iSpeakerSampleRateHz;
	private CFrameQueue m_cQueue;

	/**
	 * The pacing deadline starts at construction time and advances by 20 ms on each wait.
	 */
	private Date m_cDeadline = new Date();
	private Lock m_cLock = new ReentrantLock();
	private Condition m_cCondition = m_cLock.newCondition();

	public CSpeakerThread(int iSpeakerSampleRateHz, CFrameQueue queue, Context cContext, ISpeakerThread cItf)
	{
		m_iSpeakerSampleRateHz = iSpeakerSampleRateHz;
		m_cItf = cItf;
		m_cQueue = queue;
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
		Speaker();
		GarleLin.CLock.getInstance().myLock();
		if (m_cItf != null)
		{
			m_cItf.ISpeakerThread_Stopped();
		}
		GarleLin.CLock.getInstance().myUnlock();
	}

	private void Speaker()
	{
		int iSampleFreq = m_iSpeakerSampleRateHz;
		int iBufferSize = AudioTrack.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (iBufferSize < 320) // Check on minimum buffer size
		{
			return;
		}
		iBufferSize = (iBufferSize >> 1); // Convert BufferSize from bytes to samples
		int iSamplesPerFrame = iSampleFreq / 50;
		// The byte minimum is halved to samples, rounded up to a frame multiple, and raised to at
		// least 120 ms. For example, 1024 bytes gives 512 samples, then 640, which is raised to
		// 960 at 8000 Hz; the track then gets 1920 bytes.
		iBufferSize = ((iBufferSize + iSamplesPerFrame) / iSamplesPerFrame) * iSamplesPerFrame; // Adjust buffer size to a multiple of nr of samples per frame
		int iSpeakerBufSizeLimit = (iSampleFreq * 120) / 1000;
		if (iBufferSize < iSpeakerBufSizeLimit) iBufferSize = iSpeakerBufSizeLimit; // At least 120 ms of samples
		AudioTrack cAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, iSampleFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize << 1, AudioTrack.MODE_STREAM);
		cAudioTrack.setStereoVolume(1.0f, 1.0f);
		// Any play state other than stopped on a new track is treated as a hardware setup failure,
		// and nothing is played.
		if (AudioTrack.PLAYSTATE_STOPPED == cAudioTrack.getPlayState())
		{
			cAudioTrack.play();
			short[] asSamples = new short[iSamplesPerFrame]; // Frame containing audio samples
			int iPrevPlay = 0;
			long i64SamplesWritten = 0;
			long i64SamplesPlayed = 0;
			outer:
			while (m_bKeepRunning)
			{
				if (!m_cQueue.Read(asSamples))
				{
					GarleLin.CLock.getInstance().myLock();
					// When stopping, the fallback is skipped, and the array still holds the
					// previous frame, which is written once more.
					if (m_bKeepRunning)
					{
						GarleLin.Media.Media.getInstance().GetSamplesForPlayer(iSamplesPerFrame, asSamples);
					}
					GarleLin.CLock.getInstance().myUnlock();
				}
				// Wait until the track has room for the frame, then write it
				for (;;)
				{
					int iPlayPos = cAudioTrack.getPlaybackHeadPosition();
					// Playback head positions are turned into deltas, so the running totals stay
					// in longs.
					i64SamplesPlayed += (iPlayPos - iPrevPlay);
					iPrevPlay = iPlayPos;
					// Equal totals after something has been written mean the track has drained.
					// This is reported, and the frame is written at once without waiting.
					if ((i64SamplesWritten > 0) && (i64SamplesWritten == i64SamplesPlayed))
					{
						System.out.println("<* Speaker played empty detected *>");
						GarleLin.CLock.getInstance().myLock();
						if (m_bKeepRunning)
						{
							GarleLin.Media.Media.getInstance().SpeakerBufferPlayedEmptyDetected();
						}
						GarleLin.CLock.getInstance().myUnlock();
					}
					else
					{
						int iRemainingPlaySize = (int) (i64SamplesWritten - i64SamplesPlayed);
						if (iRemainingPlaySize > iBufferSize)
						{
							// Too many samples still queued in the track, so wait a bit..
							Wait20ms();
							continue;
						}
					}
					// A short or failed write ends the whole playback loop, not only this frame.
					if (cAudioTrack.write(asSamples, 0, iSamplesPerFrame) == iSamplesPerFrame)
					{
						i64SamplesWritten += iSamplesPerFrame;
						break;
					}
					break outer; // Write failed
				}
			}
			cAudioTrack.flush();
			cAudioTrack.stop();
			while (cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				android.os.SystemClock.sleep(5);
			}
			cAudioTrack.release();
		}
		else
		{
			System.out.println("Could not initialize player hardware");
		}
	}

	/**
	 * Advances from the previous deadline, not from the current time, so waits keep a fixed 20 ms
	 * cadence. If the deadline is already past, the call returns at once. Nothing in this class
	 * signals the condition, so the wait ends only at the deadline or by interruption.
	 */
	void Wait20ms()
	{
		long i64Deadline = m_cDeadline.getTime() + 20;
		m_cDeadline.setTime(i64Deadline);
		m_cLock.lock();
		try
		{
			m_cCondition.awaitUntil(m_cDeadline);
		}
		catch (InterruptedException e)
		{
		}
		m_cLock.unlock();
	}
}
