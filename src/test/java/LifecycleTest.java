/*
 * Checks the game loop's own thread. Hiding the canvas stops frames from being counted and showing
 * it starts them again, and a Yes on the exit prompt answered while hidden ends the MIDlet once
 * the canvas is shown. Both tests sleep real time instead of calling Phone.frames, so any frame
 * counted comes from the loop itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The loop's own thread, which the other tests hold still.
 */
@RunWith(PhoneRunner.class)
public class LifecycleTest {
    @Test
    public void hidingAndShowingKeepsTheLoopGoing() throws Exception {
        Phone.canvas.hideNotify();
        // The count taken right after hiding must not change during the 400 ms sleep.
        int hidden = GameCanvas.frameCount;
        Thread.sleep(400);
        assertEquals(hidden, GameCanvas.frameCount);
        Phone.canvas.showNotify();
        Thread.sleep(800);
        // More than three new frames in 800 ms show that the loop resumed.
        assertTrue(GameCanvas.frameCount > hidden + 3);
    }

    @Test
    public void yesOnTheExitPromptEndsTheMidlet() throws Exception {
        Phone.canvas.hideNotify();
        Thread.sleep(200);
        // Item 6 is Exit, and SOFT_RIGHT answers Yes on its prompt.
        Phone.choose(6);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.exitRequested);
        Phone.canvas.showNotify();
        // Polls up to 40 times at 50 ms, about two seconds, for the host to replace the current
        // MIDlet.
        for (int wait = 0; wait < 40 && org.microemu.MIDletBridge.getCurrentMIDlet() == CMidlet.instance; ++wait) {
            Thread.sleep(50);
        }

        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != CMidlet.instance);
    }
}
