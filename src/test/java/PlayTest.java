/*
 * Plays level 0 by keys and by moving the player directly with Phone.place, then reads the statics
 * of GameCanvas, Player2 and Actor to check what the frames did. Every test but the first starts
 * with Phone.newGame, which clears the layers and restarts level 0 past its intro. Without that,
 * state left by earlier tests in the shared game would carry over. Positions are read with >> 8
 * because actor coordinates hold pixels shifted left by eight bits, just as Phone.place writes
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 0, the map level, played by keys: loading, moving, the world's actors, items, harm,
 * cutscenes, the HUD's active mode, the exit and the in-game menu.
 */
@RunWith(PhoneRunner.class)
public class PlayTest {
    @Test
    public void newGameSavesTheModeLoadsAndPlaysAfterTheIntro() throws Exception {
        // Starts a game by hand so each state can be checked. State 21 is the mode choice, and
        // DOWN then FIRE picks mode 1.
        GameCanvas.setScreen(7);
        Phone.frames(1);
        Phone.press(Phone.FIRE);
        assertEquals(21, GameCanvas.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.gameMode);
        // Zeroing gameMode and then reloading saved progress proves the chosen mode was written
        // out.
        GameCanvas.gameMode = 0;
        GameCanvas.loadProgress();
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(9, GameCanvas.screenState);
        Phone.frames(3);
        // Three frames into the loader, loadStep is part way, strictly between 0 and 100.
        assertTrue(GameCanvas.loadStep > 0 && GameCanvas.loadStep < 100);
        Phone.load();

        assertEquals(10, GameCanvas.screenState);
        // On the next frame play (10) gives way to state 15 with an effect actor. Twenty-five
        // frames later play resumes with the HUD inactive, and ten more frames remove the effect.
        Phone.frames(1);
        assertEquals(15, GameCanvas.screenState);
        assertNotNull(Player2.effectActor);
        Phone.frames(25);
        assertEquals(10, GameCanvas.screenState);
        assertFalse(GameCanvas.hudActive);
        Phone.frames(10);
        assertNull(Player2.effectActor);
    }

    @Test
    public void aLevelWhoseSpritesAreAllPreloadedLoadsFromItsMapOn() {
        Phone.newGame(0);
        int preloaded = GameCanvas.preloadCount;
        // Setting preloadCount to spriteCount makes every sprite count as preloaded, so the loader
        // starts at step 33. The finally block restores the count for later tests.
        GameCanvas.preloadCount = GameCanvas.spriteCount;
        try {
            GameCanvas.setScreen(9);
            Phone.frames(1);
            assertEquals(33, GameCanvas.loadStep);
            Phone.load();
            assertEquals(10, GameCanvas.screenState);
        } finally {
            GameCanvas.preloadCount = preloaded;
        }
    }

    @Test
    public void arrowsMoveWallsStopFreezeHoldsAndTheCameraFollows() {
        Phone.newGame(0);
        // Five frames of RIGHT reach x 34, and ten frames of UP stop at y 22, where a wall holds
        // the player.
        Phone.hold(Phone.RIGHT, 5);
        assertEquals(34, GameCanvas.player.x >> 8);
        Phone.hold(Phone.UP, 10);
        assertEquals(22, GameCanvas.player.y >> 8);
        // While frozen, held keys leave the position unchanged.
        GameCanvas.setFreeze(true);
        Phone.hold(Phone.DOWN, 5);
        assertEquals(22, GameCanvas.player.y >> 8);
        GameCanvas.setFreeze(false);
        Phone.place(150, 100);
        // From x 150, twenty frames of RIGHT stay under 156, so a wall blocks the way.
        Phone.hold(Phone.RIGHT, 20);
        assertTrue(GameCanvas.player.x >> 8 < 156);
        // Twenty frames after the jump to x 260, cameraX has passed 150.
        Phone.place(260, 60);
        Phone.frames(20);
        assertTrue(GameCanvas.cameraX > 150);
    }

    @Test
    public void tracksSpawnInViewAndLeaveWithTheirRecord() {
        Phone.newGame(0);
        int enemyTrack = 4;
        // Track 4 holds an enemy. A -1 in trackActor means the track has no live actor.
        assertEquals(-1, GameCanvas.trackActor[enemyTrack]);
        Phone.place(200, 160);
        Phone.frames(10);
        // Coming near spawns the enemy, and trackActor then indexes its slot in actorPool.
        Actor enemy = GameCanvas.actorPool[GameCanvas.trackActor[enemyTrack]];
        assertEquals(Actor.ENEMY, enemy.type);
        assertTrue(enemy.hasFlag(8));
        Phone.place(30, 30);
        // Far away the enemy despawns, and the two record values at trackStart + 4 and + 5 no
        // longer both equal 200.
        Phone.frames(20);
        assertEquals(-1, GameCanvas.trackActor[enemyTrack]);
        int[] record = {GameCanvas.worldState[GameCanvas.trackStart[enemyTrack] + 4], GameCanvas.worldState[GameCanvas.trackStart[enemyTrack] + 5]};
        assertTrue(record[0] != 200 || record[1] != 200);
    }

    @Test
    public void anItemCountsShowsABannerAndStaysTakenAfterARetryFromACheckpoint() {
        Phone.newGame(0);
        // Walking right takes the item of track 1: itemCount becomes 1, the track's actor is gone
        // and the banner timer runs.
        Phone.hold(Phone.RIGHT, 15);
        assertEquals(1, Player2.itemCount);
        assertEquals(-1, GameCanvas.trackActor[1]);
        assertTrue(GameCanvas.messageTimer > 0);
        // Track 5's actor at (60, 128) gains flag 64, and the retry below brings the player back
        // to this spot.
        Phone.place(60, 128);
        assertTrue(GameCanvas.actorPool[GameCanvas.trackActor[5]].hasFlag(64));
        GameCanvas.player.health = 5;
        // With health 5, the hazard at (80, 100) opens state 24. SOFT_RIGHT retries at the
        // checkpoint with the item still counted.
        Phone.place(80, 100);
        assertEquals(24, GameCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, GameCanvas.screenState);
        assertEquals(1, Player2.itemCount);
        assertEquals(60, GameCanvas.player.x >> 8);
        assertEquals(128, GameCanvas.player.y >> 8);
        Phone.frames(3);
        // Three frames later track 1 has still not respawned, and health is full again.
        assertEquals(-1, GameCanvas.trackActor[1]);
        assertEquals(Player2.maxHealth, GameCanvas.player.health);
    }

    @Test
    public void hazardsAndEnemiesHurtBlinkAndShakeAndNoLeavesForTheMenu() {
        Phone.newGame(0);
        // The hazard leaves health at 50, starts the shake and freezes input. The next frame
        // starts the blink.
        Phone.place(80, 100);
        assertEquals(50, GameCanvas.player.health);
        assertTrue(GameCanvas.shaking);
        assertTrue(GameCanvas.freezeInput);
        Phone.frames(1);
        assertTrue(GameCanvas.blinkCounter > 0);
        Phone.place(230, 170);
        // After 25 frames near it, the enemy of track 4 sits right of x 200 and above y 200, and
        // its contact has cut health to 35.
        Phone.frames(25);
        Actor enemy = GameCanvas.actorPool[GameCanvas.trackActor[4]];
        assertTrue(enemy.x >> 8 > 200 && enemy.y >> 8 < 200);
        assertEquals(35, GameCanvas.player.health);
        // With one point left, the next hit opens state 24. SOFT_LEFT there leaves for the main
        // menu.
        GameCanvas.player.health = 1;
        Phone.frames(20);
        assertEquals(24, GameCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void inModeOneTheFourthRetryStartsTheLevelOver() {
        Phone.newGame(1);
        Phone.hold(Phone.RIGHT, 15);
        // In mode 1, after the item is taken, the fourth retry restarts the level: stage 0, no
        // items, and the item's actor back.
        for (int retry = 1; retry <= 4; ++retry) {
            GameCanvas.player.health = 1;
            Phone.place(80, 100);
            assertEquals(24, GameCanvas.screenState);
            Phone.press(Phone.SOFT_RIGHT);
        }

        assertEquals(0, GameCanvas.stage);
        assertEquals(0, Player2.itemCount);
        assertTrue(GameCanvas.trackActor[1] >= 0);
    }

    @Test
    public void aTriggerRunsItsCutsceneWhichSelectFinishes() {
        Phone.newGame(0);
        // Stepping on the trigger at (120, 24) starts track 0's cutscene. It shows the bar with
        // the level's first string and puts the player in state 2.
        Phone.place(120, 24);
        assertEquals(0, GameCanvas.currentTrack);
        assertTrue(GameCanvas.barVisible);
        assertEquals(GameCanvas.levelStrings[0], GameCanvas.currentText);
        assertEquals(2, GameCanvas.player.state);
        // Six frames bring the second string, slideDirection -1 and the hint. SOFT_LEFT clears the
        // text and marks it done.
        Phone.frames(6);
        assertEquals(GameCanvas.levelStrings[1], GameCanvas.currentText);
        assertEquals(-1, GameCanvas.slideDirection);
        assertTrue(GameCanvas.hintShown);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(GameCanvas.currentText);
        assertTrue(GameCanvas.textDone);
        // FIRE ends the scene and sets flag 64 on track 6's actor. The scene does not start again
        // in five frames, and DOWN moves the player once more.
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameCanvas.currentTrack);
        assertTrue(GameCanvas.actorPool[GameCanvas.trackActor[6]].hasFlag(64));
        Phone.frames(5);
        assertEquals(-1, GameCanvas.currentTrack);
        Phone.hold(Phone.DOWN, 5);
        assertTrue(GameCanvas.player.y >> 8 > 30);
    }

    @Test
    public void aPowerItemReadiesTheChargeThatFireSpendsOnTheActiveHud() {
        Phone.newGame(0);
        // The power item at (100, 60) sets bonusFlag. FIRE spends it, turns the HUD active and
        // adds at least four actors.
        Phone.place(100, 60);
        
        assertEquals(1, Player2.bonusFlag);
        int actors = GameCanvas.actorCount;
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.hudActive);
        assertEquals(0, Player2.bonusFlag);
        assertTrue(GameCanvas.actorCount >= actors + 4);
        // Moving to (200, 190) while the HUD is active raises stats[2] to 1. Sixty frames later
        // the HUD is inactive.
        Phone.place(200, 190);
        assertEquals(1, GameCanvas.stats[2]);
        Phone.frames(60);
        assertFalse(GameCanvas.hudActive);
    }

    @Test
    public void theExitShowsTheResultsAndSavesABetterTotal() throws Exception {
        Phone.newGame(0);
        Phone.hold(Phone.RIGHT, 15);
        // With the item taken, the exit at (360, 230) opens the results (19) within 30 frames.
        // stats[4] is 1 and the total is 10 plus the 5000 time bonus.
        Phone.place(360, 230);
        Phone.frames(30);
        assertEquals(19, GameCanvas.screenState);
        assertEquals(1, GameCanvas.stats[4]);
        assertEquals(10 + 5000, GameCanvas.stats[6]);
        Phone.frames(30);
        // Thirty more frames let the results save. Zeroing the best score and reloading progress
        // brings back 5010.
        GameCanvas.levelBestScores[0] = 0;
        GameCanvas.loadProgress();
        assertEquals(5010, GameCanvas.levelBestScores[0]);
    }

    @Test
    public void theInGameMenuResumesRestartsAndQuits() {
        Phone.newGame(0);
        // SOFT_LEFT opens the in-game menu (11), and FIRE on its first item resumes play.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, GameCanvas.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(10, GameCanvas.screenState);
        Phone.hold(Phone.RIGHT, 15);
        // The third item asks to restart (12). SOFT_RIGHT confirms, which resets the items and the
        // item track, and the intro (15) runs until FIRE ends it and removes the effect actor.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameCanvas.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(1);
        assertEquals(0, Player2.itemCount);
        assertTrue(GameCanvas.trackActor[1] >= 0);
        Phone.frames(8);
        assertEquals(15, GameCanvas.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(10, GameCanvas.screenState);
        assertNull(Player2.effectActor);
        // The second item opens state 27, and SOFT_LEFT there returns to the menu. The next item
        // down, confirmed with SOFT_RIGHT, ends at the main menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(27, GameCanvas.screenState);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, GameCanvas.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenState);
    }
}
