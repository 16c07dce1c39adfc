/*
 * Holds a sprite's world position, animation and size state, and derives its screen position by
 * subtracting the scroll of the ScrollingTiles kept in the static view field. setup fills the
 * fields and places the sprite. Nothing here refreshes screenX and screenY when the view scrolls,
 * so updateScreenPosition must be called again after scrolling.
 */
package unnamed;

public class Sprite
{
    
    public Sprite(int x, int y, ScrollingTiles tiles)
    {
        kind = 0;
        frameOffset = 0;
        sizeClass = 0;
        worldX = -1;
        worldY = -1;
        velocityX = 0;
        velocityY = 0;
        frameCount = 4;
        frameTick = 0;
        flags = 0;
        // view is static, so each new Sprite replaces the scroll source used by every sprite.
        view = tiles;
    }

    public static void setup(Sprite sprite, int kind, int worldX, int worldY, int sizeClass, int flags)
    {
        sprite.kind = kind;
        setPosition(sprite, worldX, worldY);
        sprite.sizeClass = sizeClass;
        sprite.frameCount = 0;
        sprite.frameTick = 0;
        // sizeClass indexes sizeOffsets and must be 0 to 3; class 2 gives frameOffset 16 because
        // frameCount was just reset to 0.
        sprite.frameOffset = sizeOffsets[sprite.sizeClass] + sprite.frameCount;
        sprite.flags = flags;
    }

    private static void setPosition(Sprite sprite, int worldX, int worldY)
    {
        sprite.worldX = worldX;
        sprite.worldY = worldY;
        updateScreenPosition(sprite);
    }

    public static void updateScreenPosition(Sprite sprite)
    {
        // worldX 100 with scrollX 40 gives screenX 60.
        sprite.screenX = sprite.worldX - view.scrollX;
        sprite.screenY = sprite.worldY - view.scrollY;
    }

    public int kind;
    public int frameOffset;
    public int sizeClass;
    public int worldX;
    public int worldY;
    public int screenX;
    public int screenY;
    public int velocityX;
    public int velocityY;
    public int frameCount;
    public int frameTick;
    public int flags;
    public static ScrollingTiles view;
    public static final int sizeOffsets[] = {
        0, 0, 16, 24
    };
    public static final int shiftX[] = {
        0, 2, 1, 1
    };
    public static final int shiftY[] = {
        0, 2, 0, 0
    };
    public static final int stepSize[] = {
        0, 8, 8, 8
    };
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
}
