/*
 * Turns a proximity sensor event into Ignore, Hide or Show. Readings above the sensor's maximum
 * range are ignored. Sensors whose maximum range is 1.0 are read as two-state, and GP2AP reverses
 * the meaning. Any other sensor is judged against the midpoint of the lowest and highest readings
 * seen so far, kept in static fields shared by all calls.
 */
package shared.MobileVoip;

import android.hardware.SensorEvent;

public class ProximityHandling 
{
    public enum EHideResult
    {
    	Ignore,
    	Hide,
    	Show
    }
    /**
     * Start values chosen so the first reading sets both bounds; they persist for the whole
     * process.
     */
    static float _fMinSeen = Float.POSITIVE_INFINITY; 
    static float _fMaxSeen = 0;
    
    public static EHideResult HideMe(SensorEvent sEv)
    {
    	if (sEv.values[0] > sEv.sensor.getMaximumRange()) 
            return EHideResult.Ignore;
    	else
    	{
	    	if(sEv.sensor.getMaximumRange() == 1.0)
	    	{
		    	// matches needs the whole sensor name to fit the pattern, so only a name exactly
		    	// equal to "GP2AP" takes this branch.
		    	if ( sEv.sensor.getName().matches("GP2AP"))
		        {
		        	// Inverted reading for GP2AP sensors
		    		if(sEv.values[0] == 1.0)
		    			return EHideResult.Hide;
		    		else
		    			return EHideResult.Show;		    		
		        }
		        	
	    		if(sEv.values[0] == 1.0)
	    			return EHideResult.Show;
	    		else
	    			return EHideResult.Hide;

	    	}
	    	else
	    	{
	    		// Example: after readings 0 and 5 the threshold is 2.5, so 3 gives Show and 1
	    		// gives Hide. After a single reading of 5, both bounds are 5, the threshold falls
	    		// back to 0, and the result is Show.
	    		if(sEv.values[0] > _fMaxSeen)
	    			_fMaxSeen = sEv.values[0];
	    		if(sEv.values[0] < _fMinSeen)
	    			_fMinSeen = sEv.values[0];
				
				// Near is below the midpoint of the readings seen; while only one reading is
				// known, only zero is near.
				if(sEv.values[0] > (_fMaxSeen > _fMinSeen ? (_fMaxSeen + _fMinSeen) / 2 : 0))
	    			return EHideResult.Show;
	    		else
	    			return EHideResult.Hide;
			}    		
    	}
    }


}
