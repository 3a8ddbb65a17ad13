/*
 * Calls the pool, collision, harm and scoring methods directly on a fresh level 0, and checks
 * their results against hand-worked numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules that play rests on: the pool, collisions, harm and scoring.
 */
@RunWith(PhoneRunner.class)
public class RulesTest {
    @Test
    public void thePoolRefusesGoneRecordsUnlessForcedAndKeepsThePlayer() {
        Phone.newGame(0);
        int item = 8;
        // Setting bit 2 in the value at trackStart + 1 marks track 8's item as gone. A normal
        // spawn then returns null and leaves actorCount alone, while a forced spawn ignores the
        // mark.
        GameCanvas.worldState[GameCanvas.trackStart[item] + 1] |= 2;
        int count = GameCanvas.actorCount;
        assertNull(GameCanvas.spawnActor(item, false));
        assertEquals(count, GameCanvas.actorCount);
        Actor forced = GameCanvas.spawnActor(item, true);
        assertEquals(Actor.ITEM, forced.type);
        // Releasing a slot returns its actor and restores the count. Slot 0 holds the player, and
        // releasing it gives null.
        assertEquals(forced, GameCanvas.releaseActor(forced.poolIndex));
        assertEquals(count, GameCanvas.actorCount);
        assertNull(GameCanvas.releaseActor(0));
        assertEquals(0, GameCanvas.player.poolIndex);
    }

    @Test
    public void wallsPushOutThroughOpenSidesAndBlockSight() {
        Phone.newGame(0);
        short[] rect = {36, 5, 46, 17};
        // The first rectangle is pushed 3 pixels down and the second 5 pixels left, both in the
        // same eight-bit-shifted units as positions.
        Actor.collide(null, rect, true);
        assertEquals(0, Actor.pushX);
        assertEquals(3 << 8, Actor.pushY);
        rect = new short[] {155, 40, 165, 52};
        Actor.collide(null, rect, true);
        assertEquals(-5 << 8, Actor.pushX);
        // A line at y 50 crosses that wall, and one at y 120 does not.
        assertFalse(GameCanvas.isLineClear(150, 50, 180, 50));
        assertTrue(GameCanvas.isLineClear(150, 120, 180, 120));
    }

    @Test
    public void aHitLandsOnceInItsTwentyTicksAndADoubleTapRuns() {
        Phone.newGame(0);
        GameCanvas.player.hurt(10);
        // The second hurt falls inside the twenty-tick window, so only one 10 lands. After 20
        // frames a new hit takes health from 50 to 40.
        GameCanvas.player.hurt(10);
        assertEquals(50, GameCanvas.player.health);
        Phone.frames(20);
        GameCanvas.player.hurt(10);
        assertEquals(40, GameCanvas.player.health);
        Phone.frames(20);
        Phone.place(40, 60);
        // A tap then a hold of RIGHT counts as a double tap. Four frames of running must end at x
        // 56 or beyond: 40 + 2 + 16 - 2.
        Phone.press(Phone.RIGHT);
        Phone.hold(Phone.RIGHT, 4);
        assertTrue((GameCanvas.player.x >> 8) >= 40 + 2 + 4 * 4 - 2);
    }

    @Test
    public void theResultsTotalWeighsEachRowAndTheTimeBonus() {
        // The bonus is 5000 below goldTimeLimit, 3000 from gold through silverTimeLimit, and 2000
        // just past silver.
        assertEquals(5000, GameCanvas.getTimeBonus(GameCanvas.goldTimeLimit - 1));
        assertEquals(3000, GameCanvas.getTimeBonus(GameCanvas.goldTimeLimit));
        assertEquals(3000, GameCanvas.getTimeBonus(GameCanvas.silverTimeLimit));
        assertEquals(2000, GameCanvas.getTimeBonus(GameCanvas.silverTimeLimit + 1));
        Phone.newGame(0);
        GameCanvas.stage = 1;
        GameCanvas.player.health = 40;
        GameCanvas.stats[2] = 3;
        GameCanvas.stats[3] = 2;
        Player2.itemCount = 7;
        GameCanvas.setScreen(19);
        // The rows give -100, -100, 150, 200 and 70, and with the 5000 bonus the total is 5220.
        assertEquals(-100 - 100 + 150 + 200 + 70 + 5000, GameCanvas.stats[6]);
    }
}
