import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start(Files.createTempDirectory("rms").toString());
    }

    @Before
    public void levelOne() {
        screen.startLevel(1);
    }

    @Test
    public void levelOneShowsAndKeysMoveTheHero() {
        assertEquals(1, GameScreen.levelNumber);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        Player hero = GameScreen.players[0];
        assertEquals(16, hero.worldX);
        assertEquals(134, hero.worldY);
        // A tap walks one step of 8 pixels.
        Phone.hold(screen, Phone.RIGHT, 1);
        Phone.ticks(screen, 3);
        assertEquals(24, hero.worldX);
        Phone.hold(screen, Phone.RIGHT, 12);
        Phone.ticks(screen, 4);
        assertEquals(56, hero.worldX);
        // The view follows the hero.
        assertEquals(0, hero.level.scrollX);
        Phone.hold(screen, Phone.RIGHT, 40);
        Phone.ticks(screen, 20);
        assertTrue(hero.level.scrollX > 0);
    }

    @Test
    public void upSticksTheHeroUnderThePlatformAndBringsItBack() {
        Player hero = GameScreen.players[0];
        Phone.hold(screen, Phone.RIGHT, 12);
        Phone.ticks(screen, 4);
        Phone.hold(screen, Phone.UP, 1);
        Phone.ticks(screen, 30);
        assertFalse(hero.facingRight);
        assertEquals(96, hero.worldY);
        Phone.hold(screen, Phone.UP, 1);
        Phone.ticks(screen, 30);
        assertTrue(hero.facingRight);
        assertEquals(134, hero.worldY);
    }
}
