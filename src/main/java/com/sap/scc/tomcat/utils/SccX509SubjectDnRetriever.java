package com.sap.scc.tomcat.utils;

import java.security.cert.X509Certificate;

import org.apache.catalina.realm.X509UsernameRetriever;

public class SccX509SubjectDnRetriever implements X509UsernameRetriever {
	
	@Override
	public String getUsername( X509Certificate clientCert )
	{
		// The username is the subject DN, without a leading "CN=" prefix
		String prefixCN = "CN=";
		String name = clientCert.getSubjectX500Principal().getName();
		// startsWith is case-sensitive, so "cn=" stays. For example, "CN=a,O=b" yields "a,O=b".
		if ( name.startsWith( prefixCN ) ) {
			name = name.substring( prefixCN.length() );
		}
		return name;
	}

}
