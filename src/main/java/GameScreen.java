import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas. Levels are 16 x 10 tiles of 16 pixels; the hero walks on top of the
 * platforms (facing right) or hangs under them (facing left).
 */
class GameScreen extends GameCanvas implements Runnable {

    static final int STATE_PLAY = 3;
    /** Input bits of inputMask, by game action. */
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_FIRE = 16;
    private static final int TICK_MS = 50;
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    static Dictionary text;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int canvasWidth;
    static int canvasHeight;
    /** The floor row: balls bounce off lastRow * 16. */
    static int lastRow = 9;
    static int[] levelTiles = new int[160];
    static int pendingTileX = -1;
    static int pendingTileY = -1;
    static boolean hudDirty;
    static boolean scoreDirty;
    static int shotCooldown;
    static boolean bulletMode;
    static int countdownDivider;
    static Font font;
    static int lastKey;
    static int cycleKey;
    static int cycleTimer;
    static int cycleIndex;
    static int inputMask;
    static int stateTimer;
    static int gameState;
    static int timeLeft;
    static int levelNumber;
    static int activePlayer;
    static boolean hasPowerupOne;
    static boolean hasPowerupTwo;
    static Stats stats;
    static Player[] players = new Player[2];
    static Ball[] bullets = new Ball[40];
    static Particle[] particles = new Particle[5];

    boolean[] unlocked = new boolean[1];
    int maxUnlocked = 1;
    boolean practiceMode;
    int hintIndex;

    private final AbsorbedRXMIDlet midlet;
    private final TileMap map;
    private final Image heroSheet;
    private Thread loop;
    private volatile boolean running;
    /** Keys pressed since the last tick, so that a short tap is not lost. */
    private int pressedMask;

    GameScreen(AbsorbedRXMIDlet midlet) {
        super(false);
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        viewWidth = Math.min(canvasWidth, 256);
        viewX = (canvasWidth - viewWidth) >> 1;
        viewY = (font.getHeight() << 1) + 4;
        viewHeight = Math.min(160, canvasHeight - viewY);
        map = new TileMap(AbsorbedRXMIDlet.loadImage("/t.png"), 16, 16, 16, 10);
        heroSheet = AbsorbedRXMIDlet.loadImage("/h.png");
        players[0] = new Player(0, 0, map);
        players[1] = new Player(0, 0, map);
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Ball(map, 0);
        }
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle(map);
        }
        stats = new Stats();
        activePlayer = 0;
        startLevel(1);
    }

    public void startGame() {
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void stopGame() {
        running = false;
        Thread t = loop;
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void refreshCommands() {
        setCommandListener(null);
    }

    public void run() {
        Graphics g = getGraphics();
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            render(g);
            flushGraphics();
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
        int keys = inputMask | pressedMask;
        pressedMask = 0;
        stateTimer++;
        if (gameState == STATE_PLAY) {
            playTick(keys);
        }
    }

    private void playTick(int keys) {
        Player hero = players[activePlayer];
        int h = (keys & KEY_RIGHT) != 0 ? 1 : (keys & KEY_LEFT) != 0 ? -1 : 0;
        int v = (keys & KEY_UP) != 0 ? -1 : (keys & KEY_DOWN) != 0 ? 1 : 0;
        Player.updateJump(hero, h, v, true);
        if (hero.state == 2) {
            Player.updateState(hero);
        }
        map.followTarget(hero.worldX + 11 - (viewWidth >> 1), hero.worldY - (viewHeight >> 1));
    }

    /**
     * Reads level n from /l&lt;n&gt;.txt: ten rows of sixteen tile ids, then the hero's column and
     * row, then one line per ball (column, row, type, kind), each a digit of DIGITS. Returns false
     * when there is no such level.
     */
    boolean startLevel(int n) {
        String data = readText("/l" + n + ".txt");
        if (data == null) {
            return false;
        }
        int pos = 0;
        for (int i = 0; i < levelTiles.length; i++) {
            while (data.charAt(pos) < '0') {
                pos++;
            }
            levelTiles[i] = DIGITS.indexOf(data.charAt(pos++));
        }
        int[] line = new int[4];
        int count = 0;
        Player hero = players[activePlayer];
        while ((pos = nextLine(data, pos, line)) > 0) {
            if (count++ == 0) {
                Sprite.reset(hero, 2, line[0] << 4, (line[1] << 4) + 6, 0, 0);
            }
        }
        hero.facingRight = true;
        hero.velocityY = 0;
        hero.subState = 0;
        hero.riseTimer = 0;
        hero.climbing = false;
        Player.updateDrawOffset(hero);
        levelNumber = n;
        pendingTileX = -1;
        map.scrollX = 0;
        map.scrollY = 0;
        map.scrollBy(hero.worldX + 11 - (viewWidth >> 1), hero.worldY - (viewHeight >> 1), levelTiles);
        map.drawAll(levelTiles);
        gameState = STATE_PLAY;
        stateTimer = 0;
        hudDirty = true;
        return true;
    }

    /** Reads the digits of the next non-empty line into values; returns the position after it, or -1. */
    private static int nextLine(String data, int pos, int[] values) {
        while (pos < data.length() && data.charAt(pos) < '0') {
            pos++;
        }
        if (pos >= data.length()) {
            return -1;
        }
        int k = 0;
        for (; pos < data.length() && data.charAt(pos) != '\n'; pos++) {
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
                sb.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    private void render(Graphics g) {
        if (gameState == STATE_PLAY) {
            renderPlay(g);
        }
    }

    private void renderPlay(Graphics g) {
        map.paint(g, viewWidth);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        Player hero = players[activePlayer];
        Player.updateHeroScreen(hero);
        int shift = hero.climbing ? 0 : hero.riseTimer;
        int y = hero.facingRight ? hero.screenY - 6 - shift : hero.screenY + shift;
        g.drawRegion(heroSheet, hero.drawOffset << 4, 0, 16, 16, 0, hero.screenX + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        inputMask |= bit;
        pressedMask |= bit;
    }

    protected void keyReleased(int keyCode) {
        inputMask &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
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
