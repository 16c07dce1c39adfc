/*
 * Checks the high score table: name entry by phone keys, sending the score to a local server
 * through the HTTP proxy, the name stored, and whether it survives a restart. gameOverWith ends a
 * level-1 game with a ball hit on the last life. SELECT then goes to name entry, or to the scores
 * screen for a low score. Name entry counts the pause between key presses in rendered frames, so
 * type renders frames after each key. The tests share one record-store folder and
 * HighScoreManager's static table, so entries from one test remain for the next.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreTest {

    static String home;
    static GameScreen screen;
    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("rms").toString();
        screen = Phone.start(home);
        // Graphics of a 176 by 176 image, used only to render frames during name entry.
        g = Image.createImage(176, 176).getGraphics();
    }

    /** Ends a game with the score and confirms the game over screen. */
    static void gameOverWith(int score) {
        screen.newGame(1);
        GameScreen.players[0].score = score;
        GameScreen.players[0].lives = 1;
        PlayTest.ballOnHero(0);
        screen.tick();
        assertEquals(GameScreen.STATE_OVER, GameScreen.gameState);
        Phone.press(screen, Phone.SELECT);
    }

    /** Types a digit key on the phone, as the name entry sees it frame by frame. */
    static void type(int digit, int frames) {
        screen.keyPressed('0' + digit);
        screen.keyReleased('0' + digit);
        for (int i = 0; i < frames; i++) {
            screen.render(g);
        }
    }

    static String row(int i) {
        // nameChars holds all names back to back, nameLength characters each, so row i starts at i
        // × nameLength.
        return new String(HighScoreManager.nameChars, i * HighScoreManager.nameLength, HighScoreManager.nameLength);
    }

    static void send() throws InterruptedException {
        Phone.press(screen, Phone.SELECT);
        // Waits, up to 250 rounds of 20 ms, for the sending state to end.
        for (int i = 0; i < 250 && GameScreen.gameState == GameScreen.STATE_SEND; i++) {
            Thread.sleep(20);
            screen.tick();
        }
        assertEquals(GameScreen.STATE_SCORES, GameScreen.gameState);
    }

    @Test
    public void aTypedNameEntersTheTableUnderTheServersNameAndStays() throws Exception {
        HttpServer server = StandIns.serve(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            gameOverWith(5500);
            assertEquals(GameScreen.STATE_NAME, GameScreen.gameState);
            // 2 twice is B; after a pause, 2 once is A; 9 is W, then LEFT deletes it.
            type(2, 1);
            type(2, 20);
            type(2, 20);
            type(9, 20);
            // LEFT is held across one rendered frame, so the entry sees it and deletes the last
            // letter.
            screen.keyPressed(Phone.LEFT);
            screen.render(g);
            screen.keyReleased(Phone.LEFT);
            send();
        } finally {
            server.stop(0);
            System.clearProperty("http.proxyHost");
        }
        // The server received the typed BA with 5500, but row 5 stores "BA#1 ", the name the
        // answer gave; 5500 takes slot 5, above 5000 in slot 6.
        assertTrue(ScoreServer.received.contains("BA 5500"));
        assertEquals(5500, HighScoreManager.scores[5]);
        assertEquals("BA#1 ", row(5));
        assertEquals(5000, HighScoreManager.scores[6]);

        Phone.midlet.notifyDestroyed();
        screen = Phone.start(home);
        // After the restart, the row and score are read back from the record store.
        assertEquals("BA#1 ", row(5));
        assertEquals(5500, HighScoreManager.scores[5]);
    }

    @Test
    public void withoutTheServerTheTypedNameIsUsed() throws Exception {
        String typed;
        HttpServer server = StandIns.serve(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // The first submission reaches the server; the second, with the server gone, can't.
            gameOverWith(15000);
            send();
            server.stop(0);
            gameOverWith(20000);
            type(3, 1);
            // The text typed so far is captured, to compare with the stored row.
            typed = HighScoreManager.inputBuffer.toString();
            assertTrue(typed.endsWith("D"));
            send();
        } finally {
            server.stop(0);
            System.clearProperty("http.proxyHost");
        }
        assertEquals(20000, HighScoreManager.scores[0]);
        // 20000 tops the table in slot 0, and its row holds the typed name, compared without
        // padding.
        assertEquals(typed.trim(), row(0).trim());
    }

    @Test
    public void aScoreBelowTheTableEntersNothing() {
        int[] before = HighScoreManager.scores.clone();
        gameOverWith(500);
        // A score below the table skips name entry and goes straight to the scores screen.
        assertEquals(GameScreen.STATE_SCORES, GameScreen.gameState);
        assertArrayEquals(before, HighScoreManager.scores);
    }
}
