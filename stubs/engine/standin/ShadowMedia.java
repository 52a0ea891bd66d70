// Stands in for the native VoIP engine and its provider's servers under Robolectric: the audio of a
// call is a loop-back, the microphone's frames come back to the speaker.
package standin;

import GarleLin.Media.Media;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Media.class)
public class ShadowMedia
{
	// At most a second of 20 ms frames waits for the speaker.
	private static final int MAX_FRAMES = 50;

	private static final ConcurrentLinkedQueue<short[]> m_queueFrames = new ConcurrentLinkedQueue<short[]>();
	private static volatile boolean m_bMute;
	// Frames the microphone gave and frames the loop-back gave the speaker.
	private static final AtomicInteger m_iFramesIn = new AtomicInteger(), m_iFramesOut = new AtomicInteger();

	/** Microphone frames received, speaker frames played back; never reset, so a test compares counts. */
	public static int framesIn()
	{
		return m_iFramesIn.get();
	}

	public static int framesOut()
	{
		return m_iFramesOut.get();
	}

	public static boolean muted()
	{
		return m_bMute;
	}

	@Implementation
	protected void MuteMicrophone(boolean bMute)
	{
		m_bMute = bMute;
	}

	@Implementation
	protected void MicrophoneData(short[] asFrame, int iSamplesPerFrame)
	{
		short[] asCopy = new short[iSamplesPerFrame];
		if (!m_bMute)
			System.arraycopy(asFrame, 0, asCopy, 0, Math.min(iSamplesPerFrame, asFrame.length));
		m_queueFrames.add(asCopy);
		m_iFramesIn.incrementAndGet();
		if (m_queueFrames.size() > MAX_FRAMES)
			m_queueFrames.poll();
	}

	@Implementation
	protected void GetSamplesForPlayer(int iSamplesPerFrame, short[] asSamples)
	{
		short[] asFrame = m_queueFrames.poll();
		if (asFrame != null)
			m_iFramesOut.incrementAndGet();
		int iCount = Math.min(iSamplesPerFrame, asSamples.length);
		for (int i = 0; i < iCount; i++)
			asSamples[i] = (asFrame != null && i < asFrame.length) ? asFrame[i] : 0;
	}

	@Implementation
	protected void SpeakerBufferPlayedEmptyDetected()
	{
	}
}
