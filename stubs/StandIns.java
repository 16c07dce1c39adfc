import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in launcher: serves the stand-ins of the game's servers on this machine, then starts
 * MicroEmulator's window with the given arguments. The code names fixed hosts, so Java's HTTP is
 * pointed here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N, and N is the port served.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        serve(Integer.parseInt(System.getProperty("http.proxyPort")));
        org.microemu.app.Main.main(args);
    }

    /** Serves the stand-ins on 127.0.0.1:port (0 picks a free one); requests come as to a proxy. */
    public static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rxscadd.php", new ScoreServer());
        server.createContext("/purc/", new PaymentServer());
        server.start();
        return server;
    }

    /** The fields of a form-encoded body, as the MIDlet sends them (not URL-encoded). */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : bytes.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
