/**
 * Holds the position and animation fields shared by game objects. reset puts a sprite into a state
 * at a position with a kind and a flag, starting its frame at frameOffsets[kind], and updateScreen
 * subtracts the shared level's scroll from world coordinates.
 */
class Sprite {

    public int maxX;
    public int maxY;
    public int speed;
    public int timer;
    public int state = 0;
    public int frame = 0;
    public int kind = 0;
    public int worldX;
    public int worldY;
    public int screenX;
    public int screenY;
    public int velocityX = 0;
    public int subState = 0;
    public int animTick = 4;
    public int counter = 0;
    public int flag = 0;
    public static TileMap level;

    public static final int[] frameOffsets = { 0, 0, 16, 24 };
    public static final int[] animIndex    = { 0, 2, 1, 1 };
    public static final int[] animStep     = { 0, 2, 0, 0 };
    public static final int[] animSpeeds   = { 0, 8, 8, 8 };

    Sprite(int x, int y, TileMap tm) {
        // The x and y arguments are ignored; the position stays at -1 until reset places the
        // sprite.
        worldX = -1;
        worldY = -1;
        level = tm;
    }

    public static void reset(Sprite s, int activeState, int worldX, int worldY, int kind, int flag) {
        s.state = activeState;
        setPosition(s, worldX, worldY);
        s.kind = kind;
        s.animTick = 0;
        s.counter = 0;
        // animTick was just zeroed, so kind 2 starts at frame 16; kind must be 0 to 3 to index the
        // table.
        s.frame = frameOffsets[s.kind] + s.animTick;
        s.flag = flag;
    }

    private static void setPosition(Sprite s, int worldX, int worldY) {
        s.worldX = worldX;
        s.worldY = worldY;
        updateScreen(s);
    }

    public static void updateScreen(Sprite s) {
        s.screenX = s.worldX - level.scrollX;
        s.screenY = s.worldY - level.scrollY;
    }
}
