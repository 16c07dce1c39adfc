/*
 * Checks StreamLink's bytes on the wire and its end-of-stream errors against a local socket server
 * that takes one connection. The MIDlet is started first, so Connector is MicroEmulator's. Here a
 * string goes as a length byte and then its characters, and an int as four bytes, low byte first:
 * 0x01020304 is sent as 4, 3, 2, 1. The server reads a fixed number of bytes before replying, so a
 * test must write all of them before it reads.
 */
import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class StreamLinkTest {

    @BeforeClass
    public static void start() throws Exception {
        // Connector is MicroEmulator's, as for a MIDlet.
        Phone.start(Files.createTempDirectory("rms").toString());
    }

    /** A local server that answers what it is sent with the given bytes, then closes. */
    static ServerSocket server(byte[] reply, byte[] received) throws Exception {
        // Port 0 on loopback, with a backlog of 1, for a single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                for (int i = 0; i < received.length; i++) {
                    // Blocks until received.length bytes are read; an early end stores -1 cast to
                    // a byte.
                    received[i] = (byte) in.read();
                }
                OutputStream out = s.getOutputStream();
                out.write(reply);
                out.flush();
            } catch (Exception e) {
            }
        }).start();
        return server;
    }

    @Test
    public void stringsAndIntsCrossTheLinkInTheirDocumentedBytes() throws Exception {
        byte[] received = new byte[7];
        // The reply is "abc", then 0x01020304, then four 0xFF bytes.
        ServerSocket server = server(new byte[] {3, 'a', 'b', 'c', 4, 3, 2, 1, -1, -1, -1, -1}, received);
        StreamLink link = new StreamLink("socket://127.0.0.1:" + server.getLocalPort(), null, null);
        link.writeString("hi");
        link.writeInt(0x01020304);
        // The server answers once it has read all it expects.
        assertEquals("abc", link.readString());
        assertArrayEquals(new byte[] {2, 'h', 'i', 4, 3, 2, 1}, received);
        assertEquals(0x01020304, link.readInt());
        // Four 0xFF bytes read as -1, so the int is signed.
        assertEquals(-1, link.readInt());
        assertFalse(link.isClosed());
        link.close();
        assertTrue(link.isClosed());
        server.close();
    }

    @Test
    public void aStreamThatEndsEarlyThrowsEOFException() throws Exception {
        // A string cut short, then an int cut short.
        byte[][] replies = {{5, 'a', 'b'}, {4, 3}};
        for (int i = 0; i < replies.length; i++) {
            // An empty received array makes the server reply at once; the first reply promises 5
            // characters but has 2, and the second is half an int.
            ServerSocket server = server(replies[i], new byte[0]);
            StreamLink link = new StreamLink("socket://127.0.0.1:" + server.getLocalPort(), null, null);
            try {
                if (i == 0) {
                    link.readString();
                } else {
                    link.readInt();
                }
                fail("read past the end of stream " + i);
            } catch (EOFException e) {
            } finally {
                // Closed in finally, whether or not the read threw.
                link.close();
                server.close();
            }
        }
    }
}
