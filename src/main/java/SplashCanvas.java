/*
 * Shows a full-screen white splash with a red border and a centered logo, then opens the game
 * once: a background thread waits 500 ms, a key press can come sooner, and both go through
 * finishSplash.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements Runnable {

    private final AbsorbedRXMIDlet midlet;
    private Image logo;
    private volatile boolean started = false;

    SplashCanvas(AbsorbedRXMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        logo = AbsorbedRXMIDlet.loadImage("/p.png");
        new Thread(this).start();
    }

    public void run() {
        synchronized (this) {
            try {
                // Acts as a 500 ms delay; an interrupt only ends it early.
                wait(500L);
            } catch (InterruptedException e) {
            }
        }
        finishSplash();
    }

    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFF0000);
        g.drawRect(1, 1, width - 2, height - 2);
        if (logo != null) {
            g.drawImage(logo, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
            // Dropped after the first paint, so later repaints show only the background and
            // border.
            logo = null;
        }
    }

    public void keyPressed(int keyCode) {
        finishSplash();
    }

    /**
     * Synchronized with the started flag so the timer and a key press cannot both call showGame.
     */
    private synchronized void finishSplash() {
        if (!started) {
            started = true;
            midlet.showGame();
        }
    }
}
