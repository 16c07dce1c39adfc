package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a tile map into an off-screen buffer one screen plus 16 pixels wide. The buffer is used as
 * a horizontal ring: new columns overwrite the ones scrolled out.
 */
public class ScrollingTiles
{

    public ScrollingTiles(Image image, int i, int j, int k, int l)
    {
        tileWidth = i;
        tileHeight = j;
        scrollX = 0;
        scrollY = 0;
        columns = k;
        rows = l;
        pixelWidth = k * i;
        pixelHeight = l * j;
        tileSheet = image;
        // The extra 16 pixels give one spare column to draw into before scrolling shows it.
        buffer = Image.createImage(GameCanvas.screenWidth + 16, 160);
        bufferGraphics = buffer.getGraphics();
        bufferWidth = buffer.getWidth();
        bufferHeight = buffer.getHeight();
        visibleColumns = bufferWidth / tileWidth;
        visibleRows = bufferHeight / tileHeight;
    }

    public void drawTiles(int ai[])
    {
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < columns; j++)
                drawTile(j, i, ai[i * columns + j]);

        }

    }

    /**
     * The tile value is 1-based; 0 means empty and draws nothing. Only columns inside the current
     * buffer window are drawn. Tiles are placed in 16-pixel steps whatever the tile size.
     */
    public void drawTile(int i, int j, int k)
    {
        k--;
        if(k < 0)
        {
            return;
        } else
        {
            int l = scrollX >> 4;
            int i1 = l + visibleColumns;
            if(i >= l && i < i1)
            {
                // wrap the column into the buffer
                while(i >= visibleColumns)
                    i -= visibleColumns;
                bufferGraphics.setClip(i << 4, j << 4, 16, 16);
                // Shifting the sheet left by k*16 lets the 16x16 clip show the k-th tile of a
                // horizontal strip. 20 is TOP|LEFT.
                bufferGraphics.drawImage(tileSheet, (i << 4) - (k << 4), j << 4, 20);
            }
            return;
        }
    }

    /**
     * The loop reduces scrollX to its offset in the buffer. When the buffer's right part is
     * narrower than the screen, its start is drawn again after it. With width 192 and scrollX 100,
     * a second copy starts at viewX+92.
     */
    public void paint(Graphics g, int i)
    {
        int j = scrollX;
        int k = GameCanvas.viewY + GameCanvas.viewHeight;
        if(k > GameCanvas.screenHeight)
            k = GameCanvas.screenHeight - GameCanvas.viewY;
        else
            k = GameCanvas.viewHeight;
        for(; j >= bufferWidth; j -= bufferWidth) { }
        g.setClip(GameCanvas.viewX, GameCanvas.viewY, i, k);
        g.drawImage(buffer, GameCanvas.viewX - j, GameCanvas.viewY - scrollY, 20);
        if(bufferWidth - j < GameCanvas.screenWidth)
        {
            g.setClip(GameCanvas.viewX + (bufferWidth - j), GameCanvas.viewY, GameCanvas.screenWidth - (bufferWidth - j), k);
            g.drawImage(buffer, GameCanvas.viewX + (bufferWidth - j), GameCanvas.viewY - scrollY, 20);
        }
    }

    public void update()
    {
    }

    /**
     * Moves an eighth of the way toward (i, j), at least 1 and at most 6 pixels per axis. From 0
     * toward 100 the step is 6; toward 5 it is 1.
     */
    public void scrollBy(int i, int j)
    {
        int k = i - scrollX;
        int l = j - scrollY;
        int i1 = k / 8;
        int j1 = l / 8;
        if(k < 0 && i1 == 0)
            i1 = -1;
        if(k > 0 && i1 == 0)
            i1 = 1;
        if(l < 0 && j1 == 0)
            j1 = -1;
        if(l > 0 && j1 == 0)
            j1 = 1;
        if(i1 < -6)
            i1 = -6;
        if(i1 > 6)
            i1 = 6;
        if(j1 < -6)
            j1 = -6;
        if(j1 > 6)
            j1 = 6;
        moveScroll(i1, j1, GameCanvas.scrollStep);
    }

    /**
     * k leaves 0..15 when the move crosses a tile edge; only then may a new column be drawn.
     */
    public void moveScroll(int i, int j, int ai[])
    {
        int k = scrollX & 0xf;
        int l = scrollY & 0xf;
        k += i;
        l += j;
        int i1 = scrollX;
        int j1 = scrollY;
        boolean flag = false;
        scrollX += i;
        scrollY += j;
        if((k & 0xf0) != 0)
            if(scrollX < 0)
                scrollX = 0;
            else
                flag = true;
        if((l & 0xf0) != 0 && scrollY < 0)
            scrollY = 0;
        if(GameCanvas.screenWidth >= pixelWidth)
            scrollX = 0;
        else
        if(scrollX >= pixelWidth - GameCanvas.screenWidth)
            scrollX = (pixelWidth - GameCanvas.screenWidth) - 1;
        if(scrollY >= pixelHeight - GameCanvas.viewHeight)
            scrollY = (pixelHeight - GameCanvas.viewHeight) - 1;
        if(flag && i1 != scrollX)
            refillColumn(scrollX > i1, ai);
    }

    /**
     * Draws the column that just came into view: the rightmost buffer column when moving right,
     * else the leftmost. k walks the map one row at a time.
     */
    public void refillColumn(boolean flag, int ai[])
    {
        int i = scrollX & 0xfff0;
        if(flag)
            i += bufferWidth - 16;
        int k = flag ? visibleColumns - 1 : 0;
        k += scrollX >> 4;
        int l = i >> 4;
        for(int i1 = 0; i1 < visibleRows; i1++)
        {
            drawTile(l, i1, ai[k]);
            k += columns;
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
