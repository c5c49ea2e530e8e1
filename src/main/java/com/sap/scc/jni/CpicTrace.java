package com.sap.scc.jni;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java class to implement CPIC tracing functionality via JNI.
 */
public class CpicTrace
{
	private static final Logger logger = LoggerFactory.getLogger("com.sap.scc.jni");
   
   private static native void setLevel(int traceLevel, String traceFilePath) throws CpicInvalidParameterException;
   
   private static native int getLevel();

   /**
    * Set the CPIC trace level. A failure is logged as a warning.
    * 
    * @param traceLevel the trace level
    * @param traceFilePath the location where trace information should be written
    */
   public void setTrace(int traceLevel, String traceFilePath) 
   {
      try 
      {
         // A rejected level or path is only logged. Callers can tell it failed only by reading
         // getTraceLevel back.
         setLevel(traceLevel, traceFilePath);
      } 
      catch (CpicInvalidParameterException IPex) 
      {
         logger.warn("Cpic trace was not set correctly", IPex);
      }
   }

   /**
    * @return the traceLevel
    */
   public int getTraceLevel() 
   {
      return getLevel();
   }
}
