/*
 * Tests CpicDriver.initialize, which reads DNS cache lifetimes from the ni.dnscache system
 * properties and bounds them, and CpicTrace, which writes a trace file. The native library is
 * loaded once before both tests.
 */
package com.sap.scc.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CpicDriverTest
{
    @BeforeAll
    static void loadLibrary()
    {
        new NativeLibrariesInitializer().initialize();
    }

    @Test
    void initializeTakesBoundedDnsCacheTtls() throws Exception
    {
        try
        {
            System.setProperty("ni.dnscache.ttl", "120");
            System.setProperty("ni.dnscache.negative.ttl", "no number");
            CpicDriver driver = new CpicDriver().initialize();
            assertEquals(120, CpicDriver.getDNSCacheTTL());
            // A value that is not a number falls back to the JVM security property
            // networkaddress.cache.negative.ttl.
            assertEquals(Integer.parseInt(Security.getProperty("networkaddress.cache.negative.ttl")),
                CpicDriver.getDNSNegativeCacheTTL());
            assertEquals(InetAddress.getLocalHost().getHostName(), driver.getOwnHost());

            System.setProperty("ni.dnscache.ttl", "-5");
            System.setProperty("ni.dnscache.negative.ttl", "86401");
            // Initialising the same driver again rereads the properties; -5 and 86401 both end up
            // as NI_MAX_EXPIRE_TIME.
            driver.initialize();
            assertEquals(CpicDriver.NI_MAX_EXPIRE_TIME, CpicDriver.getDNSCacheTTL());
            assertEquals(CpicDriver.NI_MAX_EXPIRE_TIME, CpicDriver.getDNSNegativeCacheTTL());

            // The static setter returns 0 here, and the getter then reports 30.
            assertEquals(0, CpicDriver.setDNSNegativeCacheTTL(30));
            assertEquals(30, CpicDriver.getDNSNegativeCacheTTL());
        }
        finally
        {
            // The properties are cleared so that later initialize calls in this JVM don't pick
            // them up.
            System.clearProperty("ni.dnscache.ttl");
            System.clearProperty("ni.dnscache.negative.ttl");
        }
    }

    @Test
    void traceWritesCallsAndKeepsLevelOnRefusal(@TempDir Path dir) throws Exception
    {
        CpicTrace trace = new CpicTrace();
        String file = dir.resolve("cpic.trc").toString();
        String closedPort = CpicConnectionTest.freePort();
        try
        {
            trace.setTrace(1, file);
            assertEquals(1, trace.getTraceLevel());
            CpicCommunicationException e = assertThrows(CpicCommunicationException.class, () -> new CpicDriver()
                .connectToAppServer("127.0.0.1", closedPort, "127.0.0.1", closedPort, (byte) 0, (byte) 0, null, null, null));
            assertEquals(1, e.getCmRc());
            // At level 1 the trace records the failed connect together with host and port.
            assertTrue(Files.readString(Path.of(file)).contains("connectToAS 127.0.0.1:" + closedPort + " failed"));
            trace.setTrace(7, file);
            // Asking for level 7 leaves the level at 1.
            assertEquals(1, trace.getTraceLevel());
        }
        finally
        {
            // Level 0 in finally keeps later tests from writing to this temporary file.
            trace.setTrace(0, file);
        }
    }
}
