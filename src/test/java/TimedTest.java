/*
 * Covers the lane levels. timedMode picks item 2 on the main menu, which loads the last level in
 * timed and platform mode, and openLevelList plays level 1 to its finish. In timed mode the player
 * changes lanes, layer 0 scrolls, and the level steps through eventData, six values per event,
 * wrapping back to its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The lane levels: timed mode on the last level, and level 1 to its finish.
 */
@RunWith(PhoneRunner.class)
public class TimedTest {
    static void timedMode() {
        GameCanvas.setScreen(7);
        Phone.frames(1);
        Phone.choose(2);
        Phone.load();

        // Twenty-five frames after loading pass the intro, so each test starts in play.
        Phone.frames(25);
    }

    @Test
    public void timedModeScrollsTheLastLevelAndLoopsItsEvents() {
        timedMode();
        assertEquals(GameCanvas.levelCount - 1, GameCanvas.levelIndex);
        assertTrue(GameCanvas.timedMode && GameCanvas.platformMode);
        boolean looped = false;
        for (int tick = 0; tick < 200; ++tick) {
            Phone.frames(1);
            // eventIndexRight dropping below eventIndex marks the wrap of the event list. UP at
            // that moment must leave the player on the top lane at y 131.
            if (!looped && GameCanvas.eventIndexRight < GameCanvas.eventIndex) {
                // Segments past the wrap still block the top lane.
                looped = true;
                Phone.press(Phone.UP);
                assertEquals(131, GameCanvas.player.y >> 8);
            }

            // Every frame, layer 0's scroll stays within one layer width to the left of 0, so it
            // wraps instead of running off.
            assertTrue(GameCanvas.layerScrollX[0] > -GameCanvas.layerPixelWidths[0] && GameCanvas.layerScrollX[0] <= 0);
        }

        assertTrue(looped);
        assertEquals(10, GameCanvas.screenState);
    }

    @Test
    public void lanesChangeBySeventeenAndSegmentsBlockOrCrash() {
        timedMode();
        assertEquals(131, GameCanvas.player.y >> 8);
        // UP from the top lane stays at y 131, and DOWN moves 17 pixels to 148. The next DOWN is
        // blocked at 148 and costs 20 health.
        Phone.press(Phone.UP);
        assertEquals(131, GameCanvas.player.y >> 8);
        Phone.press(Phone.DOWN);
        assertEquals(148, GameCanvas.player.y >> 8);
        int health = GameCanvas.player.health;
        Phone.press(Phone.DOWN);
        assertEquals(148, GameCanvas.player.y >> 8);
        assertEquals(health - 20, GameCanvas.player.health);
        int saved = GameCanvas.snapshotValues[3];
        boolean crashed = false;
        for (int tick = 0; tick < 120; ++tick) {
            // Each tick resets ticks and sets health back to 60, so hits keep landing and the
            // player survives. A crash is a health drop while the current event's low four bits
            // equal 2.
            GameCanvas.player.ticks = 0;
            health = GameCanvas.player.health;
            Phone.frames(1);
            crashed |= GameCanvas.player.health < health && (GameCanvas.eventData[GameCanvas.eventIndex * 6] & 15) == 2;
            GameCanvas.player.health = 60;
        }

        assertTrue(crashed);
        assertTrue(GameCanvas.snapshotValues[3] != saved);
    }

    @Test
    public void itemsInQuickSuccessionMakeACombo() {
        timedMode();
        Phone.frames(40);
        // Two items created on the player one frame apart make a combo of 2, adding 1 and then 2
        // to bonusCount. Seventeen frames later the combo has lapsed to 0.
        Actor.comboTimer = 0;
        int bonus = GameCanvas.bonusCount;
        Actor.create(7, 26, GameCanvas.player.x, GameCanvas.player.y, false);
        Phone.frames(1);
        Actor.create(7, 26, GameCanvas.player.x, GameCanvas.player.y, false);
        Phone.frames(1);
        assertEquals(2, Actor.comboCount);
        assertEquals(bonus + 1 + 2, GameCanvas.bonusCount);
        assertTrue(GameCanvas.bonusCombo >= 2);
        Phone.frames(17);
        assertEquals(0, Actor.comboCount);
    }

    @Test
    public void timeOutShowsTheTimedResultsSavesTheBestAndAsksToPlayAgain() throws Exception {
        timedMode();
        // With 2 left, three frames run the time out and open the results (19). The total weighs
        // the values 10, 20, 10 and 1: for example 3, 1, 2 and 40 give 30 + 20 + 20 + 40 = 110.
        GameCanvas.timeRemaining = 2;
        Phone.frames(3);
        assertEquals(19, GameCanvas.screenState);
        int total = GameCanvas.resultValues[0] * 10 + GameCanvas.resultValues[1] * 20 + GameCanvas.resultValues[2] * 10 + GameCanvas.resultValues[3];
        assertEquals(total, GameCanvas.resultValues[4]);
        // The best timed score was saved, so -1 is replaced by the total on reload.
        GameCanvas.bestTimedScore = -1;
        GameCanvas.loadProgress();
        assertEquals(total, GameCanvas.bestTimedScore);
        Phone.frames(25);
        // FIRE after the results asks to play again, and SOFT_RIGHT reloads (9). The second
        // time-out, answered with SOFT_LEFT, goes to the main menu.
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.confirmPending);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, GameCanvas.screenState);
        Phone.load();

        GameCanvas.timeRemaining = 1;
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void levelOneFromTheListEndsAtItsFinishWithTheNormalResults() {
        Phone.openLevelList();
        // Level 1 is not timed, so its finish shows the normal results, and their total equals its
        // saved best.
        Phone.playToResults();
        assertEquals(1, GameCanvas.levelIndex);
        assertFalse(GameCanvas.timedMode);
        assertEquals(19, GameCanvas.screenState);
        assertEquals(GameCanvas.levelBestScores[1], GameCanvas.stats[6]);
    }
}
