import javax.microedition.lcdui.Graphics;

/**
 * One slot of GameCanvas's pool of 50. A tracked actor is made from its track's record in
 * worldState: word 0 the type, 1 the flags, 2 the state, 3 the direction, 4 and 5 the position
 * in pixels, 6 to 9 the area that spawns it, 10 a parameter. What changes is written back when it
 * leaves. Positions and velocities are 8.8 fixed point.
 *
 * Flags: 2 gone (taken or beaten; init refuses it), 4 always spawned, 8 drawn, 16 comes back once
 * out of view, 32 scripted, 64 used. The low byte is what a record keeps.
 */
public class Actor {
    /**
     * Type codes below index spriteFlags, spriteIndexes and spriteLayers, and are the word 0 a
     * track record stores.
     */
    static final int PLAYER = 0;
    static final int ITEM = 1;
    static final int HAZARD = 2;
    static final int ENEMY = 3;
    static final int TRIGGER = 4;
    static final int EXIT = 5;
    static final int CHECKPOINT = 6;
    static final int LINE_ITEM = 7;
    static final int CURSOR = 10;
    static final int EFFECT = 11;
    static final int SPARK = 12;
    static final int RUNNER = 14;
    static final int SCENERY = 36;

    static short[] tempRect = new short[4];
    static short[] boundsRect = new short[4];
    static short[] otherRect = new short[4];
    static int[] ways = new int[4];
    /**
     * The push, in 8.8, that collide found to move a rectangle out of the walls.
     */
    static int pushX;
    static int pushY;
    /**
     * Timed mode: items taken in the current combo, and the ticks left to extend it.
     */
    static int comboCount;
    static int comboTimer;
    /**
     * Ticks since the level (re)started, for animations all actors share.
     */
    static int sharedCounter;
    /**
     * Frames of the HUD sprite (type 10) that the loading screen cycles, as type << 8 | frame.
     */
    static final int[] loadingFrames = {2582, 2583, 2584, 2585};
    /**
     * Track-timer value at which the current text was shown.
     */
    static int textStart;

    int x;
    int y;
    int vx;
    int vy;
    int ticks;
    int depth;
    int type;
    int trackId = -1;
    int trackStep = -1;
    int trackFollow;
    int poolIndex;
    int counter;
    int flags;
    int state;
    int direction;
    int frame;
    /**
     * 2 the finish marker, 23 the negated start x on lanes, 24 to 31 two bounds (left, top, right,
     * bottom from the position): kind 0 and kind 1.
     */
    short[] values = new short[32];

    /**
     * The collision layer's tile at a cell; outside the map everything is wall (10).
     */
    static final int tileAt(int col, int row) {
        // Outside the map counts as wall, so edges block and no read goes past the layer.
        if (col < 0 || row < 0 || col >= GameCanvas.layerCols[2] || row >= GameCanvas.layerRows[2]) {
            return 10;
        }

        return GameCanvas.layerTiles[2][row * GameCanvas.layerCols[2] + col];
    }

    /**
     * An actor of no track, placed and shown at once. Null when the pool is full.
     */
    static final Actor create(int type, int state, int x, int y, boolean forced) {
        Actor actor = GameCanvas.spawnActor(-1, forced);
        if (actor != null) {
            actor.type = type;
            actor.x = x;
            actor.y = y;
            actor.setState(state);
            actor.activate();
        }

        return actor;
    }

    /**
     * code is type << 8 | frame of that type's sprite.
     */
    static final void drawFrame(Graphics g, int code, int x, int y) {
        GameCanvas.sprites[GameCanvas.spriteIndexes[code >> 8]].draw(g, code & 255, x, y, false);
    }

    /**
     * Called as a map level starts, before any actor is made: the shared clock starts again.
     */
    static final void prepareMap() {
        sharedCounter = 0;
    }

    /**
     * A short-lived spark flying off the player.
     */
    static final void emitSpark() {
        Actor spark = create(SPARK, 0, GameCanvas.player.x, GameCanvas.player.y, false);
        if (spark != null) {
            spark.vx = GameCanvas.randomRange(-512, 512);
            spark.vy = GameCanvas.randomRange(-512, 512);
            spark.ticks = 10;
        }
    }

    /**
     * Finds the push that moves rect out of every wall tile (when walls is set) and out of other
     * (when given), taking for each the shortest way out through a side that is not against
     * another wall. The rectangle itself is not moved.
     */
    static final void collide(short[] other, short[] rect, boolean walls) {
        pushX = 0;
        pushY = 0;
        if (walls) {
            // Tiles are 8 px and the right and bottom edges are exclusive: a rectangle from 8 to
            // 16 covers rows 1 to 1 only.
            for (int row = rect[1] >> 3; row <= rect[3] - 1 >> 3; ++row) {
                for (int col = rect[0] >> 3; col <= rect[2] - 1 >> 3; ++col) {
                    if (tileAt(col, row) == 10) {
                        // A side is a way out only if the tile beyond it is open, so no push lands
                        // in a neighbouring wall. A tile walled on all four sides gives open 0 and
                        // no push.
                        int open = (tileAt(col - 1, row) != 10 ? 1 : 0) | (tileAt(col + 1, row) != 10 ? 2 : 0)
                                | (tileAt(col, row - 1) != 10 ? 4 : 0) | (tileAt(col, row + 1) != 10 ? 8 : 0);
                        pushOut(rect, col << 3, row << 3, (col << 3) + 8, (row << 3) + 8, open);
                    }
                }
            }
        }

        if (other != null) {
            pushOut(rect, other[0], other[1], other[2], other[3], 15);
        }

        // Pushes are summed in pixels and only turned into 8.8 here, so callers add them straight
        // to x and y.
        pushX <<= 8;
        pushY <<= 8;
    }

    /**
     * open: 1 left, 2 right, 4 up, 8 down, the sides the rectangle may leave by.
     */
    private static void pushOut(short[] rect, int left, int top, int right, int bottom, int open) {
        // Each tile is tested against the rectangle as already pushed by earlier tiles, so pushes
        // add up and are not counted twice.
        int rectLeft = rect[0] + pushX;
        int rectTop = rect[1] + pushY;
        int rectRight = rect[2] + pushX;
        int rectBottom = rect[3] + pushY;
        // Edges that only meet do not overlap.
        if (rectLeft >= right || rectRight <= left || rectTop >= bottom || rectBottom <= top) {
            return;
        }

        // Left and up ways are negative, right and down positive. A rectangle 10 to 18 against a
        // wall 16 to 24 gives left -2 and right 14, so it is pushed 2 px left.
        ways[0] = left - rectRight;
        ways[1] = right - rectLeft;
        ways[2] = top - rectBottom;
        ways[3] = bottom - rectTop;
        int pick = -1;
        for (int side = 0; side < 4; ++side) {
            // Ties keep the earlier side, in the order left, right, up, down. With no open side
            // pick stays -1 and nothing moves.
            if ((open >> side & 1) != 0 && (pick < 0 || Math.abs(ways[side]) < Math.abs(ways[pick]))) {
                pick = side;
            }
        }

        if (pick >= 2) {
            pushY += ways[pick];
        } else if (pick >= 0) {
            pushX += ways[pick];
        }
    }

    /**
     * Writes value into every tile of the layer that rect covers, walls aside: the focus actor
     * clears the marks of its collision layer where it stands.
     */
    static final void markRegion(short[] rect, int layer, int value) {
        // Walls are tested on layer 2 but the value is written into the given layer.
        for (int row = rect[1] >> 3; row <= rect[3] - 1 >> 3; ++row) {
            for (int col = rect[0] >> 3; col <= rect[2] - 1 >> 3; ++col) {
                if (tileAt(col, row) != 10) {
                    GameCanvas.layerTiles[layer][row * GameCanvas.layerCols[layer] + col] = (byte)value;
                }
            }
        }
    }

    /**
     * Takes the slot. A tracked actor loads its record, and one that is gone is refused unless
     * forced.
     */
    boolean init(int slot, int track, boolean forced) {
        int start = track >= 0 ? GameCanvas.trackStart[track] : 0;
        // A gone record (flag 2) is refused before anything in the slot changes.
        if (track >= 0 && (GameCanvas.worldState[start + 1] & 2) != 0 && !forced) {
            return false;
        }

        poolIndex = slot;
        trackId = track;
        trackStep = -1;
        trackFollow = 0;
        counter = 0;
        ticks = 0;
        vx = 0;
        vy = 0;
        flags = 0;
        direction = 0;
        type = 0;
        state = 0;
        if (track >= 0) {
            short[] world = GameCanvas.worldState;
            type = world[start];
            flags = world[start + 1];
            state = world[start + 2];
            direction = world[start + 3];
            // The record holds whole pixels; the actor works in 8.8.
            x = world[start + 4] << 8;
            y = world[start + 5] << 8;
        }

        return true;
    }

    /**
     * Gives the actor its type's flags (spriteFlags: 8 for the types that are drawn) and takes its
     * bounds from its sprite's first frame: kind 1 the body, kind 0 the same grown by 2 px, the
     * reach in which it touches.
     */
    void activate() {
        flags |= GameCanvas.spriteFlags[type];
        Sprite sprite = GameCanvas.sprites[GameCanvas.spriteIndexes[type]];
        byte[] part = sprite.frames[0];
        SpriteSheet sheet = GameCanvas.spriteSheets[sprite.sheet];
        values[28] = part[1];
        values[29] = part[2];
        // widths holds two entries a tile, width then height, and the tile byte is read unsigned.
        values[30] = (short)(part[1] + sheet.widths[(part[0] & 255) * 2]);
        values[31] = (short)(part[2] + sheet.widths[(part[0] & 255) * 2 + 1]);
        for (int idx = 0; idx < 4; ++idx) {
            // Kind 0 is kind 1 grown by 2 px on every side: a body 0,0,8,8 has the reach
            // -2,-2,10,10.
            values[24 + idx] = (short)(values[28 + idx] + (idx < 2 ? -2 : 2));
        }

        // Effects and sparks get a fixed depth of 30000; every other actor's depth is its y in
        // pixels.
        depth = type == EFFECT || type == SPARK ? 30000 : y >> 8;
        refreshPose();
    }

    /**
     * Leaves the pool; every actor but the player may.
     */
    boolean release() {
        return true;
    }

    /**
     * After release: a tracked actor's record keeps where it was, its state and its kept flags.
     */
    void despawn() {
        if (trackId >= 0) {
            short[] world = GameCanvas.worldState;
            int start = GameCanvas.trackStart[trackId];
            // Only the low byte of the flags is kept in the record.
            world[start + 1] = (short)(flags & 255);
            world[start + 2] = (short)state;
            world[start + 4] = (short)(x >> 8);
            world[start + 5] = (short)(y >> 8);
        }

        poolIndex = -1;
        trackId = -1;
        flags = 0;
    }

    /**
     * Takes the actor out for good: its record is marked gone, so it stays away (or, flagged 16,
     * comes back once out of view).
     */
    final void remove() {
        // Flag 2 is set before release, so despawn writes it into the record.
        flags |= 2;
        // The record is written back only when releaseActor returns the actor.
        if (GameCanvas.releaseActor(poolIndex) != null) {
            despawn();
        }
    }

    void preUpdate() {
        ++counter;
        if (ticks > 0) {
            --ticks;
        }
    }

    /**
     * Each type's rule for one tick.
     */
    void update() {
        Player2 player = GameCanvas.player;
        switch (type) {
            case ITEM:
                if (touches(player)) {
                    Player2.takeItem(this);
                }
                break;
            case HAZARD:
                if (touches(player)) {
                    player.hurt(10);
                }
                break;
            case ENEMY:
                chase(player);
                break;
            case TRIGGER:
                // Flag 64 marks a used trigger, so it starts its track only once.
                if ((flags & 64) == 0 && touches(player)) {
                    Player2.pendingAction = this;
                }
                break;
            case EXIT:
                // The level ends once the player's feet stand within the exit's reach.
                getBounds(0, boundsRect);
                // The player's position counts as a single point tested against the exit's reach.
                if (GameCanvas.rectContains(boundsRect, player.x >> 8, player.y >> 8)) {
                    GameCanvas.setScreen(19);
                }
                break;
            case CHECKPOINT:
                // The player's record takes where it stands, so a retry resumes from there.
                if ((flags & 64) == 0 && touches(player)) {
                    setFlag(64);
                    // 16388 and 16389 are record words 4 and 5, the player's stored x and y.
                    player.setValue((short)16388, player.x >> 8);
                    player.setValue((short)16389, player.y >> 8);
                    GameCanvas.saveSnapshot();
                    GameCanvas.playMusic(9);
                }
                break;
            case EFFECT:
                // The intro's glow fades 8 ticks after the intro has marked it.
                if (hasFlag(256) && counter > 8) {
                    Player2.effectActor = null;
                    remove();
                }
                break;
            case SPARK:
                x += vx;
                y += vy;
                // ticks counts down in preUpdate, so a spark started at 10 lasts about 10 ticks.
                if (ticks == 0) {
                    remove();
                }
                break;
            case LINE_ITEM:
            case RUNNER:
            case SCENERY:
                // Lane actors drift by their velocity and leave on the left, where a runner that
                // missed the player counts as dodged. In reach, a line item is taken as any item
                // and a runner hurts.
                x += vx;
                y += vy;
                // -8192 in 8.8 is 32 px left of the map's left edge.
                if (x < -8192) {
                    if (type == RUNNER) {
                        ++GameCanvas.extraScore;
                    }

                    remove();
                } else if (type != SCENERY && touches(player)) {
                    if (type == LINE_ITEM) {
                        Player2.takeItem(this);
                    } else {
                        player.hurt(10);
                    }
                }
        }
    }

    /**
     * An enemy that sees the player within 64 px, with no wall between, walks at it 1 px a tick;
     * touching it hurts, unless the HUD is active, when the enemy is beaten instead.
     */
    final void chase(Player2 player) {
        // dx and dy are in whole pixels; the 8.8 position is shifted down.
        int dx = (player.x - x) >> 8;
        int dy = (player.y - y) >> 8;
        if (GameCanvas.approxDistance(dx, dy) < 64 && GameCanvas.isLineClear(x >> 8, y >> 8, player.x >> 8, player.y >> 8)) {
            int angle = GameCanvas.angleOf(dx, dy);
            // A length of 256 is 1 px in 8.8.
            x += GameCanvas.cosScaled(256, angle);
            y += GameCanvas.sinScaled(256, angle);
            // The move is checked against walls with the body, not the reach.
            getBounds(1, boundsRect);
            collide(null, boundsRect, true);
            x += pushX;
            y += pushY;
            // Direction 1 faces left and 3 faces right, as draw and refreshPose read it.
            direction = dx < 0 ? 1 : 3;
        }

        if (touches(player)) {
            if (GameCanvas.hudActive) {
                ++GameCanvas.stats[2];
                remove();
            } else {
                player.hurt(15);
            }
        }
    }

    /**
     * Whether the other actor's body meets this actor's reach (bounds kind 0).
     */
    final boolean touches(Actor other) {
        getBounds(0, boundsRect);
        other.getBounds(1, otherRect);
        return GameCanvas.rectsOverlap(boundsRect, otherRect);
    }

    /**
     * One tick of the running track for a member: a step whose tick (bytes 0 and 1) has come sets
     * its velocity (2, 3, px a tick), state (4) and direction (5) when not negative, its text (6:
     * an index into the level's strings, -2 clears) and its flags (7: 1 snap the camera, 2 close
     * the bars, 4 show the hint). Then the member moves.
     */
    void followTrack() {
        // A step's data is a list of 8-byte entries, and every entry whose tick matches applies.
        byte[] data = GameCanvas.spawnData[GameCanvas.currentTrack][trackStep];
        for (int pos = 0; pos < data.length; pos += 8) {
            if (GameCanvas.makeShort(data[pos], data[pos + 1]) == GameCanvas.currentTrackStep) {
                // Velocities are signed bytes in px a tick, shifted to 8.8.
                vx = data[pos + 2] << 8;
                vy = data[pos + 3] << 8;
                if (data[pos + 4] >= 0) {
                    setState(data[pos + 4]);
                }

                if (data[pos + 5] >= 0) {
                    setDirection(data[pos + 5]);
                }

                byte text = data[pos + 6];
                String shown = text >= 0 ? GameCanvas.levelStrings[text] : null;
                // A text byte of -1 leaves the text as it is. Strings are compared by reference,
                // so showing the same one again does not restart it.
                if (text != -1 && GameCanvas.currentText != shown) {
                    GameCanvas.currentText = shown;
                    GameCanvas.textCursor = 0;
                    // A text byte of -2 gives null: the text clears and counts as done at once.
                    GameCanvas.textDone = shown == null;
                    textStart = GameCanvas.trackTimer;
                }

                trackFollow = data[pos + 7] & 1;
                GameCanvas.slideDirection = (data[pos + 7] & 2) != 0 ? -1 : 1;
                GameCanvas.hintShown = (data[pos + 7] & 4) != 0;
            }
        }

        // A text counts as read 24 timer units (8 steps) after it was shown.
        if (GameCanvas.currentText != null && GameCanvas.trackTimer - textStart >= 24) {
            GameCanvas.textDone = true;
        }

        x += vx;
        y += vy;
        refreshPose();
    }

    /**
     * A scripted actor is out of play while its track runs; afterwards it is marked used, so the
     * track does not start again.
     */
    final void setScripted(boolean scripted) {
        if (scripted) {
            flags |= 32;
        } else {
            // The scripted flag clears and the used flag sets in one write.
            flags = flags & ~32 | 64;
        }
    }

    /**
     * Frame 0 standing, 1 and 2 walking in turn (for sprites that have them), all walkers in step;
     * facing left (direction 1) mirrors it.
     */
    void refreshPose() {
        // sharedCounter >> 2 & 1 changes every 4 ticks: ticks 0 to 3 show frame 1 and ticks 4 to 7
        // frame 2.
        frame = state == 1 && GameCanvas.sprites[GameCanvas.spriteIndexes[type]].frames.length > 2 ? 1 + (sharedCounter >> 2 & 1) : 0;
    }

    /**
     * Drawn within the world's view, whatever clip the background left.
     */
    void draw(Graphics g) {
        // The view is 128 px wide, and 152 px high on lanes or 103 px on maps.
        g.setClip(0, 0, 128, GameCanvas.platformMode ? 152 : 103);
        GameCanvas.sprites[GameCanvas.spriteIndexes[type]].draw(g, frame, (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY, direction == 1);
    }

    final void getBounds(int kind, short[] rect) {
        // Kind 0 reads values 24 to 27 and kind 1 reads 28 to 31, as offsets from the position in
        // pixels.
        int base = 24 + kind * 4;
        rect[0] = (short)((x >> 8) + values[base]);
        rect[1] = (short)((y >> 8) + values[base + 1]);
        rect[2] = (short)((x >> 8) + values[base + 2]);
        rect[3] = (short)((y >> 8) + values[base + 3]);
    }

    /**
     * The layer whose marks the actor clears where it stands (low bits of its sprite layer byte).
     */
    final int getCollisionLayer() {
        // Only the low 4 bits pick the layer.
        return GameCanvas.spriteLayers[type] & 15;
    }

    /**
     * Keys with 16384 read the track's record at the low byte (0 for an actor of no track); others
     * read values.
     */
    final int getValue(short key) {
        if ((key & 16384) == 16384) {
            // The low byte is a word offset within the record: 16394 reads word 10, the parameter.
            return trackId < 0 ? 0 : GameCanvas.worldState[(key & 255) + GameCanvas.trackStart[trackId]];
        }

        return values[key & 255];
    }

    /**
     * An actor of no track has no record: a record key then writes nothing.
     */
    final void setValue(short key, int value) {
        if ((key & 16384) == 16384) {
            if (trackId >= 0) {
                GameCanvas.worldState[(key & 255) + GameCanvas.trackStart[trackId]] = (short)value;
            }
        } else {
            values[key & 255] = (short)value;
        }
    }

    final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    final void setFlag(int mask) {
        flags |= mask;
    }

    final void clearFlag(int mask) {
        flags &= ~mask;
    }

    /**
     * On lanes, state 26 drifts with the ground and state 31 runs at the player 2 px a tick faster.
     */
    final void setState(int newState) {
        state = newState;
        if (newState == 26) {
            vx = GameCanvas.scrollSpeed;
        } else if (newState == 31) {
            vx = GameCanvas.scrollSpeed - 512;
        }
    }

    final void setDirection(int newDirection) {
        direction = newDirection;
    }
}
