/*
 * Stand-in for an SAP system (application server, gateway and message server in one),
 * which can't be had here. Start it as: java stubs/SapSystem.java PORT
 * It listens on 127.0.0.1:PORT and talks the wire format of the stand-in library
 * stubs/sapscc20jni.c: blocks of a 4-byte big-endian length and that many bytes, a block of
 * length 0 handing the turn over. For each conversation it answers every turn by sending back
 * the blocks it received in that turn, then hands the turn back. It runs until stopped.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SapSystem
{
    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
        {
            System.out.println("Stand-in SAP system listening on 127.0.0.1:" + port);
            while (true)
            {
                Socket socket = server.accept();
                new Thread(() -> converse(socket)).start();
            }
        }
    }

    private static void converse(Socket socket)
    {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(s.getOutputStream()))
        {
            ByteArrayOutputStream turn = new ByteArrayOutputStream();
            DataOutputStream turnBlocks = new DataOutputStream(turn);
            while (true)
            {
                int length = in.readInt();
                byte[] block = new byte[length];
                in.readFully(block);
                if (length > 0)
                {
                    turnBlocks.writeInt(length);
                    turnBlocks.write(block);
                    continue;
                }
                turn.writeTo(out);
                out.writeInt(0);
                out.flush();
                turn.reset();
            }
        }
        catch (EOFException e)
        {
            // the partner closed the conversation
        }
        catch (IOException e)
        {
            System.err.println("Conversation failed: " + e);
        }
    }
}
