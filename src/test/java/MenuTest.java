/*
 * Drives the real game screen through its main menu, help and sound setting. Phone.start launches
 * the MIDlet once in MicroEmulator over one record-store folder, which every test in the class
 * shares. Each test presses keys or chooses entries through Phone, which ticks the screen after
 * each press. It then checks the static state in GameScreen, HighScoreManager's help scrolling and
 * MidiPlayer's sound flag. That state is shared between tests, so some tests call showMenu first,
 * and the restart test replaces the shared screen.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    /**
     * Kept so that theSoundSettingSurvivesARestart can start the suite again over the same record
     * stores.
     */
    static String home;
    static GameScreen screen;
    /**
     * Read in setup, before any test can toggle sound, so the first-start value can be checked
     * whatever order the tests run in.
     */
    static boolean soundAtFirstStart;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh folder per class, so the first start finds no stored settings.
        home = Files.createTempDirectory("rms").toString();
        screen = Phone.start(home);
        soundAtFirstStart = MidiPlayer.soundEnabled;
    }

    @Test
    public void aFirstStartShowsTheSoundSettingItStores() {
        assertTrue(soundAtFirstStart);
    }

    @Test
    public void eachMenuEntryLeadsWhereItSays() {
        assertEquals(GameScreen.STATE_MENU, GameScreen.gameState);
        Phone.choose(screen, GameScreen.MENU_SCORES);
        assertEquals(GameScreen.STATE_SCORES, GameScreen.gameState);
        screen.commandAction(screen.backCommand, screen);
        assertEquals(GameScreen.STATE_MENU, GameScreen.gameState);

        Phone.choose(screen, GameScreen.MENU_HELP);
        assertEquals(GameScreen.STATE_HELP, GameScreen.gameState);
        screen.render(javax.microedition.lcdui.Image.createImage(176, 176).getGraphics());
        // DOWN scrolls help one line, from 0 to 1; two UP presses return to 0 and not to -1, so
        // scrolling stops at the top.
        Phone.press(screen, Phone.DOWN);
        assertEquals(1, HighScoreManager.scrollOffset);
        Phone.press(screen, Phone.UP);
        Phone.press(screen, Phone.UP);
        assertEquals(0, HighScoreManager.scrollOffset);
        screen.commandAction(screen.backCommand, screen);

        // The sound entry flips the flag from whatever it was, so the check compares it with the
        // value read just before.
        boolean sound = MidiPlayer.soundEnabled;
        Phone.choose(screen, GameScreen.MENU_SOUND);
        assertEquals(!sound, MidiPlayer.soundEnabled);

        // With levels up to 2 unlocked, practice starts at level 1 but can be moved to level 2.
        screen.maxUnlocked = 2;
        Phone.choose(screen, GameScreen.MENU_PRACTICE);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(1, GameScreen.levelNumber);
        assertTrue(screen.practiceMode);
        // Back on the menu, the selection is still the practice entry, so RIGHT changes
        // practiceLevel and SELECT starts that level.
        screen.showMenu();
        Phone.press(screen, Phone.RIGHT);
        Phone.press(screen, Phone.RIGHT);
        assertEquals(2, screen.practiceLevel);
        Phone.press(screen, Phone.SELECT);
        assertEquals(2, GameScreen.levelNumber);

        screen.showMenu();
        // A new game, unlike practice, clears practiceMode and starts level 1 with 3 lives.
        Phone.choose(screen, GameScreen.MENU_NEW);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(1, GameScreen.levelNumber);
        assertFalse(screen.practiceMode);
        assertEquals(3, GameScreen.players[0].lives);
    }

    @Test
    public void helpCarriesTheDeviceKeyNames() {
        // The help text uses the device key names, and | separates its lines, as the drawn line
        // "SELECT chooses" in helpShowsItsLastLineWhole shows.
        String help = GameScreen.text.getString(Dictionary.textId32);
        assertTrue(help, help.contains("|LEFT walks left|RIGHT walks right|UP rises"));
        assertTrue(help, help.contains("|SELECT chooses"));
        // A character cut off at the end of what is read is dropped.
        assertEquals("a", Dictionary.decodeUtf8(new byte[] {'a', (byte) 0xE2, (byte) 0x82}));
    }

    /** Keeps the clip and the strings drawn, and draws nothing. */
    static class Recorder extends Graphics {
        int x, y, width, height;
        /**
         * Every string drawn, in order, so a test can see which help lines reached the page.
         */
        List<String> strings = new ArrayList<String>();

        public void setClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getClipX() { return x; }
        public int getClipY() { return y; }
        public int getClipWidth() { return width; }
        public int getClipHeight() { return height; }
        public void setFont(Font font) { }
        public void setColor(int color) { }
        public void fillRect(int x, int y, int width, int height) { }
        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawString(String s, int x, int y, int anchor) { strings.add(s); }
    }

    @Test
    public void helpShowsItsLastLineWhole() {
        screen.showMenu();
        Phone.choose(screen, GameScreen.MENU_HELP);
        Recorder g = new Recorder();
        screen.render(g);
        // Scrolls until the page reaches the end; for example, 20 lines at 8 a page stop at offset
        // 12, because 12 + 8 = 20.
        while (HighScoreManager.scrollOffset + HighScoreManager.linesPerPage < HighScoreManager.lineCount) {
            Phone.press(screen, Phone.DOWN);
        }
        // Only the strings of the final frame are kept, so the check sees the last page alone.
        g.strings.clear();
        screen.render(g);
        assertTrue(g.strings.toString(), g.strings.contains("SELECT chooses"));
        screen.commandAction(screen.backCommand, screen);
    }

    @Test
    public void theSoundSettingSurvivesARestart() throws Exception {
        screen.showMenu();
        Phone.choose(screen, GameScreen.MENU_SOUND);
        boolean sound = MidiPlayer.soundEnabled;
        // The flag is set in memory to the opposite value before the restart, so only the record
        // store can bring back the value chosen.
        Phone.midlet.notifyDestroyed();
        MidiPlayer.soundEnabled = !sound;
        screen = Phone.start(home);
        assertEquals(sound, MidiPlayer.soundEnabled);
    }
}
