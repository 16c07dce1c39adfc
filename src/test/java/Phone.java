import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, headless, as the phone would, and hands out its screens. */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    static MIDlet midlet;

    /** Starts the suite (file record stores under the given folder) and returns what it shows after the splash. */
    static GameScreen start(String rmsHome) throws Exception {
        System.setProperty("user.home", rmsHome);
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AbsorbedRXMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        GameScreen screen = (GameScreen) waitFor(GameScreen.class);
        // The tests drive the loop themselves, one tick at a time, once showGame has started it.
        while (screen.loop == null) {
            Thread.sleep(10);
        }
        screen.stopGame();
        return screen;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    static void ticks(GameScreen screen, int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
        }
    }

    static void press(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        screen.tick();
    }

    /** Moves the menu's selection to the entry and chooses it. */
    static void choose(GameScreen screen, int entry) {
        while (screen.menuIndex != entry) {
            press(screen, DOWN);
        }
        press(screen, SELECT);
    }

    /** Holds the key for n ticks. */
    static void hold(GameScreen screen, int keyCode, int n) {
        screen.keyPressed(keyCode);
        ticks(screen, n);
        screen.keyReleased(keyCode);
    }
}
