package com.sap.scc.jni;

/**
 * Stores disc limits and their values.
 */
public class DiscLimits
{
	/**
	 * Protected with no setter, so only subclasses or package code assign it.
	 */
	protected long totalDiscSpaceMb;

   /**
    * Get total disc space 
    */
   public long getTotalDiscSpaceMb() {
      return totalDiscSpaceMb;
   }  
}
