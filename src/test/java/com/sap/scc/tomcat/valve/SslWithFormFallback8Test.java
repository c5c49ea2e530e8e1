/*
 * Starts the Tomcat instance under ./tomcat in this JVM through Bootstrap and reaches its Server
 * by calling getServer through reflection. HTTPS requests to one page then check how the
 * SslWithFormFallback8 authenticator answers a client certificate, form login, Basic credentials,
 * a bare certificate header, and a user registered at run time. Each request uses a fresh
 * HttpClient that trusts the server keystore, stores cookies and follows redirects, so a form
 * login keeps its session from the first GET to the POST.
 */
package com.sap.scc.tomcat.valve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Server;
import org.apache.catalina.startup.Bootstrap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests to the project's Tomcat instance tomcat/, started in this JVM as "Bootstrap start" starts it. */
class SslWithFormFallback8Test
{
    private static final String PAGE = "https://localhost:8443/index.html";
    private static Bootstrap bootstrap;
    private static Server server;

    @BeforeAll
    static void startTomcat() throws Exception
    {
        // Both properties must be set before Bootstrap starts, because they decide where Tomcat
        // looks for its configuration.
        String tomcat = Path.of("tomcat").toAbsolutePath().toString();
        System.setProperty("catalina.home", tomcat);
        System.setProperty("catalina.base", tomcat);
        bootstrap = new Bootstrap();
        bootstrap.start();
        Method getServer = Bootstrap.class.getDeclaredMethod("getServer");
        // getServer is called by reflection with setAccessible, since the test reaches it from
        // outside Bootstrap.
        getServer.setAccessible(true);
        server = (Server) getServer.invoke(bootstrap);
    }

    @AfterAll
    static void stopTomcat() throws Exception
    {
        bootstrap.stop();
        // Clearing both properties leaves catalina.base unset for later tests that read it.
        System.clearProperty("catalina.home");
        System.clearProperty("catalina.base");
    }

    /** A client that trusts the server's certificate, read with the password of tomcat/scc_config. */
    static HttpClient client(String clientKeyStore) throws Exception
    {
        // Only the first line of tomcat/scc_config is read, and the text after its first '=' is
        // used as the keystore password, so that line must hold the P12 password record.
        String p12Password = Files.readAllLines(Path.of("tomcat/scc_config")).get(0).split("=", 2)[1];
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("tomcat/conf/keystore.p12", p12Password));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // With a null key store the client offers no certificate; client keystores are opened with
        // "changeit".
        keys.init(clientKeyStore == null ? null : load(clientKeyStore, "changeit"), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    static KeyStore load(String file, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file))
        {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    static HttpResponse<String> get(HttpClient client, String header, String value) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(PAGE));
        if (header != null)
            request.header(header, value);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> login(String user, String password) throws Exception
    {
        HttpClient client = client(null);
        // The first GET, without certificate or credentials, must show the login form, and it
        // starts the session that the POST then logs into.
        assertTrue(get(client, null, null).body().contains("<h1>Login</h1>"));
        // The username and password go into the body without URL encoding, which is enough for the
        // plain values used here.
        HttpRequest post = HttpRequest.newBuilder(URI.create("https://localhost:8443/j_security_check"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("j_username=" + user + "&j_password=" + password)).build();
        return client.send(post, HttpResponse.BodyHandlers.ofString());
    }

    static String basic(String credentials)
    {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    void clientCertificateGetsPage() throws Exception
    {
        HttpResponse<String> response = get(client("tomcat/client.p12"), null, null);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("You are logged in."));
    }

    @Test
    void formLoginWithoutCertificate() throws Exception
    {
        assertTrue(login("admin", "manage").body().contains("You are logged in."));
        assertTrue(login("admin", "wrong").body().contains("Login failed"));
    }

    @Test
    void basicAuthorizationAndCertificateHeader() throws Exception
    {
        // Basic credentials alone get the page, and wrong ones get 401.
        assertEquals(200, get(client(null), "Authorization", basic("admin:manage")).statusCode());
        assertEquals(401, get(client(null), "Authorization", basic("admin:wrong")).statusCode());
        // The X-SCC-CertificateBased header without a real client certificate still gets 401.
        assertEquals(401, get(client(null), "X-SCC-CertificateBased", "true").statusCode());
    }

    @Test
    void registeredHaUserGetsInWithItsGroups() throws Exception
    {
        HttpClient client = client("tomcat/ha-client.p12");
        // The ha-client certificate is refused until it is registered.
        assertEquals(401, get(client, null, null).statusCode());
        // The root context is found by walking the Catalina service, the localhost host and the
        // child named "".
        Context root = (Context) server.findService("Catalina").getContainer().findChild("localhost").findChild("");
        X509Certificate cert = (X509Certificate) load("tomcat/ha-client.p12", "changeit").getCertificate("client");
        ((SslWithFormFallback8) root.getAuthenticator()).registerHaUser(cert, new String[] { "sccadmin", null });
        // After registerHaUser, with that certificate and a group array holding one null entry,
        // the same certificate gets the page.
        assertEquals(200, get(client("tomcat/ha-client.p12"), null, null).statusCode());
    }
}
