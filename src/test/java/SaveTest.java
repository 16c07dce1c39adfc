/*
 * Checks that a game paused mid-level comes back exactly through Continue. It also checks that
 * Continue with nothing saved leaves the settings store usable. snapshot turns level, clock, hero,
 * every ball, the ball counts, every particle and every tile into one string, so a single
 * comparison covers them all. The saved game lives in the ABGAME record store, apart from the
 * settings that HighScoreManager.readSettings reads.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start(Files.createTempDirectory("rms").toString());
    }

    /** The state a save must bring back, as text. */
    static String snapshot() {
        StringBuilder s = new StringBuilder();
        Player hero = GameScreen.players[0];
        s.append(GameScreen.levelNumber).append(' ').append(GameScreen.timeLeft).append(' ')
                .append(hero.score).append(' ').append(hero.lives).append(' ').append(hero.worldX).append(',')
                .append(hero.worldY).append(' ').append(hero.facingRight).append(' ').append(hero.boostTimer).append('\n');
        for (Ball b : GameScreen.balls) {
            s.append(b.active).append(b.posX).append(',').append(b.posY).append(',').append(b.velX).append(',')
                    .append(b.velY).append(',').append(b.accel).append(',').append(b.type).append(b.kind).append(';');
        }
        s.append(Ball.countType0).append(Ball.countType1).append(Ball.countType2).append(Ball.countType3).append('\n');
        for (Particle p : GameScreen.particles) {
            s.append(p.status).append(p.kind).append(p.worldX).append(',').append(p.worldY).append(',')
                    .append(p.velocity).append(',').append(p.velocityFrac).append(';');
        }
        for (int t : GameScreen.levelTiles) {
            // Each tile becomes one character, '0' plus its value, so tile 1 is written as '1'.
            s.append((char) ('0' + t));
        }
        return s.toString();
    }

    @Test
    public void aGameLeftMidLevelContinuesWhereItStopped() {
        screen.newGame(2);
        Player hero = GameScreen.players[0];
        // Rises under a block (row 2, columns 4 and 5) from the platform below it, and walks a little.
        Sprite.reset(hero, 2, 64, 54, 0, 0);
        // From 64, 54 on level 2, one UP and 30 ticks hit the block, so an item in particle slot 0
        // must also come back.
        Phone.hold(screen, Phone.UP, 1);
        Phone.ticks(screen, 30);
        assertEquals(1, GameScreen.particles[0].status);
        // A boost value the game would not reach by itself here, so seeing it again shows the
        // timer was saved.
        hero.boostTimer = 99;
        screen.commandAction(screen.pauseCommand, screen);
        String saved = snapshot();

        screen.showMenu();
        screen.newGame(1);
        Phone.ticks(screen, 25);
        // A different game in between replaces the in-memory state, so the final match can only
        // come from the save.
        assertNotEquals(saved, snapshot());

        screen.showMenu();
        Phone.choose(screen, GameScreen.MENU_CONTINUE);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(saved, snapshot());
    }

    @Test
    public void continueWithNothingSavedLeavesTheSettingsStoreWorking() throws Exception {
        try {
            // Removing the saved-game store, if it exists, leaves nothing to continue.
            RecordStore.deleteRecordStore("ABGAME");
        } catch (RecordStoreNotFoundException e) {
        }
        screen.showMenu();
        Phone.choose(screen, GameScreen.MENU_CONTINUE);
        assertEquals(GameScreen.STATE_MENU, GameScreen.gameState);
        // Continue without a save stays on the menu with notice textId22.
        assertEquals(Dictionary.textId22, screen.notice);

        Phone.choose(screen, GameScreen.MENU_SOUND);
        boolean sound = MidiPlayer.soundEnabled;
        // The toggle wrote the settings; flipping the flag in memory and reading the settings back
        // shows the write reached the store.
        MidiPlayer.soundEnabled = !sound;
        HighScoreManager.readSettings(screen);
        assertEquals(sound, MidiPlayer.soundEnabled);
    }
}
