import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static String home;
    static GameScreen screen;
    static boolean soundAtFirstStart;

    @BeforeClass
    public static void start() throws Exception {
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
        Phone.press(screen, Phone.DOWN);
        assertEquals(1, HighScoreManager.scrollOffset);
        Phone.press(screen, Phone.UP);
        Phone.press(screen, Phone.UP);
        assertEquals(0, HighScoreManager.scrollOffset);
        screen.commandAction(screen.backCommand, screen);

        boolean sound = MidiPlayer.soundEnabled;
        Phone.choose(screen, GameScreen.MENU_SOUND);
        assertEquals(!sound, MidiPlayer.soundEnabled);

        screen.maxUnlocked = 2;
        Phone.choose(screen, GameScreen.MENU_PRACTICE);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(1, GameScreen.levelNumber);
        assertTrue(screen.practiceMode);
        screen.showMenu();
        Phone.press(screen, Phone.RIGHT);
        Phone.press(screen, Phone.RIGHT);
        assertEquals(2, screen.practiceLevel);
        Phone.press(screen, Phone.SELECT);
        assertEquals(2, GameScreen.levelNumber);

        screen.showMenu();
        Phone.choose(screen, GameScreen.MENU_NEW);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(1, GameScreen.levelNumber);
        assertFalse(screen.practiceMode);
        assertEquals(3, GameScreen.players[0].lives);
    }

    @Test
    public void helpCarriesTheDeviceKeyNames() {
        String help = GameScreen.text.getString(Dictionary.textId32);
        assertTrue(help, help.contains("|LEFT walks left|RIGHT walks right|UP rises"));
        assertTrue(help, help.contains("|SELECT chooses"));
    }

    @Test
    public void theSoundSettingSurvivesARestart() throws Exception {
        screen.showMenu();
        Phone.choose(screen, GameScreen.MENU_SOUND);
        boolean sound = MidiPlayer.soundEnabled;
        Phone.midlet.notifyDestroyed();
        MidiPlayer.soundEnabled = !sound;
        screen = Phone.start(home);
        assertEquals(sound, MidiPlayer.soundEnabled);
    }
}
