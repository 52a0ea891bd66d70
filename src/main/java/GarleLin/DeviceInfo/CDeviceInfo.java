/*
 * Reads /proc/cpuinfo once, when the lazily created singleton is constructed, and answers CPU
 * feature questions from what it found. The echo choices depend only on the "vfp" flag.
 * EnableEchoCanceler is true when that flag is present, and UseEchoSuppressionOnly is true when it
 * is absent.
 */
package GarleLin.DeviceInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

public class CDeviceInfo {
	private static CDeviceInfo _myInstance = null;
	private String[]					_features		=	null;
	private String						_processor	= null;
	
	public static CDeviceInfo getInstance() {
		if(_myInstance==null)
			_myInstance	=	new CDeviceInfo();

		return _myInstance;
	}

	CDeviceInfo()
	{
		readCpuInfo();
	}

	/**
	 * Returns the status of the echo canceler. It's enabled when the device support VFP.
	 * @return
	 */
	public boolean EnableEchoCanceler()
	{
		return HasFeature("vfp");
	}		
	
	public boolean HasNeonSupport()
	{
		return HasFeature("neon");
	}		
	
	public boolean HasVfpSupport()
	{
		return HasFeature("vfp");
	}
	
	/**
	 * Only use echo suppression, no need for echo cancelling.
	 * @return
	 */
	public boolean UseEchoSuppressionOnly()
	{
		return !HasVfpSupport();
	}

	void readCpuInfo() {

		try {
			FileInputStream myfile = new FileInputStream("/proc/cpuinfo");
			
			Scanner scanner = new Scanner(myfile);

			while(scanner.hasNextLine()){
				String sLine	=	scanner.nextLine();
				AnalyseConfigString(sLine);
			}

			scanner.close();
			myfile.close();
			
		} catch (IOException ex) {
			// If the file cannot be opened, _features stays null and every feature check returns
			// false.
			ex.printStackTrace();
		}
	}
	
	private void AnalyseConfigString(String sLine)
	{
		String[] namevalues	=	sLine.split(":");
		
		// Lines with no colon or more than one are skipped. If several lines share a name, the
		// last one wins.
		if(namevalues.length==2)
		{
			if(namevalues[0].trim().equalsIgnoreCase("processor"))
			{
				_processor	=	namevalues[1].trim();
			}
			
			if(namevalues[0].trim().equalsIgnoreCase("features"))
			{
				// Splits on single spaces, so "fp vfp neon" gives three entries for HasFeature to
				// match case-insensitively.
				_features	=	namevalues[1].trim().split(" ");
			}
		}
	}
	
	private boolean HasFeature(String sCompare)
	{
		if(_features	!=	null)
		{
			for(int i=0;i<_features.length;i++)
			{
				if(_features[i].equalsIgnoreCase(sCompare))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}
}
