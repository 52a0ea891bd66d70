package shared.MobileVoip;

import GarleLin.Media.IMedia;

/**
 * Adds audio toggles to the IMedia callbacks.
 */
public interface MediaControl extends IMedia
{
    // MAKE SURE THESE STRINGS ARE UNIQUE WITHIN THE MOBILE APPLICATION

    // Constants for broadcasts 
    static public final String  BROADCASTID_QUALITY           = "finerae.MobileVoip.BroadcastId.QUALITY";                            

    // Values for quality broadcast
    static public final String  VALUE_QUALITY_INT             = "solredor.MobileVoip.Value.QUALITY_INT";
    static public final String  VALUE_CALL_QUALITY_STRING     = "solredor.MobileVoip.Value.CALL_QUALITY_STRING";                        
    static public final String  VALUE_NETWORK_QUALITY_STRING  = "solredor.MobileVoip.Value.NETWORK_QUALITY_STRING";
    
    
	/**
	 * Snapshot returned by GetAudioSettings. Both flags start false. The constructor is
	 * package-private, so only classes in shared.MobileVoip can create one.
	 */
	class CAudioSettings
	{
		public boolean bSpeakerPhone       = false;
		public boolean bMicrophoneMuted    = false;
		CAudioSettings () { }
	}

	
	// Toggles between built-in speaker and voice call    	
	void ToggleSpeakerPhone();
	
	// Toggles between  microphone on and off    	
	void ToggleMicrophoneMute();
	

	// Returns current audio settings    	
	CAudioSettings GetAudioSettings();
}
