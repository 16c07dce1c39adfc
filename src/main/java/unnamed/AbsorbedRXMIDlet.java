/*
 * Runs the application lifecycle: the constructor registers the MIDlet with DisplayManager, and
 * showGame lazily builds the game canvas and its string table, shows the canvas and resumes it.
 * toggleScreen restores the current displayable or opens a MenuScreen, while pauseApp and
 * destroyApp pause or release the canvas. Clearing initialized makes the next showGame build a
 * fresh canvas and table.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.DisplayManager;

public class AbsorbedRXMIDlet extends MIDlet
{

    public AbsorbedRXMIDlet()
    {
        initialized = false;
        started = false;
        DisplayManager.midlet = this;
    }

    public void clearInitialized()
    {
        initialized = false;
    }

    public void toggleScreen()
    {
        // Only the first call clears initialized, so the following showGame builds a new canvas
        // and string table.
        if(!started)
        {
            started = true;
            clearInitialized();
        }
        Displayable displayable = DisplayManager.getCurrent(Display.getDisplay(this));
        if(displayable == null)
            DisplayManager.setCurrent(Display.getDisplay(this), new MenuScreen(this));
        else
        {
            // The game canvas is resumed before being shown again, undoing the pause that pauseApp
            // applies when it is current.
            if(displayable == gameCanvas)
                gameCanvas.resume();
            DisplayManager.setCurrent(Display.getDisplay(this), displayable);
        }
    }

    public void pauseApp()
    {
        if(DisplayManager.getCurrent(Display.getDisplay(this)) == gameCanvas)
            gameCanvas.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        if(gameCanvas != null)
        {
            gameCanvas.release();
            gameCanvas.pause();
            PaymentManager.worker = null;
        }
        DisplayManager.exit(4);
    }

    private void terminate()
    {
        destroyApp(false);
        DisplayManager.exit(4);
    }

    /**
     * The synchronized guard on initialized stops repeated or concurrent calls from building a
     * second canvas; the canvas comes first because the string table asks it for key names.
     */
    private synchronized void init()
    {
        if(initialized)
            return;
        gameCanvas = new GameCanvas(this);
        textTable = new StringTable(gameCanvas, System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
        gameCanvas.textTable = textTable;
        initialized = true;
    }

    public void showGame()
    {
        init();
        DisplayManager.setCurrent(Display.getDisplay(this), gameCanvas);
        gameCanvas.resume();
    }

    public void quit()
    {
        terminate();
    }

    public static Image loadImage(String path)
    {
        // Returns null when the resource cannot be read, so callers must check the result.
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch(IOException ioexception) { }
        return image;
    }

    public void startApp()
    {
        DisplayManager.paymentManager.start();
    }

    private StringTable textTable;
    private GameCanvas gameCanvas;
    private boolean initialized;
    private boolean started;
}
