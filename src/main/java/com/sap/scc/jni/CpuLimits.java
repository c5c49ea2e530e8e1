package com.sap.scc.jni;

/**
 * Stores CPU limits and their values.
 */
public class CpuLimits
{
	/**
	 * Protected with no setter, so only subclasses or package code assign it.
	 */
	protected int numProcessors;

   /**
    * Get number of processors
    */
   public int getNumProcessors() {
      return numProcessors;
   }  
}
