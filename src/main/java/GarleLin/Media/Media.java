/*
 * A single object that carries audio between the app's audio threads and the engine. Microphone
 * frames go in, speaker samples come back in a caller-owned array, and mute and empty-buffer
 * notices go in.
 */
package GarleLin.Media;

/**
 * PCM to and from the engine. The audio threads call the frame methods under CLock.
 */
public class Media {
	private static Media m_cInstance = null;

	private Media() {
	}

	public static Media getInstance() {
		if (m_cInstance == null)
			m_cInstance = new Media();

		return m_cInstance;
	}

	public native void MuteMicrophone(boolean bMute);

	/**
	 * For example, at 16000 Hz a 20 ms frame holds 16000 × 0.02 = 320 samples.
	 */
	public native void MicrophoneData(short[] asFrame, int iSamplesPerFrame);

	/**
	 * The engine writes iSamplesPerFrame speaker samples into asSamples.
	 */
	public native void GetSamplesForPlayer(int iSamplesPerFrame, short[] asSamples);

	public native void SpeakerBufferPlayedEmptyDetected();
}
