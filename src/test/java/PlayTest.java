/*
 * Plays level 1 tick by tick through the real screen, because a @Before calls newGame(1) before
 * every test. The tests check movement, rising under platforms, flip pads, the level's sides, ball
 * bounces and hits, the clock, items, level progress and pause against the level's fixed layout.
 * Keys are held or pressed through Phone, and extra free ticks after a release let a step or a
 * rise finish before positions are read. Much of the state is static on GameScreen, Ball and
 * Player, so tests write timers and ball positions directly to make a case happen in one tick.
 * ScoreTest reuses ballOnHero to end a game.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    /**
     * One screen for the whole class; only newGame(1) in levelOne separates one test from the
     * next.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start(Files.createTempDirectory("rms").toString());
    }

    @Before
    public void levelOne() {
        // The hero starts each test with 3 lives, as the checks of 2 lives after one hit show.
        screen.newGame(1);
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
        // One held tick and 3 free ticks give 16 + 8 = 24: the step runs to its end after the key
        // is released.
        Phone.ticks(screen, 3);
        assertEquals(24, hero.worldX);
        Phone.hold(screen, Phone.RIGHT, 12);
        Phone.ticks(screen, 4);
        // Twelve held ticks plus 4 free ones move four more steps, 24 + 4 × 8 = 56.
        assertEquals(56, hero.worldX);
        // The view follows the hero.
        assertEquals(0, hero.level.scrollX);
        Phone.hold(screen, Phone.RIGHT, 40);
        Phone.ticks(screen, 20);
        // After 40 more held ticks the hero is far enough right for the view to scroll; only that
        // it moved is checked.
        assertTrue(hero.level.scrollX > 0);
    }

    @Test
    public void upSticksTheHeroUnderThePlatformAndBringsItBack() {
        Player hero = GameScreen.players[0];
        Phone.hold(screen, Phone.RIGHT, 12);
        Phone.ticks(screen, 4);
        Phone.hold(screen, Phone.UP, 1);
        // Thirty ticks let the rise finish; the hero then hangs under the platform at y 96, facing
        // left.
        Phone.ticks(screen, 30);
        assertFalse(hero.facingRight);
        assertEquals(96, hero.worldY);
        Phone.hold(screen, Phone.UP, 1);
        // A second UP brings him back to the floor at 134, facing right again.
        Phone.ticks(screen, 30);
        assertTrue(hero.facingRight);
        assertEquals(134, hero.worldY);
    }

    @Test
    public void downTakesTheHeroThroughAFlipPadOnceEachPress() {
        Player hero = GameScreen.players[0];
        // From the floor up under the middle platform, then along it to the pad (columns 6 and 7).
        Phone.hold(screen, Phone.RIGHT, 12);
        Phone.ticks(screen, 4);
        Phone.hold(screen, Phone.UP, 1);
        Phone.ticks(screen, 30);
        Phone.hold(screen, Phone.RIGHT, 21);
        Phone.ticks(screen, 4);
        // Twenty-one held ticks along the platform take him from 56 to 96, the left edge of column
        // 6 at 16 pixels a column.
        assertEquals(96, hero.worldX);
        Phone.press(screen, Phone.DOWN);
        Phone.ticks(screen, 40);
        assertTrue(hero.facingRight);
        // DOWN on the pad flips him up through it, to stand on top of the platform at y 70.
        assertEquals(70, hero.worldY);
        // Off the pad and back onto it, then down through it.
        Phone.hold(screen, Phone.RIGHT, 13);
        Phone.ticks(screen, 4);
        // Thirteen held ticks cover four steps, 96 to 128, which is off the pad; 13 ticks back
        // return him to 96.
        assertEquals(128, hero.worldX);
        Phone.hold(screen, Phone.LEFT, 13);
        Phone.ticks(screen, 4);
        // Walking back onto the pad does not trigger it; y stays 70 until a new DOWN takes him
        // under again, to 96 facing left.
        assertEquals(70, hero.worldY);
        Phone.press(screen, Phone.DOWN);
        Phone.ticks(screen, 40);
        assertFalse(hero.facingRight);
        assertEquals(96, hero.worldY);
    }

    @Test
    public void theHeroStopsAtTheLevelsSides() {
        Player hero = GameScreen.players[0];
        Phone.hold(screen, Phone.LEFT, 20);
        Phone.ticks(screen, 4);
        // Twenty ticks left from 16 stop at 0 and not below it.
        assertEquals(0, hero.worldX);
        Phone.hold(screen, Phone.RIGHT, 130);
        Phone.ticks(screen, 4);
        // The right stop is accepted anywhere from maxX - 2 up to just below maxX.
        assertTrue(hero.worldX < hero.maxX && hero.worldX >= hero.maxX - 2);
        // Play goes on there: the hero rises and comes back to the floor.
        Phone.hold(screen, Phone.UP, 1);
        Phone.ticks(screen, 30);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertTrue(hero.facingRight);
        assertEquals(134, hero.worldY);
        // Above the top row there is nothing to walk under.
        assertEquals(0, Player.probeTile(20, 8, -1, 0));
    }

    /** Moves ball 0, of the given kind, one step from x, y at one pixel a step each way. */
    static Ball stepBall(int kind, int x, int y, int velX, int velY) {
        // Ball 0 is overwritten in place, so each call tests the shared ball with a single move.
        Ball b = GameScreen.balls[0];
        b.kind = kind;
        b.posX = x;
        b.posY = y;
        b.velX = velX;
        b.velY = velY;
        Ball.move(b);
        return b;
    }

    @Test
    public void ballsBounceOffTheCornerOfATileAboveAndRight() {
        // The platform of row 5 starts at column 2 (x 32); its bottom-left corner is at 32, 95.
        Ball b = stepBall(2, 19, 91, 16384, -16384);
        // The kind 2 ball stays at 19, 91 on this step, and only its horizontal velocity is
        // reversed.
        assertEquals(19, b.posX);
        assertEquals(91, b.posY);
        assertTrue(b.velX < 0);
        // The kind 1 ball keeps its y of 94, and its vertical velocity turns downward.
        b = stepBall(1, 26, 94, 16384, -16384);
        assertEquals(94, b.posY);
        assertTrue(b.velY > 0);
    }

    /** Puts ball i, held still, on the hero. */
    static Ball ballOnHero(int i) {
        Player hero = GameScreen.players[0];
        Ball b = GameScreen.balls[i];
        // Placed 3 pixels right of and 6 up from the hero's position, so it overlaps him.
        b.posX = hero.worldX + 3;
        b.posY = hero.worldY - 6;
        // freezeTimer stops the balls moving, so the overlap still holds on the tick the test
        // runs.
        GameScreen.freezeTimer = 10;
        return b;
    }

    @Test
    public void aBallCostsALifeUnlessShieldedAndABoostedHeroAbsorbsIt() {
        Player hero = GameScreen.players[0];
        ballOnHero(0);
        screen.tick();
        // One hit costs one life, 3 down to 2.
        assertEquals(2, hero.lives);
        // Blinking, the hero cannot be hit again.
        Phone.ticks(screen, 5);
        assertEquals(2, hero.lives);
        // Clearing hurt ends the blink at once, so in the next tick only the shield can prevent
        // the hit.
        hero.hurt = 0;
        hero.shieldTimer = 50;
        screen.tick();
        assertEquals(2, hero.lives);
        // With a boost running, a touch absorbs the ball: it goes inactive and the type 0 and 1
        // count drops by one. Kills becomes 1 and the score gains 100, with no life lost.
        hero.boostTimer = 300;
        int left = Ball.countType0 + Ball.countType1;
        screen.tick();
        assertEquals(0, GameScreen.balls[0].active);
        assertEquals(left - 1, Ball.countType0 + Ball.countType1);
        assertEquals(1, hero.kills);
        assertEquals(100, hero.score);
        assertEquals(2, hero.lives);
    }

    @Test
    public void noLifeLeftEndsTheGame() {
        // With one life left, a single hit ends the game on the same tick.
        GameScreen.players[0].lives = 1;
        ballOnHero(1);
        screen.tick();
        assertEquals(GameScreen.STATE_OVER, GameScreen.gameState);
    }

    @Test
    public void theClockAtZeroCostsALifeAndRestartsTheLevel() {
        Player hero = GameScreen.players[0];
        GameScreen.timeLeft = 1;
        // With 1 left, the clock reaches 0 within 20 ticks, costing a life and showing the banner.
        Phone.ticks(screen, 20);
        assertEquals(2, hero.lives);
        assertEquals(GameScreen.STATE_BANNER, GameScreen.gameState);
        // Forty banner ticks later, level 1 restarts with the clock back at 100 and lives still at
        // 2.
        Phone.ticks(screen, 40);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        assertEquals(1, GameScreen.levelNumber);
        assertEquals(100, GameScreen.timeLeft);
        assertEquals(2, hero.lives);
    }

    @Test
    public void aBlockHitFromBelowGivesAnItemThatWorksOnTouch() {
        Player hero = GameScreen.players[0];
        // On the middle platform, under the blocks of row 3, columns 3 and 4.
        Sprite.reset(hero, 2, 48, 70, 0, 0);
        Phone.hold(screen, Phone.UP, 1);
        Phone.ticks(screen, 3);
        // Tiles are stored row by row, 16 to a row, so row 3, column 3 is index 3 × 16 + 3 = 51,
        // which now holds 1.
        assertEquals(1, GameScreen.levelTiles[3 * 16 + 3]);
        Particle item = GameScreen.particles[0];
        // The popped item takes particle slot 0, with status 1 and kind 7.
        assertEquals(1, item.status);
        assertEquals(7, item.kind);
        // It falls to the floor; the hero walks onto it.
        Phone.ticks(screen, 60);
        assertTrue(item.worldY > 112);
        // Popped from an odd column, it flies left all the way.
        assertTrue("x " + item.worldX, item.worldX < 24);
        // Moving the hero onto the item's x at floor height picks it up on the next tick: the slot
        // is freed and the boost starts.
        Sprite.reset(hero, 2, item.worldX, 134, 0, 0);
        screen.tick();
        assertEquals(0, item.status);
        assertTrue(hero.boostTimer > 0);
    }

    @Test
    public void clearingTheBallsAdvancesTheLevelAndStoresProgress() {
        // Every ball is made inactive, so the next tick finds none left and ends the level.
        for (int i = 0; i < GameScreen.balls.length; i++) {
            GameScreen.balls[i].setActive(0);
        }
        screen.tick();
        assertEquals(GameScreen.STATE_BANNER, GameScreen.gameState);
        assertTrue(GameScreen.players[0].score > 0);
        Phone.ticks(screen, 40);
        assertEquals(2, GameScreen.levelNumber);
        assertEquals(GameScreen.STATE_PLAY, GameScreen.gameState);
        // maxUnlocked is zeroed in memory and the settings are read back, to show that reaching
        // level 2 stored it as unlocked.
        screen.maxUnlocked = 0;
        HighScoreManager.readSettings(screen);
        assertEquals(2, screen.maxUnlocked);
    }

    @Test
    public void pauseHoldsPlayUntilResumed() {
        screen.commandAction(screen.pauseCommand, screen);
        // Sixty paused ticks, three times what takes one unit off the clock once play resumes,
        // leave it at 100.
        Phone.ticks(screen, 60);
        assertEquals(100, GameScreen.timeLeft);
        screen.commandAction(screen.resumeCommand, screen);
        Phone.ticks(screen, 20);
        assertEquals(99, GameScreen.timeLeft);
    }
}
