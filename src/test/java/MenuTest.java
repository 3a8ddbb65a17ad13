/*
 * Drives the menus by key presses through Phone, starting from the main menu (state 7) that boot
 * leaves. All tests share one booted game, so most of them go back to the main menu with SOFT_LEFT
 * and restore any cursor or toggle they changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Boot and the menus, played by keys from the main menu.
 */
@RunWith(PhoneRunner.class)
public class MenuTest {
    @Test
    public void bootLoadsAndReachesTheMainMenuWithSoundOn() {
        // Phone.boot has already pressed past the opening screens, so the game sits on state 7
        // with both sounds on.
        assertEquals(7, GameCanvas.screenState);
        assertTrue(GameCanvas.musicOn && GameCanvas.sfxOn);
        assertEquals(3, GameCanvas.levelCount);
        assertEquals("Select", GameCanvas.strings[20]);
        // indexOf > 0 requires the marker after the first character, not merely somewhere in the
        // string.
        assertTrue(GameCanvas.strings[31].indexOf("|VERSION 1.0.0|") > 0);
    }

    @Test
    public void cursorWrapsBothWays() {
        // From item 0, UP must wrap to the last entry of reducedMenuItems, and DOWN must wrap back
        // to 0.
        GameCanvas.menuSelection = 0;
        Phone.press(Phone.UP);
        assertEquals(GameCanvas.reducedMenuItems.length - 1, GameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.menuSelection);
    }

    @Test
    public void soundMenuTogglesAndGoesBack() {
        Phone.choose(3);
        assertEquals(18, GameCanvas.screenState);
        // FIRE toggles the focused row. FIRE, DOWN, FIRE turns both rows off, and FIRE, UP, FIRE
        // turns both back on, so each flag follows its own row.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.musicOn || GameCanvas.sfxOn);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.musicOn && GameCanvas.sfxOn);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void helpPagesBothWaysAndGoesBack() {
        Phone.choose(5);
        assertEquals(22, GameCanvas.screenState);
        // LEFT wraps to page 2, and two RIGHTs go 2, 0, 1, which fits three pages numbered 0 to 2.
        Phone.press(Phone.LEFT);
        assertEquals(2, GameCanvas.helpPage);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void creditsScrollAndGoBack() {
        Phone.choose(4);
        assertEquals(6, GameCanvas.screenState);
        Phone.frames(200);
        // After 200 paints frameCount is still under 200, which the credits screen must keep.
        assertTrue(GameCanvas.frameCount < 200);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void sevenNineSevenNineShowsTheFullMenu() {
        // Typing 7979 on the main menu sets mainMenuAltToggle. Phone.choose then picks from
        // allMenuItems, where item 1 opens the level list (8).
        Phone.press('7');
        Phone.press('9');
        Phone.press('7');
        Phone.press('9');
        assertTrue(GameCanvas.mainMenuAltToggle);
        Phone.choose(1);
        assertEquals(8, GameCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        // The same four keys clear the toggle, so later tests see the reduced menu again.
        Phone.press('7');
        Phone.press('9');
        Phone.press('7');
        Phone.press('9');
        assertFalse(GameCanvas.mainMenuAltToggle);
    }

    @Test
    public void exitAsksAndNoKeepsTheItem() {
        Phone.choose(6);
        assertEquals(3, GameCanvas.screenState);
        // SOFT_LEFT answers No.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
        // No leaves the cursor on Exit. It is reset to 0 so later choose calls start from the
        // first item.
        assertEquals(6, GameCanvas.reducedMenuItems[GameCanvas.menuSelection]);
        GameCanvas.menuSelection = 0;
    }
}
