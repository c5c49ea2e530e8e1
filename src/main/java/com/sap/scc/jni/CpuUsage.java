package com.sap.scc.jni;

/**
 * Stores the CPU usage in percent.
 */
public class CpuUsage
{
	int usedByAllProcesses;
	int usedByProcess;
	
	public CpuUsage()
	{
		usedByAllProcesses = 0;
		usedByProcess = 0;
	}
   
	public int getUsedByAllProcesses()
	{
		return usedByAllProcesses;
	}

	public int getUsedByProcess()
	{
		return usedByProcess;
	}

	/**
	 * Checks whether the CPU usage is valid i.e. if the CPU usage has been evaluated on the host system.
	 * 
	 * @return true if the usage was evaluated, otherwise false
	 */
	public boolean isValid()
	{
		// Both values must lie in 0..100. A freshly constructed instance (0, 0) counts as valid.
		return usedByAllProcesses >= 0 &&  usedByAllProcesses <= 100 && usedByProcess >= 0 && usedByProcess <= 100;
	}
}
