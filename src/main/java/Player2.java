/**
 * The player, slot 0 of the pool and the focus actor. On map levels the arrow keys walk it 2 px a
 * tick; on lanes up and down change lane. Its ticks count down the time it cannot be hurt.
 */
public final class Player2 extends Actor {
    static int itemCount;
    static final int maxHealth = 60;
    /**
     * Set while a power item's charge is ready; fire then makes the HUD active.
     */
    static int bonusFlag;
    /**
     * The glow of the level's intro while it lasts.
     */
    static Actor effectActor;
    /**
     * A trigger the player touched, whose track starts on the player's next tick.
     */
    static Actor pendingAction;
    /**
     * The intro plays on the first tick of play after a start from the level's initial world.
     */
    static boolean introPending;

    int health;
    boolean running;

    /**
     * The player always takes its slot and starts with full health and no stun.
     */
    boolean init(int slot, int track, boolean forced) {
        // forced is always true here, so a gone flag never blocks the player, and the result is
        // ignored.
        super.init(slot, track, true);
        type = PLAYER;
        health = maxHealth;
        GameCanvas.setFreeze(false);
        return true;
    }

    /**
     * The camera's target is the player from its start, so the level starts with it in view.
     */
    void activate() {
        super.activate();
        GameCanvas.setCameraTarget(x >> 8, y >> 8);
        // On lanes the player stands 24 px from the left edge.
        values[23] = -24;
        // The intro is queued only when stage is 0.
        introPending = GameCanvas.stage == 0;
        pendingAction = null;
    }

    boolean release() {
        return false;
    }

    void preUpdate() {
        super.preUpdate();
        ++sharedCounter;
    }

    void update() {
        if (introPending && GameCanvas.screenState == 10) {
            introPending = false;
            effectActor = create(EFFECT, 0, x, y, false);
            GameCanvas.setScreen(15);
            return;
        }

        // A trigger waits while another track runs. It is dropped if its track has no spawn group.
        if (pendingAction != null && GameCanvas.currentTrack < 0) {
            int group = GameCanvas.findSpawnGroup(pendingAction.trackId);
            if (group >= 0) {
                GameCanvas.currentTrack = group;
                GameCanvas.triggerTrack = pendingAction.trackId;
                GameCanvas.targetActor = pendingAction;
                pendingAction.setScripted(true);
                ++GameCanvas.stats[3];
            }

            pendingAction = null;
        }

        // A hit's stun lasts the first half of the time the player cannot be hurt.
        if (ticks == 10) {
            GameCanvas.setFreeze(false);
        }

        boolean free = !GameCanvas.freezeInput;
        // 16384 is the fire key's mask.
        if (free && bonusFlag > 0 && GameCanvas.isPressed(16384)) {
            bonusFlag = 0;
            GameCanvas.setHudActive(true);
        }

        if (GameCanvas.timedMode) {
            // The distance score rises every 10 ticks; a combo ends when its time runs out.
            if (GameCanvas.elapsedGameTicks % 10 == 0) {
                ++GameCanvas.timeScore;
            }

            // The timer only counts down while above 0; the tick it reaches 0 ends the combo.
            if (comboTimer > 0 && --comboTimer == 0) {
                comboCount = 0;
            }
        }

        if (GameCanvas.platformMode) {
            vx = 0;
            vy = 0;
            if (free && GameCanvas.isPressed(1)) {
                // 17 << 8 moves 17 px in one tick, one lane.
                vy = -17 << 8;
            } else if (free && GameCanvas.isPressed(2)) {
                vy = 17 << 8;
            }

            // 3 the finish, 2 a fall or a crash into a segment's top, 1 a blocked move.
            int hit = GameCanvas.checkCollision(this);
            if (hit == 3) {
                GameCanvas.setScreen(19);
            } else if (hit == 2) {
                hurt(20);
            } else if (hit == 0) {
                // The player moves only when nothing was hit; a blocked move (1) leaves it in
                // place.
                y += vy;
            }

            depth = y >> 8;
            return;
        }

        vx = 0;
        vy = 0;
        if (free) {
            // A double tap of an arrow runs at twice the speed until the arrows are let go.
            if (GameCanvas.isDoubleTapped(15)) {
                running = true;
            } else if (!GameCanvas.isHeld(15)) {
                running = false;
            }

            // 512 is 2 px a tick and 1024 is 4 px.
            int speed = running ? 1024 : 512;
            // Up wins over down and left over right when both are held.
            if (GameCanvas.isHeld(1)) {
                vy = -speed;
            } else if (GameCanvas.isHeld(2)) {
                vy = speed;
            }

            if (GameCanvas.isHeld(4)) {
                vx = -speed;
                direction = 1;
            } else if (GameCanvas.isHeld(8)) {
                vx = speed;
                direction = 3;
            }
        }

        x += vx;
        y += vy;
        state = vx != 0 || vy != 0 ? 1 : 0;
        GameCanvas.followFocus(0);
        GameCanvas.setCameraTarget(x >> 8, y >> 8);
        depth = y >> 8;
        refreshPose();
    }

    /**
     * A hit blinks the health bar, shakes the screen and stuns; none lands for 20 ticks after.
     * At no health the retry prompt opens.
     */
    final void hurt(int damage) {
        // A hit while ticks is above 0 is ignored, and its damage is lost.
        if (ticks > 0) {
            return;
        }

        health -= damage;
        ticks = 20;
        GameCanvas.cursorActor.setFlag(1073758208);
        GameCanvas.shaking = true;
        GameCanvas.shakeCounter = 6;
        GameCanvas.needsRedraw = true;
        GameCanvas.setFreeze(true);
        GameCanvas.playMusic(8);
        if (health <= 0) {
            GameCanvas.setScreen(24);
        }
    }

    /**
     * A key during the intro ends its glow at once.
     */
    final void skipIntro() {
        if (effectActor != null) {
            effectActor.remove();
            effectActor = null;
        }
    }

    /**
     * A power item (parameter 1) readies the HUD's charge for 100 frames. In timed mode items
     * taken within 16 ticks of each other make a combo, and each adds its place in the combo to
     * the bonus.
     */
    static final void takeItem(Actor item) {
        ++itemCount;
        if (GameCanvas.timedMode) {
            // Three items taken within 16 ticks of each other add 1, 2 and 3, so 6 in all.
            comboCount = comboTimer > 0 ? comboCount + 1 : 1;
            comboTimer = 16;
            GameCanvas.bonusCount += comboCount;
            if (comboCount > GameCanvas.bonusCombo) {
                GameCanvas.bonusCombo = comboCount;
            }
        } else {
            // 16394 reads record word 10, the parameter; an item with no track reads 0.
            if (item.getValue((short)16394) == 1) {
                bonusFlag = 1;
                GameCanvas.hintTimer = 100;
            }

            GameCanvas.setMessage(21);
        }

        GameCanvas.needsRedraw = true;
        GameCanvas.playMusic(7);
        item.remove();
    }
}
