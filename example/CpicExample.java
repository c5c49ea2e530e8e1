/*
 * Example: one CPIC conversation through CpicDriver, CpicConnection and CpicTrace.
 * Arguments: connection parameters as key=value (ashost, asserv or mshost, msserv, group;
 * saprouter and snc_* when given; trace=LEVEL and tracefile=PATH for the CPIC trace),
 * then each request to send. Run it as the README says.
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.sap.scc.jni.CpicCommunicationException;
import com.sap.scc.jni.CpicConnection;
import com.sap.scc.jni.CpicDriver;
import com.sap.scc.jni.CpicInvalidParameterException;
import com.sap.scc.jni.CpicTrace;
import com.sap.scc.jni.NativeLibrariesInitializer;

public class CpicExample
{
    public static void main(String[] args) throws Exception
    {
        HashMap<String, String> params = new HashMap<>();
        List<String> requests = new ArrayList<>();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            // Only an argument with '=' after its first character is a parameter; the value keeps
            // any later '=', as in "snc_partnername=p:CN=X, O=Y".
            if (eq > 0)
                params.put(arg.substring(0, eq), arg.substring(eq + 1));
            else
                requests.add(arg);
        }

        // Loads sapscc20jni once per JVM; the tests do this too before building a CpicDriver.
        new NativeLibrariesInitializer().initialize();
        CpicDriver driver = new CpicDriver().initialize();
        // Level 0 and cpic.trc by default; a trace value that is not a number throws here, before
        // connecting.
        new CpicTrace().setTrace(Integer.parseInt(params.getOrDefault("trace", "0")), params.getOrDefault("tracefile", "cpic.trc"));

        CpicConnection connection = new CpicConnection(driver);
        try
        {
            connection.connect(params);
            byte[] buffer = new byte[CpicConnection.CPIC_BLOCK_SIZE];
            int[] length = new int[1];
            for (String request : requests)
            {
                byte[] data = request.getBytes(StandardCharsets.UTF_8);
                connection.send(data, 0, data.length);
                StringBuilder reply = new StringBuilder();
                int rc;
                // Stops at a receive with no bytes or with a code other than CM_OK; the bytes of
                // that last receive are still kept.
                do
                {
                    rc = connection.receive(buffer, 0, length);
                    reply.append(new String(buffer, 0, length[0], StandardCharsets.UTF_8));
                } while (rc == CpicConnection.CM_OK && length[0] > 0);
                System.out.println("Reply: " + reply + (rc == CpicConnection.CM_OK ? "" : " (CPIC rc=" + rc + ")"));
            }
        }
        catch (CpicInvalidParameterException e)
        {
            System.out.println(e.getMessage());
        }
        catch (CpicCommunicationException e)
        {
            System.out.println("Communication error: " + e.getMessage() + " (CPIC rc=" + e.getCmRc() + ")");
            connection.logConnectionParametersForError();
        }
        finally
        {
            // Also runs when connect fails, and for exceptions not caught above.
            connection.close();
        }
    }
}
