/*
 * Wraps a stream connection, either given or opened from a URL through Connector, in a small
 * binary protocol: byte-length-prefixed strings and little-endian 32-bit ints, each write flushed
 * at once. Reads throw EOFException when the stream ends early. close releases output, input and
 * connection in that order, and isClosed reports closed once the connection is cleared.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class StreamLink {

    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private String locale;
    private String encoding;
    private String url;

    public StreamLink(StreamConnection conn, String locale, String encoding) throws IOException {
        this.locale = locale;
        this.encoding = encoding;
        // With a supplied connection the URL stays empty.
        url = "";
        connection = conn;
        openStreams();
    }

    public StreamLink(String url, String locale, String encoding) throws IOException {
        this.locale = locale;
        this.encoding = encoding;
        this.url = url;
        open();
    }

    private void open() throws IOException {
        connection = (StreamConnection) Connector.open(this.url);
        openStreams();
    }

    private void openStreams() throws IOException {
        input = connection.openInputStream();
        output = connection.openOutputStream();
    }

    public synchronized void close() {
        // Each close sits in its own try so one failure does not skip the rest.
        try {
            output.close();
        } catch (IOException closeError) {
        }
        try {
            input.close();
        } catch (IOException closeError) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException closeError) {
        }
    }

    protected void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    // Length-prefixed string: one length byte followed by the bytes
    public void writeString(String text) throws IOException {
        // getBytes uses the platform default charset. write(int) sends only the low 8 bits, so a
        // 300-byte text would send 44 as its length.
        byte[] encoded = text.getBytes();
        output.write(encoded.length);
        output.write(encoded);
        output.flush();
    }

    public String readString() throws IOException {
        // The length byte is 0 to 255, or -1 at end of stream.
        int length = input.read();
        if (length < 0) {
            throw new EOFException();
        }
        byte[] encoded = new byte[length];
        readFully(encoded, length);
        return new String(encoded);
    }

    // Little-endian 32-bit integer
    public void writeInt(int number) throws IOException {
        // Example: 0x12345678 goes out as 78, 56, 34, 12.
        output.write(number & 0xFF);
        output.write(number >> 8 & 0xFF);
        output.write(number >> 16 & 0xFF);
        output.write(number >> 24 & 0xFF);
        output.flush();
    }

    public int readInt() throws IOException {
        // Java evaluates operands left to right, so bytes are consumed in the order written. Four
        // 0xFF bytes sum to 0xFFFFFFFF, which is -1. Once the stream ends every read gives -1, so
        // a stream that ends before the fourth byte gives -1 there and throws EOFException.
        int low = input.read()
               + (input.read() << 8)
               + (input.read() << 16);
        int high = input.read();
        if (high < 0) {
            throw new EOFException();
        }
        // Example: bytes 01 00 00 80 give 1 + (0x80 << 24), which is -2147483647.
        return low + (high << 24);
    }

    public boolean isClosed() {
        if (connection == null) {
            return true;
        }
        return false;
    }

    public void readFully(byte[] buffer, int length) throws IOException {
        int offset = 0;
        // read may return fewer bytes than asked, so it loops; a length of 0 returns at once, and
        // an early end throws EOFException.
        while (length > 0) {
            int received = input.read(buffer, offset, length);
            if (received < 0) {
                throw new EOFException();
            }
            length -= received;
            offset += received;
        }
    }
}
