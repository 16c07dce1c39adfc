/*
 * Runs the game on a canvas with a fixed-rate loop: a thread calls tick, then render, then
 * flushGraphics about every 50 ms, and the integer gameState picks which handler steps and which
 * screen is drawn. Key events from the UI thread set bits in inputMask (keys held) and pressedMask
 * (keys pressed since the last tick), and tick takes pressedMask once per step. In play, each tick
 * moves the hero, balls and item particles, checks contacts, runs the clock, and moves on to a
 * banner, the next level or game over. Levels past the free ones go through PurchaseService and
 * PurchaseForm, whose answers tick polls. Most game state is kept in static fields.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas. Levels are 16 x 10 tiles of 16 pixels; the hero walks on top of the
 * platforms (facing right) or hangs under them (facing left).
 */
class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * The values of gameState; tick and render switch on it, and setState also resets stateTimer
     * and the soft keys.
     */
    static final int STATE_MENU = 0;
    static final int STATE_HELP = 1;
    static final int STATE_SCORES = 2;
    static final int STATE_PLAY = 3;
    static final int STATE_NAME = 4;
    /** The purchase: the form is showing, or a request to the payment service is running. */
    static final int STATE_PURCHASE = 5;
    static final int STATE_PAUSED = 6;
    /** A message over the halted level, then the level in pendingLevel (game over if there is none). */
    static final int STATE_BANNER = 7;
    static final int STATE_OVER = 8;
    /** The score is on its way to the score server. */
    static final int STATE_SEND = 9;
    /** Input bits of inputMask, by game action. */
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_FIRE = 16;
    /**
     * The loop's period, so TICKS_PER_SECOND is 1000 / 50 = 20.
     */
    private static final int TICK_MS = 50;
    /** Ticks a second, and the seconds a level lasts. */
    private static final int TICKS_PER_SECOND = 1000 / TICK_MS;
    /**
     * In seconds: playTick takes one from timeLeft every 20 ticks, or every 40 while
     * countdownDivider runs.
     */
    private static final int LEVEL_TIME = 100;
    private static final int LIVES = 3;
    /**
     * 40 ticks, about two seconds, is how long a banner stays and how long the level hint shows
     * once play starts.
     */
    private static final int BANNER_TICKS = 40;
    /** Plain background tile that an opened block becomes. */
    private static final int PLAIN_TILE = 1;
    /**
     * The tile id that openBlock looks for and turns into PLAIN_TILE.
     */
    private static final int BLOCK_TILE = 16;
    /** Levels after these need the full game (unlocked[0]). */
    static final int FREE_LEVELS = 2;
    /** This game's client and game ids at the payment service, as at the score service. */
    private static final int CLIENT_ID = 2;
    private static final int GAME_ID = 20;
    /** The payment request the purchase waits for. */
    private static final int WAIT_BUY = 1;
    private static final int WAIT_SMS = 2;
    private static final int WAIT_VALIDATION = 3;
    /** The menu's entries, in order. */
    static final int MENU_NEW = 0;
    static final int MENU_CONTINUE = 1;
    static final int MENU_PRACTICE = 2;
    static final int MENU_SOUND = 3;
    static final int MENU_SCORES = 4;
    static final int MENU_HELP = 5;
    static final int MENU_EXIT = 6;
    /**
     * The entry count, used to wrap menuIndex and to build one label image per entry.
     */
    private static final int MENU_ENTRIES = 7;
    /** The level-start hints are the last texts of /en.txt. */
    private static final int HINT_COUNT = Dictionary.textId62 - Dictionary.textId38;
    /**
     * A character's index here is its value: '0' to '9' give 0 to 9 and 'A' to 'V' give 10 to 31;
     * indexOf gives -1 for any other character.
     */
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    static Dictionary text;
    /**
     * The play view in canvas coordinates: at most 256 pixels wide, centred, and starting below
     * two font lines of HUD.
     */
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int canvasWidth;
    static int canvasHeight;
    /** The floor row: balls bounce off lastRow * 16. */
    static int lastRow = 9;
    /**
     * 16 columns by 10 rows, row by row, so a tile's index is row * 16 + column.
     */
    static int[] levelTiles = new int[160];
    /**
     * A tile position for openBlock, or -1 when there is none; playTick opens it on its next step
     * and sets pendingTileX back to -1.
     */
    static int pendingTileX = -1;
    static int pendingTileY = -1;
    /**
     * renderPlay repaints the HUD strip only while one of these is set, and then clears both.
     */
    static boolean hudDirty;
    static boolean scoreDirty;
    /**
     * While positive, balls stay still (but still hurt); it drops by one each play tick.
     */
    static int freezeTimer;
    /**
     * Like a running boostTimer, lets the hero remove any ball it touches for 100 points.
     */
    static boolean absorbMode;
    /**
     * The ticks left during which the clock runs at half speed.
     */
    static int countdownDivider;
    static Font font;
    static int lastKey;
    static int cycleKey;
    static int cycleTimer;
    static int cycleIndex;
    /**
     * Bits of the keys held down, set by keyPressed and cleared by keyReleased on the UI thread,
     * read by tick on the loop thread.
     */
    static int inputMask;
    /**
     * Ticks since the last setState; tick raises it before anything else, so the first step in a
     * new state sees 1.
     */
    static int stateTimer;
    static int gameState;
    static int timeLeft;
    static int levelNumber;
    static int activePlayer;
    static boolean hasPowerupOne;
    static boolean hasPowerupTwo;
    static Stats stats;
    /**
     * Fixed pools, made once in the constructor; levels reuse them by switching entries on and off
     * instead of making new ones.
     */
    static Player[] players = new Player[2];
    static Ball[] balls = new Ball[40];
    static Particle[] particles = new Particle[5];

    /**
     * unlocked[0] turns true once the full game is paid; maxUnlocked is the highest level reached
     * and caps the level Practice offers.
     */
    boolean[] unlocked = new boolean[1];
    int maxUnlocked = 1;
    boolean practiceMode;
    /**
     * The next hint to show, moved on by each startLevel.
     */
    int hintIndex;

    private final AbsorbedRXMIDlet midlet;
    private final TileMap map;
    private final Image heroSheet;
    private final Image itemSheet;
    Command pauseCommand;
    Command resumeCommand;
    Command exitCommand;
    Command backCommand;
    Command okCommand;
    /**
     * The commands now on the canvas, kept so that setCommands can take them off before adding the
     * next set.
     */
    private Command[] commands = new Command[0];
    /** The text id a banner or the game over screen shows, and the level a banner leads to. */
    private int message;
    private int pendingLevel;
    /** The selected menu entry, the level Practice offers, and whether the entries need drawing. */
    int menuIndex;
    int practiceLevel = 1;
    private boolean menuDirty = true;
    private int hint;
    /** A text shown under the menu until the next key, or 0. */
    int notice;
    private final MidiPlayer music;
    private final PurchaseService purchase;
    PurchaseForm form;
    /**
     * Which payment request (WAIT_BUY, WAIT_SMS or WAIT_VALIDATION) is running, or 0; tick polls
     * PurchaseService.finished only while this is non-zero.
     */
    private int waiting;
    Thread loop;
    /**
     * Volatile because stopGame writes it from another thread while run reads it.
     */
    private volatile boolean running;
    /** Keys pressed since the last tick, so that a short tap is not lost. */
    private int pressedMask;

    GameScreen(AbsorbedRXMIDlet midlet) {
        // False keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // For example a 240 x 320 canvas with a 15-pixel font gives viewWidth 240, viewX 0, viewY
        // 34 and viewHeight min(160, 286) = 160; a 320-wide canvas gives viewWidth 256 and viewX
        // 32.
        viewWidth = Math.min(canvasWidth, 256);
        viewX = (canvasWidth - viewWidth) >> 1;
        viewY = (font.getHeight() << 1) + 4;
        viewHeight = Math.min(160, canvasHeight - viewY);
        map = new TileMap(AbsorbedRXMIDlet.loadImage("/t.png"), 16, 16, 16, 10);
        heroSheet = AbsorbedRXMIDlet.loadImage("/h.png");
        itemSheet = AbsorbedRXMIDlet.loadImage("/i.png");
        music = new MidiPlayer();
        // Both players and all pool entries are made here once; startLevel only resets them.
        players[0] = new Player(0, 0, map);
        players[1] = new Player(0, 0, map);
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Ball(map, 0);
        }
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle(map);
        }
        stats = new Stats();
        activePlayer = 0;
        HighScoreManager.initKeys(this);
        HighScoreManager.initScoreTable(font.getHeight() << 1, canvasHeight - 4, font.getHeight());
        // The settings are read before the payment check, so a paid status found just below is
        // written back over them with writeSettings.
        HighScoreManager.readSettings(this);
        purchase = new PurchaseService(midlet, CLIENT_ID, GAME_ID);
        purchase.initPayment();
        // A purchase the payment service already knows about unlocks the full game and is stored
        // at once.
        if (PurchaseService.paid) {
            unlocked[0] = true;
            HighScoreManager.writeSettings(this);
        }
        showMenu();
    }

    public void startGame() {
        // The commands are made from text's strings on the first call only, while pauseCommand is
        // still null; later calls only start the loop thread again.
        if (pauseCommand == null) {
            pauseCommand = new Command(text.getString(Dictionary.textId19), Command.SCREEN, 1);
            resumeCommand = new Command(text.getString(Dictionary.textId20), Command.SCREEN, 1);
            exitCommand = new Command(text.getString(Dictionary.textId8), Command.EXIT, 2);
            backCommand = new Command(text.getString(Dictionary.textId18), Command.BACK, 1);
            okCommand = new Command(text.getString(Dictionary.textId21), Command.OK, 1);
            setCommandListener(this);
            updateCommands();
        }
        // loop is null before the first start and after stopGame, so repeated calls never run two
        // loops at once.
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void stopGame() {
        // Play that stops without ending is saved, to be continued from the menu (a pause has
        // saved already).
        if (gameState == STATE_PLAY) {
            HighScoreManager.saveGame(this);
        }
        // running turns false before the join, so the loop ends after its current step.
        music.stopTrack();
        running = false;
        Thread t = loop;
        // loop is cleared before the join so that startGame can start a new thread; the join is
        // skipped when the loop thread itself calls this, as it would wait on itself forever.
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void refreshCommands() {
        // Takes every soft-key command off the canvas and detaches the listener.
        setCommands(new Command[0]);
        setCommandListener(null);
    }

    private void setCommands(Command[] next) {
        // Each command held in commands comes off before the new set goes on, so no command stays
        // from the previous state.
        for (int i = 0; i < commands.length; i++) {
            removeCommand(commands[i]);
        }
        commands = next;
        for (int i = 0; i < commands.length; i++) {
            addCommand(commands[i]);
        }
    }

    /** Shows the soft-key commands of the current state. */
    private void updateCommands() {
        if (pauseCommand == null) {
            // Before startGame has made the commands there is nothing to show.
            return;
        }
        if (gameState == STATE_PAUSED) {
            setCommands(new Command[] {resumeCommand, exitCommand});
        } else if (gameState == STATE_PLAY) {
            setCommands(new Command[] {pauseCommand, exitCommand});
        } else if (gameState == STATE_HELP || gameState == STATE_SCORES) {
            setCommands(new Command[] {backCommand});
        } else if (gameState == STATE_OVER || gameState == STATE_NAME) {
            setCommands(new Command[] {okCommand, exitCommand});
        } else {
            // Menu, banner, purchase and send screens get only Exit.
            setCommands(new Command[] {exitCommand});
        }
    }

    private void setState(int state) {
        // Every state change goes through here, so stateTimer restarts at 0, the HUD is marked for
        // a repaint and the soft keys match the new state.
        gameState = state;
        stateTimer = 0;
        hudDirty = true;
        updateCommands();
    }

    public void commandAction(Command c, Displayable d) {
        // Commands from the purchase form all go to formAction; the canvas's own are checked
        // against gameState, so a Pause or Resume that arrives late does nothing.
        if (d == form) {
            formAction(c);
        } else if (c == exitCommand) {
            midlet.exit();
        } else if (c == pauseCommand && gameState == STATE_PLAY) {
            setState(STATE_PAUSED);
            // Pausing saves the game at once, which is why stopGame saves only during play.
            HighScoreManager.saveGame(this);
        } else if (c == resumeCommand && gameState == STATE_PAUSED) {
            setState(STATE_PLAY);
        } else if (c == backCommand) {
            showMenu();
        } else if (c == okCommand) {
            confirm();
        }
    }

    /**
     * Leaves the game over screen: a high score outside practice asks for a name, any other game
     * shows the table (practice goes back to the menu). In the name entry, sends the score.
     */
    private void confirm() {
        // Read before the branches because both the high score check and the send use it.
        int score = players[activePlayer].score;
        if (gameState == STATE_OVER) {
            if (practiceMode) {
                showMenu();
            } else if (HighScoreManager.isHighScore(score)) {
                HighScoreManager.prepareInput();
                setState(STATE_NAME);
            } else {
                setState(STATE_SCORES);
            }
        } else if (gameState == STATE_NAME) {
            HighScoreManager.sendScore(score);
            setState(STATE_SEND);
        }
    }

    void showMenu() {
        // Coming back from help or the score table leaves the menu music playing instead of
        // starting it again.
        if (gameState != STATE_HELP && gameState != STATE_SCORES) {
            music.stopTrack();
            music.playBackground();
        }
        menuDirty = true;
        setState(STATE_MENU);
    }

    private void menuTick(int pressed) {
        // Any key clears a notice shown under the menu.
        if (pressed != 0) {
            notice = 0;
        }
        // Only keys pressed since the last tick count here, so each press moves once; up, down,
        // left or right on Practice, and fire are tried in that order and just one acts per tick.
        if ((pressed & KEY_UP) != 0) {
            // Adding MENU_ENTRIES - 1 rather than taking 1 keeps the value from going negative:
            // from entry 0 it becomes (0 + 6) % 7 = 6, the Exit entry.
            menuIndex = (menuIndex + MENU_ENTRIES - 1) % MENU_ENTRIES;
        } else if ((pressed & KEY_DOWN) != 0) {
            menuIndex = (menuIndex + 1) % MENU_ENTRIES;
        } else if (menuIndex == MENU_PRACTICE && (pressed & (KEY_LEFT | KEY_RIGHT)) != 0) {
            // Left wins when both are pressed; the clamp keeps the level in 1 to maxUnlocked, so
            // with maxUnlocked 3, Right at level 3 stays at 3.
            practiceLevel += (pressed & KEY_LEFT) != 0 ? -1 : 1;
            practiceLevel = Math.max(1, Math.min(practiceLevel, maxUnlocked));
            // The Practice label shows the level, so its image must be made again.
            menuDirty = true;
        } else if ((pressed & KEY_FIRE) != 0) {
            switch (menuIndex) {
                case MENU_NEW:
                    practiceMode = false;
                    newGame(1);
                    break;
                case MENU_CONTINUE:
                    continueGame();
                    break;
                case MENU_PRACTICE:
                    practiceMode = true;
                    newGame(practiceLevel);
                    break;
                case MENU_SOUND:
                    MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
                    HighScoreManager.writeSettings(this);
                    music.stopTrack();
                    music.playBackground();
                    // The Sound label changes with the setting.
                    menuDirty = true;
                    break;
                case MENU_SCORES:
                    setState(STATE_SCORES);
                    break;
                case MENU_HELP:
                    // Setting lineCount to 0 makes render count the help text's layout again on
                    // this visit.
                    HighScoreManager.scrollOffset = 0;
                    HighScoreManager.lineCount = 0;
                    setState(STATE_HELP);
                    break;
                case MENU_EXIT:
                    midlet.exit();
                    break;
            }
        }
    }

    /** Loads the saved game; loadGame leaves gameState as it is when nothing was saved. */
    private void continueGame() {
        // -1 is not a state, so it shows whether loadGame set one.
        gameState = -1;
        HighScoreManager.loadGame(this);
        if (gameState == -1) {
            gameState = STATE_MENU;
            notice = Dictionary.textId22;
            return;
        }
        // setState zeroes stateTimer, so the saved value is kept and put back; the clock's phase
        // and the hint's time on screen go on from where they were saved.
        int timer = stateTimer;
        drawLevel();
        music.stopTrack();
        music.playGameMusic();
        setState(STATE_PLAY);
        stateTimer = timer;
    }

    private void helpTick(int pressed) {
        // scrollOffset stays between 0 and lineCount - linesPerPage: with 12 lines and 8 per page
        // it stops at 4.
        if ((pressed & KEY_UP) != 0 && HighScoreManager.scrollOffset > 0) {
            HighScoreManager.scrollOffset--;
        } else if ((pressed & KEY_DOWN) != 0
                && HighScoreManager.scrollOffset + HighScoreManager.linesPerPage < HighScoreManager.lineCount) {
            HighScoreManager.scrollOffset++;
        }
    }

    public void run() {
        Graphics g = getGraphics();
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            render(g);
            flushGraphics();
            // The sleep is what is left of the 50 ms after the step; a step taking 60 ms gets no
            // sleep, so the game slows down instead of skipping steps.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One step of the game, as the loop runs it every TICK_MS. */
    void tick() {
        // keys adds the pressed bits to the held ones, so a key pressed and released between two
        // ticks still counts as held for this one step.
        int pressed = pressedMask;
        int keys = inputMask | pressed;
        pressedMask = 0;
        stateTimer++;
        if (gameState == STATE_MENU) {
            menuTick(pressed);
        } else if (gameState == STATE_HELP) {
            helpTick(pressed);
        } else if (gameState == STATE_PLAY) {
            playTick(keys, pressed);
        } else if (gameState == STATE_PURCHASE && waiting != 0 && PurchaseService.finished) {
            purchaseDone();
        } else if (gameState == STATE_BANNER && stateTimer >= BANNER_TICKS) {
            enterLevel(pendingLevel);
        } else if ((gameState == STATE_OVER || gameState == STATE_NAME) && (pressed & KEY_FIRE) != 0) {
            confirm();
        } else if (gameState == STATE_SEND && HighScoreManager.handleServerReply(players[activePlayer].score)) {
            HighScoreManager.writeSettings(this);
            setState(STATE_SCORES);
        }
    }

    private void playTick(int keys, int pressed) {
        Player hero = players[activePlayer];
        // Right wins over left and up over down when both are held, so h and v are each -1, 0 or
        // 1.
        int h = (keys & KEY_RIGHT) != 0 ? 1 : (keys & KEY_LEFT) != 0 ? -1 : 0;
        int v = (keys & KEY_UP) != 0 ? -1 : (keys & KEY_DOWN) != 0 ? 1 : 0;
        Player.updateJump(hero, h, v, true);
        // A flip through a pad starts only on a DOWN press.
        if (hero.state == 2 && (pressed & KEY_DOWN) != 0) {
            Player.updateState(hero);
        }
        // The view aims at worldX + 11 across and worldY down the middle; with viewWidth 240 and
        // worldX 100 the target x is 100 + 11 - 120 = -9.
        map.followTarget(hero.worldX + 11 - (viewWidth >> 1), hero.worldY - (viewHeight >> 1));
        if (pendingTileX >= 0) {
            openBlock(pendingTileX, pendingTileY);
            pendingTileX = -1;
        }
        // A freeze stops ball movement only; the contact check below still runs, so frozen balls
        // can hurt.
        if (freezeTimer > 0) {
            freezeTimer--;
        } else {
            for (int i = 0; i < balls.length; i++) {
                if (balls[i].active != 0) {
                    Ball.move(balls[i]);
                }
            }
        }
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (p.status != 0) {
                Particle.updateMotion(p);
                // Only status 1, an item not yet taken, can be collected; other non-zero statuses
                // are drawn by renderPlay as the "+250" text.
                if (p.status == 1 && touches(hero, p.worldX, p.worldY, 16)) {
                    Particle.applyItem(p, hero);
                }
            }
        }
        if (hero.hurt > 0) {
            hero.hurt--;
        }
        if (hero.shieldTimer > 0) {
            hero.shieldTimer--;
        }
        if (hero.boostTimer > 0) {
            hero.boostTimer--;
        }
        for (int i = 0; i < balls.length; i++) {
            Ball b = balls[i];
            if (b.active != 0 && touches(hero, b.posX, b.posY, Ball.sizes[b.kind])) {
                // A boost or absorb mode turns a touch into a kill worth 100 points, counted in
                // stats.count.
                if (hero.boostTimer > 0 || absorbMode) {
                    b.setActive(0);
                    hero.kills++;
                    hero.score += 100;
                    stats.count++;
                    scoreDirty = true;
                } else if (hero.shieldTimer == 0 && hero.hurt == 0) {
                    hero.hurt = 2 * TICKS_PER_SECOND;
                    // When that was the last life the state is now game over, and the rest of the
                    // step must not run.
                    if (loseLife(hero)) {
                        return;
                    }
                }
            }
        }
        if (countdownDivider > 0) {
            countdownDivider--;
        }
        // The clock runs at half speed while countdownDivider counts down.
        if (stateTimer % (countdownDivider > 0 ? 2 * TICKS_PER_SECOND : TICKS_PER_SECOND) == 0) {
            timeLeft--;
            hudDirty = true;
            // Running out of time costs a life and replays the same level after a banner; with no
            // life left loseLife has already ended the game.
            if (timeLeft <= 0) {
                if (!loseLife(hero)) {
                    banner(Dictionary.textId16, levelNumber);
                }
                return;
            }
        }
        // The level is cleared when Ball's four counters are all zero; the remaining seconds pay
        // 10 points each, so 37 seconds left give 370.
        if (Ball.countType0 == 0 && Ball.countType1 == 0 && Ball.countType2 == 0 && Ball.countType3 == 0) {
            hero.score += timeLeft * 10;
            // The settings are written only when a new level is reached, not when an earlier one
            // is replayed.
            if (levelNumber + 1 > maxUnlocked) {
                maxUnlocked = levelNumber + 1;
                HighScoreManager.writeSettings(this);
            }
            // The next level starts after the banner; as the state has left STATE_PLAY, this check
            // does not run again.
            banner(Dictionary.textId15, levelNumber + 1);
        }
    }

    /** Takes a life; with none left the game is over, and true is returned. */
    private boolean loseLife(Player hero) {
        hero.lives--;
        hudDirty = true;
        // Uses <= 0, so a count already at zero or below still ends the game.
        if (hero.lives <= 0) {
            gameOver(Dictionary.textId14);
            return true;
        }
        return false;
    }

    private void banner(int textId, int level) {
        message = textId;
        pendingLevel = level;
        setState(STATE_BANNER);
    }

    private void gameOver(int textId) {
        message = textId;
        // The game music stops and another track plays over the game over screen.
        music.stopTrack();
        music.playAlternate();
        setState(STATE_OVER);
    }

    void newGame(int level) {
        // The score, kills and lives start over for the active player only; enterLevel may go to
        // the purchase if the level is locked.
        Player hero = players[activePlayer];
        hero.score = 0;
        hero.kills = 0;
        hero.lives = LIVES;
        enterLevel(level);
    }

    /** Starts level n, or the purchase when it is locked; past the last level the game is won. */
    private void enterLevel(int n) {
        // Levels up to FREE_LEVELS always start; when the level file is missing, startLevel
        // returns false and the game ends with textId24.
        if (n <= FREE_LEVELS || unlocked[0]) {
            if (!startLevel(n)) {
                gameOver(Dictionary.textId24);
            }
            return;
        }
        // Kept so that a successful validation can start this level.
        pendingLevel = n;
        waiting = 0;
        setState(STATE_PURCHASE);
        // A purchase SMS already sent (or a stored purchase to check) goes straight to validation.
        if (PurchaseService.needsPurchase || !PurchaseService.hasTrialLeft) {
            showForm().showValidation(PurchaseService.userId);
        } else {
            // waiting is set before buy so that tick knows which answer to handle when the service
            // finishes.
            waiting = WAIT_BUY;
            purchase.buy();
        }
    }

    private PurchaseForm showForm() {
        // The form is made lazily and reused; it listens to its own item changes, while its
        // commands come to commandAction and from there to formAction.
        if (form == null) {
            form = new PurchaseForm();
            form.setItemStateListener(form);
            form.setCommandListener(this);
        }
        Display.getDisplay(midlet).setCurrent(form);
        return form;
    }

    private void formAction(Command c) {
        // Buy moves the form to its confirmation; Yes on form state 1 moves to the SMS option.
        if (c == PurchaseForm.buyCommand) {
            form.showConfirmation();
        } else if (c == PurchaseForm.yesCommand && form.state == 1) {
            form.showSmsOption(String.valueOf(PurchaseService.userId));
        } else if (c == PurchaseForm.yesCommand) {
            // Any other Yes sends a request: form state 3 sends the SMS purchase, every other
            // state sends a validation; the canvas comes back meanwhile and shows the waiting
            // text.
            waiting = form.state == 3 ? WAIT_SMS : WAIT_VALIDATION;
            Display.getDisplay(midlet).setCurrent(this);
            if (waiting == WAIT_SMS) {
                purchase.requestSmsPurchase();
            } else {
                purchase.requestValidation();
            }
        } else {
            // Every other form command leaves the purchase quietly.
            leavePurchase(0);
        }
    }

    /** Handles the payment service's answer to the request the purchase waited for. */
    private void purchaseDone() {
        int request = waiting;
        // waiting is cleared first, so tick does not call this again even when the state stays
        // STATE_PURCHASE while the form is showing.
        waiting = 0;
        if (request == WAIT_VALIDATION) {
            if (PurchaseService.paid) {
                unlocked[0] = true;
                HighScoreManager.writeSettings(this);
                // startLevel is called directly, so the lock check in enterLevel is not repeated.
                startLevel(pendingLevel);
            } else {
                leavePurchase(Dictionary.textId35);
            }
        } else if (PurchaseService.responseCode != 0 || (request == WAIT_BUY && PurchaseService.countryCodes == null)) {
            leavePurchase(Dictionary.textId34);
        } else if (request == WAIT_BUY) {
            // The form is made anew, with its country list, for each purchase.
            form = null;
            showForm().setCountries(PurchaseService.countryCodes);
        } else {
            // After the SMS request, the form asks for validation with the user id.
            showForm().showValidation(PurchaseService.userId);
        }
    }

    /** Back to the menu, saying why (textId), or quietly with 0. */
    private void leavePurchase(int textId) {
        // The canvas must be current again before the menu shows, as the form may still be on the
        // display.
        Display.getDisplay(midlet).setCurrent(this);
        form = null;
        showMenu();
        notice = textId;
    }

    /**
     * A block hit from below becomes a plain tile and pops an item out of its top. The hero's
     * probe spans two columns, so the block is the one under x or the one under x + 15.
     */
    private void openBlock(int x, int y) {
        // For example x 37 and y 70 give row 4 and column 2, index 66; if that tile is no block,
        // column (52 >> 4) = 3 is tried, index 67.
        int index = (y >> 4) * 16 + (x >> 4);
        if (levelTiles[index] != BLOCK_TILE) {
            index = (y >> 4) * 16 + ((x + 15) >> 4);
        }
        // When neither column holds a block, nothing opens.
        if (levelTiles[index] != BLOCK_TILE) {
            return;
        }
        int col = index & 15;
        int row = index >> 4;
        // The tile changes before a free particle is sought, so with all five particles busy the
        // block still opens but no item comes out.
        levelTiles[index] = PLAIN_TILE;
        map.drawTile(col, row, PLAIN_TILE);
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (p.status == 0) {
                // Each block always holds the same item, one of the seven kinds.
                p.kind = (col + row) % 7 + 1;
                p.worldX = col << 4;
                // The item starts one tile above the block.
                p.worldY = (row << 4) - 16;
                p.velocity = -32768;
                // The sign alternates with the column's parity.
                p.velocityFrac = (col & 1) == 0 ? 16384 : -16384;
                p.accum = 0;
                p.setStatus(1);
                return;
            }
        }
    }

    /** Whether the hero's 16-pixel body, as drawn, overlaps the square at x, y. */
    private static boolean touches(Player hero, int x, int y, int size) {
        // The hero's box starts 3 pixels right of worldX; the strict comparisons mean squares that
        // only share an edge do not touch: with hx 100 and a ball at x 116, 116 < 116 fails.
        int hx = hero.worldX + 3;
        int hy = heroTop(hero);
        return x < hx + 16 && hx < x + size && y < hy + 16 && hy < y + size;
    }

    /** The hero stands 6 pixels above worldY, or hangs from it, shifted by riseTimer while it rises. */
    private static int heroTop(Player hero) {
        // For example worldY 96 and riseTimer 4, not climbing: facing right gives 96 - 6 - 4 = 86,
        // facing left gives 96 + 4 = 100.
        int shift = hero.climbing ? 0 : hero.riseTimer;
        return hero.facingRight ? hero.worldY - 6 - shift : hero.worldY + shift;
    }

    /**
     * Reads level n from /l&lt;n&gt;.txt: ten rows of sixteen tile ids, then the hero's column and
     * row, then one line per ball (column, row, type, kind), each a digit of DIGITS. Returns false
     * when there is no such level.
     */
    boolean startLevel(int n) {
        String data = readText("/l" + n + ".txt");
        // A missing file is how the game finds there is no such level.
        if (data == null) {
            return false;
        }
        int pos = 0;
        for (int i = 0; i < levelTiles.length; i++) {
            // Spaces, line breaks and other characters below '0' are skipped before each tile.
            while (data.charAt(pos) < '0') {
                pos++;
            }
            // For example 'G' gives 16, BLOCK_TILE, and '1' gives 1, PLAIN_TILE.
            levelTiles[i] = DIGITS.indexOf(data.charAt(pos++));
        }
        // Every ball and item from the previous level is switched off before the new ones are
        // read.
        for (int i = 0; i < balls.length; i++) {
            balls[i].setActive(0);
        }
        for (int i = 0; i < particles.length; i++) {
            particles[i].setStatus(0);
        }
        int[] line = new int[4];
        int count = 0;
        Player hero = players[activePlayer];
        stats.total = 0;
        stats.count = 0;
        // nextLine returns -1 at the end of the text; the first line read after the grid is the
        // hero's.
        while ((pos = nextLine(data, pos, line)) > 0) {
            if (count == 0) {
                // The hero is placed at column * 16 and row * 16 + 6; column 3, row 7 gives 48 and
                // 118.
                Sprite.reset(hero, 2, line[0] << 4, (line[1] << 4) + 6, 0, 0);
            } else if (count <= balls.length) {
                Ball b = balls[count - 1];
                b.type = line[2];
                b.kind = line[3];
                b.posX = line[0] << 4;
                b.posY = line[1] << 4;
                b.velX = 16384;
                b.velY = 0;
                b.accel = 0;
                b.setActive(1);
                // Only types 0 to 3 count towards stats.total.
                if (b.type < 4) {
                    stats.total++;
                }
            }
            count++;
        }
        // Every level starts with the hero facing right, still, and with no hurt, shield or boost
        // running.
        hero.facingRight = true;
        hero.velocityX = 0;
        hero.subState = 0;
        hero.riseTimer = 0;
        hero.climbing = false;
        hero.hurt = 0;
        hero.shieldTimer = 0;
        hero.boostTimer = 0;
        Player.updateDrawOffset(hero);
        levelNumber = n;
        timeLeft = LEVEL_TIME;
        pendingTileX = -1;
        freezeTimer = 0;
        countdownDivider = 0;
        absorbMode = false;
        drawLevel();
        // The hints take turns across levels: after the last one hintIndex wraps to 0.
        hint = Dictionary.textId38 + hintIndex;
        hintIndex = (hintIndex + 1) % HINT_COUNT;
        music.stopTrack();
        music.playGameMusic();
        setState(STATE_PLAY);
        return true;
    }

    /** Puts the view on the hero and draws the level's tiles into the map. */
    private void drawLevel() {
        Player hero = players[activePlayer];
        // The scroll is set to 0 first, so scrollBy moves the view from the map's origin.
        map.scrollX = 0;
        map.scrollY = 0;
        map.scrollBy(hero.worldX + 11 - (viewWidth >> 1), hero.worldY - (viewHeight >> 1), levelTiles);
        map.drawAll(levelTiles);
    }

    /** Reads the digits of the next non-empty line into values; returns the position after it, or -1. */
    private static int nextLine(String data, int pos, int[] values) {
        // For example the line "3 7 0 2" fills values with 3, 7, 0, 2 and returns the position of
        // its '\n', which the next call skips.
        while (pos < data.length() && data.charAt(pos) < '0') {
            pos++;
        }
        if (pos >= data.length()) {
            return -1;
        }
        int k = 0;
        for (; pos < data.length() && data.charAt(pos) != '\n'; pos++) {
            // Characters up to a space, such as '\r', are skipped; past four values the rest of
            // the line is ignored, and a shorter line leaves the array's later values as they
            // were.
            if (data.charAt(pos) > ' ' && k < values.length) {
                values[k++] = DIGITS.indexOf(data.charAt(pos));
            }
        }
        return pos;
    }

    private static String readText(String name) {
        InputStream in = GameScreen.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) != -1) {
                // Each byte becomes one char, so the file is read one byte per character; an
                // IOException gives null, as a missing file does.
                sb.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    void render(Graphics g) {
        // The clip is reset each frame because play drawing narrows it to the view.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setFont(font);
        switch (gameState) {
            case STATE_MENU:
                renderMenu(g);
                break;
            case STATE_HELP:
                clear(g);
                centre(g, Dictionary.textId7, 4);
                int top = font.getHeight() << 1;
                StringBuffer help = new StringBuffer(text.getString(Dictionary.textId32));
                // The layout is counted once per visit, for the box's inner size.
                if (HighScoreManager.lineCount == 0) {
                    HighScoreManager.computeLineLayout(font, font.getHeight(), help,
                            canvasWidth - 16, canvasHeight - top - 12);
                }
                HighScoreManager.drawWrappedBox(g, font, font.getHeight(), help,
                        4, top, canvasWidth - 8, canvasHeight - top - 4);
                break;
            case STATE_SCORES:
                clear(g);
                centre(g, Dictionary.textId6, 4);
                HighScoreManager.drawScoreTable(g, font.getHeight() << 1, font.getHeight());
                break;
            case STATE_PLAY:
                renderPlay(g);
                // The level's hint shows for the first 40 ticks of play.
                if (stateTimer < BANNER_TICKS) {
                    centre(g, hint, viewY + (viewHeight >> 1));
                }
                break;
            case STATE_PAUSED:
                renderPlay(g);
                centre(g, Dictionary.textId13, viewY + (viewHeight >> 1));
                break;
            case STATE_BANNER:
                renderPlay(g);
                centre(g, message, viewY + (viewHeight >> 1));
                break;
            case STATE_NAME:
                clear(g);
                centre(g, Dictionary.textId17, canvasHeight / 3);
                HighScoreManager.drawNameInput(g, 0, font.getHeight());
                break;
            case STATE_PURCHASE:
                clear(g);
                centre(g, Dictionary.textId25, canvasHeight >> 1);
                break;
            case STATE_SEND:
                clear(g);
                centre(g, Dictionary.textId33, canvasHeight >> 1);
                break;
            case STATE_OVER:
                clear(g);
                centre(g, message, canvasHeight / 3);
                centre(g, text.getString(Dictionary.textId9) + " " + players[activePlayer].score, canvasHeight >> 1);
                break;
        }
    }

    private void clear(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /** The entries are text images, drawn again only when a label changes. */
    private void renderMenu(Graphics g) {
        if (menuDirty) {
            menuDirty = false;
            for (int i = 0; i < MENU_ENTRIES; i++) {
                // Entry i uses text id textId1 + i, skipping one id after the Sound entry, so
                // entries 4 to 6 use textId1 + 5 to textId1 + 7.
                StringBuffer label = new StringBuffer(text.getString(Dictionary.textId1 + i + (i > MENU_SOUND ? 1 : 0)));
                if (i == MENU_PRACTICE) {
                    label.append(' ').append(practiceLevel);
                } else if (i == MENU_SOUND && !MidiPlayer.soundEnabled) {
                    label = new StringBuffer(text.getString(Dictionary.textId5));
                }
                HighScoreManager.renderTextImage(i, font, label);
            }
        }
        clear(g);
        if (notice != 0) {
            centre(g, notice, canvasHeight - font.getHeight() - 2);
        }
        // Rows are the font height plus 6 apart, centred as a block: a 320-pixel canvas with a
        // 15-pixel font gives step 21 and y (320 - 147) >> 1 = 86.
        int step = font.getHeight() + 6;
        int y = (canvasHeight - step * MENU_ENTRIES) >> 1;
        for (int i = 0; i < MENU_ENTRIES; i++) {
            Image label = HighScoreManager.textImages[i];
            int x = (canvasWidth - label.getWidth()) >> 1;
            g.drawImage(label, x, y + i * step, Graphics.TOP | Graphics.LEFT);
            if (i == menuIndex) {
                // The selected entry gets a yellow box just around its label.
                g.setColor(0xffff00);
                g.drawRect(x - 3, y + i * step - 2, label.getWidth() + 5, label.getHeight() + 3);
            }
        }
    }

    private void renderPlay(Graphics g) {
        Player hero = players[activePlayer];
        // The HUD strip is repainted only when marked; the canvas's buffer keeps the last one
        // otherwise, and setState marks it on every state change.
        if (hudDirty || scoreDirty) {
            hudDirty = false;
            scoreDirty = false;
            g.setClip(0, 0, canvasWidth, viewY);
            g.setColor(0x303060);
            g.fillRect(0, 0, canvasWidth, viewY);
            g.setFont(font);
            int h = font.getHeight();
            hudItem(g, Dictionary.textId9, hero.score, 2, 1);
            hudItem(g, Dictionary.textId10, hero.lives, canvasWidth >> 1, 1);
            hudItem(g, Dictionary.textId11, timeLeft, 2, h + 2);
            hudItem(g, Dictionary.textId12, levelNumber, canvasWidth >> 1, h + 2);
        }
        // The tiles are drawn first, then the clip is narrowed to the view so that sprites cannot
        // spill over the HUD.
        map.paint(g, viewWidth);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (p.status != 0) {
                Particle.updateScreen(p);
                if (p.status == 1) {
                    // Kinds 1 to 7 pick the 16-pixel frame at (kind - 1) * 16 in the item sheet.
                    g.drawRegion(itemSheet, (p.kind - 1) << 4, 0, 16, 16, 0, p.screenX, p.screenY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setFont(font);
                    g.setColor(0xffff00);
                    g.drawString("+250", p.screenX, p.screenY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < balls.length; i++) {
            Ball b = balls[i];
            if (b.active != 0) {
                Ball.updateScreen(b);
                // Balls that do not count (types 4 and 5) are grey.
                g.setColor(b.type < 4 ? 0xff3030 + (b.type << 14) : 0x909090);
                g.fillArc(b.screenX, b.screenY, Ball.sizes[b.kind], Ball.sizes[b.kind], 0, 360);
            }
        }
        Player.updateHeroScreen(hero);
        // A hit hero blinks.
        if ((hero.hurt & 2) == 0) {
            // The sprite's top follows heroTop's offset from worldY, so it is drawn where touches
            // tests it.
            int y = heroTop(hero) - hero.worldY + hero.screenY;
            g.drawRegion(heroSheet, hero.drawOffset << 4, 0, 16, 16, 0, hero.screenX + 3, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void hudItem(Graphics g, int textId, int value, int x, int y) {
        // The label, a space and the value, outlined white on black.
        StringBuffer s = new StringBuffer(text.getString(textId)).append(' ').append(value);
        HighScoreManager.drawOutlinedString(g, s, x, y, Graphics.TOP | Graphics.LEFT, 0x000000, 0xffffff);
    }

    private void centre(Graphics g, int textId, int y) {
        centre(g, text.getString(textId), y);
    }

    private void centre(Graphics g, String s, int y) {
        // The clip is reset because play drawing leaves it narrowed to the view.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setFont(font);
        HighScoreManager.drawOutlinedString(g, new StringBuffer(s), canvasWidth >> 1, y,
                Graphics.TOP | Graphics.HCENTER, 0x000000, 0xffff00);
    }

    protected void keyPressed(int keyCode) {
        // The bit goes into both masks, so a tap shorter than a tick is still seen by tick.
        lastKey = keyCode;
        int bit = keyBit(keyCode);
        inputMask |= bit;
        pressedMask |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only the held mask is cleared; a pressed bit stays until tick takes it.
        inputMask &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Digit keys are ruled out before getGameAction, which may map 2, 4, 5, 6 and 8 to
        // directions and fire.
        if (keyCode >= '0' && keyCode <= '9') {
            return 0;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
        }
        return 0;
    }
}
