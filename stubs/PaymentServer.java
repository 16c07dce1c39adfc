import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the billing service (www.games.example/purc/). buy.php answers "000 ", the
 * number of countries in four digits, then comma-terminated country codes, SMS numbers and
 * prices, then the user id (a new one for a user without one). vallic.php always answers unpaid:
 * "000 0", a checksum no user id matches.
 */
public class PaymentServer implements HttpHandler {

    private static final String COUNTRIES = "DE,FI,SE,";
    private static final String NUMBERS = "+491234567,+35812345,+46123456,";
    private static final String PRICES = "2.99 EUR,2.50 EUR,29 SEK,";
    private static int nextUserId = 1001;

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = StandIns.form(exchange);
        System.out.println("payment server received: " + path + " " + form);
        if (path.endsWith("/buy.php")) {
            int userId = Integer.parseInt(form.get("uid"));
            synchronized (PaymentServer.class) {
                if (userId == 0) {
                    userId = nextUserId++;
                }
            }
            StandIns.answer(exchange, "000 0003" + COUNTRIES + NUMBERS + PRICES + userId);
        } else if (path.endsWith("/vallic.php")) {
            StandIns.answer(exchange, "000 0");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }
}
