/*
 * Java entry point for call control that runs in native code. A lazily created singleton exposes
 * native methods to start a call, end it by call id and send DTMF. The two-argument StartCall
 * passes -1 as the codec filter. The codec numbers are instance fields, so they are read through
 * getInstance().
 */
package GarleLin.CallControl;

public class CallControl {
	private static CallControl m_cInstance = null;

	public final int Codec_G726 = 4;
	public final int Codec_iLBC = 7;
	public final int Codec_Silk_8khz = 9;
	public final int Codec_Silk_12khz = 10;
	public final int Codec_Silk_16khz = 11;
	public final int Codec_AMR_OA_12K2 = 12;
	public final int Codec_AMR_OA_10K2 = 13;
	public final int Codec_AMR_OA_7K95 = 14;
	public final int Codec_AMR_OA_7K4 = 15;
	public final int Codec_AMR_OA_6K7 = 16;
	public final int Codec_AMR_OA_5K9 = 17;
	public final int Codec_AMR_OA_5K15 = 18;
	public final int Codec_AMR_OA_4K75 = 19;
	
	private final int Codec_AllSupported = -1;

	private CallControl() {
	}

	public int StartCall(int[] iSystemReference, String sBNummer) {
		// Codec_AllSupported is private, so this overload is how a caller asks for no codec
		// restriction.
		return StartCall(iSystemReference, sBNummer, Codec_AllSupported);
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CallControl getInstance() {
		if (m_cInstance == null)
			m_cInstance = new CallControl();

		return m_cInstance;
	}

	public native int StartCall(int[] iSystemReference, String sBNummer, int iCodecFilter);

	public native int EndCall(int iCallId);

	public native int SendDtmf(int iCallId, String sDtmf);
}
