/*
 * Runs the whole game on one canvas. A thread repaints every 80 ms, and paint dispatches on
 * screenState to a screen handler; each handler reads the edge-detected keys, draws, and moves to
 * another screen through setScreen. Resources load a little at a time across frames. loadTick,
 * stepLevelLoad and stepStoryLoad each advance loadStep toward 100 and read from one shared
 * resourceStream opened with setInputStream. Gameplay state lives in static fields: a 50-slot
 * actor pool threaded by active and free lists, per-track blocks of shorts in worldState, and
 * either a wrapping tile map buffer or, in platformMode, scrolling TiledLayers driven by event
 * records. updateTick advances timers, spawns and releases actors by track visibility, runs
 * scripted tracks and moves the camera, and persistProgress stores scores in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so screens, loaders and actor code share it directly. The instance
 * exists to be the Canvas that gets paint, show/hide and key callbacks, and the Runnable that
 * drives frames.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * loadStep is zeroed before the frame thread starts, so the boot screen's loadTick calls begin
     * from its first phase. The canvas stays in normal (not full screen) mode.
     */
    final void launch() {
        this.setFullScreenMode(false);
        loadStep = 0;
        new Thread(this).start();
    }

    /**
     * Exit takes two calls. The first only sets exitRequested, which ends the run loop, and run
     * then calls quit again. That second call takes the else branch and destroys the MIDlet, so
     * the MIDlet is never destroyed while a frame is still being painted.
     */
    final void quit() {
        if (!exitRequested) {
            exitRequested = true;
        } else {
            CMidlet.instance.notifyDestroyed();
        }

    }

    /**
     * Records when the canvas was hidden, so showNotify can remove the hidden time from the play
     * clock. The in-game menu keeps its own start, which already covers the hidden time.
     */
    protected final void hideNotify() {
        // While paused, run keeps its frame timing but stops calling repaint.
        paused = true;
        if (screenState != 11) {
            pauseStartTime = System.currentTimeMillis();
        }
        System.gc();
    }

    protected final void showNotify() {
        paused = false;
        needsRedraw = true;
        // Moving the start time forward by the hidden duration keeps time spent hidden out of the
        // elapsed seconds on the results screen. In the in-game menu, leaving the menu does it.
        if (screenState != 11) {
            playStartTime += System.currentTimeMillis() - pauseStartTime;
        }
        // Clears pendingKeyBits, the key queue and the edge state. A key that was down when the
        // canvas was hidden therefore does not stay set when play resumes.
        resetKeys();
        // Coming back to live gameplay (screen 10) opens the in-game menu (11) instead, so play
        // does not continue before the player is ready.
        if (screenState == 10) {
            setScreen(11);
        }

        System.gc();
    }

    public final void run() {
        // Fixed-step loop. Each pass paints once synchronously, because serviceRepaints blocks
        // until paint returns. It then yields until 80 ms have passed since frameStart, which
        // gives about 12.5 frames per second.
        long frameStart = System.currentTimeMillis();

        while(!exitRequested) {
            if (!paused) {
                this.repaint();
                this.serviceRepaints();
            }

            // On the level-loading screen, frameStart is put 75 ms in the past. The wait below
            // then lasts only about 5 ms, so stepLevelLoad phases run almost back to back.
            if (screenState == 9) {
                frameStart = System.currentTimeMillis() + 5L - 80L;
            }

            // wait for the rest of the 80 ms frame (or until the clock goes backwards)
            while(System.currentTimeMillis() - frameStart < 80L && System.currentTimeMillis() >= frameStart) {
                Thread.yield();
            }

            frameStart = System.currentTimeMillis();
        }

        // Reached only after exitRequested is true, so this call takes quit's second branch and
        // destroys the MIDlet.
        this.quit();
    }

    /**
     * Central screen switch. Besides storing screenState, it settles the pause clock, sends a
     * timed-mode game over (24) to the results screen, and computes and saves result scores when
     * entering 19. It also records the resume level when entering 9. frameCount is zeroed, and
     * paint increments it before any handler runs, so a new screen first sees frameCount 1;
     * handlers use this to do one-time setup.
     */
    static final void setScreen(int newScreen) {
        // Leaving the main menu stops sound 6, which the title screen (26) starts.
        if (screenState == 7) {
            stopMusic(6);
        }

        frameCount = 0;
        // The quit prompt (3) goes back to the screen that opened it, so the cursor is kept on the
        // way in and on the way out.
        if (newScreen != 3 && screenState != 3) {
            menuSelection = 0;
        }

        // The game-over screen cannot be left for the in-game menu. The early return skips every
        // later step, including the screenState update, so the request has no effect.
        if (screenState == 24 && newScreen == 11) {
            return;
        }

        // Leaving the in-game menu pushes playStartTime forward by the time spent there. Together
        // with the stamp taken on entry below, this keeps menu time out of the elapsed seconds.
        if (screenState == 11) {
            playStartTime += System.currentTimeMillis() - pauseStartTime;
        }

        if (newScreen == 11) {
            pauseStartTime = System.currentTimeMillis();
        }

        // In timed mode, running out of time shows the results screen, not game over.
        // restartPending lets the gameplay handler that was running clear the level and enter 19
        // again once its tick has finished.
        if (timedMode && newScreen == 24) {
            newScreen = 19;
            restartPending = true;
        }

        if (newScreen == 19) {
            if (timedMode) {
                resultValues[0] = timeScore;
                resultValues[1] = extraScore;
                resultValues[2] = Player2.itemCount;
                // Wall-clock seconds since loadSnapshot(1) stamped playStartTime, less the hidden
                // and menu time that showNotify and setScreen add to the start.
                resultValues[3] = (int)((System.currentTimeMillis() - playStartTime) / 1000L);
                resultValues[4] = 0;

                // Timed total = score*10 + extra*20 + items*10 + seconds*1 (resultWeights).
                // Example: 50, 3, 7 and 120 give 500 + 60 + 70 + 120 = 750 in resultValues[4].
                for(int idx = 0; idx < 4; ++idx) {
                    resultValues[4] += resultValues[idx] * resultWeights[idx];
                }

                // Timed mode always plays the last level (handleSelect item 2 and the retry
                // prompt), so its best goes to bestTimedScore; any other level updates bestScore.
                // Either is saved only when beaten.
                if (levelIndex == levelCount - 1) {
                    if (bestTimedScore < resultValues[4]) {
                        bestTimedScore = resultValues[4];
                        saveProgress();
                    }
                } else if (bestScore < resultValues[4]) {
                    bestScore = resultValues[4];
                    saveProgress();
                }
            } else {
                // Story result rows: 0 is stage (how many times game over was continued), 1 is
                // health lost, 2 and 3 are counters carried through checkpoints, 4 is items, 5 is
                // seconds and 6 is the total.
                stats[0] = stage;
                stats[1] = Player2.maxHealth - player.health;
                stats[4] = Player2.itemCount;
                stats[5] = (int)((System.currentTimeMillis() - playStartTime) / 1000L);
                stats[6] = 0;

                // Sums rows 0 to 4 times statWeights; the time row's weight is skipped and
                // getTimeBonus adds its points instead. Example: stage 1, 20 health lost, rows 2
                // and 3 at 2 and 3, 8 items, under the gold limit: -100 - 100 + 100 + 300 + 80 +
                // 5000 = 5280.
                for(int idx = 0; idx < 6; ++idx) {
                    if (idx != 5) {
                        stats[6] += stats[idx] * statWeights[idx];
                    }
                }

                stats[6] += getTimeBonus(stats[5]);
                // Only an improvement counts. totalScore grows by the difference, so it stays the
                // sum of levelBestScores, which is how persistProgress rebuilds it on load.
                if (levelBestScores[levelIndex] < stats[6]) {
                    totalScore += stats[6] - levelBestScores[levelIndex];
                    levelBestScores[levelIndex] = stats[6];
                    saveProgress();
                }
            }
        }

        screenState = newScreen;
        // Entering the loading screen outside timed mode makes this level the resume point and
        // saves at once.
        if (screenState == 9 && !timedMode) {
            savedLevel = levelIndex;
            saveProgress();
        }

    }

    /**
     * A time under goldTimeLimit gives 5000 and a time over silverTimeLimit gives 2000; anything
     * between, both limits included, gives 3000. Example with limits 90 and 180: 89 s gives 5000,
     * 90 s gives 3000, 181 s gives 2000. The limits come from the level script in stepLevelLoad.
     */
    static final int getTimeBonus(int seconds) {
        return seconds < goldTimeLimit ? 5000 : (seconds > silverTimeLimit ? 2000 : 3000);
    }

    /**
     * Rectangles are {left, top, right, bottom}. A rectangle whose left equals its right counts as
     * empty and never overlaps anything. The comparisons are strict, so rectangles that only share
     * an edge do not overlap.
     */
    static final boolean rectsOverlap(short[] first, short[] second) {
        return first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1];
    }

    /**
     * Grows target, in place, into the bounding box of both rectangles.
     */
    static final void unionRect(short[] target, short[] other) {
        target[0] = (short)(target[0] < other[0] ? target[0] : other[0]);
        target[1] = (short)(target[1] < other[1] ? target[1] : other[1]);
        target[2] = (short)(target[2] > other[2] ? target[2] : other[2]);
        target[3] = (short)(target[3] > other[3] ? target[3] : other[3]);
    }

    /**
     * Moves a rectangle in place. Compound assignment on short elements narrows silently, so
     * results beyond the short range wrap.
     */
    static final void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Inclusive on all four edges, unlike the strict tests in rectsOverlap.
     */
    static final boolean rectContains(short[] rect, int x, int y) {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    /**
     * Distance estimate without a square root: dx + dy - shorter/2 - shorter/4 + shorter/8, which
     * is about the longer side plus 3/8 of the shorter. Example: (30, 40) gives 70 - 15 - 7 + 3 =
     * 51, where the true distance is 50.
     */
    static final int approxDistance(int dx, int dy) {
        dx = dx >= 0 ? dx : -dx;
        dy = dy >= 0 ? dy : -dy;
        int shorter = dx > dy ? dy : dx;
        return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
    }

    /**
     * Samples the segment in 8.8 fixed point and returns false at the first sample whose 8 px tile
     * reads 10 through Actor.tileAt. The start point is never sampled, but the end point always
     * is.
     */
    static final boolean isLineClear(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Twice the longer axis length in whole tiles, so samples are about 4 px apart. Example:
        // from (0,0) to (40,10), max(5,1) << 1 gives 10 steps of 4 px by 1 px. dx/8 truncates
        // toward zero on both sides.
        int steps = Math.max(Math.abs(dx / 8), Math.abs(dy / 8)) << 1;
        // Points less than 8 px apart on both axes give 0 steps. Forcing 1 avoids dividing by zero
        // and tests just the end point.
        if (steps < 1) {
            steps = 1;
        }

        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int posX = x0 << 8;
        int posY = y0 << 8;

        for(int step = 0; step < steps; ++step) {
            posX += stepX;
            posY += stepY;
            if (10 == Actor.tileAt((posX >> 8) / 8, (posY >> 8) / 8)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws the 13 px status strip. The bar area is repainted only while needsRedraw or hudActive
     * is set, which keeps idle frames cheap. The sprite pieces at the end are drawn on every call.
     */
    final void drawHud(Graphics g) {
        // Platform and timed modes force a strip repaint every frame; in timed mode the time bar
        // changes every tick.
        if (platformMode) {
            needsRedraw = true;
        }

        if (timedMode) {
            needsRedraw = true;
        }

        Sprite hudSprite = sprites[spriteIndexes[10]];
        hudSprite.draw(10, 48, 0, false);
        // The decrement runs only while bonusFlag is positive. The flag is cleared on the call
        // that brings hintTimer to exactly 0, and the strip is then repainted without the
        // highlight.
        if (Player2.bonusFlag > 0 && --hintTimer == 0) {
            Player2.bonusFlag = 0;
            needsRedraw = true;
        }

        if (needsRedraw || hudActive) {
            g.setClip(0, 0, 128, 13);
            g.setColor(1143422);
            g.fillRect(6, 6, 88, 12);
            if (!hudActive) {
                if (timedMode) {
                    int[] colors = new int[]{16711680, 16776960, 702413};
                    // Picks the colour by thirds of the 300-tick budget: 0 to 100 ticks gives
                    // index 0, 101 to 200 gives 1, and 201 to 300 gives 2. Dividing by 301 rather
                    // than 300 keeps a full 300 at index 2 instead of 3.
                    int colorIndex = colors.length * timeRemaining / 301;
                    g.setColor(0);
                    g.fillRect(33, 4, 60, 8);
                    g.setColor(colors[colorIndex]);
                    // 300 ticks map to 60 px. Example: 150 ticks left give a 30 px bar.
                    g.fillRect(33, 4, 60 * timeRemaining / 300, 8);
                } else {
                    if (Player2.bonusFlag > 0) {
                        g.setColor(702413);
                    } else {
                        g.setColor(1143422);
                    }

                    g.fillRect(6, 6, 88, 12);
                }
            } else {
                // While the HUD is active, a small box steps through four colours, one per call,
                // and returns to the base colour on the fifth. The bar shows how much of the
                // 60-tick active period is left.
                int color;
                switch(++flashStep) {
                    case 1:
                        color = 702413;
                        break;
                    case 2:
                        color = 3992063;
                        break;
                    case 3:
                        color = 7274495;
                        break;
                    case 4:
                        color = 16777215;
                        break;
                    default:
                        flashStep = 0;
                        color = 1143422;
                }

                g.setColor(color);
                g.fillRect(6, 6, 27, 12);
                // (60 - hudTimer) * 60 / 60 - 1 equals 59 - hudTimer. So the bar shrinks from 59
                // px at hudTimer 0 to 0 px at 59, just before updateTick turns the HUD off at 60.
                int barWidth = (60 - hudTimer) * 60 / 60 - 1;
                g.setColor(3992063);
                g.fillRect(33, 4, barWidth, 8);
            }

            g.setColor(5384232);
            g.fillRect(28, 2, 55, 3);
            // Full health maps to 55 px and half to 27 px. Negative health still draws 1 px.
            int healthWidth = (player.health < 0 ? 1 : player.health) * 55 / Player2.maxHealth;
            // blinkCounter also drives the health flash: on odd counts both health lines turn
            // white. The counter only moves while the cursor actor's flag below is set.
            if (blinkCounter % 2 == 0) {
                g.setColor(16672872);
            } else {
                g.setColor(16777215);
            }

            g.drawLine(28, 3, 28 + healthWidth, 3);
            if (blinkCounter % 2 == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }

            g.drawLine(28, 2, 28 + healthWidth, 2);
            g.drawLine(28, 4, 28 + healthWidth, 4);
            hudSprite.draw(9, 48, 0, false);
            int items = Player2.itemCount;
            // Two-digit item count: the tens digit at x 48 and the units digit at x 54. Each digit
            // picks sprite frame 11 plus its value.
            hudSprite.draw(11 + items / 10, 48, 0, false);
            hudSprite.draw(11 + items % 10, 54, 0, false);
            // While the cursor actor has this flag, blinkCounter counts 0 to 4 and the flag is
            // dropped on the fifth pass. needsRedraw stays set during that time, so the blink
            // keeps repainting. Without the flag and outside the active HUD, the redraw request is
            // used up here.
            if (cursorActor.hasFlag(1073758208)) {
                if (blinkCounter == 4) {
                    cursorActor.clearFlag(1073758208);
                    blinkCounter = 0;
                } else {
                    ++blinkCounter;
                }
            } else if (!hudActive) {
                needsRedraw = false;
            }
        }

        // cursorTimer repeats every 44 calls. Four of those calls (counts 40 to 43) draw sprite
        // frame 2, and the call that wraps it to 0 draws frame 1.
        if (cursorTimer > 42) {
            cursorTimer = 0;
            hudSprite.draw(1, 48, 0, false);
        } else if (++cursorTimer >= 40) {
            hudSprite.draw(2, 48, 0, false);
        }

        if (timedMode) {
            hudSprite.draw(21, 48, 0, false);
        }

    }

    /**
     * Builds a fresh cursor actor and forces the strip to repaint. Every path that starts or
     * restarts a level calls this after startLevel.
     */
    final void resetCursor() {
        cursorActor = Actor.create(Actor.CURSOR, 1, 12288, 0, false);
        blinkCounter = 0;
        needsRedraw = true;
    }

    /**
     * Draws up to maxLines lines from index start, 8 px apart from y, inside a 128x116 clip with
     * the given font palette. Lines break at '|' when splitOnBar is set, otherwise at the last
     * space within lineWidth characters. textNextIndex is left at the first undrawn character, or
     * -1 once the text has run out. The method returns true only if it stops while y is still
     * negative.
     */
    static final boolean drawTextBlock(String text, int start, int x, int y, int anchor, int maxLines, int lineWidth, boolean splitOnBar, int style, int palette) {
        fontPage = 0;
        screenGraphics.setClip(0, 0, 128, 116);
        fontSheet.setPalette(palette);
        int pos = start;
        int length = text.length();

        for(; maxLines > 0; --maxLines) {
            if (splitOnBar) {
                while(pos < length && text.charAt(pos) != '|') {
                    ++pos;
                }
            } else if ((pos += lineWidth) < length) {
                while(pos > start && text.charAt(pos) != ' ') {
                    --pos;
                }

                if (pos > start) {
                    ++pos;
                }
            } else {
                pos = length;
            }

            // Lines below the 116 px text area end the block. Lines at y <= 0 are laid out but not
            // drawn, which lets the credits scroll text upward past the top.
            if (y > 116) {
                return false;
            }

            if (y > 0) {
                drawText(text, start, pos, x, y, anchor);
            }

            // Text exhausted. The -1 tells the story screen that no further page exists within
            // this string.
            if (pos == length) {
                textNextIndex = -1;
                if (y < 0) {
                    return true;
                }

                return false;
            }

            y += 8;
            // Skip the '|' separator so it never begins the next line.
            if (splitOnBar) {
                ++pos;
            }

            start = pos;
        }

        // The line budget ran out before the text did. The story screen continues from this index
        // on the next key press.
        textNextIndex = start;
        if (y < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts lines with the same breaking rules as drawTextBlock, so callers can centre a block
     * vertically before drawing it. Example: 3 lines on screen 0 start at (116 - 24) / 2 + 3 = 49.
     * At least 1 is returned.
     */
    static final int countTextLines(String text, int start, int lineWidth, boolean splitOnBar) {
        int pos = start;
        int lines = 0;
        int length = text.length();

        do {
            if (splitOnBar) {
                while(pos < length && text.charAt(pos) != '|') {
                    ++pos;
                }
            } else if ((pos += lineWidth) < length) {
                while(pos > start && text.charAt(pos) != ' ') {
                    --pos;
                }

                if (pos > start) {
                    ++pos;
                }
            } else {
                pos = length;
            }

            ++lines;
            if (pos == length) {
                return lines;
            }

            if (splitOnBar) {
                ++pos;
            }

            start = pos;
        } while(true);
    }

    /**
     * Draws characters from to to - 1 on one line. The anchor is Graphics.LEFT, RIGHT (x is the
     * right edge) or HCENTER (centred on x). Each glyph advances by its width plus 1 px.
     */
    static final void drawText(String text, int from, int to, int x, int y, int anchor) {
        int penX = x;
        int width = 0;

        for(int pos = from; pos < to; ++pos) {
            char ch = text.charAt(pos);
            int glyph;
            // Letters and digits map by their offset from their first position in CHARSET; other
            // characters are looked up directly. Characters missing from CHARSET fall back to
            // glyph 0, the space.
            if (ch >= 'a' && ch <= 'z') {
                glyph = ch - 'a' + lowerBaseIndex;
            } else if (ch >= 'A' && ch <= 'Z') {
                glyph = ch - 'A' + upperBaseIndex;
            } else if (ch >= '0' && ch <= '9') {
                glyph = ch - '0' + digitBaseIndex;
            } else {
                glyph = CHARSET.indexOf(ch);
            }

            if (glyph < 0) {
                glyph = 0;
            }

            // glyphBuffer has 50 entries, which bounds the characters one call can lay out.
            // drawTextBlock sets fontPage to 0, so the page offset adds nothing on that path.
            glyphBuffer[pos - from] = (short)(glyph + fontPage * charsetLength);
            // Width is measured only for right and centred anchors. widths holds two entries per
            // glyph, and the first of each pair is used as the advance.
            if (glyph >= 0 && anchor != Graphics.LEFT) {
                width += fontSheet.widths[(glyph + fontPage * charsetLength) * 2];
                ++width;
            }
        }

        if (anchor == Graphics.RIGHT) {
            penX = x - width;
        } else if (anchor == Graphics.HCENTER) {
            penX = x - width / 2;
        }

        for(int pos = from; pos < to; ++pos) {
            short code = glyphBuffer[pos - from];
            // Glyph 0 of each page, the space, is skipped but still advances the pen. Anchor 36 is
            // Graphics.BOTTOM | LEFT, so y is the bottom of the line.
            if (code % charsetLength != 0) {
                fontSheet.drawTile(screenGraphics, code, penX, y, 0, 36);
            }

            // code is never negative after the clamp above, so every character moves the pen by
            // its width plus 1 px.
            if (code >= 0) {
                penX += fontSheet.widths[code << 1];
                ++penX;
            }
        }

    }

    /**
     * Items are 8 px apart, centred on the 116 px screen and pushed two rows down. Example: 6
     * items start at (116 - 48) / 2 + 16 = 50. The selected item is wrapped in the '~' and '$'
     * glyphs, and every line is centred on x 64.
     */
    final void drawMenu(int[] items) {
        int count = items.length;

        for(int idx = 0; idx < count; ++idx) {
            int itemY = (116 - count * 8) / 2 + (idx + 2) * 8;
            String label = strings[items[idx]];
            // Reference comparison: only the soundMenuItems array itself gets the on/off suffix,
            // even if another array holds the same ids.
            if (items == soundMenuItems) {
                if (idx == 0) {
                    label = label + " : " + strings[musicOn ? 23 : 24];
                } else {
                    label = label + " : " + strings[sfxOn ? 23 : 24];
                }
            }

            if (menuSelection == idx) {
                drawTextBlock("~ " + label + " $", 0, 64, itemY, 1, 1, 23, false, 0, 0);
            } else {
                drawTextBlock(label, 0, 64, itemY, 1, 1, 23, false, 0, 0);
            }
        }

    }

    /**
     * Soft key captions on the bottom edge: anchor 4 (LEFT) starting at x 0 and anchor 8 (RIGHT)
     * ending at x 128, with font palette 1.
     */
    final void drawKeyLabels(String left, String right) {
        drawTextBlock(left, 0, 0, 116, 4, 1, 27, false, 1, 0);
        drawTextBlock(right, 0, 128, 116, 8, 1, 27, false, 1, 0);
    }

    /**
     * The in-game menu shows only the highlighted entry, on the bottom letterbox bar, between the
     * '$' and '~' glyphs; items 7 and 8 also show the music and sound state. blinkPhase alternates
     * between 0 and 2 on each call.
     */
    final void drawSelectedItem(int[] items) {
        drawBarOverlay();
        blinkPhase = 2 - blinkPhase;
        String label = strings[items[menuSelection]];
        if (items[menuSelection] == 7) {
            label = label + " : " + strings[musicOn ? 23 : 24];
        }

        if (items[menuSelection] == 8) {
            label = label + " : " + strings[sfxOn ? 23 : 24];
        }

        drawTextBlock("$ " + label + " ~", 0, 64, 107, 1, 1, 23, false, 0, 0);
    }

    /**
     * Bits 1 and 4 move the selection to a lower index and bits 2 and 8 to a higher one, wrapping
     * at both ends. Returns whether the selection moved this frame.
     */
    final boolean handleMenuNav(int itemCount) {
        if (this.isPressed(5)) {
            --menuSelection;
            if (menuSelection < 0) {
                menuSelection = itemCount - 1;
            }

            return true;
        } else if (this.isPressed(10)) {
            ++menuSelection;
            if (menuSelection >= itemCount) {
                menuSelection = 0;
            }

            return true;
        } else {
            return false;
        }
    }

    final void handleSelect(int item) {
        // Acts only on mask 24576, which holds bits 8192 and 16384 (codes ±22, ±20 or KEY_NUM5),
        // and plays sound 5 first. frameCount -1 matters only for items that stay on the same
        // screen (7 and 8), because setScreen zeroes frameCount for the rest.
        if (this.isPressed(24576)) {
            playMusic(5);
            frameCount = -1;
            switch(item) {
                case 0:
                    // New game: level 0, then the mode choice screen (21). Its Back key returns to
                    // the main menu, because returnScreen is set to 7.
                    levelIndex = 0;
                    menuSelection = 0;
                    setScreen(21);
                    returnScreen = 7;
                    break;
                // Level select opens with the cursor on the saved resume level.
                case 1:
                    setScreen(8);
                    menuSelection = savedLevel;
                    break;
                // Timed mode always plays the last level and skips the mode choice.
                case 2:
                    levelIndex = levelCount - 1;
                    menuSelection = 0;
                    timedMode = true;
                    setScreen(9);
                    break;
                case 3:
                    setScreen(18);
                    break;
                case 4:
                    setScreen(6);
                    break;
                case 5:
                    setScreen(22);
                    break;
                // Quit prompt. setScreen keeps menuSelection when entering screen 3, so the cursor
                // is still in place on return.
                case 6:
                    System.gc();
                    setScreen(3);
                    break;
                case 7:
                    musicOn = !musicOn;
                    break;
                case 8:
                    sfxOn = !sfxOn;
                    break;
                // Resume play. needsRedraw makes the status strip repaint over the menu bar.
                case 9:
                    needsRedraw = true;
                    setScreen(10);
                    break;
                case 10:
                    setScreen(27);
                    break;
                // Restart level. Screen 12 asks for confirmation first, while confirmPending is
                // true.
                case 11:
                    confirmPending = true;
                    setScreen(12);
            }

        }
    }

    /**
     * Only page 1 draws anything. textMode selects the layout: 1 puts the text high between
     * gradient lines, 2 puts it low, and 0 shows a title image with centred text below it.
     * blinkCounter reveals one more line every 4 frames and is capped, at 15 for 4 lines in
     * layouts 1 and 2 and at 11 for 3 lines in layout 0.
     */
    final void drawDialog(int page) {
        if (page == 1) {
            drawKeyLabels(strings[19], strings[25]);
            if (currentText != null) {
                ++blinkCounter;
                if (textMode == 1) {
                    if (blinkCounter >= 16) {
                        blinkCounter = 15;
                    }

                    drawTextBlock(currentText, textCursor, 34, 26, 4, blinkCounter / 4 + 1, 20, false, 1, 0);
                    drawColorBars(14, 15);
                    drawColorBars(54, 15);
                    // Each gradient line is 176 px wide (88 px out and 88 px back). A start of 15
                    // spans 15 to 190, and -45 spans -45 to 130, so part of it falls off screen.
                    drawColorBars(68, -45);
                    drawColorBars(108, -45);
                } else if (textMode == 2) {
                    if (blinkCounter >= 16) {
                        blinkCounter = 15;
                    }

                    drawTextBlock(currentText, textCursor, 12, 80, 4, blinkCounter / 4 + 1, 20, false, 1, 0);
                    drawColorBars(14, 15);
                    drawColorBars(54, 15);
                    drawColorBars(68, -45);
                    drawColorBars(108, -45);
                } else if (textMode == 0) {
                    screenGraphics.setClip(0, 0, 128, 116);
                    drawColorBars(7, -23);
                    drawColorBars(8 + titleImage.getHeight(), -23);
                    screenGraphics.drawImage(titleImage, 64, 8, 17);
                    if (blinkCounter >= 12) {
                        blinkCounter = 11;
                    }

                    drawTextBlock(currentText, textCursor, 64, 94, 1, blinkCounter / 4 + 1, 23, false, 1, 0);
                }
            }
        }

    }

    /**
     * Runs once per frame from run through repaint and serviceRepaints. painting blocks re-entry.
     * Keys are sampled once at the top, so every isPressed check in a frame sees the same edges.
     * An exception in a handler is swallowed, which skips the rest of that handler for the frame
     * but keeps the loop running.
     */
    protected final void paint(Graphics g) {
        if (painting) {
            return;
        }

        painting = true;
        screenGraphics = g;
        ++frameCount;
        updateKeys();

        try {
            switch(screenState) {
                case 0: {
                    fillBand(g, 0, 0, 116);
                    // Boot screen: each frame runs one loadTick step behind a timed sequence. A
                    // logo shows for frames 1 to 19, text for 20 to 39, a second logo for 40 to 74
                    // and text for 75 to 94; the sound question follows.
                    if (loadStep < 100) {
                        loadStep = loadTick();
                    }

                    if (frameCount < 20) {
                        if (frameCount == 1) {
                            Image logo = Image.createImage("/logo.png");
                            fillBand(mapBufferGraphics, 0, 0, 116);
                            mapBufferGraphics.drawImage(logo, 64, 58, 3);
                        }

                        g.drawImage(mapBuffer, 0, 0, 20);
                        if (frameCount == 19) {
                            // Holds the first logo for an extra 1.5 s. The sleep happens inside
                            // paint, so the frame thread waits too.
                            Thread.sleep(1500L);
                        }
                    } else if (frameCount < 40) {
                        int lines = countTextLines(strings[28], 0, 27, true);
                        drawTextBlock(strings[28], 0, 64, (116 - lines * 8) / 2 + 3, 1, 20, 27, true, 1, 0);
                    } else if (frameCount < 75) {
                        if (frameCount == 40) {
                            Image logo = Image.createImage("/ubi.png");
                            fillBand(mapBufferGraphics, 0, 0, 116);
                            mapBufferGraphics.drawImage(logo, 64, 58, 3);
                        }

                        g.drawImage(mapBuffer, 0, 0, 20);
                    } else if (frameCount < 95) {
                        int lines = countTextLines(strings[29], 0, 23, true);
                        drawTextBlock(strings[29], 0, 64, (116 - lines * 8) / 2, 1, 20, 23, true, 1, 0);
                    } else {
                        // Mask 24576 turns music and sound on and mask 4096 (codes ±21) turns them
                        // off; both lead to the title screen and reset the sprite slot limit to
                        // 200. loadStep is zeroed here, so the level loader later starts from its
                        // first phase.
                        loadStep = 0;
                        drawTextBlock(strings[30], 0, 64, 58, 1, 20, 23, false, 0, 0);
                        drawKeyLabels(strings[24], strings[23]);
                        if (this.isPressed(24576)) {
                            musicOn = true;
                            sfxOn = true;
                            setScreen(26);
                            refreshSpriteSet(200);
                        } else if (this.isPressed(4096)) {
                            musicOn = false;
                            sfxOn = false;
                            setScreen(26);
                            refreshSpriteSet(200);
                        }
                    }
                    break;
                }
                // screenState starts at 1, so the first paint loads strings, the font and every
                // sound synchronously, then switches to the boot screen.
                case 1:
                    loadCoreResources();
                    this.loadAudio();
                    setScreen(0);
                    frameCount = 0;
                    break;
                case 3:
                    // Quit prompt drawn over the screen that opened it: the menu backdrop when it
                    // came from the main menu, otherwise the frozen game view with the letterbox
                    // bars. 8192 quits and 4096 returns.
                    if (returnScreen == 7) {
                        g.setClip(0, 0, 128, 116);
                        g.drawImage(mapBuffer, 0, 0, 20);
                    } else {
                        g.translate(0, hudOffsetY);
                        drawWorld(g);
                        g.translate(0, -hudOffsetY);
                        drawHud(g);
                        drawBarOverlay();
                    }

                    drawTextBlock(strings[33], 0, 64, 112, 1, 1, 23, false, 1, 0);
                    drawKeyLabels(strings[24], strings[23]);
                    if (this.isPressed(8192)) {
                        // The first quit call only sets exitRequested. The run loop then ends and
                        // destroys the MIDlet.
                        this.quit();
                    } else if (this.isPressed(4096)) {
                        setScreen(returnScreen);
                    }
                    break;
                // Credits scroll up 2 px per frame from the bottom of the screen. They start again
                // once the last line has passed the top, that is when 2 * frameCount - 116 reaches
                // lines * 8. Black 8 px bands at the top and bottom hide text crossing the edges.
                case 6: {
                    fillBand(g, 0, 0, 116);
                    int lines = countTextLines(strings[31], 0, 23, true);
                    drawTextBlock(strings[31], 0, 64, 116 - frameCount * 2, 1, 100, 23, true, 1, 0);
                    if (frameCount * 2 - 116 >= lines * 8) {
                        frameCount = 0;
                    }

                    fillBand(g, 0, 0, 8);
                    fillBand(g, 0, 108, 8);
                    drawKeyLabels(strings[22], strings[19]);
                    if (this.isPressed(4096)) {
                        setScreen(7);
                    }
                    break;
                }
                case 7: {
                    // The splash is decoded into mapBuffer once on the first frame and copied to
                    // the screen every frame after.
                    if (frameCount == 1) {
                        loadSplashSequence(1);
                    }

                    barVisible = false;
                    // key sequence from menuKeyMasks toggles the full menu
                    if (this.isPressed(menuKeyMasks[menuKeyIndex])) {
                        // Four matching keys in a row (KEY_NUM7, KEY_NUM9, KEY_NUM7, KEY_NUM9)
                        // flip mainMenuAltToggle. The index is tested before it is incremented, so
                        // the fourth match toggles and restarts. Any other key press resets the
                        // sequence.
                        if (menuKeyIndex++ >= 3) {
                            mainMenuAltToggle = !mainMenuAltToggle;
                            menuKeyIndex = 0;
                        }
                    } else if (anyKeyPressed()) {
                        menuKeyIndex = 0;
                    }

                    g.setClip(0, 0, 128, 116);
                    g.drawImage(mapBuffer, 0, 0, 20);
                    // Item 1 (level select) appears once a second level is unlocked, or always
                    // while mainMenuAltToggle is on.
                    int[] items = unlockedLevels > 1 ? allMenuItems : reducedMenuItems;
                    if (mainMenuAltToggle) {
                        items = allMenuItems;
                    }

                    drawMenu(items);
                    this.handleMenuNav(items.length);
                    this.handleSelect(items[menuSelection]);
                    drawKeyLabels(strings[19], strings[20]);
                    // Set every frame, so the quit prompt, help and mode choice return here.
                    returnScreen = 7;
                    break;
                }
                // One entry per unlocked level. With mainMenuAltToggle on, every level except the
                // last is listed; the last one belongs to timed mode.
                case 8: {
                    g.setClip(0, 0, 128, 116);
                    g.drawImage(mapBuffer, 0, 0, 20);
                    int count = unlockedLevels;
                    if (mainMenuAltToggle) {
                        count = levelCount - 1;
                    }

                    for(int idx = 0; idx < count; ++idx) {
                        int itemY = (116 - count * 8) / 2 + (idx + 2) * 8;
                        if (menuSelection == idx) {
                            drawTextBlock("~ " + strings[73] + " " + (idx + 1) + " $", 0, 64, itemY, 1, 1, 23, true, 0, 0);
                        } else {
                            drawTextBlock(strings[73] + " " + (idx + 1), 0, 64, itemY, 1, 1, 23, true, 0, 0);
                        }
                    }

                    drawKeyLabels(strings[22], strings[20]);
                    this.handleMenuNav(count);
                    if (this.isPressed(24576)) {
                        // The list index becomes levelIndex. Mode choice follows, and its Back key
                        // returns here with the cursor on this level.
                        levelIndex = menuSelection;
                        menuSelection = 0;
                        setScreen(21);
                        returnScreen = 8;
                        timedMode = false;
                    } else if (this.isPressed(4096)) {
                        menuSelection = 0;
                        setScreen(7);
                    }
                    break;
                }
                // Each frame runs one stepLevelLoad phase; run shortens these frames to about 5
                // ms. The line at y 105 fills to loadStep percent of 128 px. At 100, the level
                // starts from its initial state and the HUD cursor, keys and music are reset.
                case 9:
                    if (stepLevelLoad(levelIndex) >= 100) {
                        // Zeroed so the next loader run starts from its first phase.
                        loadStep = 0;
                        loadSnapshot(1);
                        startLevel();
                        resetCursor();
                        resetKeys();
                        playMusic(2);
                        setScreen(10);
                    } else {
                        fillBand(g, 0, 0, 116);
                        Actor.drawFrame(g, Actor.loadingFrames[frameCount % 4], 64, 58);
                        drawTextBlock(strings[32], 0, 64, 62, 1, 1, 23, false, 0, 0);
                        g.setClip(0, 0, 128, 116);
                        g.setColor(5592405);
                        g.drawLine(0, 105, 128, 105);
                        g.setColor(16777215);
                        g.drawLine(0, 105, 128 * loadStep / 100, 105);
                    }
                    break;
                case 10: {
                    // inTrack is read before updateTick, so the key handling below uses the track
                    // state from the start of this frame.
                    boolean inTrack = currentTrack >= 0;
                    updateTick();
                    g.translate(0, hudOffsetY);
                    drawWorld(g);
                    if (timedMode) {
                        // Timed score drawn while the world translation is still applied, so it
                        // sits at the top right of the world view.
                        int total = timeScore + bonusCount + extraScore;
                        drawTextBlock(strings[67] + " : " + total, 0, 125, 15, 8, 1, 23, false, 0, 0);
                    }

                    g.translate(0, -hudOffsetY);
                    // Once a dialog that blanked the top band has gone, the status strip is
                    // repainted over it.
                    if (pendingTextClear && currentText == null) {
                        pendingTextClear = false;
                        needsRedraw = true;
                    }

                    drawHud(g);
                    g.setClip(0, 0, 128, 116);
                    g.setColor(0);
                    // messageTimer counts down from 20. At 20 a 42 px black bar is drawn, at 19 an
                    // 85 px bar, and for the remaining 18 frames the full-width bar shows
                    // strings[messageIndex].
                    if (messageTimer > 0) {
                        if (messageTimer >= 20) {
                            g.fillRect(0, hudOffsetY, 42, 8);
                        } else if (messageTimer >= 19) {
                            g.fillRect(0, hudOffsetY, 85, 8);
                        } else {
                            g.fillRect(0, hudOffsetY, 128, 12);
                            drawTextBlock(strings[messageIndex], 0, 64, 8 + hudOffsetY, 1, 1, 23, false, 1, 0);
                        }

                        --messageTimer;
                    }

                    drawTextBlock("#", 0, 3, 113, 4, 1, 23, false, 0, 0);
                    if (barVisible) {
                        drawBarOverlay();
                    }

                    if (currentText != null) {
                        // When textDone is set and gameMode is not 2, the top 28 px are blanked
                        // and a strip repaint is queued for when the text clears. In gameMode 2,
                        // finished text is not drawn at all.
                        if (textDone && gameMode != 2) {
                            fillBand(screenGraphics, 0, 0, 28);
                            pendingTextClear = true;
                        }

                        if (!textDone || gameMode != 2) {
                            int lines = countTextLines(currentText, textCursor, 27, false);
                            drawTextBlock(currentText, textCursor, 64, 8 * (5 - lines) / 2, 1, lines, 27, false, 1, 0);
                            // During a track, key 4096 fast-forwards: updateTick runs without
                            // painting until the text is cleared.
                            if (inTrack && this.isPressed(4096)) {
                                while(currentText != null) {
                                    updateTick();
                                }
                            }
                        }
                    }

                    // The skip caption appears only while the track target's value at key 16394 is
                    // 0. Mask 24576 then runs the rest of the track at once through finishTrack.
                    if (targetActor != null && targetActor.getValue((short)16394) == 0 && inTrack) {
                        drawKeyLabels(strings[currentText == null ? 19 : 25], strings[27]);
                        if (this.isPressed(24576)) {
                            finishTrack();
                        }
                    }

                    // 12288 is 4096 | 8192, so either soft key opens the in-game menu, but only
                    // outside a track. Otherwise a pending timed-mode restart unloads the level
                    // and shows the results.
                    if (this.isPressed(12288) && !inTrack) {
                        setScreen(11);
                    } else if (restartPending) {
                        clearLayers();
                        restartPending = false;
                        setScreen(19);
                    }
                    break;
                }
                // In-game menu over the frozen world. updateTick is not called here, so the game
                // does not advance while the menu is open.
                case 11:
                    g.translate(0, hudOffsetY);
                    drawWorld(g);
                    g.translate(0, -hudOffsetY);
                    drawHud(g);
                    if (barVisible) {
                        drawBarOverlay();
                    }

                    this.drawSelectedItem(mainMenuItems);
                    drawKeyLabels(strings[19], strings[20]);
                    this.handleMenuNav(mainMenuItems.length);
                    this.handleSelect(mainMenuItems[menuSelection]);
                    // Help and the quit prompt come back to this menu.
                    returnScreen = 11;
                    break;
                case 12:
                    // While confirmPending is set, 8192 confirms: it clears confirmPending and two
                    // counters, and the next frame's else branch restarts from the initial
                    // snapshot. 4096 cancels back to the menu.
                    if (confirmPending) {
                        g.translate(0, hudOffsetY);
                        drawWorld(g);
                        g.translate(0, -hudOffsetY);
                        drawHud(g);
                        drawBarOverlay();
                        drawTextBlock(strings[12], 0, 64, 112, 1, 1, 27, false, 1, 0);
                        drawKeyLabels(strings[24], strings[23]);
                        if (this.isPressed(8192)) {
                            confirmPending = false;
                            Actor.sharedCounter = 0;
                            player.counter = 0;
                        } else if (this.isPressed(4096)) {
                            confirmPending = false;
                            setScreen(11);
                        }
                    } else {
                        loadSnapshot(1);
                        startLevel();
                        resetCursor();
                        resetKeys();
                        setScreen(10);
                    }
                    break;
                case 15:
                    // Intro effect. For frames 1 to 5, worldReady is false, so drawBackground
                    // paints black. After that, a key skips the effect; otherwise it ends after
                    // frame 20, and that last frame is not drawn.
                    if (frameCount < 6) {
                        worldReady = false;
                    } else {
                        Player2.effectActor.setFlag(1073742080);
                        if (anyKeyPressed()) {
                            worldReady = true;
                            setHudActive(false);
                            setScreen(10);
                            player.skipIntro();
                        } else if (frameCount > 20) {
                            worldReady = true;
                            setScreen(10);
                            break;
                        }
                    }

                    g.translate(0, hudOffsetY);
                    drawWorld(screenGraphics);
                    // The particle centre is the player's screen position. Player coordinates are
                    // 8.8 fixed point, hence >> 8. Vertically it is offset by the average of the
                    // player's values at keys 8221 and 8223.
                    drawParticles(g, (player.x >> 8) - cameraX, (player.y >> 8) - cameraY + (player.getValue((short)8221) + player.getValue((short)8223)) / 2);
                    g.translate(0, -hudOffsetY);
                    drawHud(g);
                    break;
                // Story pages. Mask 24576 first pages through the current string using
                // textNextIndex, then moves to the next two-byte script entry (layout mode, string
                // index). Reaching the end of the script calls advanceLevel.
                case 16:
                    fillBand(g, 0, 0, 116);
                    if (textMode != 0) {
                        drawMenuButtons(2);
                    }

                    drawDialog(1);
                    if (this.isPressed(24576)) {
                        // A positive textNextIndex means the last draw stopped mid-string. The
                        // reveal restarts from there.
                        if (textNextIndex > 0) {
                            blinkCounter = 0;
                            textCursor = textNextIndex;
                            break;
                        }

                        ++textPageCounter;
                        textCursor = 0;
                        int scriptPos = textPageCounter * 2;
                        if (textPageCounter < textScript.length / 2 && textScript[scriptPos] >= 0) {
                            blinkCounter = 0;
                            textMode = textScript[scriptPos];
                            byte textIndex = textScript[scriptPos + 1];
                            // A string index beyond levelStrings leaves the previous text on
                            // screen.
                            if (levelStrings != null && textIndex < levelStrings.length) {
                                currentText = levelStrings[textIndex];
                            }
                            break;
                        }

                        if (textPageCounter >= textScript.length / 2) {
                            blinkCounter = 0;
                            advanceLevel();
                        }
                    }
                    break;
                case 17:
                    // A negative pendingStory means there is no story to load.
                    if (pendingStory < 0) {
                        advanceLevel();
                    } else if (stepStoryLoad(pendingStory) >= 100) {
                        loadStep = 0;
                        loadLevelImage();
                        setScreen(16);
                    } else {
                        fillBand(g, 0, 0, 116);
                        g.setColor(5592405);
                        g.drawLine(0, 105, 128, 105);
                        g.setColor(16777215);
                        g.drawLine(0, 105, 128 * loadStep / 100, 105);
                    }
                    break;
                case 18:
                    g.setClip(0, 0, 128, 116);
                    g.drawImage(mapBuffer, 0, 0, 20);
                    this.drawMenu(soundMenuItems);
                    drawKeyLabels(strings[22], strings[26]);
                    // 2 is the length of soundMenuItems. Mask 24576 toggles the highlighted
                    // setting, and the new value shows at once through drawMenu's suffix.
                    this.handleMenuNav(2);
                    if (this.isPressed(24576)) {
                        if (menuSelection == 0) {
                            musicOn = !musicOn;
                        } else {
                            sfxOn = !sfxOn;
                        }
                    } else if (this.isPressed(4096)) {
                        setScreen(7);
                    }
                    break;
                case 19: {
                    // In timed mode, a key on the finished results sets confirmPending, which
                    // turns this screen into a retry prompt. 4096 goes to the main menu, and 8192
                    // reloads the timed level.
                    if (confirmPending && timedMode) {
                        fillBand(g, 0, 0, 116);
                        drawTextBlock(strings[37], 0, 64, 58, 1, 1, 27, false, 1, 0);
                        drawKeyLabels(strings[24], strings[23]);
                        if (this.isPressed(4096)) {
                            setScreen(7);
                            confirmPending = false;
                        } else if (this.isPressed(8192)) {
                            levelIndex = levelCount - 1;
                            timedMode = true;
                            setScreen(9);
                            confirmPending = false;
                        }
                        break;
                    }

                    if (frameCount == 1) {
                        loadSplashSequence(1);
                    }

                    g.setClip(0, 0, 128, 116);
                    g.drawImage(mapBuffer, 0, 0, 20);
                    int titleIndex;
                    int revealFrames;
                    int rowCount;
                    int timeRow;
                    int[] values;
                    int[] weights;
                    // Timed results use 4 rows from resultValues with labels at strings 52 to 55.
                    // Story results use 6 rows from stats with labels at 44 to 49. In both arrays
                    // the total sits at index rowCount.
                    if (timedMode) {
                        titleIndex = 51;
                        revealFrames = 20;
                        rowCount = 4;
                        timeRow = 3;
                        values = resultValues;
                        weights = resultWeights;
                    } else {
                        titleIndex = 43;
                        revealFrames = 28;
                        rowCount = 6;
                        timeRow = 5;
                        values = stats;
                        weights = statWeights;
                    }

                    drawTextBlock(strings[titleIndex], 0, 64, 8, 1, 1, 27, false, 1, 0);

                    // Rows appear one per 4 frames until revealFrames, then all at once. Example:
                    // frame 9 shows 2 rows.
                    for(int row = 0; row < (frameCount >= revealFrames ? rowCount : frameCount / 4); ++row) {
                        drawTextBlock(strings[titleIndex + 1 + row], 0, 6, 19 + row * 11 + 6, 4, 1, 27, false, 1, 0);
                        String valueText;
                        if (row == timeRow) {
                            // Seconds are shown as h:mm:ss. Example: 3725 becomes 1:02:05.
                            int totalSeconds = values[row];
                            int hours = totalSeconds / 3600;
                            int rest = totalSeconds - hours * 3600;
                            String clock = hours + ":";
                            int minutes = rest / 60;
                            int seconds = rest - minutes * 60;
                            if (minutes < 10) {
                                clock = clock + "0";
                            }

                            clock = clock + minutes + ":";
                            if (seconds < 10) {
                                clock = clock + "0";
                            }

                            valueText = clock + seconds;
                        } else {
                            valueText = values[row] + "";
                        }

                        drawTextBlock(valueText, 0, 96, 19 + row * 11 + 6, 8, 1, 23, false, 1, 0);
                        String pointsText;
                        // In story mode the time row shows the time bonus, matching how setScreen
                        // scores it. Timed mode shows seconds times weight 1.
                        if (row == timeRow && !timedMode) {
                            pointsText = getTimeBonus(values[row]) + "";
                        } else {
                            pointsText = values[row] * weights[row] + "";
                        }

                        drawTextBlock(pointsText, 0, 121, 19 + row * 11 + 6, 8, 1, 27, false, 1, 0);
                    }

                    // After the reveal, the total and a prompt blinking 4 frames on and 4 off
                    // appear. Any key then goes to the story loader (17), or, in timed mode, to
                    // the retry prompt.
                    if (frameCount > revealFrames) {
                        drawTextBlock(strings[50], 0, 6, 96, 4, 1, 27, false, 1, 0);
                        drawTextBlock(values[rowCount] + "", 0, 121, 96, 8, 1, 27, false, 1, 0);
                        g.fillRect(0, 102, 128, 14);
                        if (frameCount % 8 >= 4) {
                            drawTextBlock(strings[41], 0, 64, 113, 1, 3, 28, false, 1, 0);
                        }

                        if (anyKeyPressed()) {
                            if (timedMode) {
                                confirmPending = true;
                            } else {
                                setScreen(17);
                            }
                        }
                    }
                    break;
                }
                case 21:
                    g.setClip(0, 0, 128, 116);
                    g.drawImage(mapBuffer, 0, 0, 20);
                    drawMenu(confirmMenuItems);
                    drawKeyLabels(strings[22], strings[20]);
                    this.handleMenuNav(confirmMenuItems.length);
                    if (this.isPressed(24576)) {
                        // menuSelection 0 or 1 becomes gameMode. gameMode later decides what game
                        // over offers (screen 24) and whether finished text stays up. The level
                        // then loads and progress is saved.
                        gameMode = menuSelection;
                        menuSelection = 0;
                        timedMode = false;
                        setScreen(9);
                        saveProgress();
                    } else if (this.isPressed(4096)) {
                        setScreen(returnScreen);
                        // Back restores the cursor: to the top for the main menu, or to the
                        // current level for the level list.
                        menuSelection = returnScreen == 7 ? 0 : levelIndex;
                    }
                    break;
                case 22:
                    fillBand(g, 0, 0, 116);
                    drawMenuButtons(1);
                    // Page 2 shows strings[59] while pages 0 and 1 show 56 and 57.
                    switch(helpPage) {
                        case 0:
                            drawTextBlock(strings[56], 0, 64, 15, 1, 14, 23, true, 1, 0);
                            break;
                        case 1:
                            drawTextBlock(strings[57], 0, 64, 15, 1, 14, 23, true, 1, 0);
                            break;
                        case 2:
                            drawTextBlock(strings[59], 0, 64, 15, 1, 14, 23, true, 1, 0);
                    }

                    drawTextBlock("$   " + (helpPage + 1) + " / 3" + "   ~", 0, 64, 115, 1, 1, 23, false, 1, 0);
                    drawKeyLabels(strings[22], strings[19]);
                    if (this.isPressed(4096)) {
                        setScreen(returnScreen);
                    } else if (this.isPressed(4)) {
                        // (helpPage + 2) % 3 steps back one page without going negative. Example:
                        // from page 0 it goes to page 2.
                        helpPage = (helpPage + 2) % 3;
                    } else if (this.isPressed(8)) {
                        helpPage = (helpPage + 1) % 3;
                    }
                    break;
                case 24:
                    fillBand(g, 0, 0, 116);
                    drawTextBlock(strings[35], 0, 64, 16, 1, 4, 24, false, 1, 0);
                    // In gameMode 1 the remaining tries shown are 4 - stage - 1, and on the last
                    // try a different message (strings[40]) is shown.
                    drawTextBlock(strings[gameMode == 1 && stage + 1 >= 4 ? 40 : 38], 0, 64, 58, 1, 20, 20, false, 1, 0);
                    if (gameMode != 0) {
                        drawTextBlock(strings[39] + " - " + (4 - stage - 1), 0, 64, 90, 1, 20, 20, false, 0, 0);
                    }

                    drawKeyLabels(strings[24], strings[23]);
                    if (this.isPressed(8192)) {
                        // Continuing raises stage. In gameMode 1, reaching 4 restarts the level
                        // from its initial snapshot with stage back at 0; otherwise play resumes
                        // from the last checkpoint snapshot.
                        ++stage;
                        if (gameMode == 1 && stage >= 4) {
                            stage = 0;
                            loadSnapshot(1);
                        } else {
                            loadSnapshot(0);
                        }

                        startLevel();
                        resetCursor();
                        resetKeys();
                        setScreen(10);
                    } else if (this.isPressed(4096)) {
                        // Giving up unloads the level and returns to the main menu.
                        clearLayers();
                        refreshSpriteSet(200);
                        setScreen(7);
                    }
                    break;
                case 26:
                    // Title screen setup on the first frame: sound 6 and the splash drawn with
                    // palette 0. Any key opens the main menu, and leaving that menu stops sound 6.
                    if (frameCount == 1) {
                        playMusic(6);
                        loadSplashSequence(0);
                    }

                    g.setClip(0, 0, 128, 116);
                    g.drawImage(mapBuffer, 0, 0, 20);
                    if (frameCount % 8 >= 4) {
                        drawTextBlock(strings[41], 0, 64, 100, 1, 3, 28, false, 0, 0);
                    }

                    if (anyKeyPressed()) {
                        setScreen(7);
                    }
                    break;
                case 27:
                    g.translate(0, hudOffsetY);
                    drawWorld(g);
                    g.translate(0, -hudOffsetY);
                    drawHud(g);
                    drawBarOverlay();
                    drawTextBlock(strings[34], 0, 64, 110, 1, 1, 27, false, 1, 0);
                    drawKeyLabels(strings[24], strings[23]);
                    // Leave level: 8192 unloads it and goes to the main menu; 4096 returns to the
                    // in-game menu.
                    if (this.isPressed(8192)) {
                        clearLayers();
                        refreshSpriteSet(200);
                        setScreen(7);
                    } else if (this.isPressed(4096)) {
                        setScreen(11);
                    }
            }
        } catch (Exception ignored) {
        }

        painting = false;
    }

    /**
     * Starts the story at the first script entry. For layout 0 it also loads a title picture
     * picked by levelIndex. Levels not listed keep titleImage as it is, and clearLayers sets it to
     * null at the start of each story load.
     */
    static final void loadLevelImage() {
        textMode = textScript[0];
        if (levelStrings != null) {
            currentText = levelStrings[textScript[1]];
        }

        blinkCounter = 0;
        textPageCounter = 0;
        textCursor = 0;
        if (textMode == 0) {
            try {
                if (levelIndex == 0) {
                    titleImage = Image.createImage("/g1.png");
                } else if (levelIndex == 2) {
                    titleImage = Image.createImage("/g2.png");
                } else if (levelIndex == 4) {
                    titleImage = Image.createImage("/g1.png");
                } else if (levelIndex == 6) {
                    titleImage = Image.createImage("/g3.png");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Letterbox bars for scripted scenes. slideDirection 1 lowers slideTimer by 1 per call down to
     * 0, and -1 raises it by 2. progress is capped at 8. The bars grow from 28 and 15 px to 59 px
     * each, which covers the 116 px screen. Example: progress 4 gives bars of 43 and 37 px.
     */
    static final void drawBarOverlay() {
        boolean showHint = false;
        boolean showHintText = false;
        if (slideDirection == 1) {
            --slideTimer;
            if (slideTimer < 0) {
                slideTimer = 0;
                slideDirection = 0;
            }

            hintShown = false;
        } else if (slideDirection == -1) {
            slideTimer += 2;
            if (slideTimer > 8) {
                showHint = true;
            }

            // The hint text shows only on the second-to-last level, after more than 16 closing
            // calls (slideTimer above 32).
            if (slideTimer > 32 && levelIndex == levelCount - 2) {
                showHintText = true;
            }
        } else {
            slideTimer = 0;
            hintShown = false;
        }

        int progress = slideTimer > 8 ? 8 : slideTimer;
        int topHeight = 28 + progress * 31 / 8;
        int bottomHeight = 15 + progress * 44 / 8;
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, topHeight);
        screenGraphics.fillRect(0, 116 - bottomHeight, 128, bottomHeight);
        // The edge lines are drawn while the bars are opening or partly closed, but not once they
        // are fully closed.
        if (progress != 8) {
            screenGraphics.setColor(4276545);
            screenGraphics.drawLine(0, topHeight, 128, topHeight);
            screenGraphics.drawLine(0, 116 - bottomHeight - 1, 128, 116 - bottomHeight - 1);
            screenGraphics.setColor(6974058);
            screenGraphics.drawLine(0, topHeight + 1, 128, topHeight + 1);
            screenGraphics.drawLine(0, 116 - bottomHeight - 2, 128, 116 - bottomHeight - 2);
        }

        // A track step sets hintShown; it is cleared whenever the bars are not closing.
        if (hintShown && showHint) {
            // A track step sets hintShown; the hint sprite shows once the bars are more than 4
            // closing calls in.
            sprites[spriteIndexes[44]].draw(0, 64, 58, false);
            if (showHintText) {
                drawTextBlock(strings[42], 0, 64, 82, 1, 1, 23, false, 0, 0);
            }
        }

    }

    /**
     * Also leaves the clip set to the band, and later drawing inherits that clip unless it sets
     * its own.
     */
    public static final void fillBand(Graphics g, int color, int y, int height) {
        g.setClip(0, y, 128, height);
        g.setColor(color);
        g.fillRect(0, y, 128, height);
    }

    /**
     * Decodes /splash.gli into a temporary SpriteSheet and draws its tile 0 into mapBuffer. The
     * menu screens then copy mapBuffer to the screen every frame. Slot limit 1 is lifted for the
     * decode and set back to 0 afterwards. A missing resource throws, and paint's catch drops that
     * frame.
     */
    static final void loadSplashSequence(int palette) throws Exception {
        // "".getClass() is String's class, and its getResourceAsStream resolves an absolute path
        // from the root of the application's resources.
        setInputStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
        SpriteSheet splash = new SpriteSheet();
        splash.format = 1;
        splash.load();
        splash.prepare(0, -1);
        SpriteSheet.setSlotLimit(1, -1);
        splash.setPalette(palette);
        mapBufferGraphics.setClip(0, 0, 128, 116);
        splash.drawTile(mapBufferGraphics, 0, 0, 0, 0, 20);
        SpriteSheet.setSlotLimit(1, 0);
        setInputStream(null);
        System.gc();
    }

    /**
     * Layout 1 draws the help screen's top and bottom pieces; any other value draws the two story
     * pieces at opposite corners.
     */
    static final void drawMenuButtons(int layout) {
        Sprite hudSprite = sprites[spriteIndexes[10]];
        if (layout == 1) {
            hudSprite.draw(3, 48, 0, false);
            hudSprite.draw(4, 48, 108, false);
        } else {
            hudSprite.draw(6, 2, 18, false);
            hudSprite.draw(7, 106, 80, false);
        }

    }

    /**
     * One-pixel gradient line: the ten colours left to right with their widths, then the same
     * colours mirrored, 176 px in total.
     */
    static final void drawColorBars(int y, int startX) {
        int x = startX;
        screenGraphics.setClip(0, 0, 128, 116);

        for(int idx = 0; idx < gradientColors.length; ++idx) {
            screenGraphics.setColor(gradientColors[idx]);
            screenGraphics.drawLine(x, y, x + gradientWidths[idx] - 1, y);
            x += gradientWidths[idx];
        }

        for(int idx = gradientColors.length - 1; idx >= 0; --idx) {
            screenGraphics.setColor(gradientColors[idx]);
            screenGraphics.drawLine(x, y, x + gradientWidths[idx] - 1, y);
            x += gradientWidths[idx];
        }

    }

    /**
     * Inclusive on both ends. Example: randomRange(3, 5) returns 3, 4 or 5.
     */
    static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Angle on a 256-step circle where 64 is a quarter turn, with y growing downward as on screen.
     * Positive dx and dy give the base angle, negative dy with non-negative dx gives 256 - angle,
     * and negative dx gives 128 - angle or 128 + angle. (0, 0) returns 0.
     */
    static final int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            int angle;
            if (absX >= absY) {
                // The ratio of the shorter axis to the longer is in 4.12 fixed point (4096 = 1),
                // so the lookup stays in the first octant. The steeper half is mirrored as 64
                // minus the result.
                angle = atanLookup((absY << 12) / absX);
            } else {
                angle = 64 - atanLookup((absX << 12) / absY);
            }

            if (dx >= 0) {
                if (dy >= 0) {
                    return angle;
                }

                return 256 - angle;
            }

            if (dy >= 0) {
                return 128 - angle;
            }

            return 128 + angle;
        }
    }

    // binary search in the tangent table for the closest entry
    static final int atanLookup(int ratio) {
        // Searches entries 0 to 32 of tanTable, which must be ascending, for a 4.12 ratio. The
        // index found is the angle on the 256-step circle, and 32 is an eighth of a turn.
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;

        while(step > 0) {
            step >>= 1;
            if (tanTable[mid] > ratio) {
                high = mid;
                mid -= step;
                continue;
            }

            low = mid;
            mid += step;
        }

        // Returns whichever bracketing entry is nearer; a tie goes to low.
        if (tanTable[high] - ratio < ratio - tanTable[low]) {
            return high;
        } else {
            return low;
        }
    }

    /**
     * radius * cos(angle), with cosTable covering a quarter turn (indexes 0 to 64) in 4.12 fixed
     * point. Angles from 0 to 255 fold into that range by symmetry, and the sign is negative
     * strictly between 64 and 192. Example: angle 100 reads index 28 and negates the result.
     */
    static final int cosScaled(int radius, int angle) {
        int index = angle;
        if (angle >= 128) {
            index = 256 - index;
        }

        if (index > 64) {
            index = 128 - index;
        }

        int value = radius * cosTable[index] >> 12;
        if (angle > 64 && angle < 192) {
            return -value;
        } else {
            return value;
        }
    }

    /**
     * Same folding as cosScaled. The sign is negative for angles above 128. Example: angle 200
     * reads index 56 and negates the result.
     */
    static final int sinScaled(int radius, int angle) {
        int index = angle;
        if (angle >= 128) {
            index = 256 - index;
        }

        if (index > 64) {
            index = 128 - index;
        }

        int value = radius * sinTable[index] >> 12;
        if (angle <= 128) {
            return value;
        } else {
            return -value;
        }
    }

    /**
     * All resource reading goes through this one static stream. Replacing it closes the old stream
     * and drops its offset table, so a resource file must be finished before the next one is
     * opened. Passing null just closes the current one.
     */
    static final void setInputStream(DataInputStream stream) throws Exception {
        if (resourceStream != null) {
            resourceOffsets = null;
            resourceStream.close();
        }

        resourceStream = stream;
    }

    /**
     * Reads a count and then that many ints. Entry i spans resourceOffsets[i] to
     * resourceOffsets[i+1], measured from the end of this header, and entry 0 starts at 0.
     * resourceOffset records how far into the data the stream already is, so loaders can skip
     * forward to later entries. loadIndex is reset here for the per-entry phases.
     */
    static final void readOffsetTable() throws Exception {
        resourceOffset = 0;
        loadIndex = 0;
        resourceCount = readShort();
        resourceOffsets = new int[resourceCount + 1];
        resourceOffsets[0] = 0;

        for(int idx = 1; idx < resourceCount + 1; ++idx) {
            resourceOffsets[idx] = readInt();
        }

    }

    static final void skipBytes(long count) throws Exception {
        resourceStream.skip(count);
    }

    static final byte readByte() throws Exception {
        return resourceStream.readByte();
    }

    static final void readBytes(byte[] buffer) throws Exception {
        resourceStream.readFully(buffer);
    }

    static final short readShort() throws Exception {
        return resourceStream.readShort();
    }

    /**
     * Big-endian pair. The low byte is masked so its sign does not spread into the high bits.
     * Example: 0x01 and 0xFF give 511.
     */
    static final short makeShort(byte high, byte low) {
        return (short)(high << 8 | low & 255);
    }

    static final int readInt() throws Exception {
        return resourceStream.readInt();
    }

    /**
     * Big-endian, the same byte order as DataInputStream.readInt; writeIntAt stores the inverse.
     */
    static final int readIntAt(byte[] data, int pos) {
        return (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos] & 255;
    }

    static final void writeIntAt(byte[] data, int pos, int value) {
        data[pos++] = (byte)(255 & value >> 24);
        data[pos++] = (byte)(255 & value >> 16);
        data[pos++] = (byte)(255 & value >> 8);
        data[pos] = (byte)(255 & value);
    }

    /**
     * Opens /t, skips to the table's offset and reads a count of UTF strings. It replaces the
     * shared stream, so callers close their own stream before calling it.
     */
    static final String[] readStringTable(int table) throws Exception {
        setInputStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readOffsetTable();
        skipBytes(resourceOffsets[table]);
        short count = readShort();
        String[] result = new String[count];

        for(int idx = 0; idx < count; ++idx) {
            result[idx] = resourceStream.readUTF();
        }

        setInputStream(null);
        return result;
    }

    /**
     * Reads the main string table, then writes the MIDlet-Version property into the credits
     * string. It keeps the 9 characters starting at the "|VERS" marker and replaces the rest of
     * that line, up to the next '|', with the version; a missing property inserts the text "null".
     * Then it loads the font sheet.
     */
    static final void loadCoreResources() throws Exception {
        random = new Random();
        strings = readStringTable(0);
        String version = CMidlet.instance.getAppProperty("MIDlet-Version");
        String credits = strings[31];
        int versionStart = credits.indexOf("|VERS");
        int versionEnd = credits.indexOf('|', versionStart + 1);
        credits = credits.substring(0, versionStart + 9) + version + credits.substring(versionEnd);
        strings[31] = credits;
        setInputStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        fontSheet = new SpriteSheet();
        fontSheet.load();
        fontSheet.format = 2;
        fontSheet.prepare(0, -1);
        SpriteSheet.setSlotLimit(2, -1);
        setInputStream(null);
    }

    /**
     * Boot loader, called once per frame from screen 0. Each range of loadStep is one phase. Fixed
     * phases jump to the next boundary. Per-item phases add (end - loadStep) / itemsLeft, which
     * lands exactly on end with the last item. Example: loadStep 10 with 5 sprites gives 20, 30,
     * 40, 50, 60. An exception leaves loadStep unchanged, so that phase runs again on the next
     * frame.
     */
    static final int loadTick() {
        try {
            // Phases 0 to 4 only count frames.
            if (loadStep < 5) {
                ++loadStep;
            } else if (loadStep < 7) {
                // /c holds the sprite, preload and level counts, the level table, a sprite mask
                // per level, three sprite tables and the tan, sin and cos tables, all read in one
                // frame.
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                spriteCount = readByte();
                preloadCount = readByte();
                levelCount = readByte();
                levelTable = new byte[levelCount];
                levelMasks = new int[levelCount];
                readBytes(levelTable);

                for(int idx = 0; idx < levelCount; ++idx) {
                    levelMasks[idx] = readInt();
                }

                byte indexCount = readByte();
                spriteIndexes = new byte[indexCount];
                spriteFlags = new byte[indexCount];
                spriteLayers = new byte[indexCount];
                readBytes(spriteIndexes);
                readBytes(spriteFlags);
                readBytes(spriteLayers);

                for(int idx = 0; idx < 33; ++idx) {
                    tanTable[idx] = makeShort(readByte(), readByte());
                }

                for(int idx = 0; idx < 65; ++idx) {
                    sinTable[idx] = makeShort(readByte(), readByte());
                }

                for(int idx = 0; idx < 65; ++idx) {
                    cosTable[idx] = makeShort(readByte(), readByte());
                }

                setInputStream(null);
                loadStep = 7;
            } else if (loadStep < 8) {
                // Progress is read now because levelCount, which sizes levelBestScores, has just
                // been loaded.
                loadProgress();
                loadStep = 8;
            } else if (loadStep < 9) {
                spriteImages = new Image[spriteCount];
                spriteSheets = new SpriteSheet[spriteCount];
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                loadStep = 9;
            } else if (loadStep < 10) {
                readOffsetTable();
                loadStep = 10;
            } else if (loadStep < 60) {
                // Preloaded sprite images from /ia, one per frame, read back to back, so each
                // entry must be consumed exactly.
                loadSprite(loadIndex, loadIndex);
                loadStep += (60 - loadStep) / (resourceCount - loadIndex++);
            } else if (loadStep < 61) {
                setInputStream(null);
                loadStep = 61;
            } else if (loadStep < 62) {
                sprites = new Sprite[spriteCount];
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                loadStep = 62;
            } else if (loadStep < 63) {
                readOffsetTable();
                loadStep = 63;
            } else if (loadStep < 90) {
                // Sprite definitions from /aa, read back to back.
                sprites[loadIndex] = new Sprite();
                sprites[loadIndex].load();
                loadStep += (90 - loadStep) / (resourceCount - loadIndex++);
            } else if (loadStep < 91) {
                setInputStream(null);
                loadStep = 91;
                loadIndex = 0;
            } else if (loadStep < 100) {
                // Goes over the same entries again with skipPrepare set, so no sheet is prepared
                // here. resourceCount is still the /aa count. The boot screen's
                // refreshSpriteSet(200) prepares them later.
                updateSprite(loadIndex, true, false);
                loadStep += (100 - loadStep) / (resourceCount - loadIndex++);
            }
        } catch (Exception ignored) {
        }

        return loadStep;
    }

    /**
     * Level loader, called once per frame by screen 9 until it returns 100. It unloads the
     * previous level, then loads the sprites marked in levelMasks, the map layers, the track,
     * spawn and event scripts, and the strings, and finally keeps a pristine copy of the world
     * state. Progress uses the same stepping scheme as loadTick.
     */
    static final int stepLevelLoad(int level) {
        try {
            if (loadStep < 1) {
                clearLayers();
                // With every sprite preloaded, the sprite phases are skipped.
                if (preloadCount == spriteCount) {
                    loadStep = 33;
                } else {
                    loadStep = 1;
                }
            } else if (loadStep < 2) {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                loadStep = 2;
            } else if (loadStep < 3) {
                readOffsetTable();
                loadStep = 3;
            } else if (loadStep < 20) {
                // Level sprites follow the preloaded ones: entry i of /ib becomes sprite
                // preloadCount + i. The mask bit is that sprite id, and int shifts use only the
                // low 5 bits of the count.
                int spriteId = loadIndex + preloadCount;
                if ((levelMasks[levelIndex] & 1 << spriteId) != 0) {
                    // Skips the unselected entries between the last one read and this one.
                    skipBytes(resourceOffsets[loadIndex] - resourceOffset);
                    loadSprite(spriteId, loadIndex);
                    resourceOffset = resourceOffsets[loadIndex + 1];
                }

                // readOffsetTable set loadIndex to 0 for this walk.
                loadStep += (20 - loadStep) / (resourceCount - loadIndex++);
            } else if (loadStep < 21) {
                setInputStream(null);
                loadStep = 21;
            } else if (loadStep < 22) {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readOffsetTable();
                loadStep = 22;
            } else if (loadStep < 32) {
                int spriteId = loadIndex + preloadCount;
                if ((levelMasks[levelIndex] & 1 << spriteId) != 0) {
                    skipBytes(resourceOffsets[loadIndex] - resourceOffset);
                    sprites[spriteId] = new Sprite();
                    sprites[spriteId].load();
                    resourceOffset = resourceOffsets[loadIndex + 1];
                }

                loadStep += (32 - loadStep) / (resourceCount - loadIndex++);
            } else if (loadStep < 33) {
                setInputStream(null);
                loadStep = 33;
            } else if (loadStep < 34) {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                readOffsetTable();
                // levelTable maps the level number to its entry in /m.
                skipBytes(resourceOffsets[levelTable[level]]);
                loadStep = 34;
            } else if (loadStep < 35) {
                // Map header: a platform flag, then the layer count that sizes every per-layer
                // array.
                platformMode = readByte() == 1;
                layerCount = readByte();
                layerCols = new int[layerCount];
                layerRows = new int[layerCount];
                layerPixelWidths = new int[layerCount];
                layerPixelHeights = new int[layerCount];
                layerVisible = new boolean[layerCount];
                layerScrollX = new int[layerCount];
                layerY = new int[layerCount];
                layerScrollStep = new int[layerCount];
                layerTopY = new int[layerCount];
                layerFlag = new int[layerCount];
                layerTiles = new byte[layerCount][];
                layerTileCols = new int[layerCount];
                layerSourceIndex = new int[layerCount];
                loadStep = 35;
                loadIndex = 0;
            } else if (loadStep < 40) {
                // Per-layer record. Two bytes after the size are read and not used. The tile data
                // that follows is cols * rows bytes, one per 8 px tile.
                int layer = loadIndex;
                layerSourceIndex[layer] = readByte();
                layerCols[layer] = readShort();
                layerRows[layer] = readShort();
                readByte();
                readByte();
                layerVisible[layer] = readByte() != 0;
                layerScrollX[layer] = readShort();
                layerY[layer] = readShort();
                layerScrollStep[layer] = readByte();
                layerTopY[layer] = readShort();
                layerFlag[layer] = readShort();
                layerPixelWidths[layer] = layerCols[layer] * 8;
                layerPixelHeights[layer] = layerRows[layer] * 8;
                int tileCount = layerCols[layer] * layerRows[layer];
                layerTiles[layer] = new byte[tileCount];
                readBytes(layerTiles[layer]);
                loadStep += (40 - loadStep) / (layerCount - loadIndex++);
            } else if (loadStep < 41) {
                setInputStream(null);
                loadStep = 41;
            } else if (loadStep < 42) {
                // In top-down maps, layer 2 holds tile data only. Its -1 entries become 0 and its
                // 3 entries become 10.
                if (!platformMode) {
                    for(int idx = 0; idx < layerTiles[2].length; ++idx) {
                        if (layerTiles[2][idx] == -1) {
                            layerTiles[2][idx] = 0;
                        } else if (layerTiles[2][idx] == 3) {
                            layerTiles[2][idx] = 10;
                        }
                    }
                }

                // Top-down maps draw layers through SpriteSheets into the map buffer. Platform
                // levels decode each layer source into an Image and build a TiledLayer from it.
                useSheets = !platformMode;
                if (useSheets) {
                    layerSheets = new SpriteSheet[layerCount];
                } else {
                    layerRawData = new byte[layerCount][];
                    layerImages = new Image[layerCount];
                    if (platformMode) {
                        tiledLayers = new TiledLayer[layerCount];
                    }
                }

                loadStep = 42;
            } else if (loadStep < 43) {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                readOffsetTable();
                loadStep = 43;
            } else if (loadStep < 61) {
                int layer = loadIndex;
                // Layer 2 of a top-down map has no graphics to load.
                if (platformMode || layer != 2) {
                    if (useSheets) {
                        // Layers with the same source index share one sheet or image, which is
                        // loaded only for the first such layer.
                        int firstLayer = findFirstSameLayer(layer);
                        if (firstLayer == layer) {
                            int source = layerSourceIndex[layer];
                            skipBytes(resourceOffsets[source] - resourceOffset);
                            layerSheets[layer] = new SpriteSheet();
                            layerSheets[layer].format = 1;
                            layerSheets[layer].load();
                            resourceOffset = resourceOffsets[source + 1];
                        } else {
                            layerSheets[layer] = layerSheets[firstLayer];
                        }
                    } else if (findFirstSameLayer(layer) == layer) {
                        int source = layerSourceIndex[layer];
                        skipBytes(resourceOffsets[source] - resourceOffset);
                        layerRawData[layer] = new byte[resourceOffsets[source + 1] - resourceOffsets[source]];
                        readBytes(layerRawData[layer]);
                        resourceOffset = resourceOffsets[source + 1];
                    }
                }

                loadStep += (61 - loadStep) / (layerCount - loadIndex++);
            } else if (loadStep < 62) {
                setInputStream(null);
                loadStep = 62;
                loadIndex = 0;
            } else if (loadStep < 65) {
                int layer = loadIndex;
                if (platformMode || layer != 2) {
                    if (useSheets) {
                        if (layerSheets[layer] != null) {
                            layerSheets[layer].prepare(0, -1);
                        }
                    } else {
                        if (layerRawData[layer] != null) {
                            layerImages[layer] = Image.createImage(layerRawData[layer], 0, layerRawData[layer].length);
                            layerTileCols[layer] = layerImages[layer].getWidth() / 8;
                            layerRawData[layer] = null;
                        } else {
                            int firstLayer = findFirstSameLayer(layer);
                            layerImages[layer] = layerImages[firstLayer];
                            layerTileCols[layer] = layerTileCols[firstLayer];
                        }

                        if (platformMode) {
                            TiledLayer tiled = new TiledLayer(layerCols[layer], layerRows[layer], layerImages[layer], 8, 8);
                            int cell = 0;

                            for(int row = 0; row < layerRows[layer]; ++row) {
                                for(int col = 0; col < layerCols[layer]; ++col) {
                                    // The low 7 bits are the tile, and 127 marks an empty cell.
                                    // TiledLayer numbers tiles from 1 and treats 0 as empty, hence
                                    // tile + 1.
                                    int tile = layerTiles[layer][cell] & 127;
                                    if (tile != 127) {
                                        tiled.setCell(col, row, tile + 1);
                                    }

                                    ++cell;
                                }
                            }

                            tiledLayers[layer] = tiled;
                            // The byte grid is dropped once the TiledLayer holds the cells.
                            layerTiles[layer] = null;
                        }
                    }
                }

                loadStep += (65 - loadStep) / (layerCount - loadIndex++);
            } else if (loadStep < 66) {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readOffsetTable();
                skipBytes(resourceOffsets[level]);
                loadStep = 66;
            } else if (loadStep < 70) {
                // Level script header: flags, gold and silver time limits, track count, and the
                // world state size in bytes, halved for shorts.
                levelFlags = readInt();
                goldTimeLimit = readShort();
                silverTimeLimit = readShort();
                trackCount = readShort();
                trackStart = new short[trackCount];
                trackActor = new short[trackCount];
                trackMask = new long[trackCount];
                worldState = new short[readShort() / 2];
                loadStep = 70;
            } else if (loadStep < 77) {
                short byteOffset = 0;

                // Each track block holds its first byte plus 10 shorts, packed end to end in
                // worldState; trackStart keeps the short index of each block. Example: sizes 12
                // and 15 give starts 0 and 12.
                for(int track = 0; track < trackCount; ++track) {
                    int start = byteOffset / 2;
                    trackStart[track] = (short)start;
                    int size = readByte() + 10;

                    for(int idx = 0; idx < size; ++idx) {
                        worldState[start + idx] = readShort();
                    }

                    byteOffset += size * 2;
                }

                startTrackId = readShort();
                loadStep = 77;
            } else if (loadStep < 80) {
                // Spawn groups: a step count (used as the track length), then for each member a
                // track id and steps * 8 bytes of script.
                spawnGroupCount = readByte();
                spawnTimes = new short[spawnGroupCount];
                spawnCounts = new byte[spawnGroupCount];
                spawnIds = new short[spawnGroupCount][];
                spawnData = new byte[spawnGroupCount][][];

                for(int group = 0; group < spawnGroupCount; ++group) {
                    spawnTimes[group] = readShort();
                    byte count = readByte();
                    spawnCounts[group] = count;
                    spawnIds[group] = new short[count];
                    spawnData[group] = new byte[count][];

                    for(int idx = 0; idx < count; ++idx) {
                        spawnIds[group][idx] = readShort();
                        byte steps = readByte();
                        spawnData[group][idx] = new byte[steps * 8];
                        readBytes(spawnData[group][idx]);
                    }
                }

                loadStep = 80;
            } else if (loadStep < 81) {
                // Platform levels add six-byte event records. Byte 0 holds the segment in its low
                // 4 bits and a checkpoint flag in bit 7, byte 4 holds the item line pattern and
                // byte 5 the runner lane.
                if (platformMode) {
                    eventCount = readShort();
                    eventData = new byte[eventCount * 6];
                    readBytes(eventData);
                }

                loadStep = 81;
            } else if (loadStep < 82) {
                // The string table index for this level (negative for none) and the story to show
                // after it. loadIndex carries the table index into the next phase.
                loadIndex = readByte();
                pendingStory = readByte();
                setInputStream(null);
                loadStep = 82;
            } else if (loadStep < 86) {
                if (loadIndex >= 0) {
                    levelStrings = readStringTable(loadIndex);
                }

                loadStep = 86;
            } else if (loadStep < 88) {
                // Pristine copy that loadSnapshot(1) restores on restart. initialWorld and
                // savedWorld both hold 4000 shorts.
                System.arraycopy(worldState, 0, initialWorld, 0, worldState.length);
                loadStep = 88;
            } else if (loadStep < 100) {
                refreshSpriteSet(160);
                SpriteSheet.setSlotLimit(1, 120);
                SpriteSheet.setSlotLimit(2, -1);
                loadStep = 100;
            }
        } catch (Exception ignored) {
        }

        return loadStep;
    }

    /**
     * Sets the group 0 slot limit to 0, re-prepares every loaded sprite sheet, then sets the limit
     * to the given value.
     */
    static final void refreshSpriteSet(int limit) {
        SpriteSheet.setSlotLimit(0, 0);

        for(int idx = 0; idx < spriteCount; ++idx) {
            updateSprite(idx, false, false);
        }

        SpriteSheet.setSlotLimit(0, limit);
    }

    /**
     * Unloads everything a level or story loaded and resets the track state. Sprites at or above
     * preloadCount are removed, from the highest index down. Preloaded sprites stay and are
     * prepared again by refreshSpriteSet.
     */
    static final void clearLayers() {
        releaseLayerData();
        worldState = null;
        trackStart = null;
        trackActor = null;
        trackMask = null;
        eventData = null;
        spawnTimes = null;
        spawnCounts = null;
        spawnIds = null;
        spawnData = null;
        currentTrack = -1;
        currentTrackStep = -1;
        triggerTrack = -1;
        barVisible = false;
        levelStrings = null;
        currentText = null;
        textScript = null;
        titleImage = null;
        SpriteSheet.shared = null;
        SpriteSheet.setSlotLimit(0, 0);
        SpriteSheet.setSlotLimit(1, 0);
        SpriteSheet.setSlotLimit(2, -1);

        for(int idx = spriteCount - 1; idx >= 0; --idx) {
            updateSprite(idx, false, true);
        }

        refreshSpriteSet(200);
    }

    /**
     * Empty slots are ignored. unload removes only sprites loaded for a level (index >=
     * preloadCount). Otherwise the sprite's sheet is prepared again unless skipPrepare is set or
     * the sprite has no frames.
     */
    static final void updateSprite(int index, boolean skipPrepare, boolean unload) {
        Sprite sprite = sprites[index];
        if (sprite == null) {
            return;
        }

        if (unload) {
            if (index >= preloadCount) {
                sprites[index] = null;
                spriteSheets[index] = null;
                spriteImages[index] = null;
            }

        } else {
            if (sprite.frames != null && !skipPrepare) {
                spriteSheets[index].prepare(0, -1);
            }

        }
    }

    /**
     * Story loader in the same phase scheme. It unloads the level, then reads from /st the string
     * table index and the script, which holds a count of two-byte entries (hence the shift left by
     * 1; a count of 3 gives 6 bytes), and then loads the strings.
     */
    static final int stepStoryLoad(int story) {
        try {
            if (loadStep < 1) {
                clearLayers();
                loadStep = 1;
            } else if (loadStep < 50) {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
                readOffsetTable();
                skipBytes(resourceOffsets[story]);
                loadIndex = readByte();
                textScript = new byte[readShort() << 1];
                readBytes(textScript);
                setInputStream(null);
                loadStep = 50;
            } else if (loadStep < 88) {
                levelStrings = readStringTable(loadIndex);
                loadStep = 88;
            } else if (loadStep < 100) {
                loadStep = 100;
            }
        } catch (Exception ignored) {
        }

        return loadStep;
    }

    /**
     * The first byte picks the format. Non-zero means a SpriteSheet follows. Zero means the rest
     * of the entry is image bytes for Image.createImage, sized as the entry length minus that flag
     * byte.
     */
    static final void loadSprite(int index, int resource) throws Exception {
        if (readByte() != 0) {
            spriteSheets[index] = new SpriteSheet();
            spriteSheets[index].format = 0;
            spriteSheets[index].load();
        } else {
            byte[] data = new byte[resourceOffsets[resource + 1] - resourceOffsets[resource] - 1];
            readBytes(data);
            spriteImages[index] = Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Also empties the key queue, so presses buffered before the reset are not replayed.
     */
    static final void resetKeys() {
        keyState = 0;
        keyEdges = 0;
        keyDoubleTap = 0;
        lastKeyPress = 0;
        keyPressFrames = 0;
        pendingKeyBits = 0;

        for(int idx = 0; idx < 6; ++idx) {
            keyQueue[idx] = 0;
        }

        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    // ring buffer of key states, so short presses between frames are not lost
    static final boolean enqueueKey(int keys) {
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        } else {
            keyQueue[keyQueueTail] = keys;
            keyQueueTail = (keyQueueTail + 1) % 6;
            return true;
        }
    }

    static final int dequeueKey() {
        if (keyQueueTail == keyQueueHead) {
            // With nothing queued, the live bits are returned, so held keys stay held between key
            // events.
            return pendingKeyBits;
        } else {
            int keys = keyQueue[keyQueueHead];
            keyQueueHead = (keyQueueHead + 1) % 6;
            return keys;
        }
    }

    /**
     * Called once per paint. It takes one queued state, and keyEdges are the bits newly on since
     * the last frame. If the same edge repeats within 3 frames, keyDoubleTap is set for one frame.
     * Example: press on frame 0, release on 1 and press on 2 gives a double tap. A third quick
     * press starts a new pair.
     */
    static final void updateKeys() {
        int keys = dequeueKey();
        keyEdges = ~keyState & keys;
        keyState = keys;
        ++keyPressFrames;
        if (keyEdges != 0) {
            if (lastKeyPress != 0 && keyPressFrames < 4 && lastKeyPress == keyEdges) {
                keyDoubleTap = keyEdges;
                lastKeyPress = 0;
            } else {
                keyPressFrames = 0;
                keyDoubleTap = 0;
                lastKeyPress = keyEdges;
            }

        } else {
            if (keyDoubleTap != 0) {
                keyDoubleTap = 0;
            }

        }
    }

    static final boolean isHeld(int mask) {
        return (keyState & mask) != 0;
    }

    static final boolean anyKeyPressed() {
        return keyEdges != 0;
    }

    static final boolean isDoubleTapped(int mask) {
        return (keyDoubleTap & mask) != 0;
    }

    /**
     * True only on the frame the bit turns on, so holding a key triggers a menu action once.
     */
    static final boolean isPressed(int mask) {
        return (keyEdges & mask) != 0;
    }

    /**
     * Each event queues the whole current bit set. A press and release between two frames still
     * give one frame with the bit on and one with it off.
     */
    protected final void keyPressed(int keyCode) {
        pendingKeyBits |= keyToMask(keyCode);
        enqueueKey(pendingKeyBits);
    }

    protected final void keyReleased(int keyCode) {
        pendingKeyBits &= ~keyToMask(keyCode);
        enqueueKey(pendingKeyBits);
    }

    /**
     * Several codes share one bit, e.g. -1, 1 and KEY_NUM2 all give 1. Unlisted codes give 0.
     */
    static final int keyToMask(int keyCode) {
        switch(keyCode) {
            case -22:
            case 22:
                return 8192;
            case -21:
            case 21:
                return 4096;
            case -20:
            case 20:
            case KEY_NUM5:
                return 16384;
            case -6:
            case 6:
            case KEY_NUM8:
                return 2;
            case -5:
            case 5:
            case KEY_NUM6:
                return 8;
            case -2:
            case 2:
            case KEY_NUM4:
                return 4;
            case -1:
            case 1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Puts all 50 slots on the free list in index order with no active actors, and marks every
     * actor, the player in slot 0 included, with poolIndex -1.
     */
    private static void resetActorPool() {
        actorCount = 0;

        for(int idx = 0; idx < 50; ++idx) {
            poolNext[idx] = idx + 1;
            poolPrev[idx] = idx - 1;
            actorPool[idx].poolIndex = -1;
        }

        poolPrev[0] = -1;
        poolNext[49] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Sets up play after a load or snapshot restore: HUD offset, timed counters, track and text
     * state, and each track's block mask. It spawns the start track's actor and places the camera
     * without easing, then runs one tick. After resetActorPool the free list starts at slot 0, so
     * that first spawn uses the player object.
     */
    static final void startLevel() {
        if (!platformMode) {
            Actor.prepareMap();
        }

        if (platformMode) {
            // Platform levels draw the world 36 px higher; top-down maps draw it 13 px lower,
            // below the status strip.
            hudOffsetY = -36;
        } else {
            hudOffsetY = 13;
        }

        if (timedMode) {
            elapsedGameTicks = 0;
            timeRemaining = 300;
            timeScore = 0;
            bonusCount = 0;
            extraScore = 0;
            bonusLimit = 10000;
            bonusCombo = 0;
            Actor.comboCount = 0;
            Actor.comboTimer = 0;
        }

        messageTimer = 0;
        restartPending = false;
        currentText = null;
        // hudActive is forced true first, so setHudActive(false) does its full work: it resets the
        // timer, sets the layer palettes and sets cameraMoved.
        hudActive = true;
        setHudActive(false);
        currentTrack = -1;
        currentTrackStep = -1;
        triggerTrack = -1;
        targetActor = null;
        barVisible = false;
        slideDirection = 0;

        for(int track = 0; track < trackCount; ++track) {
            trackActor[track] = -1;
            getTrackRect(track, Actor.tempRect);
            // The block mask lets updateTick skip exact overlap tests for tracks far from the
            // view.
            trackMask[track] = computeVisibleMask(Actor.tempRect);
        }

        worldReady = true;
        spawnActor(startTrackId, true);
        player.activate();
        if (platformMode) {
            // Platform start: x is the negative of the player's value at key 8215, and y is 17 or
            // 34 px below 114 depending on level flag 64. Both are 8.8 fixed point.
            player.x = -player.getValue((short)8215) << 8;
            player.y = 114 + ((levelFlags & 64) != 0 ? 1 : 2) * 17 << 8;
        }

        updateCamera(false);
        updateLayerCache(cameraX, cameraY, true);
        tickCount = 0;
        setHudActive(false);
        if (!platformMode) {
            needsRedraw = true;
        }

        updateTick();
        System.gc();
    }

    /**
     * Checkpoint: stores the event-scroll cursors, two stats, bonusFlag and the item count in
     * snapshotValues, and copies worldState into savedWorld. Each active actor first writes its
     * flags, masked by 0x300000ff, under key 16385, so the copy takes the current state.
     */
    static final void saveSnapshot() {
        if (platformMode) {
            snapshotValues[0] = (short)eventXLeft;
            snapshotValues[1] = (short)eventXLeft;
            snapshotValues[2] = (short)eventXRight;
            snapshotValues[3] = (short)eventIndex;
            snapshotValues[4] = (short)eventIndex;
            snapshotValues[5] = (short)eventIndexRight;
            snapshotValues[6] = (short)eventIndexRight;
            snapshotValues[7] = (short)eventXRight;
            snapshotValues[9] = (short)finishStartX;
            snapshotValues[10] = (short)finishX;
        }

        snapshotValues[20] = (short)stats[3];
        snapshotValues[21] = (short)stats[2];
        snapshotValues[22] = (short)Player2.bonusFlag;
        snapshotValues[23] = (short)Player2.itemCount;

        for(int idx = activeHead; idx >= 0; idx = poolNext[idx]) {
            actorPool[idx].clearFlag(-2147483646);
            actorPool[idx].setValue((short)16385, actorPool[idx].flags & 0x300000ff);
        }

        System.arraycopy(worldState, 0, savedWorld, 0, worldState.length);
    }

    /**
     * Mode 0 restores the last checkpoint. Any other mode restores the level's initial state,
     * resets stage, the play clock and the counters, then takes a fresh checkpoint. Both start
     * from an empty actor pool, and platform scrolling restarts at -1024, which is -4 px per tick
     * in 8.8.
     */
    static final void loadSnapshot(int mode) {
        resetActorPool();
        if (mode == 0) {
            System.arraycopy(savedWorld, 0, worldState, 0, worldState.length);
            if (platformMode) {
                eventXLeft = snapshotValues[0];
                eventXRight = snapshotValues[1];
                eventXSpawn = snapshotValues[2];
                eventIndex = snapshotValues[3];
                eventIndexRight = snapshotValues[4];
                eventIndexSpawn = snapshotValues[5];
                eventIndexFar = snapshotValues[6];
                eventXFar = snapshotValues[7];
                finishStartX = snapshotValues[9];
                finishX = snapshotValues[10];
                scrollSpeed = -1024;
            }

            stats[3] = snapshotValues[20];
            stats[2] = snapshotValues[21];
            Player2.bonusFlag = snapshotValues[22];
            Player2.itemCount = snapshotValues[23];
        } else {
            System.arraycopy(initialWorld, 0, worldState, 0, worldState.length);
            if (platformMode) {
                eventXLeft = 0;
                eventXRight = 0;
                eventXSpawn = 0;
                eventIndex = -1;
                eventIndexRight = -1;
                eventIndexSpawn = -1;
                eventXFar = 0;
                eventIndexFar = -1;
                finishStartX = 0;
                finishX = -1;
                scrollSpeed = -1024;
            }

            stage = 0;
            playStartTime = System.currentTimeMillis();
            stats[3] = 0;
            stats[2] = 0;
            Player2.bonusFlag = 0;
            Player2.itemCount = 0;
            saveSnapshot();
        }
    }

    /**
     * One game tick: the timed clock, the HUD active timer, platform scrolling, spawning and
     * releasing actors by track visibility, actor updates, the scripted track, and the camera and
     * map cache. Every 128th tick requests a garbage collection.
     */
    static final void updateTick() {
        ++tickCount;
        // The timed clock stops during scripted tracks. At zero it goes to screen 24, which
        // setScreen turns into the results screen.
        if (timedMode && currentTrack < 0) {
            ++elapsedGameTicks;
            ++bonusLimit;
            --timeRemaining;
            if (timeRemaining <= 0) {
                setScreen(24);
                return;
            }
        }

        if (hudActive) {
            ++hudTimer;
            if (hudTimer >= 60) {
                setHudActive(false);
            }
        }

        if (platformMode && scrollEvents()) {
            return;
        }

        long visibleMask = computeVisibleMask(viewRect);

        // Tracks are walked from last to first. A top-down track is visible when its flag 4 is
        // set, or when its block mask meets the view's and its rectangle overlaps the view. Hidden
        // tracks lose their actor, and if flags 16 and 2 are both set, flag 2 is cleared in
        // worldState.
        for(int track = trackCount - 1; track >= 0; --track) {
            short trackFlags = worldState[1 + trackStart[track]];
            boolean visible;
            boolean hidden;
            if (platformMode) {
                // Platform tracks move with the scroll: the shorts at offsets 4, 6 and 8 shift by
                // scrollSpeed >> 8 px each tick. Offsets 6 and 8 are the left and right of the
                // track rectangle.
                worldState[4 + trackStart[track]] += scrollSpeed >> 8;
                worldState[6 + trackStart[track]] += scrollSpeed >> 8;
                worldState[8 + trackStart[track]] += scrollSpeed >> 8;
                visible = track == startTrackId || rectsOverlap(viewRect, getTrackRect(track, Actor.tempRect));
                hidden = false;
            } else {
                visible = (trackFlags & 4) == 4 || (trackMask[track] & visibleMask) != 0L && rectsOverlap(viewRect, getTrackRect(track, Actor.tempRect));
                hidden = !visible;
            }

            short actorIndex = trackActor[track];
            Actor actor;
            if (visible && actorIndex < 0 && (actor = spawnActor(track, false)) != null) {
                actor.activate();
            }

            if (hidden) {
                if (actorIndex >= 0 && (actor = releaseActor(actorIndex)) != null) {
                    actor.despawn();
                }

                if ((trackFlags & 18) == 18) {
                    setTrackValue(track, (short)16385, trackFlags & ~2);
                }
            }
        }

        boolean trackRunning = currentTrackStep >= 0 && currentTrack >= 0;

        // The next slot is saved before the update, so an actor released during its own update
        // does not break the walk.
        for(int idx = activeHead; idx >= 0; idx = drawCursor) {
            drawCursor = poolNext[idx];
            Actor actor = actorPool[idx];
            actor.preUpdate();
            // While a track runs, actors that have a trackStep follow the script instead of
            // updating themselves.
            if (trackRunning && actor.trackStep >= 0) {
                actor.followTrack();
            } else {
                if ((spriteLayers[actor.type] & 16) != 0) {
                    setFocusActor(actor);
                }

                actor.update();
            }
        }

        if (currentTrack >= 0) {
            if (currentTrackStep < 0) {
                // A track that is set but still at step -1 was just triggered; it starts on this
                // tick.
                startTrack();
            } else {
                // With the HUD active, the track moves one step every 3 ticks, otherwise one step
                // per tick. Either way, trackTimer grows by 3 per step.
                if (hudActive) {
                    ++trackTimer;
                    if (trackTimer % 3 == 0) {
                        ++currentTrackStep;
                    }
                } else {
                    trackTimer += 3;
                    ++currentTrackStep;
                }

                // spawnTimes holds each track's length in steps.
                if (currentTrackStep >= spawnTimes[currentTrack]) {
                    endTrack();
                } else {
                    if (targetActor.getValue((short)16394) == 2) {
                        updateCamera(true);
                    } else {
                        cameraTargetX = targetActor.x >> 8;
                        cameraTargetY = targetActor.y >> 8;
                        if (targetActor.trackFollow == 0) {
                            updateCamera(true);
                        } else {
                            updateCamera(false);
                        }
                    }

                    // In state 3 a key press ends the track, unless it includes bit 2.
                    if (targetActor.state == 3 && anyKeyPressed()) {
                        targetActor.setDirection(-1);
                        if (!isPressed(2)) {
                            endTrack();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }

        // cameraMoved forces one full redraw of the map buffer; setHudActive sets it after
        // changing layer palettes.
        updateLayerCache(cameraX, cameraY, cameraMoved);
        cameraMoved = false;
        if ((tickCount & 127) == 127) {
            System.gc();
        }

    }

    /**
     * Timed mode never advances. Reaching the last level, which timed mode uses, unlocks every
     * story level, resets the resume point to 0 and shows the credits. Any other level is
     * unlocked, made the resume point, and loaded.
     */
    static final void advanceLevel() {
        if (timedMode) {
            return;
        }

        ++levelIndex;
        if (levelIndex == levelCount - 1) {
            if (unlockedLevels < levelCount - 1) {
                unlockedLevels = levelCount - 1;
            }

            savedLevel = 0;
            setScreen(6);
        } else {
            savedLevel = levelIndex;
            if (unlockedLevels < levelIndex + 1) {
                unlockedLevels = levelIndex + 1;
            }

            setScreen(9);
        }

        saveProgress();
    }

    /**
     * The banner shows for 20 frames in the gameplay screen, which counts messageTimer down.
     */
    static final void setMessage(int index) {
        messageIndex = index;
        messageTimer = 20;
    }

    /**
     * Draws the background, then the drawable active actors in depth order. While shaking,
     * top-down maps flip the offset's sign each frame; platform levels apply it only on odd
     * shakeCounter values.
     */
    static final void drawWorld(Graphics g) {
        if (shaking) {
            if (platformMode) {
                g.translate(0, (shakeCounter & 1) != 0 ? shakeAmount : 0);
            } else {
                g.translate(0, shakeAmount);
                shakeAmount = -shakeAmount;
            }
        }

        drawBackground(g, cameraX, cameraY);
        int head = -1;

        // build a list of visible actors sorted by depth
        for(int idx = activeHead; idx >= 0; idx = poolNext[idx]) {
            int depth = actorPool[idx].depth;
            // Actors with negative depth, or without the flags in this mask, are left out of the
            // draw list.
            if (depth >= 0 && actorPool[idx].hasFlag(-2147483640)) {
                int current = head;

                int previous;
                // Insertion into a list linked through drawNext. The new actor goes before the
                // first one whose depth is >= its own, so among equal depths the actor added later
                // draws first.
                for(previous = -1; current >= 0 && actorPool[current].depth < depth; current = drawNext[current]) {
                    previous = current;
                }

                if (previous < 0) {
                    head = idx;
                } else {
                    drawNext[previous] = idx;
                }

                drawNext[idx] = current;
            }
        }

        drawCursor = head;

        while(drawCursor >= 0) {
            actorPool[drawCursor].draw(g);
            drawCursor = drawNext[drawCursor];
        }

        // The top-down branch translates by the already-flipped amount, which undoes the first
        // translate. Shaking ends on the call that finds shakeCounter at 0.
        if (shaking) {
            if (platformMode) {
                g.translate(0, (shakeCounter & 1) != 0 ? -shakeAmount : 0);
            } else {
                g.translate(0, shakeAmount);
            }

            if (shakeCounter-- == 0) {
                shaking = false;
            }

            needsRedraw = true;
        }

    }

    static final void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * The view is 128x103. The target is the view centre (64, 51 px in) and is clamped inside
     * layer 1. smooth moves half of a step capped at 30 px on the longer axis; otherwise the
     * camera snaps and the target is reset to the snapped centre. Example: dx 100 and dy 20 become
     * 30 and 5, so the camera moves 15 and 2.
     */
    static final void updateCamera(boolean smooth) {
        if (platformMode) {
            cameraY = 0;
            cameraX = 0;
        } else {
            int targetX = cameraTargetX - 64;
            if (targetX < 0) {
                targetX = 0;
            }

            // Keeps the view inside the map: the largest x is width - 129.
            if (targetX >= layerPixelWidths[1] - 128) {
                targetX = layerPixelWidths[1] - 128 - 1;
            }

            int targetY = cameraTargetY - 51;
            if (targetY < 0) {
                targetY = 0;
            }

            if (targetY >= layerPixelHeights[1] - 103) {
                targetY = layerPixelHeights[1] - 103 - 1;
            }

            if (smooth) {
                int dx = targetX - cameraX;
                int dy = targetY - cameraY;
                int absX = dx >= 0 ? dx : -dx;
                int absY = dy >= 0 ? dy : -dy;
                // limit the step to 30 pixels along the longer axis
                if (absX > absY) {
                    if (absX > 30) {
                        int slope = (dy << 8) / dx;
                        dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                    }
                } else if (absX < absY && absY > 30) {
                    int slope = (dx << 8) / dy;
                    dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
                }

                cameraX += dx / 2;
                cameraY += dy / 2;
            } else {
                cameraX = targetX;
                cameraY = targetY;
                cameraTargetX = targetX + 64;
                cameraTargetY = targetY + 51;
            }
        }

        // viewRect is the camera's view in map pixels and is used for spawn visibility and block
        // masks.
        viewRect[0] = (short)cameraX;
        viewRect[1] = (short)cameraY;
        viewRect[2] = (short)(cameraX + 128);
        viewRect[3] = (short)(cameraY + 103);
    }

    /**
     * Returns the first group that lists the id, or -1.
     */
    static final int findSpawnGroup(int id) {
        for(int group = 0; group < spawnGroupCount; ++group) {
            for(int idx = 0; idx < spawnCounts[group]; ++idx) {
                if (spawnIds[group][idx] == id) {
                    return group;
                }
            }
        }

        return -1;
    }

    /**
     * Starts the current track: targetActor must already be set. It clears every actor's
     * trackStep, then gives steps 0 to n-1 to the actors in the track's spawn group, spawning any
     * that are missing through getActor, and runs their first script step. The letterbox opens
     * when the target's value at key 16394 is 0 or 3.
     */
    static final void startTrack() {
        setHudActive(false);

        for(int idx = activeHead; idx >= 0; idx = poolNext[idx]) {
            actorPool[idx].trackStep = -1;
        }

        currentTrackStep = 0;
        trackTimer = 0;

        for(int idx = 0; idx < spawnCounts[currentTrack]; ++idx) {
            short id = spawnIds[currentTrack][idx];
            Actor actor = getActor(id);
            actor.trackStep = idx;
            actor.trackFollow = 0;
            actor.followTrack();
        }

        // A player taking part drops any queued action.
        if (player.trackStep >= 0) {
            Player2.pendingAction = null;
        }

        currentText = null;
        if (targetActor.getValue((short)16394) == 0 || targetActor.getValue((short)16394) == 3) {
            barVisible = true;
        }

    }

    /**
     * triggerTrack must still index a track here. If the player took part, it leaves scripted
     * states: 1 and 3 become 0, 2 becomes 1, 4 and 5 become 2, and 121 becomes 36.
     */
    static final void endTrack() {
        currentTrack = -1;
        currentTrackStep = -1;
        short actorIndex = trackActor[triggerTrack];
        if (actorIndex >= 0) {
            actorPool[actorIndex].setScripted(false);
        }

        triggerTrack = -1;
        targetActor = null;
        barVisible = false;
        currentText = null;
        if (player.trackStep >= 0) {
            int state = player.state;
            if (state == 1 || state == 2 || state == 3) {
                player.setState(state == 2 ? 1 : 0);
                player.setDirection(player.direction);
                player.refreshPose();
            }

            if (state == 4 || state == 5) {
                player.setState(2);
                player.refreshPose();
            }

            if (state == 121) {
                player.setState(36);
                player.refreshPose();
            }

            // Keeps only the 0x300000ff flag bits, the same mask saveSnapshot uses, then sets the
            // flags that hand control back.
            player.flags &= 0x300000ff;
            player.setFlag(1107296256);
        }

        needsRedraw = true;
    }

    /**
     * Runs ticks without painting until endTrack clears the track.
     */
    static final void finishTrack() {
        while(currentTrack >= 0 && currentTrackStep >= 0) {
            updateTick();
        }
    }

    static final void setFreeze(boolean freeze) {
        freezeInput = freeze;
    }

    /**
     * Does nothing when the state is unchanged. Turning on emits five sparks and repaints. Either
     * way the map layers switch palette: 1 when active, otherwise 2 with level flag 128, or 0.
     * cameraMoved makes the next tick redraw the map buffer with the new palette.
     */
    static final void setHudActive(boolean active) {
        if (hudActive == active) {
            return;
        }

        hudActive = active;
        hudTimer = 0;
        if (active) {
            for(int idx = 0; idx < 5; ++idx) {
                Actor.emitSpark();
            }

            needsRedraw = true;
        }

        for(int idx = 0; layerSheets != null && idx < layerSheets.length; ++idx) {
            if (layerSheets[idx] != null) {
                layerSheets[idx].setPalette(active ? 1 : ((levelFlags & 128) != 0 ? 2 : 0));
            }
        }

        cameraMoved = true;
    }

    /**
     * Platform scrolling keeps four cursors into the event list, each with its own x, all moving
     * with scrollSpeed. Left: its x is the right edge of the leftmost segment, and it saves a
     * checkpoint on flagged segments. Right: it places item lines as segments reach the screen
     * edge. Spawn: it places runners and finish markers 150 px ahead. Far: it places scenery 100
     * px ahead. In timed mode the list wraps around.
     */
    static final boolean scrollEvents() {
        while(eventXLeft <= cameraX) {
            ++eventIndex;
            if (timedMode && eventIndex == eventCount) {
                eventIndex = 0;
            }

            int pos = eventIndex * 6;
            int segment = eventData[pos + 0] & 15;
            eventXLeft += layerPixelWidths[segment];
            if ((eventData[pos + 0] & 128) != 0) {
                saveSnapshot();
            }
        }

        while(eventXRight < cameraX + 128) {
            ++eventIndexRight;
            if (timedMode && eventIndexRight == eventCount) {
                eventIndexRight = 0;
            }

            int pos = eventIndexRight * 6;
            int segment = eventData[pos + 0] & 15;
            byte direction = eventData[pos + 4];
            if (direction >= 0) {
                // Item line: a start lane and a per-line lane change from the two tables, 17 px
                // per lane. Four items are spaced one fifth of layer 2's width apart, and the lane
                // change is spread over them. Example: pattern 1 puts items at y 124, 128, 132 and
                // 136.
                int spawnY = 120 + lineStartLane[direction] * 17;
                int stepY = lineLaneStep[direction] * 17 / 4;
                int stepX = layerPixelWidths[2] / 5;
                int spawnX = eventXRight + stepX / 2;

                for(int idx = 0; idx < 4; ++idx) {
                    spawnX += stepX;
                    spawnY += stepY;
                    Actor.create(Actor.LINE_ITEM, 26, spawnX << 8, spawnY << 8, false);
                }
            }

            eventXRight += layerPixelWidths[segment];
        }

        while(eventXSpawn < cameraX + 128 + 150) {
            // Outside timed mode the spawn cursor stops at the last event; in timed mode it wraps
            // back to 0.
            if (eventIndexSpawn >= eventCount - 1) {
                if (!timedMode) {
                    break;
                }

                eventIndexSpawn = -1;
            }

            ++eventIndexSpawn;
            int pos = eventIndexSpawn * 6;
            int segment = eventData[pos + 0] & 15;
            eventXSpawn += layerPixelWidths[segment];
            byte lane = eventData[pos + 5];
            if (lane >= 0) {
                Actor runner = Actor.create(Actor.RUNNER, 31, 0, 114 + lane * 17 << 8, false);
                runner.depth = runner.y + 10;
                runner.x = eventXSpawn - layerPixelWidths[segment] / 2 << 8;
                // Ticks until the scroll brings the runner's slot to the player. The runner is
                // then moved back along its own velocity by that many ticks, so it reaches x 64
                // (16384 in 8.8) at that moment.
                runner.ticks = (player.x - runner.x) / scrollSpeed;
                runner.x = 16384 - runner.vx * runner.ticks;
                runner.y -= runner.vy * runner.ticks;
            }

            // Segments 9, 10 and 11 set the finish zone that checkCollision tests.
            if (segment == 9) {
                finishStartX = eventXSpawn - 100;
                finishX = eventXSpawn;
                player.setValue((short)8194, -1);
            } else if (segment == 10) {
                finishX = eventXSpawn;
            } else if (segment == 11) {
                finishX = eventXSpawn - layerPixelWidths[segment] + 100;
            }
        }

        while(eventXFar < cameraX + 128 + 100) {
            if (eventIndexFar >= eventCount - 1) {
                if (!timedMode) {
                    break;
                }

                eventIndexFar = -1;
            }

            ++eventIndexFar;
            int pos = eventIndexFar * 6;
            int segment = eventData[pos + 0] & 15;
            eventXFar += layerPixelWidths[segment];
            if (segment == 8) {
                Actor scenery = Actor.create(Actor.SCENERY, -1, 0, 33536, false);
                scenery.x = eventXFar - layerPixelWidths[segment] << 8;
                scenery.vx = scrollSpeed;
            }
        }

        // Every cursor and the finish zone move by the scroll each tick.
        eventXLeft += scrollSpeed >> 8;
        eventXRight += scrollSpeed >> 8;
        eventXSpawn += scrollSpeed >> 8;
        eventXFar += scrollSpeed >> 8;
        finishStartX += scrollSpeed >> 8;
        finishX += scrollSpeed >> 8;
        return false;
    }

    /**
     * Draws the segment layers from eventIndex through one past eventIndexRight, starting at the
     * left edge of eventIndex's segment. When the right cursor has wrapped, eventCount is added so
     * the loop still runs forward, and % eventCount maps the index back into the list.
     */
    static final void drawSegments(Graphics g) {
        int x = eventXLeft;

        for(int event = eventIndex; event <= (eventIndexRight >= eventIndex ? eventIndexRight : eventIndexRight + eventCount) + 1; ++event) {
            int pos = event % eventCount * 6;
            int segment = eventData[pos + 0] & 15;
            if (event == eventIndex) {
                x -= layerPixelWidths[segment];
            }

            if (x < 128 && x + layerPixelWidths[segment] >= 0) {
                drawLayerAt(g, segment, x);
            }

            x += layerPixelWidths[segment];
        }

    }

    /**
     * Repeats each visible TiledLayer side by side across the 128 px screen, starting from its
     * scroll x moved back by one width when positive.
     */
    static final void drawLayers(Graphics g) {
        for(int layer = 0; layer < layerCount; ++layer) {
            if (tiledLayers[layer] != null && layerVisible[layer]) {
                int x = layerScrollX[layer];
                int width = layerPixelWidths[layer];
                if (x > 0) {
                    x -= width;
                }

                if (tiledLayers[layer] != null) {
                    for(; x < 128; x += width) {
                        if (x + width >= 0) {
                            tiledLayers[layer].setPosition(x, layerY[layer]);
                            tiledLayers[layer].paint(g);
                        }
                    }
                }
            }
        }

    }

    static final void drawLayerAt(Graphics g, int layer, int x) {
        tiledLayers[layer].setPosition(x, layerY[layer]);
        tiledLayers[layer].paint(g);
    }

    /**
     * Tests the actor's next position, its bounds shifted by velocity in whole pixels. Returns 2
     * when the bottom is at 152 or lower, or when the top is within 4 px above a segment's top
     * line. Returns 1 when the top is farther above that line. In the finish zone it returns 1
     * within 8 px of its start and 3 past that; otherwise 0.
     */
    static final int checkCollision(Actor actor) {
        short[] bounds = Actor.boundsRect;
        actor.getBounds(1, bounds);
        offsetRect(bounds, actor.vx >> 8, actor.vy >> 8);
        if (bounds[3] >= 152) {
            return 2;
        } else {
            int left = eventXLeft;

            for(int event = eventIndex; event <= (eventIndexRight >= eventIndex ? eventIndexRight : eventIndexRight + eventCount); ++event) {
                int segment = eventData[event % eventCount * 6 + 0] & 15;
                if (event == eventIndex) {
                    left -= layerPixelWidths[segment];
                }

                int right = left + layerPixelWidths[segment];
                if (bounds[2] > left && bounds[0] < right && bounds[1] < layerTopY[segment]) {
                    if (Math.abs(bounds[1] - layerTopY[segment]) > 4) {
                        return 1;
                    }

                    return 2;
                }

                left = right;
            }

            Actor.tempRect[0] = (short)finishStartX;
            Actor.tempRect[1] = 118;
            Actor.tempRect[2] = (short)finishX;
            Actor.tempRect[3] = 135;
            if (finishX > 0 && rectsOverlap(bounds, Actor.tempRect)) {
                return bounds[2] - Actor.tempRect[0] < 8 ? 1 : 3;
            } else {
                return 0;
            }
        }
    }

    /**
     * Takes the head of the free list. If init refuses, the pool is left unchanged. On success the
     * slot becomes the new active head and is linked to its track. Returns null when the pool is
     * full or init refused.
     */
    static final Actor spawnActor(int track, boolean forced) {
        short slot = (short)freeHead;
        if (slot < 0) {
            return null;
        } else if (actorPool[slot].init(slot, track, forced)) {
            if (track >= 0) {
                trackActor[track] = slot;
            }

            freeHead = poolNext[slot];
            if (freeHead >= 0) {
                poolPrev[freeHead] = -1;
            }

            poolNext[slot] = activeHead;
            if (activeHead >= 0) {
                poolPrev[activeHead] = slot;
            }

            activeHead = slot;
            ++actorCount;
            return actorPool[slot];
        } else {
            return null;
        }
    }

    /**
     * If release agrees, unlinks the slot from the active list, clears its track link and pushes
     * it onto the free list. Returns null if release refuses.
     */
    static final Actor releaseActor(int slot) {
        int track = actorPool[slot].trackId;
        if (actorPool[slot].release()) {
            if (track >= 0) {
                trackActor[track] = -1;
            }

            if (poolPrev[slot] >= 0) {
                poolNext[poolPrev[slot]] = poolNext[slot];
            } else {
                activeHead = poolNext[slot];
            }

            if (poolNext[slot] >= 0) {
                poolPrev[poolNext[slot]] = poolPrev[slot];
            }

            poolPrev[slot] = -1;
            poolNext[slot] = freeHead;
            if (freeHead >= 0) {
                poolPrev[freeHead] = slot;
            }

            freeHead = slot;
            --actorCount;
            return actorPool[slot];
        } else {
            return null;
        }
    }

    /**
     * Spawns and activates the track's actor when it has none. A free slot must exist at that
     * point.
     */
    static final Actor getActor(int track) {
        if (trackActor[track] < 0) {
            spawnActor(track, true).activate();
        }

        return actorPool[trackActor[track]];
    }

    /**
     * A track's rectangle is the four shorts at offsets 6 to 9 of its block.
     */
    static final short[] getTrackRect(int track, short[] rect) {
        System.arraycopy(worldState, trackStart[track] + 6, rect, 0, 4);
        return rect;
    }

    /**
     * Keys with bit 16384 write into the track's worldState block at the low-byte offset; example:
     * key 16385 writes trackStart + 1, the flags. Other keys write into the values of the track's
     * actor, which must exist.
     */
    static final void setTrackValue(int track, short key, int value) {
        if ((key & 16384) == 16384) {
            worldState[(key & 255) + trackStart[track]] = (short)value;
        } else {
            actorPool[trackActor[track]].values[key & 255] = (short)value;
        }

    }

    // one bit per 256x256 block of the map that the rectangle touches
    static final long computeVisibleMask(short[] rect) {
        // Blocks are numbered row by row, with stride equal to the map width in blocks. Example: a
        // map 1024 px wide and a rect spanning x 200 to 300, y 0 to 100 touch blocks 0 and 1,
        // giving mask 3. Platform mode returns every bit.
        if (platformMode) {
            return -1L;
        } else {
            long mask = 0L;
            int maxBlockX = layerPixelWidths[1] - 1 >> 8;
            int maxBlockY = layerPixelHeights[1] - 1 >> 8;
            int blockX1 = rect[2] >> 8;
            if (blockX1 > maxBlockX) {
                blockX1 = maxBlockX;
            }

            int blockY1 = rect[3] >> 8;
            if (blockY1 > maxBlockY) {
                blockY1 = maxBlockY;
            }

            int blockY0 = rect[1] >> 8;
            if (blockY0 < 0) {
                blockY0 = 0;
            }

            int blockX0 = rect[0] >> 8;
            if (blockX0 < 0) {
                blockX0 = 0;
            }

            int stride = maxBlockX + 1;
            long rowBit = 1L << blockY0 * stride;

            for(; blockY0 <= blockY1; ++blockY0) {
                for(int blockX = blockX0; blockX <= blockX1; ++blockX) {
                    mask |= rowBit << blockX;
                }

                rowBit <<= stride;
            }

            return mask;
        }
    }

    /**
     * The wrap area is 136x112 px, or 17 by 14 tiles, matching the tile window updateLayerCache
     * keeps around the 128x103 view.
     */
    static final void initMapBuffer() {
        mapBufferWidth = 136;
        mapBufferHeight = 112;
        mapBuffer = Image.createImage(136, 124);
        mapBufferGraphics = mapBuffer.getGraphics();
    }

    static final void releaseLayerData() {
        layerCols = null;
        layerRows = null;
        layerPixelWidths = null;
        layerPixelHeights = null;
        layerVisible = null;
        layerScrollX = null;
        layerY = null;
        layerScrollStep = null;
        layerTopY = null;
        layerFlag = null;
        layerTiles = null;
        layerTileCols = null;
        layerSourceIndex = null;
        layerRawData = null;
        layerImages = null;
        layerSheets = null;
        tiledLayers = null;
    }

    /**
     * Platform levels advance each visible layer's scroll while events remain and wrap it by the
     * layer's width. Top-down maps keep the 17 by 14 tile window around the camera drawn in the
     * wrapping buffer, redrawing only the newly exposed columns and rows unless full is set.
     * Example: the camera moving from x 80 to 88 shifts tileX0 from 10 to 11 and redraws column
     * 27.
     */
    static final void updateLayerCache(int x, int y, boolean full) {
        if (platformMode) {
            for(int layer = 0; layer < layerCount; ++layer) {
                if (layerVisible[layer]) {
                    if (eventIndexRight < eventCount - 1) {
                        layerScrollX[layer] += layerScrollStep[layer];
                    }

                    if (layerScrollX[layer] + layerPixelWidths[layer] <= 0) {
                        layerScrollX[layer] += layerPixelWidths[layer];
                    }
                }
            }

        } else {
            int tileX0 = x / 8;
            int tileX1 = tileX0 + 16;
            int tileY0 = y / 8;
            int tileY1 = tileY0 + 12 + 1;
            if (full) {
                renderTiles(tileX0, tileY0, tileX1, tileY1);
                viewTileX0 = tileX0;
                viewTileY0 = tileY0;
                viewTileX1 = tileX1;
                viewTileY1 = tileY1;
            }

            if (viewTileX0 != tileX0 || viewTileX1 != tileX1) {
                int from;
                int to;
                if (viewTileX0 < tileX0) {
                    from = viewTileX1 + 1;
                    to = tileX1;
                } else {
                    from = tileX0;
                    to = viewTileX0 - 1;
                }

                renderTiles(from, tileY0, to, tileY1);
                viewTileX0 = tileX0;
                viewTileX1 = tileX1;
            }

            if (viewTileY0 != tileY0 || viewTileY1 != tileY1) {
                int from;
                int to;
                if (viewTileY0 < tileY0) {
                    from = viewTileY1 + 1;
                    to = tileY1;
                } else {
                    from = tileY0;
                    to = viewTileY0 - 1;
                }

                renderTiles(tileX0, from, tileX1, to);
                viewTileY0 = tileY0;
                viewTileY1 = tileY1;
            }

        }
    }

    // the map buffer wraps around, so the view may need up to four copies
    static final void drawBackground(Graphics g, int x, int y) {
        if (!worldReady) {
            g.setColor(0);
            g.setClip(0, 0, 128, 103);
            g.fillRect(0, 0, 128, 103);
        } else if (platformMode) {
            g.setClip(0, 0, 128, 152);
            drawLayers(g);
            if (platformMode) {
                drawSegments(g);
            }

        } else {
            // left and top are where the view starts in the buffer. When right <= left, the view
            // crosses the buffer's right edge and is split there; rows are handled the same way.
            // Example: x 130 gives a 6 px part from 130 and 122 px from 0.
            int left = x % mapBufferWidth;
            int top = y % mapBufferHeight;
            int right = (x + 128) % mapBufferWidth;
            int bottom = (y + 103) % mapBufferHeight;
            if (right > left) {
                if (bottom > top) {
                    drawMapPart(g, left, top, 128, 103, 0, 0);
                } else {
                    drawMapPart(g, left, top, 128, 103 - bottom, 0, 0);
                    drawMapPart(g, left, 0, 128, bottom, 0, 103 - bottom);
                }

            } else if (bottom > top) {
                drawMapPart(g, left, top, 128 - right, 103, 0, 0);
                drawMapPart(g, 0, top, right, 103, 128 - right, 0);
            } else {
                drawMapPart(g, left, top, 128 - right, 103 - bottom, 0, 0);
                drawMapPart(g, left, 0, 128 - right, bottom, 0, 103 - bottom);
                drawMapPart(g, 0, top, right, 103 - bottom, 128 - right, 0);
                drawMapPart(g, 0, 0, right, bottom, 128 - right, 103 - bottom);
            }
        }
    }

    /**
     * Redraws tiles x0 to x1 and y0 to y1, inclusive and clamped to layer 0, at their wrapped
     * buffer positions. Each cell combines every layer except 2 and 3, in order. Bit 7 of a tile
     * byte passes transform 2 to drawTile.
     */
    static final void renderTiles(int x0, int y0, int x1, int y1) {
        if (x0 < 0) {
            x0 = 0;
        }

        if (y0 < 0) {
            y0 = 0;
        }

        if (x1 >= layerCols[0]) {
            x1 = layerCols[0] - 1;
        }

        if (y1 >= layerRows[0]) {
            y1 = layerRows[0] - 1;
        }

        int bufferY = y0 * 8 % mapBufferHeight;

        for(int row = y0; row <= y1; ++row) {
            int bufferX = x0 * 8 % mapBufferWidth;

            for(int col = x0; col <= x1; ++col) {
                mapBufferGraphics.setClip(bufferX, bufferY, 8, 8);

                for(int layer = 0; layer < layerCount; ++layer) {
                    if (layer != 2 && layer != 3) {
                        int cell = layerCols[layer] * row + col;
                        int tileValue = layerTiles[layer][cell] & 255;
                        int transform = 0;
                        if ((tileValue & 128) != 0) {
                            transform = 2;
                        }

                        int tile = tileValue & 127;
                        if (tile != 127 && useSheets) {
                            layerSheets[layer].drawTile(mapBufferGraphics, tile, bufferX, bufferY, transform, 20);
                        }
                    }
                }

                bufferX += 8;
                if (bufferX >= mapBufferWidth) {
                    bufferX -= mapBufferWidth;
                }
            }

            bufferY += 8;
            if (bufferY >= mapBufferHeight) {
                bufferY -= mapBufferHeight;
            }
        }

    }

    /**
     * Clips to the destination rectangle and draws the whole buffer offset so that (srcX, srcY)
     * lands on (destX, destY).
     */
    static final void drawMapPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(mapBuffer, destX - srcX, destY - srcY, 20);
    }

    static final void setFocusActor(Actor actor) {
        focusActor = actor;
    }

    /**
     * Pushes the focus actor out of whatever Actor.collide reports. Each pushed axis is snapped to
     * a whole pixel by clearing its low 8 bits. The actor's bounds are then marked on its
     * collision layer. Always returns 0.
     */
    static final int followFocus(int unused) {
        focusActor.getBounds(1, Actor.boundsRect);
        Actor.collide(null, Actor.boundsRect, true);
        if (Actor.pushX != 0) {
            focusActor.x += Actor.pushX;
            focusActor.x &= ~0xff;
        }

        if (Actor.pushY != 0) {
            focusActor.y += Actor.pushY;
            focusActor.y &= ~0xff;
        }

        focusActor.getBounds(1, Actor.boundsRect);
        Actor.markRegion(Actor.boundsRect, focusActor.getCollisionLayer(), 0);
        return 0;
    }

    /**
     * Returns the lowest layer index with the same source, or the layer itself if no earlier layer
     * shares it.
     */
    static final int findFirstSameLayer(int layer) {
        int idx;
        for(idx = 0; idx < layer && layerSourceIndex[idx] != layerSourceIndex[layer]; ++idx) {
        }

        return idx;
    }

    /**
     * 30 streaks around a point. Each has a random direction of radius 768 (3 px per life unit in
     * 8.8) and a life counting down from 15, and it gets a new direction when life reaches 0.
     * Offset is life times direction, up to 45 px, so streaks move inward as life falls. They are
     * drawn in four shades of 7 or 8 streaks each.
     */
    private static void drawParticles(Graphics g, int centerX, int centerY) {
        if (particlesInit == 0) {
            particlesInit = 1;

            for(int idx = 0; idx < 30; ++idx) {
                int angle = Math.abs(random.nextInt()) % 256;
                particleDx[idx] = sinScaled(768, angle);
                particleDy[idx] = cosScaled(768, angle);
                particleLife[idx] = Math.abs(random.nextInt()) % 15;
            }
        }

        for(int idx = 0; idx < 30; ++idx) {
            --particleLife[idx];
            if (particleLife[idx] <= 0) {
                int angle = Math.abs(random.nextInt()) % 256;
                particleDx[idx] = sinScaled(768, angle);
                particleDy[idx] = cosScaled(768, angle);
                particleLife[idx] = 15;
            }
        }

        g.setClip(0, 0, 128, 116);

        for(int shade = 0; shade < 4; ++shade) {
            g.setColor(16777215 - 1118481 * shade);

            for(int idx = shade * 30 / 4; idx < (shade + 1) * 30 / 4; ++idx) {
                int life = particleLife[idx];
                int offsetX = life * particleDx[idx] >> 8;
                int offsetY = life * particleDy[idx] >> 8;
                g.drawLine(centerX + offsetX, centerY + offsetY, centerX + offsetX + (offsetX >> 1), centerY + offsetY + (offsetY >> 1));
            }
        }

    }

    /**
     * Record store "r" holds one record: gameMode, unlockedLevels and savedLevel as bytes, then
     * bestTimedScore, bestScore, totalScore and one int per level. That is 15 + 4 * levelCount
     * bytes, 47 for 8 levels. Loading sets defaults first, so a missing or unreadable record
     * leaves a fresh profile. The stored total is skipped and totalScore is rebuilt from the level
     * bests.
     */
    static final void persistProgress(boolean save) {
        RecordStore store = null;
        int size = 15 + levelCount * 4;
        if (!save) {
            gameMode = 0;
            unlockedLevels = 1;
            savedLevel = 0;
            levelBestScores = new int[levelCount];
            bestTimedScore = 0;
            bestScore = 0;

            for(int idx = 0; idx < levelCount; ++idx) {
                levelBestScores[idx] = 0;
            }

            totalScore = 0;
        }

        try {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[size];
                int pos = 0;
                data[pos++] = (byte)gameMode;
                data[pos++] = (byte)unlockedLevels;
                data[pos++] = (byte)savedLevel;
                writeIntAt(data, pos, bestTimedScore);
                pos += 4;
                writeIntAt(data, pos, bestScore);
                pos += 4;
                writeIntAt(data, pos, totalScore);
                pos += 4;

                for(int idx = 0; idx < levelCount; ++idx) {
                    writeIntAt(data, pos, levelBestScores[idx]);
                    pos += 4;
                }

                // Overwrites the first record if one exists, otherwise adds one.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            } else if (records.hasNextElement()) {
                byte[] data = store.getRecord(records.nextRecordId());
                int pos = 0;
                gameMode = data[pos++];
                unlockedLevels = data[pos++];
                savedLevel = data[pos++];
                bestTimedScore = readIntAt(data, pos);
                pos += 4;
                bestScore = readIntAt(data, pos);
                pos += 4;
                totalScore = 0;
                pos += 4;

                for(int idx = 0; idx < levelCount; ++idx) {
                    levelBestScores[idx] = readIntAt(data, pos);
                    pos += 4;
                    totalScore += levelBestScores[idx];
                }
            }

            records.destroy();
        } catch (Exception ignored) {
        }

        // The store is closed even when reading or writing failed, and errors from closing are
        // ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

    }

    static final void saveProgress() {
        persistProgress(true);
    }

    static final void loadProgress() throws Exception {
        persistProgress(false);
    }

    /**
     * Reads all of /sou into memory, then builds one player per non-empty entry. Entries 0 to 6
     * become MIDI players streaming from the shared buffer, and later entries become WAV players
     * from their own copy. Each player is realized at once. Empty entries stay null, and playMusic
     * and stopMusic skip them.
     */
    final void loadAudio() {
        try {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readOffsetTable();
            audioPlayers = new Player[resourceCount];
            byte[] soundData = new byte[resourceOffsets[resourceCount]];
            int[] offsets = resourceOffsets;
            readBytes(soundData);
            setInputStream(null);
            System.gc();

            for(int idx = 0; idx < resourceCount; ++idx) {
                int length = offsets[idx + 1] - offsets[idx];
                if (length > 0) {
                    InputStream stream;
                    if (idx <= 6) {
                        stream = new ByteArrayInputStream(soundData, offsets[idx], length);
                        audioPlayers[idx] = Manager.createPlayer(stream, "audio/midi");
                    } else {
                        byte[] clip = new byte[length];
                        System.arraycopy(soundData, offsets[idx], clip, 0, length);
                        stream = new ByteArrayInputStream(clip);
                        audioPlayers[idx] = Manager.createPlayer(stream, "audio/x-wav");
                    }

                    audioPlayers[idx].realize();
                    stream.close();
                }
            }

            System.gc();
            musicTrack = -1;
            sfxTrack = -1;
        } catch (Exception ignored) {
        }

    }

    /**
     * Entries 0 to 6 follow sfxOn, later ones musicOn. A player already running is not
     * restarted, and starting one stops the previous one in the same group.
     */
    static final void playMusic(int track) {
        if (track <= 6) {
            if (!sfxOn) {
                return;
            }
        } else if (!musicOn) {
            return;
        }

        if (audioPlayers[track] != null && audioPlayers[track].getState() != Player.STARTED) {
            if (track <= 6) {
                if (sfxTrack == 10 && track == 7 && audioPlayers[sfxTrack].getState() == Player.STARTED) {
                    return;
                }

                if (sfxTrack >= 0) {
                    stopMusic(sfxTrack);
                }

                sfxTrack = track;
            } else {
                // In this group, a request for track 7 is ignored while track 10 is playing.
                if (musicTrack == 10 && track == 7 && audioPlayers[musicTrack].getState() == Player.STARTED) {
                    return;
                }

                if (musicTrack >= 0) {
                    stopMusic(musicTrack);
                }

                musicTrack = track;
            }

            try {
                audioPlayers[track].start();
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Stops a started player and, once it is prefetched, deallocates it to free its resources; the
     * next start acquires them again. Null entries and errors are ignored.
     */
    static final void stopMusic(int track) {
        try {
            if (audioPlayers[track] == null) {
                return;
            }

            if (audioPlayers[track].getState() == Player.STARTED) {
                audioPlayers[track].stop();
            }

            if (audioPlayers[track].getState() == Player.PREFETCHED) {
                audioPlayers[track].deallocate();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * The font sheet's glyph order: a character's index here is its tile number within a page.
     * Index 0 is the space, which drawText skips.
     */
    static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%abcdefghijklmnopqrstuvwxyz/_\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef\u00cd#~$";

    /**
     * Starts at 1, so the first paint loads the core resources.
     */
    static int screenState = 1;
    static int levelIndex;
    static boolean barVisible;
    static int frameCount;
    static boolean exitRequested;
    static boolean paused;
    static int gameMode;
    static int stage;
    static long playStartTime;
    static long pauseStartTime;
    static int[] stats = new int[7];
    /**
     * Weights for story result rows 0 to 5; setScreen skips the last (time) entry and adds
     * getTimeBonus instead.
     */
    static final int[] statWeights = {-100, -5, 50, 100, 10, -1};
    static int[] levelBestScores;
    static int totalScore;
    static int[] resultValues = new int[5];
    /**
     * Weights for the four timed rows; resultValues[4] holds their total.
     */
    static final int[] resultWeights = {10, 20, 10, 1};
    static int bestTimedScore;
    static int bestScore;
    static boolean restartPending;
    static boolean needsRedraw = false;
    static int blinkCounter = 0;
    static int cursorTimer = 0;
    static int flashStep = 0;
    static int hintTimer = 0;
    static Actor cursorActor;
    /**
     * Entries are indexes into strings and also the action ids handleSelect switches on.
     */
    static final int[] mainMenuItems = {9, 10, 11, 7, 8, 5, 6};
    static final int[] allMenuItems = {0, 1, 2, 3, 4, 5, 6};
    static final int[] reducedMenuItems = {0, 2, 3, 4, 5, 6};
    static final int[] confirmMenuItems = {16, 17};
    static final int[] soundMenuItems = {7, 8};
    static final int digitBaseIndex = CHARSET.indexOf('0');
    static final int upperBaseIndex = CHARSET.indexOf('A');
    static final int lowerBaseIndex = CHARSET.indexOf('a');
    static final int charsetLength = CHARSET.length();
    static int textCursor;
    static int textNextIndex;
    static int fontPage;
    /**
     * Glyph codes for one drawText call, which limits a single line to 50 characters.
     */
    static short[] glyphBuffer = new short[50];
    static int menuSelection;
    static int blinkPhase;
    static String currentText;
    static int textMode;
    static Image titleImage;
    /**
     * Bits that keyToMask gives for KEY_NUM7 and KEY_NUM9.
     */
    final int[] menuKeyMasks = {256, 512, 256, 512};
    static int menuKeyIndex;
    static Graphics screenGraphics;
    static boolean painting;
    static int textPageCounter;
    static boolean textDone;
    static boolean pendingTextClear;
    static int returnScreen;
    static int helpPage;
    static boolean confirmPending;
    static int slideTimer;
    static int slideDirection;
    static boolean hintShown;
    static final int[] gradientColors = {0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
    static final int[] gradientWidths = {20, 9, 5, 12, 5, 5, 6, 5, 4, 17};
    static Random random;
    static DataInputStream resourceStream;
    static int loadStep;
    static int loadIndex;
    static int resourceOffset;
    static int resourceCount;
    static int[] resourceOffsets;
    static String[] strings;
    static Sprite[] sprites;
    static Image[] spriteImages;
    static SpriteSheet[] spriteSheets;
    static byte[] levelTable;
    static byte[] spriteIndexes;
    static byte[] spriteFlags;
    static byte[] spriteLayers;
    static int levelCount;
    static int spriteCount;
    static int preloadCount;
    static int[] levelMasks;
    static SpriteSheet fontSheet;
    static short[] tanTable = new short[33];
    static short[] sinTable = new short[65];
    static short[] cosTable = new short[65];
    static int keyState;
    static int keyEdges;
    static int keyDoubleTap;
    static int lastKeyPress;
    static int keyPressFrames;
    static int pendingKeyBits;
    /**
     * Ring buffer filled on the event thread by keyPressed and keyReleased and drained once per
     * paint by updateKeys.
     */
    private static int[] keyQueue = new int[6];
    private static int keyQueueTail;
    private static int keyQueueHead;
    static boolean worldReady;
    static boolean cameraMoved;
    static int viewTileX0;
    static int viewTileX1;
    static int viewTileY0;
    static int viewTileY1;
    /**
     * The wrap size used when drawing tiles into and copying from mapBuffer; the image itself is
     * 136x124.
     */
    static int mapBufferWidth;
    static int mapBufferHeight;
    static Image mapBuffer;
    static Graphics mapBufferGraphics;
    static int layerCount;
    static int[] layerCols;
    static int[] layerRows;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    static byte[][] layerTiles;
    static int[] layerTileCols;
    static int[] layerSourceIndex;
    static byte[][] layerRawData;
    static Image[] layerImages;
    static SpriteSheet[] layerSheets;
    static TiledLayer[] tiledLayers;
    static boolean useSheets;
    static int cameraX;
    static int cameraY;
    static short[] viewRect = new short[4];
    /**
     * Slot 0 holds the Player2 instance created by the static initializer.
     */
    static Actor[] actorPool = new Actor[50];
    /**
     * Links for two lists over the same slots: active actors from activeHead and free slots from
     * freeHead, with -1 ending each list.
     */
    static int[] poolNext = new int[50];
    static int[] poolPrev = new int[50];
    static int activeHead;
    static int freeHead;
    /**
     * Depth-sorted draw order, rebuilt by drawWorld on every call.
     */
    static int[] drawNext = new int[50];
    static int drawCursor;
    static int levelFlags;
    static int goldTimeLimit;
    static int silverTimeLimit;
    static int trackCount;
    /**
     * Per-track blocks of shorts laid end to end. Offset 1 holds a track's flags and offsets 6 to
     * 9 its rectangle.
     */
    static short[] worldState;
    static short[] trackStart;
    static short[] trackActor;
    /**
     * For each track, the map blocks its rectangle touches, as computed by computeVisibleMask.
     */
    static long[] trackMask;
    static String[] levelStrings;
    static int pendingStory;
    static byte[] textScript;
    static int startTrackId;
    static Player2 player;
    static boolean mainMenuAltToggle;
    static int tickCount;
    static int hudOffsetY;
    static boolean timedMode;
    static int timeRemaining;
    static int elapsedGameTicks;
    static int timeScore;
    static int bonusCount;
    static int extraScore;
    static int bonusLimit;
    static int bonusCombo;
    static short[] savedWorld;
    static short[] initialWorld;
    /**
     * Scalar checkpoint slots: the event cursors in 0 to 10 and the stats and counters in 20 to
     * 23.
     */
    static short[] snapshotValues;
    static int messageIndex;
    static int messageTimer;
    static boolean shaking;
    static int shakeCounter;
    static int shakeAmount;
    static int cameraTargetX;
    static int cameraTargetY;
    static int currentTrack;
    static int currentTrackStep;
    static int trackTimer;
    static int spawnGroupCount;
    static short[] spawnTimes;
    static byte[] spawnCounts;
    static short[][] spawnIds;
    static byte[][][] spawnData;
    static int triggerTrack;
    static Actor targetActor;
    static boolean freezeInput;
    static boolean hudActive;
    static int hudTimer;
    static boolean platformMode;
    static int eventCount;
    /**
     * Six bytes per event, eventCount records; present only in platform levels.
     */
    static byte[] eventData;
    static int eventIndex;
    static int eventIndexRight;
    static int eventXLeft;
    static int eventXRight;
    static int eventIndexSpawn;
    static int eventXSpawn;
    static int eventIndexFar;
    static int eventXFar;
    static int finishStartX;
    static int finishX;
    /**
     * Pixels per tick in 8.8 fixed point.
     */
    static int scrollSpeed;
    /**
     * Start lane of an item line per pattern number in event byte 4.
     */
    static final int[] lineStartLane;
    /**
     * Lane change over one item line per pattern, spread across its four items.
     */
    static final int[] lineLaneStep;
    static boolean[] layerVisible;
    static int[] layerScrollX;
    static int[] layerY;
    static int[] layerScrollStep;
    static int[] layerTopY;
    static int[] layerFlag;
    static int actorCount;
    static Actor focusActor;
    static int[] particleLife;
    static int[] particleDx;
    static int[] particleDy;
    static int particlesInit;
    static int unlockedLevels;
    static int savedLevel;
    static boolean musicOn;
    static boolean sfxOn;
    static Player[] audioPlayers;
    static int musicTrack;
    static int sfxTrack;

    static {
        // The actor pool is filled when the class loads. Slot 0 is the player and slots 1 to 49
        // are plain actors that record their own index.
        actorPool[0] = player = new Player2();

        for(int idx = 1; idx < 50; ++idx) {
            actorPool[idx] = new Actor();
            actorPool[idx].poolIndex = idx;
        }

        worldReady = true;
        // Runs before the first paint, so the boot screen can draw logos into mapBuffer.
        initMapBuffer();
        savedWorld = new short[4000];
        initialWorld = new short[4000];
        snapshotValues = new short[32];
        shaking = false;
        shakeCounter = 0;
        shakeAmount = 4;
        cameraTargetX = 64;
        cameraTargetY = 51;
        lineStartLane = new int[]{0, 0, 1, 1, 2, 2, 1};
        lineLaneStep = new int[]{0, 1, 0, 1, 0, -1, -1};
        particleLife = new int[30];
        particleDx = new int[30];
        particleDy = new int[30];
        particlesInit = 0;
    }
}
