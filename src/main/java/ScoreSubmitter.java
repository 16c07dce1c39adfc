/*
 * Sends a score to a web service as a form-encoded HTTP POST on a background thread. The static
 * setters supply the game id, client id and password, and buildScoreRequest checks them and fills
 * the static requestUrl and requestBody. start then launches a thread whose run posts that body
 * once and reads the reply. run turns the reply's leading status into the static resultCode and
 * keeps the rest in responseText, then sets finished. buildScoreRequest must run before start
 * because run reads requestBody and requestUrl.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSubmitter implements Runnable {
	
  String responseText = "";
  boolean finished;
  public static int resultCode;
  /**
   * -99 means the value has not been set, and buildScoreRequest refuses to build a request while
   * gameId or clientId still holds it.
   */
  private static int gameId = (-99);
  private static int sessionId = (-99);
  private static int clientId = (-99);
  private static String password = "";
  private static String version = "11";
  private static String baseUrl = "http://www.scores.example/";
  private static String lastResponse;
  private static Thread worker;
  private static String requestUrl;
  public static String requestBody;
  private static boolean running;

  public ScoreSubmitter() {
    worker = null;
  }

  public static void setGameId(int gameId) {
    ScoreSubmitter.gameId = gameId;
  }

  public static void setClientId(int clientId) {
    ScoreSubmitter.clientId = clientId;
  }

  public static void setPassword(String password) {
    ScoreSubmitter.password = password;
  }

  /**
   * Clears finished and worker and then calls start, so a new thread posts the request again. An
   * older thread leaves its loop because worker no longer refers to it.
   */
  public void stop() {
    finished = false;
    worker = null;

    start();
  }

  public void start() {
    // A second call while a worker is set does nothing.
    if (worker == null) {
      worker = new Thread(this);
      running = true;
      worker.start();
    }
  }

  
	  /**
	   * Prepares the request URL and form body for a score submission.
	   * resultCode is set to 3, 4 or 1 when client id, password or game id is missing.
	   */
	  public static void buildScoreRequest(String playerId, int score, String scoreCheck) {

	    // The checks run in order, so with both client id and password missing resultCode becomes
	    // 3.
	    if (clientId == (-99)) {
	      resultCode = 3;
	      return;
	    }

	    if (password == "") {
	      resultCode = 4;
	      return;
	    }

	    if (gameId == (-99)) {
	      resultCode = 1;
	      return;
	    } else {
	      resultCode = 0;
	    }

	    String body = "gid=";
	    body += gameId;
	    body += "&cid=";
	    body += clientId;
	    body += "&cpw=";
	    body += password;

	    // sessionId starts at -99, so the sgd field is left out unless it has been set to a
	    // non-negative value.
	    if (sessionId >= 0) {
	      body += "&sgd=";
	      body += sessionId;
	    }

	    // Example: gameId 7, clientId 5, password pw, player p1, score 120 and check x give
	    // gid=7&cid=5&cpw=pw&pid=p1&score=120&scp=x&rxv=11, with values appended as given.
	    body += "&pid=";
	    body += playerId;
	    body += "&score=";
	    body += Integer.toString(score);
	    body += "&scp=";
	    body += scoreCheck;
	    body += "&rxv=";
	    body += version;

	    requestUrl = baseUrl + "rxscadd.php";
	    requestBody = body;
	  }

  public void run() {
    HttpConnection connection = null;
    DataInputStream inputStream = null;
    DataOutputStream outputStream = null;

    StringBuffer response = new StringBuffer();
    lastResponse = "";
    responseText = "";
    Thread currentWorker = Thread.currentThread();

    // The loop body runs once, because finally always sets running to false.
    while ((worker == currentWorker) && running) {
      try {
        byte[] bytes = requestBody.getBytes();

        connection = (HttpConnection) Connector.open(requestUrl);

        connection.setRequestMethod("POST");
        connection.setRequestProperty(
          "Content-Type",
          "application/x-www-form-urlencoded"
        );

        outputStream = connection.openDataOutputStream();
        outputStream.write(bytes);
        outputStream.close();

        inputStream = new DataInputStream(connection.openInputStream());

        int character;

        // Each byte is cast straight to a char, so the reply is read as single-byte text.
        while ((character = inputStream.read()) != (-1)) {
          response.append((char) character);
        }

        lastResponse = response.toString();

        // The response starts with a three-digit status code followed by a separator and text.
        try {
          if (lastResponse.length() == 0) {
            resultCode = 2;

          } else {
            // Example: "200 OK" gives 200 and "OK". For "200" the parse succeeds but substring(4)
            // throws, so resultCode ends up as -1.
            resultCode =
              Integer.parseInt(lastResponse.substring(0, 3));
            responseText =
              lastResponse.substring(4, lastResponse.length());
          }
        } catch (Exception exception) {
          resultCode = -1;
        }
      } catch (Exception e) {
        // A connection or I/O failure reports 2, the same code as an empty reply.
        resultCode = 2;
        running = false;

      } finally {
        try {
          if (connection != null) {
            connection.close();
          }
          connection = null;
        } catch (java.io.IOException resourceException) {
        }

        try {
          if (inputStream != null) {
            inputStream.close();
          }
          inputStream = null;
        } catch (java.io.IOException resourceException) {
        }

        try {
          if (outputStream != null) {
            outputStream.close();
          }
          outputStream = null;
        } catch (java.io.IOException resourceException) {
        }

        running = false;
        // Callers can poll finished to learn that resultCode and responseText are final.
        finished = true;
      }
    }
  }
}
