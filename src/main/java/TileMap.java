/*
 * Draws a scrolling tile level through an off-screen image that holds a window of 16-pixel tiles a
 * little wider than the view, used as a ring across columns. drawAll and loadColumn paint tiles
 * into it with drawTile, scrollBy and followTarget move the scroll and pull in the column that
 * enters, and paint copies the ring onto the screen. scrollX must be updated before a column is
 * loaded, since drawTile only draws columns inside the current window.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileMap {

    /**
     * Columns in a whole level row; also the row stride of every tile array passed in.
     */
    public int viewCols;
    public int viewRows;
    /**
     * Level size in pixels.
     */
    public int totalWidth;
    public int totalHeight;
    private int tileWidth;
    private int tileHeight;
    public int bufferCols;
    public int bufferRows;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Level pixel at the view's left edge.
     */
    public int scrollX;
    public int scrollY;
    public Image tileSheet;
    public Image buffer;
    private Graphics bufferGraphics;

    TileMap(Image tileSheet, int tileWidth, int tileHeight, int viewCols, int viewRows) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.scrollX = 0;
        this.scrollY = 0;
        this.viewCols = viewCols;
        this.viewRows = viewRows;
        this.totalWidth = viewCols * tileWidth;
        this.totalHeight = viewRows * tileHeight;
        this.tileSheet = tileSheet;
        // Sixteen pixels wider than the view so a partly scrolled column still fits.
        this.buffer = Image.createImage(GameScreen.viewWidth + 16, 160);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferWidth = this.buffer.getWidth();
        this.bufferHeight = this.buffer.getHeight();
        this.bufferCols = this.bufferWidth / this.tileWidth;
        this.bufferRows = this.bufferHeight / this.tileHeight;

    }

    public void drawAll(int[] tiles) {
        for (int row = 0; row < viewRows; row++) {
            for (int col = 0; col < viewCols; col++) {
                drawTile(col, row, tiles[row * viewCols + col]);
            }
        }
    }

    /**
     * Id 0 is empty and draws nothing, leaving the buffer's old pixels; id n uses the sheet's
     * 16-pixel frame n - 1.
     */
    public void drawTile(int col, int row, int tileId) {
        tileId--;
        if (tileId < 0) {
            return;
        }
        // Only columns inside the buffered window are drawn, wrapped into a slot: with bufferCols
        // 12, level column 13 lands in slot 1.
        if (col >= scrollX >> 4 && col < (scrollX >> 4) + bufferCols) {
            while (col >= bufferCols) {
                col -= bufferCols;
            }
            bufferGraphics.setClip(col << 4, row << 4, 16, 16);
            // The sheet is shifted left so that only the wanted frame falls inside the clip.
            bufferGraphics.drawImage(tileSheet, (col << 4) - (tileId << 4), row << 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The buffer is drawn shifted so the ring slot of scrollX meets the view's left edge. With a
     * 192-pixel buffer, scrollX 300 gives offset 108, which leaves only 84 pixels to the buffer's
     * end.
     */
    public void paint(Graphics g, int width) {
        int pixelOffset = scrollX;
        // Height is cut where the view would pass the canvas bottom.
        int height = GameScreen.viewY + GameScreen.viewHeight > GameScreen.canvasHeight
                ? GameScreen.canvasHeight - GameScreen.viewY : GameScreen.viewHeight;
        while (pixelOffset >= bufferWidth) {
            pixelOffset -= bufferWidth;
        }
        g.setClip(GameScreen.viewX, GameScreen.viewY, width, height);
        g.drawImage(buffer, GameScreen.viewX - pixelOffset, GameScreen.viewY - scrollY, Graphics.TOP | Graphics.LEFT);
        // When the part after the offset is narrower than the view, a second copy starting at
        // buffer column 0 fills the rest: 176 - 84 = 92 pixels in the example above.
        if (bufferWidth - pixelOffset < GameScreen.viewWidth) {
            g.setClip(GameScreen.viewX + bufferWidth - pixelOffset, GameScreen.viewY, GameScreen.viewWidth - (bufferWidth - pixelOffset), height);
            g.drawImage(buffer, GameScreen.viewX + bufferWidth - pixelOffset, GameScreen.viewY - scrollY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Moves the buffer up one tile and redraws its bottom row from the same level row each time.
     */
    public void scrollRow() {
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, bufferWidth, bufferHeight);
        g.copyArea(0, 16, bufferWidth, bufferHeight - 16, 0, 0, Graphics.TOP | Graphics.LEFT);
        int row = bufferRows - 1;
        for (int col = 0; col < bufferCols; col++) {
            drawTile(col, row, GameScreen.levelTiles[row * viewCols + col]);
        }
    }

    /**
     * Eases toward the target by an eighth of the gap, at least 1 and at most 6 pixels: a gap of
     * 100 moves 6, a gap of 5 moves 1, a gap of -20 moves -2.
     */
    public void followTarget(int targetX, int targetY) {
        int deltaX = targetX - scrollX;
        int deltaY = targetY - scrollY;
        int velX = deltaX / 8;
        int velY = deltaY / 8;
        if (deltaX < 0 && velX == 0) {
            velX = -1;
        }
        if (deltaX > 0 && velX == 0) {
            velX = 1;
        }
        if (deltaY < 0 && velY == 0) {
            velY = -1;
        }
        if (deltaY > 0 && velY == 0) {
            velY = 1;
        }
        if (velX < -6) {
            velX = -6;
        }
        if (velX > 6) {
            velX = 6;
        }
        if (velY < -6) {
            velY = -6;
        }
        if (velY > 6) {
            velY = 6;
        }
        scrollBy(velX, velY, GameScreen.levelTiles);
    }

    public void scrollBy(int velX, int velY, int[] levelMap) {
        // Pixel within the current tile after the step; any bit in 240 means the step left the
        // tile, since values below 0 or above 15 set one.
        int fracX = (scrollX & 15) + velX;
        int fracY = (scrollY & 15) + velY;
        boolean needScroll = false;
        int oldScrollX = scrollX;
        int oldScrollY = scrollY;
        scrollX += velX;
        scrollY += velY;
        // Steps under 16 pixels, which followTarget's cap keeps, bring in at most one new column
        // per call.
        if ((fracX & 240) != 0) {
            if (scrollX < 0) {
                scrollX = 0;
            } else {
                needScroll = true;
            }
        }
        if ((fracY & 240) != 0 && scrollY < 0) {
            scrollY = 0;
        }
        // Scrolling is clamped one pixel short of the level's right and bottom ends, or held at 0
        // when the level is no wider than the view.
        if (GameScreen.viewWidth >= totalWidth) {
            scrollX = 0;
        } else if (scrollX >= totalWidth - GameScreen.viewWidth) {
            scrollX = totalWidth - GameScreen.viewWidth - 1;
        }
        if (scrollY >= totalHeight - GameScreen.viewHeight) {
            scrollY = totalHeight - GameScreen.viewHeight - 1;
        }
        // A column is loaded only when a tile edge was crossed and the clamps left the scroll
        // moved.
        if (needScroll && oldScrollX != scrollX) {
            loadColumn(scrollX > oldScrollX, levelMap);
        }
    }

    public void loadColumn(boolean right, int[] levelMap) {
        // Moving right loads the level column that becomes the window's rightmost, (scrollX >> 4)
        // + bufferCols - 1; moving left loads the one at scrollX >> 4.
        int pixelX = right ? (scrollX & 0xFFF0) + bufferWidth - 16 : scrollX & 0xFFF0;
        int tileIndex = right ? (scrollX >> 4) + (bufferCols - 1) : scrollX >> 4;
        int col = pixelX >> 4;
        for (int row = 0; row < bufferRows; row++) {
            drawTile(col, row, levelMap[tileIndex]);
            // Steps one level row down.
            tileIndex += viewCols;
        }
    }

}
