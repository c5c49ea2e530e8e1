/*
 * Starts stubs/SapSystem.java once, as a separate Java process on a free local port, and waits
 * until it has bound that port before any test runs. Every test then drives CpicConnection against
 * it through the one CpicDriver initialised here. The tests cover connecting by application
 * server, by message server and through a saprouter, the wording of parameter errors, state checks
 * on send and receive, and cancelling, including a cancel from another thread during a blocking
 * receive. They also cover logging the parameters of a failed connect. The process is destroyed
 * after the last test.
 */
package com.sap.scc.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Conversations with the stand-in SAP system stubs/SapSystem.java through the stand-in library. */
class CpicConnectionTest
{
    private static Process sapSystem;
    private static String port;
    private static CpicDriver driver;

    @BeforeAll
    static void startSapSystem() throws Exception
    {
        new NativeLibrariesInitializer().initialize();
        driver = new CpicDriver().initialize();
        // freePort closes its socket before returning, so the port is only known to be free at
        // that moment and the child process binds it afterwards.
        port = freePort();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        sapSystem = new ProcessBuilder(java, "stubs/SapSystem.java", port).redirectErrorStream(true).start();
        // SapSystem prints its first line only after binding, so waiting for it keeps the first
        // connect from racing the startup; because stderr is merged, an early error line would
        // also end this wait.
        new BufferedReader(new InputStreamReader(sapSystem.getInputStream())).readLine(); // listening
    }

    @AfterAll
    static void stopSapSystem()
    {
        sapSystem.destroy();
    }

    static String freePort() throws Exception
    {
        // Port 0 lets the operating system pick an unused port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * Each argument is split at its first '=' only, so "a=b=c" gives key "a" and value "b=c"; an
     * argument without '=' throws ArrayIndexOutOfBoundsException at parts[1].
     */
    static HashMap<String, String> params(String... keyValues)
    {
        HashMap<String, String> map = new HashMap<>();
        for (String keyValue : keyValues)
        {
            String[] parts = keyValue.split("=", 2);
            map.put(parts[0], parts[1]);
        }
        return map;
    }

    /** Sends each block, then receives into a small buffer until a receive returns no bytes. */
    static String roundTrip(CpicConnection connection, String... blocks) throws Exception
    {
        for (String block : blocks)
        {
            byte[] data = block.getBytes(StandardCharsets.US_ASCII);
            connection.send(data, 0, data.length);
        }
        StringBuilder reply = new StringBuilder();
        // The buffer is smaller than the replies, so a reply takes several receives; the loop ends
        // only on a receive that fills zero bytes, and every receive must return CM_OK.
        byte[] buffer = new byte[5];
        int[] length = new int[1];
        do
        {
            assertEquals(CpicConnection.CM_OK, connection.receive(buffer, 0, length));
            reply.append(new String(buffer, 0, length[0], StandardCharsets.US_ASCII));
        } while (length[0] > 0);
        return reply.toString();
    }

    @Test
    void conversesWithApplicationServer() throws Exception
    {
        CpicConnection connection = new CpicConnection(driver).connect(params("ashost=127.0.0.1", "asserv=" + port));
        assertEquals(CpicConnection.SAP_CONV_ID_LN, connection.getConvIdAsString().length());
        // Both blocks are sent in one turn, and the server echoes every block of the turn, so they
        // come back joined as one reply.
        assertEquals("hello, SAP system", roundTrip(connection, "hello, ", "SAP system"));
        assertEquals("again", roundTrip(connection, "again"));
        connection.close();
        // After close, the conversation id is cleared and the connection is no longer cancelable.
        assertNull(connection.getConvId());
        assertFalse(connection.isCancelable());
    }

    @Test
    void connectsOverMessageServerAndThroughSaprouter() throws Exception
    {
        // Both parameter sets must reach the same server: the first through a message server host,
        // service and group, the second through a direct host with a saprouter string added.
        for (HashMap<String, String> p : List.of(params("mshost=localhost", "msserv=" + port, "group=PUBLIC"),
            params("ashost=127.0.0.1", "asserv=" + port, "saprouter=/H/saprouter.invalid/S/3299")))
        {
            CpicConnection connection = new CpicConnection(driver).connect(p);
            assertEquals("ping", roundTrip(connection, "ping"));
            connection.close();
        }
    }

    @Test
    void refusesIncompleteParameters()
    {
        // Each row holds the expected message first and then the parameters; ashost without asserv
        // is reported as a missing SYSNR.
        String[][] cases = {
            { "Connection parameter ASHOST or MSHOST is missing.", "group=PUBLIC" },
            { "Connection parameter SYSNR is missing.", "ashost=127.0.0.1" },
            { "Connection parameter MSSERV or R3NAME is missing.", "mshost=127.0.0.1" },
            { "Connection parameter GROUP is missing.", "mshost=127.0.0.1", "msserv=3600" } };
        for (String[] c : cases)
        {
            // subList(1, …) drops the message so that only the key=value entries reach params.
            HashMap<String, String> p = params(List.of(c).subList(1, c.length).toArray(new String[0]));
            assertEquals(c[0], assertThrows(CpicInvalidParameterException.class,
                () -> new CpicConnection(driver).connect(p)).getMessage());
        }
    }

    @Test
    void checksStateBeforeSendAndReceive() throws Exception
    {
        CpicConnection connection = new CpicConnection(driver);
        // A send before connect is refused, and a receive right after connect is refused too, so a
        // turn has to start with a send.
        assertThrows(CpicInvalidStateException.class, () -> connection.send(new byte[1], 0, 1));
        connection.connect(params("ashost=127.0.0.1", "asserv=" + port));
        assertThrows(CpicInvalidStateException.class, () -> connection.receive(new byte[1], 0, new int[1]));
        connection.close();
    }

    @Test
    void cancelClosesConversationOnNextReceive() throws Exception
    {
        CpicConnection connection = new CpicConnection(driver).connect(params("ashost=127.0.0.1", "asserv=" + port));
        connection.send(new byte[] { 1 }, 0, 1);
        // Sending makes the conversation cancelable; cancel clears that flag at once, but the
        // conversation is only closed by the next receive.
        assertTrue(connection.isCancelable());
        connection.cancel();
        assertFalse(connection.isCancelable());
        // That receive still returns CM_OK, leaves the id null, and any later send is refused.
        assertEquals(CpicConnection.CM_OK, connection.receive(new byte[1], 0, new int[1]));
        assertNull(connection.getConvId());
        assertThrows(CpicInvalidStateException.class, () -> connection.send(new byte[1], 0, 1));
    }

    @Test
    void receivePollsWhileSystemIsSilentUntilCanceled() throws Exception
    {
        // This socket is bound but never accepts or answers, so the connect completes while the
        // receive that follows waits for data that never arrives.
        try (ServerSocket silentSystem = new ServerSocket(0))
        {
            CpicConnection connection = new CpicConnection(driver)
                .connect(params("ashost=127.0.0.1", "asserv=" + silentSystem.getLocalPort()));
            connection.send(new byte[] { 1 }, 0, 1);
            // Cancelling after 1.5 s from another thread must end the blocked receive; the elapsed
            // time of more than 1 s shows it had been waiting.
            new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException e) { }
                connection.cancel();
            }).start();
            long start = System.nanoTime();
            assertEquals(CpicConnection.CM_OK, connection.receive(new byte[1], 0, new int[1]));
            assertTrue(System.nanoTime() - start > 1_000_000_000L);
            assertNull(connection.getConvId());
        }
    }

    @Test
    void logsParametersOfFailedConnection() throws Exception
    {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { lines.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler collects the messages logged to the java.util.logging logger
        // "com.sap.scc.protocol.rfc".
        Logger.getLogger("com.sap.scc.protocol.rfc").addHandler(handler);
        String closedPort = freePort();
        CpicConnection connection = new CpicConnection(driver);
        // Nothing listens on closedPort, so connecting to it fails with cm return code 1.
        CpicCommunicationException e = assertThrows(CpicCommunicationException.class, () -> connection.connect(params(
            "mshost=127.0.0.1", "msserv=" + closedPort, "group=PUBLIC", "saprouter=/H/router.invalid", "snc_mode=1",
            "snc_qop=9", "snc_partnername=p:CN=SAP System, O=SAP", "snc_myname=p:CN=SCC")));
        assertEquals(1, e.getCmRc());
        // The SNC flag is already set from snc_mode although the connect failed.
        assertTrue(connection.isSNCSecured());
        connection.logConnectionParametersForError();
        Logger.getLogger("com.sap.scc.protocol.rfc").removeHandler(handler);
        // In the logged line, mshost and saprouter both carry the saprouter string plus "/H/",
        // snc_* keys appear renamed, and only the partner name, which contains spaces, is quoted.
        assertEquals(List.of("Connection parameters: mshost=/H/router.invalid/H/127.0.0.1 msserv=" + closedPort
            + " group=PUBLIC saprouter=/H/router.invalid/H/ snc=1 sncQop=9 sncPartnerName='p:CN=SAP System, O=SAP'"
            + " sncMyName=p:CN=SCC"), lines);
    }
}
