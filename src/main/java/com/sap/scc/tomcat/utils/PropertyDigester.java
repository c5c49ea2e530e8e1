/*
 * Supplies values for the property placeholders that Tomcat's IntrospectionUtils resolves. Two
 * passwords come from the secure store and every other key comes from Java system properties. The
 * constructor initializes the native libraries and then loads the store from the scc_config
 * directory under the SCC root. A key that cannot be resolved raises UnsupportedOperationException
 * rather than returning null.
 */
package com.sap.scc.tomcat.utils;

import com.sap.scc.jni.NativeLibrariesInitializer;
import com.sap.scc.jni.SecStoreAccess;
import com.sap.scc.jni.SecStoreAccessException;
import com.sap.scc.log.LoggerComponent;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.tomcat.util.IntrospectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyDigester implements IntrospectionUtils.PropertySource
{
	private static final Logger logger = LoggerFactory.getLogger(LoggerComponent.COM_SAP_SCC_TOMCAT);
	private SecStoreAccess secureStore;

	public PropertyDigester() throws FileNotFoundException
    {
    	this(new NativeLibrariesInitializer());
    }
	
	public PropertyDigester(NativeLibrariesInitializer nativeLibrariesInitializer) throws FileNotFoundException
	{
		nativeLibrariesInitializer.initialize();
		String secStoreDataPath = new File(nativeLibrariesInitializer.getSccRootPath(), "scc_config").getAbsolutePath();
		secureStore = new SecStoreAccess().load(secStoreDataPath);
	}

	@Override
	public String getProperty( String key )
	{
		// Only the key name is logged, at info level, never the value returned.
		logger.info( "PropertyDigester.getProperty("+key+")" );
		try
		{
			// Only the exact keys p12.password and ldap.password are read from the store; any
			// other key, such as catalina.base, goes to System.getProperty.
			if ( key.equals( "p12.password" ) ) {
				return new String(secureStore.getP12Password());
			} else if ( key.equals( "ldap.password" ) ) { 
				return new String(secureStore.getRec("CLOUD_CONN/LDAP_SERVICE_USER_PASSWORD"));
			}
			String value = System.getProperty( key );
			if(value!=null) return value;
		}
		catch (SecStoreAccessException e)
		{
			logger.error( "Exception while reading from secure storage", e);
		}
		// Reached both when a system property is missing and when a store read failed, so a store
		// error also ends in this exception.
		throw new UnsupportedOperationException( "com.sap.scc.tomcat.utils.PropertyDigester can't process the key "+key );
	}
}
