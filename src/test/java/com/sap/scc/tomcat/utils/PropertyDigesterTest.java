/*
 * Points catalina.base at a temporary folder, so that NativeLibrariesInitializer.getSccRootPath
 * resolves there, and checks how PropertyDigester reads scc_config in that folder. Without the
 * file the constructor throws FileNotFoundException. The two password keys are taken from its
 * records, and other keys are taken from system properties.
 */
package com.sap.scc.tomcat.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.scc.jni.NativeLibrariesInitializer;

class PropertyDigesterTest
{
    @Test
    void readsPasswordsFromSecureStoreAndOtherKeysFromSystemProperties(@TempDir Path root) throws Exception
    {
        String base = System.getProperty("catalina.base");
        System.setProperty("catalina.base", root.toString());
        System.setProperty("scc.test.key", "from-system");
        try
        {
            assertThrows(FileNotFoundException.class, () -> new PropertyDigester(new NativeLibrariesInitializer()));
            Files.writeString(root.resolve("scc_config"),
                "CLOUD_CONN/P12_PASSWORD=p12-secret\nCLOUD_CONN/LDAP_SERVICE_USER_PASSWORD=ldap-secret\n");
            PropertyDigester digester = new PropertyDigester(new NativeLibrariesInitializer());
            assertEquals("p12-secret", digester.getProperty("p12.password"));
            assertEquals("ldap-secret", digester.getProperty("ldap.password"));
            assertEquals("from-system", digester.getProperty("scc.test.key"));
            // A key with neither a record nor a system property throws
            // UnsupportedOperationException.
            assertThrows(UnsupportedOperationException.class, () -> digester.getProperty("scc.unknown.key"));

            Files.writeString(root.resolve("scc_config"), "CLOUD_CONN/P12_PASSWORD=p12-secret\n");
            // The same digester fails after the file is rewritten without the LDAP record, so that
            // value is not fixed when the digester is constructed.
            assertThrows(UnsupportedOperationException.class, () -> digester.getProperty("ldap.password"));
        }
        finally
        {
            System.clearProperty("scc.test.key");
            // catalina.base is restored to its earlier state, including its absence, because other
            // tests in the JVM read it.
            if (base == null)
                System.clearProperty("catalina.base");
            else
                System.setProperty("catalina.base", base);
        }
    }
}
