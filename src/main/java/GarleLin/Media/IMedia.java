/*
 * Engine requests to start and stop microphone capture and speaker playback at the given sample
 * rates, plus a playout quality score.
 */
package GarleLin.Media;

/**
 * Audio requests from the engine. While started, the app feeds Media in 20 ms frames.
 */
public interface IMedia {
	public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating);

	public void IMediaStopMicrophoneAndSpeaker();

	/**
	 * @param iQuality
	 *          0 to 10.
	 */
	public void IMediaStreamPlayoutQuality(int iQuality);
}
