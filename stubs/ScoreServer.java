import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the game's score server (rxscadd.php). It keeps the scores it is sent and answers
 * "000 " and the name to show: the player's name and, after '#', its place among the kept scores.
 */
public class ScoreServer implements HttpHandler {

    /** What it received, in order: "name score". */
    public static final List<String> received = new ArrayList<String>();

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandIns.form(exchange);
        String name = form.get("pid").trim();
        int score = Integer.parseInt(form.get("score"));
        int place = 1;
        synchronized (received) {
            for (String entry : received) {
                if (Integer.parseInt(entry.substring(entry.lastIndexOf(' ') + 1)) > score) {
                    place++;
                }
            }
            received.add(name + " " + score);
        }
        System.out.println("score server received: " + name + " " + score + " (game " + form.get("gid") + ")");
        StandIns.answer(exchange, "000 " + name + "#" + place);
    }
}
