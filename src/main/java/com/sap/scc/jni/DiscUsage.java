package com.sap.scc.jni;

/**
 * Stores the disc usage in MB.
 */
public class DiscUsage
{
	long freeSpaceInMB;
	long usedSpaceBySccInMB;

	public DiscUsage()
	{
		freeSpaceInMB = 0;
		usedSpaceBySccInMB = 0;
	}
   
	public long getFreeSpaceInMB()
	{
		return freeSpaceInMB;
	}

	public long getUsedSpaceBySccInMB()
	{
		return usedSpaceBySccInMB;
	}

	/**
	 * Checks whether the Disc usage is valid i.e. if the Disc usage has been evaluated on the host system.
	 * 
	 * @return true if the usage was evaluated, otherwise false
	 */
	public boolean isValid()
	{
		// Only negative values make this invalid. There is no upper bound, and the constructor's
		// zeros count as valid.
		return freeSpaceInMB >= 0 && usedSpaceBySccInMB >= 0;
	}
}
