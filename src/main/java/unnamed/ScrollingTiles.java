/*
 * Scrolls a tile map through an off-screen image one screen plus a tile wide, used as a horizontal
 * ring: map column c is kept in buffer column c modulo visibleColumns. moveScroll advances scrollX
 * and scrollY and clamps them to the map. When the view crosses into a new tile column,
 * refillColumn redraws just that column through drawTile. paint then blits the buffer at the
 * wrapped offset, drawing it twice when the visible span runs past the buffer's right edge.
 * Placement shifts by 4, so it assumes 16-pixel tiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingTiles
{

    public ScrollingTiles(Image image, int tileWidth, int tileHeight, int columns, int rows)
    {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        scrollX = 0;
        scrollY = 0;
        this.columns = columns;
        this.rows = rows;
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        tileSheet = image;
        // The extra 16 pixels hold a partly scrolled column; with a 176-pixel screen the buffer is
        // 192 wide and visibleColumns is 12.
        buffer = Image.createImage(GameCanvas.screenWidth + 16, 160);
        bufferGraphics = buffer.getGraphics();
        bufferWidth = buffer.getWidth();
        bufferHeight = buffer.getHeight();
        visibleColumns = bufferWidth / tileWidth;
        visibleRows = bufferHeight / tileHeight;
    }

    public void drawTiles(int tiles[])
    {
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
                drawTile(col, row, tiles[row * columns + col]);

        }

    }

    public void drawTile(int col, int row, int tileId)
    {
        // Id 0 marks an empty cell and draws nothing; ids from 1 pick sheet tile id - 1.
        tileId--;
        if(tileId < 0)
        {
            return;
        } else
        {
            int firstColumn = scrollX >> 4;
            int endColumn = firstColumn + visibleColumns;
            // With scrollX 40 and 12 visible columns only map columns 2 to 13 are drawn, and
            // column 13 lands in buffer column 1.
            if(col >= firstColumn && col < endColumn)
            {
                // wrap the column into the buffer
                while(col >= visibleColumns)
                    col -= visibleColumns;
                bufferGraphics.setClip(col << 4, row << 4, 16, 16);
                // Shifting the sheet left by tileId*16 lets the 16x16 clip show that tile of a
                // horizontal strip.
                bufferGraphics.drawImage(tileSheet, (col << 4) - (tileId << 4), row << 4, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    public void paint(Graphics g, int width)
    {
        int pixelOffset = scrollX;
        int height = GameCanvas.viewY + GameCanvas.viewHeight;
        if(height > GameCanvas.screenHeight)
            height = GameCanvas.screenHeight - GameCanvas.viewY;
        else
            height = GameCanvas.viewHeight;
        // Reduces scrollX modulo bufferWidth: with width 192 and scrollX 250 the offset is 58, so
        // the first draw covers 134 pixels and, on a 176-pixel screen, the second draw fills the
        // last 42 from the buffer start.
        for(; pixelOffset >= bufferWidth; pixelOffset -= bufferWidth) { }
        g.setClip(GameCanvas.viewX, GameCanvas.viewY, width, height);
        g.drawImage(buffer, GameCanvas.viewX - pixelOffset, GameCanvas.viewY - scrollY, Graphics.TOP | Graphics.LEFT);
        if(bufferWidth - pixelOffset < GameCanvas.screenWidth)
        {
            g.setClip(GameCanvas.viewX + (bufferWidth - pixelOffset), GameCanvas.viewY, GameCanvas.screenWidth - (bufferWidth - pixelOffset), height);
            g.drawImage(buffer, GameCanvas.viewX + (bufferWidth - pixelOffset), GameCanvas.viewY - scrollY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void update()
    {
    }

    /**
     * Moves an eighth of the way toward (targetX, targetY), at least 1 and at most 6 pixels per
     * axis. From 0 toward 100 the step is 6; toward 5 it is 1.
     */
    public void scrollBy(int targetX, int targetY)
    {
        int deltaX = targetX - scrollX;
        int deltaY = targetY - scrollY;
        int velX = deltaX / 8;
        int velY = deltaY / 8;
        if(deltaX < 0 && velX == 0)
            velX = -1;
        if(deltaX > 0 && velX == 0)
            velX = 1;
        if(deltaY < 0 && velY == 0)
            velY = -1;
        if(deltaY > 0 && velY == 0)
            velY = 1;
        if(velX < -6)
            velX = -6;
        if(velX > 6)
            velX = 6;
        if(velY < -6)
            velY = -6;
        if(velY > 6)
            velY = 6;
        // GameCanvas.scrollStep is the array used as the map when a column is refilled.
        moveScroll(velX, velY, GameCanvas.scrollStep);
    }

    /**
     * fracX leaves 0..15 when the move crosses a tile edge; only then may a new column be drawn.
     */
    public void moveScroll(int velX, int velY, int levelMap[])
    {
        int fracX = scrollX & 0xf;
        int fracY = scrollY & 0xf;
        fracX += velX;
        fracY += velY;
        int oldScrollX = scrollX;
        int oldScrollY = scrollY;
        boolean needScroll = false;
        scrollX += velX;
        scrollY += velY;
        // A negative fracX also has bits in 0xf0, so moving left by 1 from scrollX 32 counts as a
        // crossing just as moving right by 3 from 30 does.
        if((fracX & 0xf0) != 0)
            if(scrollX < 0)
                scrollX = 0;
            else
                needScroll = true;
        if((fracY & 0xf0) != 0 && scrollY < 0)
            scrollY = 0;
        // scrollX stays below pixelWidth - screenWidth and is pinned to 0 when the whole map fits
        // on screen; scrollY has the matching bottom limit using viewHeight.
        if(GameCanvas.screenWidth >= pixelWidth)
            scrollX = 0;
        else
        if(scrollX >= pixelWidth - GameCanvas.screenWidth)
            scrollX = (pixelWidth - GameCanvas.screenWidth) - 1;
        if(scrollY >= pixelHeight - GameCanvas.viewHeight)
            scrollY = (pixelHeight - GameCanvas.viewHeight) - 1;
        // The column is redrawn only if scrollX still differs after clamping; vertical movement
        // never redraws the buffer.
        if(needScroll && oldScrollX != scrollX)
            refillColumn(scrollX > oldScrollX, levelMap);
    }

    /**
     * Draws the column that just came into view: the rightmost buffer column when moving right,
     * else the leftmost. tileIndex walks the map one row at a time.
     */
    public void refillColumn(boolean right, int levelMap[])
    {
        // Masking rounds down to a tile edge; moving right from scrollX 40 gives pixelX 208, col
        // 13 and tileIndex 11 + 2 = 13 for row 0, which drawTile wraps to buffer column 1.
        int pixelX = scrollX & 0xfff0;
        if(right)
            pixelX += bufferWidth - 16;
        int tileIndex = right ? visibleColumns - 1 : 0;
        tileIndex += scrollX >> 4;
        int col = pixelX >> 4;
        for(int row = 0; row < visibleRows; row++)
        {
            drawTile(col, row, levelMap[tileIndex]);
            tileIndex += columns;
        }

    }

    public int columns;
    public int rows;
    public int pixelWidth;
    public int pixelHeight;
    public int visibleColumns;
    public int visibleRows;
    public int bufferWidth;
    public int bufferHeight;
    private int tileWidth;
    private int tileHeight;
    public int scrollX;
    public int scrollY;
    public Image tileSheet;
    public Image buffer;
    private Graphics bufferGraphics;
}
