/*
 * Walks the purchase that opens on locked level 3 through the real screen and PurchaseForm. HTTP
 * goes through a proxy port to a local server from StandIns.serve, and the SMS text is written to
 * a temporary file named by sms.outbox. Setup starts that server and sets the proxy properties
 * before the MIDlet starts. Tests that point the port elsewhere restore it in finally. Network
 * answers arrive off the test thread, so awaitForm and awaitAnswer sleep and tick until the form
 * or game state changes, giving up after 250 rounds. State left in PurchaseService and the SWARE
 * record store carries over, so the second test resets some of it first.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PurchaseTest {

    static GameScreen screen;
    static HttpServer server;
    /**
     * The SMS text sent is written here and compared byte for byte after Buy.
     */
    static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("sms", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        // Port 0 lets the system pick a free port, which proxyTo reads back.
        server = StandIns.serve(0);
        proxyTo(server);
        screen = Phone.start(Files.createTempDirectory("rms").toString());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static void proxyTo(HttpServer server) {
        // Sends the MIDlet's HTTP through the given server as a proxy, so requests reach it
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Ticks until the payment request has been answered and the form shows the state. */
    static PurchaseForm awaitForm(int state) throws InterruptedException {
        // Both the displayed screen and the form state must match; 250 rounds of 20 ms allow about
        // 5 seconds.
        for (int i = 0; i < 250 && (Phone.current() != screen.form || screen.form.state != state); i++) {
            Thread.sleep(20);
            screen.tick();
        }
        // Asserting after the loop turns a timeout into a plain failure, not a hang.
        assertSame(screen.form, Phone.current());
        assertEquals(state, screen.form.state);
        return screen.form;
    }

    static void awaitAnswer() throws InterruptedException {
        // The purchase state ends once the answer is handled, whether that leads to play or to the
        // menu.
        for (int i = 0; i < 250 && GameScreen.gameState == GameScreen.STATE_PURCHASE; i++) {
            Thread.sleep(20);
            screen.tick();
        }
    }

    @Test
    public void theFullGameIsBoughtBySmsAndStaysLockedUntilPaid() throws Exception {
        // Finishing level 2 leads to level 3, which is locked: the purchase opens.
        screen.newGame(2);
        for (Ball b : GameScreen.balls) {
            b.setActive(0);
        }
        // No balls and 42 ticks, a little more than the 1 + 40 PlayTest needs to reach the next
        // level, bring the game to level 3's purchase.
        Phone.ticks(screen, 42);
        assertEquals(GameScreen.STATE_PURCHASE, GameScreen.gameState);
        assertFalse(screen.unlocked[0]);

        // The stand-in's countries fill the form; the price follows the choice.
        PurchaseForm form = awaitForm(0);
        assertEquals(3, form.countryChoice.size());
        assertEquals("FI", form.countryChoice.getString(1));
        form.countryChoice.setSelectedIndex(1, true);
        // Called by hand, because a selection set in code does not fire the form's item listener.
        form.itemStateChanged(form.countryChoice);
        assertEquals(1, PurchaseService.countryIndex);
        // The price shown is read from prices at the selected country's index.
        assertEquals("2.50 EUR", PurchaseService.prices[form.countryChoice.getSelectedIndex()].toString());

        // Buy, Yes, Yes: the SMS goes to Finland's number and three tries are stored.
        screen.commandAction(PurchaseForm.buyCommand, form);
        // Buy moves the form to state 1, the first Yes to state 3, and the second Yes sends the
        // SMS and leads to state 2.
        assertEquals(1, form.state);
        screen.commandAction(PurchaseForm.yesCommand, form);
        assertEquals(3, form.state);
        screen.commandAction(PurchaseForm.yesCommand, form);
        form = awaitForm(2);
        int userId = PurchaseService.userId;
        assertTrue(userId >= 1001);
        // The outbox holds exactly one line, so one SMS was sent, ending with the new user id.
        assertEquals("to sms://+35812345: SW SWGAMEFI 2:20:" + userId + "\n", new String(Files.readAllBytes(outbox.toPath())));
        RecordStore store = RecordStore.openRecordStore("SWARE", false);
        // The SWARE store keeps the try count in record 3 and the user id in record 1.
        assertEquals("3", new String(store.getRecord(3)));
        assertEquals(userId, Integer.parseInt(new String(store.getRecord(1))));
        store.closeRecordStore();

        // Validation with the stand-in stays unpaid; the level stays locked.
        screen.commandAction(PurchaseForm.yesCommand, form);
        awaitAnswer();
        assertEquals(GameScreen.STATE_MENU, GameScreen.gameState);
        // textId35 is the notice for an unpaid validation; the next test expects textId34 for a
        // failed request.
        assertEquals(Dictionary.textId35, screen.notice);
        assertFalse(screen.unlocked[0]);

        // With the SMS sent, the purchase goes straight to validation. A paid answer unlocks.
        HttpServer paying = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server answers only the validation path, with a reply built from userId.
        paying.createContext("/purc/vallic.php", exchange -> StandIns.answer(exchange, "000 " + ((userId + 1) * 4 + 2)));
        paying.start();
        proxyTo(paying);
        try {
            screen.practiceMode = true;
            screen.newGame(3);
            form = awaitForm(2);
            screen.commandAction(PurchaseForm.yesCommand, form);
            awaitAnswer();
        } finally {
            // Restores the first server as the proxy, so later requests in this class reach it
            // again.
            paying.stop(0);
            proxyTo(server);
        }
        // A paid answer unlocks the game and play starts at level 3.
        assertTrue(screen.unlocked[0]);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(3, GameScreen.levelNumber);
    }

    @Test
    public void aFailedRequestOrNoReturnsToTheMenu() throws Exception {
        // Relocks and puts PurchaseService's flags back, so this test does not depend on what the
        // first one left.
        screen.unlocked[0] = false;
        PurchaseService.hasTrialLeft = true;
        PurchaseService.needsPurchase = false;
        PurchaseService.loaded = false;
        // Nothing listens on port 1, so the request fails.
        System.setProperty("http.proxyPort", "1");
        try {
            screen.newGame(3);
            awaitAnswer();
        } finally {
            proxyTo(server);
        }
        assertEquals(GameScreen.STATE_MENU, GameScreen.gameState);
        assertEquals(Dictionary.textId34, screen.notice);

        screen.newGame(3);
        PurchaseForm form = awaitForm(0);
        screen.commandAction(PurchaseForm.buyCommand, form);
        // No after Buy returns to the menu and shows the game screen again, still locked.
        screen.commandAction(PurchaseForm.noCommand, form);
        assertEquals(GameScreen.STATE_MENU, GameScreen.gameState);
        assertSame(screen, Phone.waitFor(GameScreen.class));
        assertFalse(screen.unlocked[0]);
    }
}
