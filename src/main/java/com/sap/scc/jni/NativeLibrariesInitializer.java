package com.sap.scc.jni;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the native library sapscc20jni and finds the Cloud Connector's root folder.
 */
public class NativeLibrariesInitializer
{
	private static final Logger logger = LoggerFactory.getLogger("com.sap.scc.jni");

	private static boolean isLoaded = false;

   /**
    * Load the native library, once per JVM.
    */
   public void initialize()
   {
	   // isLoaded is static, so the class lock makes concurrent callers from any instance load the
	   // library at most once.
	   synchronized (NativeLibrariesInitializer.class)
	   {
		   if (!isLoaded)
		   {
			   System.loadLibrary("sapscc20jni");
			   isLoaded = true;
			   logger.info("Library sapscc20jni loaded");
		   }
	   }
   }

   /**
    * @return the Cloud Connector's root folder, which holds scc_config
    */
   public String getSccRootPath()
   {
	   // catalina.base when set, as under Tomcat; otherwise the working directory.
	   return System.getProperty("catalina.base", System.getProperty("user.dir"));
   }
}
