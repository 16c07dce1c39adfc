/*
 * Runs the application lifecycle: the first start shows a splash canvas, which later calls
 * showGame to build the game screen and dictionary once and start play. Pause and resume stop and
 * restart the game only while the game screen is shown, and exit runs destroyApp before
 * notifyDestroyed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AbsorbedRXMIDlet extends MIDlet {

    private GameScreen gameScreen;
    private Dictionary dictionary;
    private boolean started = false;

    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        // Nothing is current only on the first start; a later resume shows again whatever was
        // displayed.
        if (current == null) {
            Display.getDisplay(this).setCurrent(new SplashCanvas(this));
        } else {
            if (current == gameScreen) gameScreen.startGame();
            Display.getDisplay(this).setCurrent(current);
        }
    }

    public void pauseApp() {
        if (Display.getDisplay(this).getCurrent() == gameScreen) {
            gameScreen.stopGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.refreshCommands();
            gameScreen.stopGame();
            PurchaseService.worker = null;
        }
    }

    private void shutdown() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Synchronized with the started flag so repeated showGame calls reuse one game screen and one
     * dictionary.
     */
    private synchronized void initGame() {
        if (!started) {
            gameScreen = new GameScreen(this);
            dictionary = new Dictionary(gameScreen,
                    System.getProperty("microedition.locale"),
                    System.getProperty("microedition.encoding"));
            GameScreen.text = dictionary;
            started = true;
        }
    }

    void showGame() {
        initGame();
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.startGame();
    }

    void exit() {
        shutdown();
    }

    static Image loadImage(String path) {
        // Stays null when the image cannot be read, so callers must check it, as the splash paint
        // does.
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ioe) {
        }
        return image;
    }
}
