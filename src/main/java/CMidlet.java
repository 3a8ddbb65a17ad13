import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, the program's start. It makes one GameCanvas, shows it and starts its loop; the
 * canvas does the rest, and ends the MIDlet itself through quit.
 */
public final class CMidlet extends MIDlet {
    static CMidlet instance;
    static GameCanvas canvas;

    public CMidlet() {
        instance = this;
    }

    /**
     * The first start makes the canvas and its loop. A start after a pause shows the same canvas
     * again, and its showNotify resumes the loop.
     */
    protected final void startApp() {
        // canvas is static, so only the first start creates it and the loop.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.launch();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * The canvas's hideNotify already stops the clock and the painting while the game is away.
     */
    protected final void pauseApp() {
    }

    /**
     * Stops the loop. The loop's own second quit then reaches notifyDestroyed.
     */
    protected final void destroyApp(boolean unconditional) {
        // This only sets the flag; the loop sees it and ends the MIDlet itself.
        GameCanvas.exitRequested = true;
    }
}
