/*
 * Tomcat authenticator valve that picks one of three inner authenticators for each request. Basic
 * is used when the Authorization header starts with basic. Client certificate is used when the
 * X-SCC-CertificateBased header or a certificate chain is present, and form login is used
 * otherwise. Requests that already have a principal pass without authenticating again.
 * setContainer hands the container to all three inner authenticators and starts them. A registered
 * HA certificate lets its exact holder log in as a fixed principal without going through
 * SSLAuthenticator's own check.
 */
package com.sap.scc.tomcat.valve;

import com.sap.scc.log.LoggerComponent;
import com.sap.scc.tomcat.utils.SccX509SubjectDnRetriever;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Globals;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.authenticator.SSLAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.coyote.ActionCode;
import org.slf4j.LoggerFactory;

public class SslWithFormFallback8 extends AuthenticatorBase
{
	/**
	 * Each of these inner authenticators is owned by this valve and gets its container and start
	 * call from setContainer.
	 */
	MyFormAuthenticator formAuthenticator = new MyFormAuthenticator();
	MySSLAuthenticator sslAuthenticator = new MySSLAuthenticator();
	MyBasicAuthenticator basicAuthenticator = new MyBasicAuthenticator();
	
	@Override
	protected boolean doAuthenticate( Request request, HttpServletResponse response ) throws IOException
	{

		// Set before any request parameter is read, so that form credentials posted in UTF-8
		// decode correctly.
		request.setCharacterEncoding( "UTF-8" );
		
		Principal principal = request.getUserPrincipal();
		if (principal != null) {
			// Associate the session with any existing SSO session
			final String ssoId = (String) request.getNote(Constants.REQ_SSOID_NOTE);
			// Only a request carrying an SSO id note links its session to that SSO entry.
			if (ssoId != null) {
				associate(ssoId, request.getSessionInternal(true));
			}
			return true;
		}

		String authorization = request.getHeader("authorization");
		// A case-insensitive prefix test, so "Basic abc" and "BASIC abc" both select Basic mode,
		// while a Bearer header does not.
		boolean basicMode = (authorization != null && authorization.toLowerCase(Locale.ENGLISH).startsWith("basic"));

        
		// Unless the connection is being closed, enforce a session so that the response
		// carries a session cookie (most importantly, on the login page)
        if (!"close".equalsIgnoreCase( request.getHeader( "Connection" ) )) {
        	request.getSessionInternal(true);
        }

		boolean baseAuthenticatorResult = false;
		if (basicMode) {
			baseAuthenticatorResult = basicAuthenticator.doAuthenticate( request, response );
		} else {
			
			// The header's presence alone counts as having a certificate, whatever its value; the
			// lazy chain lookup runs only when the header is absent.
			boolean hasCert = request.getHeader("X-SCC-CertificateBased")!=null;
			if(!hasCert) {
				// A null or empty chain leaves hasCert false and sends the request to form login.
				X509Certificate[] certs = sslAuthenticator.getRequestCertificatesLazy(request);
				hasCert = certs!=null && certs.length >= 1;
			}

			if(hasCert) {
				baseAuthenticatorResult = sslAuthenticator.doAuthenticate( request, response );
			} else {
				baseAuthenticatorResult = formAuthenticator.doAuthenticate( request, response );
			}
		}
		
		return baseAuthenticatorResult;
	}
	
	@Override
	protected boolean isContinuationRequired( Request request )
	{
		// Only the form authenticator's answer decides continuation, even for Basic or certificate
		// requests.
		return formAuthenticator.isContinuationRequired( request );
	}
	

	@Override
	protected String getAuthMethod()
	{
		// CLIENT_CERT is reported for every request, whichever inner authenticator ran.
		return "CLIENT_CERT";
	}
	
	
	@Override
	public void setContainer(Container container) {
		try {
			super.setContainer(container);
			sslAuthenticator.setContainer(container);
			formAuthenticator.setContainer(container);
			basicAuthenticator.setContainer(container);
			// A null container is still passed to the inner authenticators, but they are started
			// only for a non-null one.
			if (container != null) {
				basicAuthenticator.start();
				formAuthenticator.start();
				sslAuthenticator.start();
			}
		} catch (LifecycleException ex) {
			// A start failure is logged and not rethrown; the authenticators after the failing one
			// in the start order are then not started.
			LoggerFactory.getLogger(LoggerComponent.COM_SAP_SCC_TOMCAT).error(null, ex);
		}
	}
	
	static class MySSLAuthenticator extends SSLAuthenticator
	{
		static class UserData
		{
			X509Certificate cert;
			Principal principal;
		}
		
		/**
		 * Null until registerHaUser runs; after that it holds the single certificate and principal
		 * that are accepted without the usual check.
		 */
		private UserData haUser;
		
		@Override
		public boolean doAuthenticate( Request request, HttpServletResponse response ) throws IOException
		{
			
			if(haUser!=null) {

				X509Certificate[] requestCertChain = getRequestCertificatesLazy(request);
				if(requestCertChain!=null && requestCertChain.length>0) {
					
					// Only the first certificate of the chain is compared, and
					// X509Certificate.equals compares the encoded forms.
					if(requestCertChain[0].equals(haUser.cert)) {
						// Registers the fixed principal with auth type CLIENT_CERT and a null
						// username and password.
						super.register( request, response, haUser.principal, "CLIENT_CERT", null, null);
						return true;
					}
				}
			}

			return super.doAuthenticate(request, response);
		}

		// Reads the client certificate chain, asking the connector for it if it is not yet present
		public X509Certificate[] getRequestCertificatesLazy(Request request) throws IllegalStateException {
			X509Certificate certs[] = (X509Certificate[]) request.getAttribute(Globals.CERTIFICATES_ATTR);

			// The connector is asked for SSL attributes only when the chain is missing or empty,
			// and the attribute is then read again.
			if ((certs == null) || (certs.length < 1)) {
				try {
					request.getCoyoteRequest().action(ActionCode.REQ_SSL_ATTRIBUTE, null);
					certs = (X509Certificate[]) request.getAttribute(Globals.CERTIFICATES_ATTR);
				} catch (IllegalStateException ise) {
					// certificates stay unavailable
				}
			}

			return certs;
		}

		public void registerHaUser(X509Certificate haUserCert, String[] groups)
		{
			haUser = new UserData();
			haUser.cert = haUserCert;
			
			// The user name is the subject DN with any leading CN= removed.
			final String userName = new SccX509SubjectDnRetriever().getUsername(haUserCert);
			// Null group names are dropped, while a null groups array makes Arrays.stream throw.
			final List<String> roleList = Arrays.stream(groups).filter(x->x!=null).collect(Collectors.toList());
			haUser.principal = new GenericPrincipal(userName, null, roleList);
		}

	}
	
	static class MyFormAuthenticator extends FormAuthenticator {
		@Override
		public boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {
			return super.doAuthenticate(request, response);
		}
		@Override
		public boolean isContinuationRequired(Request request) {
			return super.isContinuationRequired(request);
		}
	}
	
	static class MyBasicAuthenticator extends BasicAuthenticator {
		@Override
		public boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {
			return super.doAuthenticate(request, response);
		}
	}
	
	public void registerHaUser(X509Certificate haUserCert, String[] groups) 
	{
		// Only the certificate path knows the HA user; Basic and form login do not.
		sslAuthenticator.registerHaUser(haUserCert, groups);
	}
	
    

}
