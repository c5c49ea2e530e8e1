package com.sap.scc.jni;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java class to implement CPIC communication via JNI.
 */
public class CpicDriver 
{
	private static final Logger logger = LoggerFactory.getLogger("com.sap.scc.jni");	

	/**
	 * Static, so native init runs at most once per loaded class, whichever instance calls
	 * initialize.
	 */
	private static boolean isLoaded = false;

	/**
	 * Maximum DNS cache TTL in seconds (24 hours).
	 */
	static final int NI_MAX_EXPIRE_TIME = 24 * 60 * 60;
   
   private static native void init();
   
   private static native String getOwnHostName() throws CpicCommunicationException;

   private static native byte[] connectToAS(String gwhost, String gwserv, String ashost, String asserv,
										    byte sncMode, byte sncQop, String sncMyName, String sncPartnerName, String sncLib) throws CpicCommunicationException;

   private static native byte[] connectOverMS(String mshost, String msserv, String group, String sapRouter, 
                                              byte sncMode, byte sncQop, String sncMyName, String sncPartnerName, String sncLib) throws CpicCommunicationException;

   private static native void send(byte[] convId, byte[] data, int offset, int length)
		   							  throws CpicCommunicationException;

   private static native int receive(byte[] convId, byte buffer[], int offset, int[] cmStates, int timeout)
		   							    throws CpicCommunicationException;
   
   private static native int close(byte[] convId);

   private static native int cancel(byte[] convId) throws CpicCommunicationException;

   /**
    * Initialize the CPIC driver.
    */
   public CpicDriver initialize()
   {   
	   // DNS settings are applied on every call, before the once-only guard. A missing native
	   // setter is only logged.
	   setSystemProperties();

	   // ensure to call the native method only once
	   if (isLoaded) {
		   return this;
	   }
	   
	   try
	   {
	       logger.info("Init class CpicConnection");		   
		   init();
		   logger.info("Own hostname: " + this.getOwnHost());
		   logger.info("CpicConnections are ready to use");
		   // Set only after init and the hostname lookup succeed, so a failed load is tried again
		   // on the next initialize.
		   isLoaded = true;
	   }
	   catch (UnsatisfiedLinkError ule)
	   {
	       // Load failure is logged, not thrown; the returned driver then throws
	       // UnsatisfiedLinkError from its native calls.
	       logger.error("Library sapscc20jni not loaded", ule);
	   }
	 
	   return this;
   }
   
   /**
    * Precedence for each TTL: the system property ni.dnscache.*, then the security property
    * networkaddress.cache.*, then 86400 (positive) or 10 (negative) seconds. Example:
    * networkaddress.cache.ttl=-1 becomes 86400 after the setter clamps it.
    */
   private static void setSystemProperties() {
	  // DNS cache TTL (Time To Live)
	  int defaultTTL = getAsInt(
		  Security::getProperty, "networkaddress.cache.ttl", NI_MAX_EXPIRE_TIME
	  );
	  CpicDriver.setDNSCacheTTL(getAsInt(
		  System::getProperty, "ni.dnscache.ttl", defaultTTL
	  ));
	  
	  // DNS negative cache TTL (Time To Live)
	  int defaultNegativeTTL = getAsInt(
			  Security::getProperty, "networkaddress.cache.negative.ttl", 10
	  );
	  CpicDriver.setDNSNegativeCacheTTL(getAsInt(
		  System::getProperty, "ni.dnscache.negative.ttl", defaultNegativeTTL
	  ));
	  
  }
  
  /**
   * Falls back to defValue when the lookup throws, returns null or empty, or is not an integer.
   * Integer.parseInt does not trim, so " 30" falls back too.
   */
  private static int getAsInt(
	  final Function<String, String> f, 
	  final String key, 
	  final int defValue
  ) {
	  String valueString = null;
	  int value = defValue;
	  try {
		  valueString = f.apply(key);
	  } catch (RuntimeException re) {
		  logger.warn("Exception occurred while retrieving the property " + key, re);
	  }
	  if ((valueString != null) && (valueString.length() > 0)) {
		  try {
			  value = Integer.parseInt(valueString);
			  logger.info("Read \"" + valueString + "\" for property " + key);
		  } catch (RuntimeException re) {
			  logger.warn("Value \"" + valueString + "\" for property " + key + " is not an integer. Use default " + defValue, re);
		  }
	  } else {
		  logger.info("Property " + key + " is not provided. Use default " + defValue);
	  }
	  return value;
  }

   /**
    * Get the own host name, falling back to the local host information
    */
   public String getOwnHost()
   {
	   try {
		   // Order: native lookup, then the canonical local host name, then the literal
		   // "localhost".
		   return getOwnHostName(); 
	   } catch (CpicCommunicationException cce){
		   logger.warn("Failed to get own hostname via NI[" + cce.getCmRc() + "]: '" + cce.getMessage() + "', fallback to InetAddress localHost information");
		   try
		   {
			   return InetAddress.getLocalHost().getCanonicalHostName();
		   } catch (UnknownHostException uhe){
			   logger.warn("Failed to get own hostname via InetAddress.getLocalHost()'" + uhe.getMessage() + "', fallback to localhost");
			   return "localhost";
		   }
	   }
   }

   /**
    * Connects to a SAP Application server
    */
   public byte[] connectToAppServer(String gwhost, String gwserv, String ashost, String asserv, 
									byte sncMode, byte sncQop, String sncMyName, String sncPartnerName, String sncLib) throws CpicCommunicationException
   {
		return connectToAS(gwhost, gwserv, ashost, asserv, sncMode, sncQop, sncMyName, sncPartnerName, sncLib);
   }

   /**
    * Connect over message server
    */
   public byte[] connectOverMessageServer(String mshost, String msserv, String group, String sapRouter, 
										  byte sncMode, byte sncQop, String sncMyName, String sncPartnerName, String sncLib) throws CpicCommunicationException
   {
		return connectOverMS(mshost, msserv, group, sapRouter, sncMode, sncQop, sncMyName, sncPartnerName, sncLib);
   }

   /**
    * Send a buffer of data on the CPIC connection
    */
   public void sendData(byte[] convId, byte data[], int offset, int length) throws CpicCommunicationException
   {
	   send(convId, data, offset, length);
   }

   public int receiveData(byte[] convId, byte buffer[], int offset, int[] cmStates, int timeout) throws CpicCommunicationException
   {
	   // Returns the CPIC return code. CpicConnection polls again while this is
	   // CM_SAP_TIMEOUT_RETRY and reads the byte count from cmStates[2].
	   return receive(convId, buffer, offset, cmStates, timeout);
   }

   /**
    * Close a CPIC connection
    * 
    * @param convId conversation ID of the connection
    * @return CPIC error code
    */
   public int closeConnection(byte[] convId)
   {
	   return close(convId);
   }

   /**
    * Cancel a CPIC connection
    * 
    * @return CPIC error code
    */
   public int cancelConnection(byte[] convId) throws CpicCommunicationException
   {
	   return cancel(convId);
   }
   
   
   /**
    * Retrieves the current DNS cache TTL (Time To Live)
    * @return the current setting in seconds 
    */
   public static int getDNSCacheTTL() {   
    // Unlike the setter, this throws UnsatisfiedLinkError when the native method is not available.
    return nativeGetDNSCacheTTL();
   }
   
   /**
    * Retrieves the current DNS cache TTL (Time To Live) from the sapscc20jni native library.
    * It corresponds to the property "ni.dnscache.ttl".
    * 
    * @return the current value in seconds
    */
   private native static int nativeGetDNSCacheTTL();
   
   /**
    * Sets the maximum DNS cache TTL (Time To Live).
    * Values below 0 or above NI_MAX_EXPIRE_TIME are replaced by NI_MAX_EXPIRE_TIME.
    * 
    * @param newDNSCacheTTL new TTL in seconds   
    * @return the result of the native library; -1 if the native method is not available  
    */
   public static int setDNSCacheTTL(int newDNSCacheTTL)
   {    
    // Example: -1 or 90000 becomes 86400; 0 and 86400 pass unchanged.
    if ((newDNSCacheTTL<0)||(newDNSCacheTTL>NI_MAX_EXPIRE_TIME)) newDNSCacheTTL = NI_MAX_EXPIRE_TIME;
    int result = -1; 
    try
    {
     result = nativeSetDNSCacheTTL(newDNSCacheTTL);
    }
    catch ( UnsatisfiedLinkError e )
    {
     logger.error("Method nativeSetDNSCacheTTL is not available in sapscc20jni native library");
    }
    return result;
   }
   
   /**
    * Sets the maximum DNS cache TTL (Time To Live) in the sapscc20jni native library.
    * It corresponds to the property "ni.dnscache.ttl".
    * 
    * @param newDNSCacheTTL new TTL in seconds
    */
   private native synchronized static int nativeSetDNSCacheTTL(int newDNSCacheTTL);  
   
   /**
    * Retrieves the current negative DNS cache TTL (Time To Live) for failed lookups 
    * 
    * @return the current setting in seconds 
    */
   public static int getDNSNegativeCacheTTL()
   {
    // Like getDNSCacheTTL, this throws UnsatisfiedLinkError when the native method is missing.
    return nativeGetDNSNegativeCacheTTL();
   }
   
   /**
    * Retrieves the current negative DNS cache TTL (Time To Live) for failed lookups from the sapscc20jni native library.
    * It corresponds to the property "ni.dnscache.negative.ttl".
    * 
    * @return the current value in seconds
    */
   private native static int nativeGetDNSNegativeCacheTTL();
   
   /**
    * Sets the maximum negative DNS cache TTL (Time To Live) for failed lookups.
    * Values below 0 or above NI_MAX_EXPIRE_TIME are replaced by NI_MAX_EXPIRE_TIME.
    * 
    * @param newDNSNegativeCacheTTL new TTL in seconds   
    * @return the result of the native library; -1 if the native method is not available  
    */
   public static int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL)
   {
    // Same clamp as the positive TTL, so a negative-cache value of 100000 is cut to 86400.
    if ((newDNSNegativeCacheTTL<0)||(newDNSNegativeCacheTTL>NI_MAX_EXPIRE_TIME)) newDNSNegativeCacheTTL = NI_MAX_EXPIRE_TIME;
    int result = -1; 
    try
    {
     result = nativeSetDNSNegativeCacheTTL(newDNSNegativeCacheTTL);
    }
    catch ( UnsatisfiedLinkError e )
    {
     logger.error("Method nativeSetDNSNegativeCacheTTL is not available in sapscc20jni native library");
    }
    return result;   
   }   
   
   /**
    * Sets the maximum negative DNS cache TTL (Time To Live) in the sapscc20jni native library for failed lookups
    * It corresponds to the property "ni.dnscache.negative.ttl".
    * 
    * @param newDNSNegativeCacheTTL new TTL in seconds
    */
   private synchronized native static int nativeSetDNSNegativeCacheTTL(int newDNSNegativeCacheTTL);

      
}
