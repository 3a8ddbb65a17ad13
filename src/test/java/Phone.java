import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game as PhoneRunner started it: the loop's painting is held still so a test draws the
 * frames itself, one paint per frame, and presses keys by their Motorola codes.
 */
public final class Phone {
    /**
     * Motorola key codes. Digit keys are pressed as their characters.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static GameCanvas canvas;
    static Graphics screen;

    /**
     * Boots to the main menu with the sound on.
     */
    public static void boot() throws Exception {
        // Waits until CMidlet has built its canvas and left screen state 1, giving up after 200 ×
        // 50 ms (ten seconds).
        for (int wait = 0; CMidlet.canvas == null || GameCanvas.screenState == 1; ++wait) {
            if (wait > 200) {
                throw new AssertionError("the MIDlet did not start");
            }

            Thread.sleep(50);
        }

        canvas = CMidlet.canvas;
        // From here on the loop paints nothing. The sleep lets a paint already under way finish
        // before the test's own paints start.
        GameCanvas.paused = true;
        Thread.sleep(200);
        // An offscreen 128 × 128 target, so the paints show nowhere.
        screen = Image.createImage(128, 128).getGraphics();
        // 95 frames pass the boot screens, then Soft Right and Fire reach the main menu with the
        // sound on.
        frames(95);
        press(SOFT_RIGHT);
        frames(1);
        press(FIRE);
    }

    /**
     * From anywhere to a new game on level 0 in the given mode, past the intro.
     */
    static void newGame(int mode) {
        // Forcing screen 7 lets this start from any screen. The frame lets the menu settle before
        // Fire is pressed.
        GameCanvas.clearLayers();
        GameCanvas.setScreen(7);
        frames(1);
        press(FIRE);
        if (mode == 1) {
            // On the mode screen, Down picks mode 1.
            press(DOWN);
        }

        press(FIRE);
        load();
        // 25 frames run out the intro (15) and return to play (10).
        frames(25);
    }

    /**
     * Frames until the level loader (9) is done.
     */
    static void load() {
        while (GameCanvas.screenState == 9) {
            frames(1);
        }
    }

    /**
     * Two levels unlocked and level 1 saved: Continue from the main menu opens the level list.
     */
    static void openLevelList() {
        GameCanvas.unlockedLevels = 2;
        GameCanvas.savedLevel = 1;
        GameCanvas.setScreen(7);
        frames(1);
        choose(1);
    }

    /**
     * Plays the chosen level from the list in mode 0 until its results (19).
     */
    static void playToResults() {
        press(FIRE);
        press(FIRE);
        load();
        for (int frame = 0; frame < 600 && GameCanvas.screenState != 19; ++frame) {
            frames(1);
        }
    }

    /**
     * Puts the player at a place on the map, as the start of a walk.
     */
    static void place(int x, int y) {
        // Positions are 8.8 fixed point, so map pixel 150 becomes 150 << 8 = 38400. Three frames
        // let the game react to the new place.
        GameCanvas.player.x = x << 8;
        GameCanvas.player.y = y << 8;
        frames(3);
    }

    static void frames(int count) {
        for (int idx = 0; idx < count; ++idx) {
            canvas.paint(screen);
        }
    }

    /**
     * A press and release between two frames: the next frame sees the key go down.
     */
    static void press(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(2);
    }

    static void hold(int code, int count) {
        canvas.keyPressed(code);
        frames(count);
        canvas.keyReleased(code);
        frames(1);
    }

    /**
     * Moves the main menu's cursor to the item with that id and selects it.
     */
    static void choose(int item) {
        // This must pick the same list the game shows, and the item has to be in it, or Down is
        // pressed forever.
        int[] items = GameCanvas.unlockedLevels > 1 || GameCanvas.mainMenuAltToggle ? GameCanvas.allMenuItems : GameCanvas.reducedMenuItems;
        while (items[GameCanvas.menuSelection] != item) {
            press(DOWN);
        }

        press(FIRE);
    }
}
