/*
 * Checks what follows a level's results. The story screen (16) pages through levelStrings, the
 * loader opens the next level, and the unlocked count and saved level are written out. It also
 * covers the level list that Continue opens and the credits after the last regular level.
 * pageToTheEnd waits 16 frames before each FIRE and stops after 20 pages, so a story that never
 * ends cannot hang the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Between levels: stories, the next level, saved progress, Continue and the ending.
 */
@RunWith(PhoneRunner.class)
public class StoryTest {
    /**
     * Plays level 0 to its exit and on past its results.
     */
    static void finishLevelZero() {
        Phone.newGame(0);
        // The exit reached without taking the item still opens the results within 60 frames, and
        // FIRE leaves them.
        Phone.place(360, 230);
        Phone.frames(60);
        assertEquals(19, GameCanvas.screenState);
        Phone.press(Phone.FIRE);
    }

    static void pageToTheEnd() {
        for (int page = 0; page < 20 && GameCanvas.screenState == 16; ++page) {
            Phone.frames(16);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void theStoryPagesItsScriptThenTheNextLevelLoadsAndProgressIsKept() throws Exception {
        finishLevelZero();
        // State 17 comes between the results and the story, and frames run until it ends.
        while (GameCanvas.screenState == 17) {
            Phone.frames(1);
        }

        // The story opens in text mode 0 with a title image and the first string. FIRE after 16
        // frames moves to mode 1 and the second string.
        assertEquals(16, GameCanvas.screenState);
        assertEquals(0, GameCanvas.textMode);
        assertNotNull(GameCanvas.titleImage);
        assertEquals(GameCanvas.levelStrings[0], GameCanvas.currentText);
        Phone.frames(16);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.textMode);
        assertEquals(GameCanvas.levelStrings[1], GameCanvas.currentText);
        pageToTheEnd();
        // The end of the story loads level 1. Clearing and then reloading progress shows 2 levels
        // unlocked and level 1 saved.
        assertEquals(9, GameCanvas.screenState);
        assertEquals(1, GameCanvas.levelIndex);
        GameCanvas.unlockedLevels = 0;
        GameCanvas.savedLevel = 0;
        GameCanvas.loadProgress();
        assertEquals(2, GameCanvas.unlockedLevels);
        assertEquals(1, GameCanvas.savedLevel);
    }

    @Test
    public void aLevelWithNoStoryGoesStraightOn() {
        Phone.newGame(0);
        // With pendingStory -1, FIRE on the results goes straight to the loader for level 1.
        GameCanvas.pendingStory = -1;
        Phone.place(360, 230);
        Phone.frames(60);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.screenState);
        assertEquals(1, GameCanvas.levelIndex);
    }

    @Test
    public void continueOpensTheListOnTheSavedLevelAndBackReturnsToIt() {
        Phone.openLevelList();
        assertEquals(8, GameCanvas.screenState);
        // The saved level is 1, so the list opens on row 1, and backing out of the mode choice
        // (21) lands on the same row.
        assertEquals(1, GameCanvas.menuSelection);
        Phone.press(Phone.FIRE);
        assertEquals(21, GameCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, GameCanvas.screenState);
        assertEquals(1, GameCanvas.menuSelection);
    }

    @Test
    public void finishingTheLastRegularLevelUnlocksAllAndShowsTheCredits() {
        // Level 1 from the list ends on the credits (6). unlockedLevels becomes levelCount - 1,
        // which is 2 with three levels, and the saved level resets to 0.
        Phone.openLevelList();
        Phone.playToResults();
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        while (GameCanvas.screenState == 17) {
            Phone.frames(1);
        }

        assertEquals(16, GameCanvas.screenState);
        pageToTheEnd();
        assertEquals(6, GameCanvas.screenState);
        assertEquals(GameCanvas.levelCount - 1, GameCanvas.unlockedLevels);
        assertEquals(0, GameCanvas.savedLevel);
    }

    @Test
    public void theFullMenuListsEveryRegularLevel() {
        // With one level unlocked, only 7979 shows the full menu. In the list DOWN goes to row 1
        // and wraps to 0, so there are two rows. The toggle is cleared for later tests.
        GameCanvas.unlockedLevels = 1;
        GameCanvas.setScreen(7);
        Phone.frames(1);
        Phone.press('7');
        Phone.press('9');
        Phone.press('7');
        Phone.press('9');
        Phone.choose(1);
        assertEquals(8, GameCanvas.screenState);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.menuSelection);
        Phone.press(Phone.SOFT_LEFT);
        GameCanvas.mainMenuAltToggle = false;
    }
}
