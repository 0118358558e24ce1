/*
 * Drives a racing scene whose track, racers and physics come from a subclass through the abstract
 * hooks below. updateTick runs logic in ticks paced by the fixed-point speedScale, where 1024
 * means one tick per update. Each tick polls keys into the player's input bits, and updateRacer
 * sends them by mode to methods that read and write the ScoreTracker's int state array by fixed
 * index. Racers are boarded and left through enterNode, ejectRacer and switchMode. paintScene
 * draws the scene, flash and shake, the respawn bar, badge slots and a HUD that repaints only
 * changed digits from static caches. A race result passes from setRaceMode through a short
 * countdown to showEndScreen and saveResults, which store ranks, medals and achievements as
 * SaveData bits that later unlock levels and modes; init must run once before startLevel resets
 * the per-run state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Top-level game controller: state machine + input polling + HUD + level start/end.
 * Behavior hooks are implemented per game mode or per scene.
 */
public abstract class GameScene implements Screen {

    /**
     * Tracker under control. Its state int array is per-mode scratch read by fixed index, and its
     * mode picks the branch in updateRacer.
     */
    public ScoreTracker player;
    public int playerIndex;
    public int cameraTargetX;
    /** Snap/approach targets for smooth camera pans. */
    public int cameraTargetY;
    /**
     * Current y of the top frame border; cameraY holds the bottom one. approachLayout eases both
     * toward cameraTargetX and cameraTargetY, and onScreenChanged and relayout snap them.
     */
    private int cameraX;
    private int cameraY;
    public int levelIndex;
    /**
     * Level-list selection, read by command 17 and showLevelInfo.
     */
    public int currentMode;
    /**
     * Level that restartLevel loads; commands 11, 12 and 36 set it.
     */
    private int currentMode2;
    private boolean confirmPending;
    public int repeatAccum;
    /** Menu backdrop scroll low bound (fixed point): the first car's start x, or the track's left. */
    public int scrollMin;
    public int spareA;
    public int spareB;
    public boolean highSpeed;
    public boolean blinkOn;
    public int frameCount;
    public int tickCount;
    /**
     * End-screen countdown: -1 when idle, set to 30 by the first result, and showEndScreen runs
     * when it reaches 0.
     */
    private int shakeTimer;
    private boolean pendingReset;
    private boolean painted;
    /**
     * True while waiting in the start menu; frameCount and the logic ticks stand still then.
     */
    private boolean inMenu = true;
    /**
     * Frames left of the current flash, with its full length and shake strength, all set by
     * applyEffectBonus.
     */
    private int flashTimer;
    private int flashDuration;
    private int flashStrength;
    public boolean exiting;
    public boolean menuOpen;
    public int crashCount;
    /**
     * Text id of the running unlock banner, -1 when none; bannerFrames counts the updates of its
     * slide-in.
     */
    private int bannerTimer;
    private int bannerFrames;
    /**
     * Event armed by showUnlock that flashCooldown and onEvent wait for, with the parameter later
     * handed to onPendingTrack. Both are static, so they outlive a level reload.
     */
    private static int pendingTrackEvent = -1;
    private static int pendingTrackParam = -1;
    /**
     * Active row of slow-motion table 298.
     */
    public int slowMotionRow;
    /**
     * Logic ticks per update in 1/1024 units; 1024 is full speed.
     */
    public int speedScale;
    private int speedDelta;
    /**
     * Fraction of a logic tick carried between updates, 1024 per tick.
     */
    private int subTick;
    private int pendingTicks;
    public int gameState;
    public int lastStateValue;
    public int lastRow;
    /**
     * Milliseconds left on the level's time limit.
     */
    private int timeRemaining;
    private boolean hasTimeLimit;
    public boolean freePlay;
    private int slideDistance;
    public int[][] racerSlots;
    public int[] extraData;
    private int pendingAchievements;
    private int startUnlockMask;
    /**
     * transitionTable[mode][racer type] holds the table 151 row used for boarding, or -1.
     */
    private int[][] transitionTable;
    private boolean redFlash;
    private boolean wobbleOn;
    private int lastMessageIndex = -1;
    private Vector messageList;
    /**
     * Position of each racer's node, one entry per racer of the loaded track.
     */
    public Point[] nodePositions;
    /**
     * Per-racer bytes. Among others: 0 is the type, 3 the range latch for nodeDistance, 4 marks a
     * racer entered once, 6 the hover flag, 7 the hidden timer and 8 the respawn timer.
     */
    public byte[][] racerStates;
    /**
     * Five badge slots of [id, ticks left, flags, start stamp]; an id of -1 marks a free slot.
     */
    private int[][] effectSlots;
    /**
     * Each digit buffer has two halves, the digits last drawn and the ones being drawn.
     * digitStateA to D give the half to write next.
     */
    private static final byte[] scoreDigits = new byte[14];
    private static final byte[] progressDigits = new byte[14];
    private static final byte[] clockDigits = new byte[8];
    private static final byte[] multiplierDigits = new byte[4];
    private static int digitStateA = 0;
    private static int digitStateB = 0;
    private static int digitStateC = 0;
    private static int digitStateD = 0;
    /**
     * Last value drawn for each HUD number; -1 forces a redraw.
     */
    private static int lastDigitA;
    private static int lastDigitB;
    private static int lastTime;
    private static int lastDigitD;
    private static int lastBarValue;
    private static final String[] scratchStrings = new String[3];
    /**
     * One bit per heading octant visited on track, for trackProgress.
     */
    private int[] cellFlags;
    /**
     * Unlock slots already shown during this level.
     */
    private int[] unlockedMask;
    private int lastLevel;
    private int lastUnlockSlot;
    /**
     * Key that must come up before pendingAction goes out as command 46.
     */
    private int pendingItem = -1;
    private int pendingAction = -1;
    /**
     * Frame at which speedScale came near the slow-motion minimum, -1 before that.
     */
    private int bonusTick;
    /**
     * Marquee state: x offset, baseline, text width beyond the area, step per frame, hold frames
     * and text id (-1 for none, -2 for the rank row).
     */
    public int bannerX = -1;
    public int bannerY = -1;
    public int bannerOverflow = -1;
    public int bannerStep = -1;
    public int bannerHold = -1;
    public int bannerTextId = -1;
    private static int lastRankId = -1;
    private static final Point scratchVector = new Point();
    /**
     * Priority of the running slow-motion request, -1 when none.
     */
    public int slowMotionPriority = -1;
    /**
     * Static flag telling drawHud to repaint the fixed HUD strip.
     */
    private static boolean needsRedraw;
    /**
     * Screen layout values, 43 slots filled by layout.
     */
    public int[] layoutOffsets;
    /**
     * Result-screen lines, with their [rank, height] icon pairs in resultIcons.
     */
    private Vector resultLines;
    private int[] resultIcons;
    /**
     * Node chosen for respawn when the respawn window opened, -1 if none was found.
     */
    private int pendingTrack = -1;
    /**
     * Frame the respawn window opened, -1 outside it. startSpeed is the progress shown at its
     * start.
     */
    private int startTick = -1;
    private int startSpeed = 0;
    public boolean turnedFlag;
    /**
     * Set once the speed window's end events were sent, so they go out once per exit.
     */
    private boolean slowMotionEnded;
    /**
     * Frame of the last rate-limited sound.
     */
    private int lastSoundTick = -1;
    /**
     * Set on entering screen 0 and cleared by restartLevel.
     */
    private boolean titleVisible;

    /**
     * Adds to the end-screen countdown. From the idle value -1, adding 31 gives 30, and
     * showEndScreen then runs on the 31st updateTick.
     */
    public final void addShake(int amount) {
        shakeTimer += amount;
    }

    /**
     * Receives the parameter of a completed unlock event, from onEvent, or from startLevel on a
     * reload.
     */
    public abstract void onPendingTrack(int event);

    /**
     * Runs after every mode branch of updateRacer, and alone for modes that have no branch.
     */
    public abstract void handlePlayerInput(ScoreTracker trk);

    public abstract void initGame();

    public abstract void resetEffectList();

    public abstract void refreshCamera();

    public abstract void loadTrack(int event);

    /**
     * Racer count. It sizes nodePositions in startLevel and bounds the node searches.
     */
    public abstract int getRacerCount();

    /**
     * Heading vector of the player. A negative x is what isOffTrack reports, and its octant feeds
     * trackProgress and trackSpin.
     */
    public abstract void getTarget(Point out);

    public abstract void getPosition(Point out);

    public abstract void fillNodePosition(int eventKind, int param, Point out);

    public abstract void getDirection(Point out);

    public abstract void fillNodePoint(int eventKind, Point out);

    public abstract void getVelocity(Point out);

    public abstract void fillNodeDelta(int eventKind, Point out);

    public abstract int getSpeed();

    public abstract int getRacerRadius(int param);

    public abstract void fillRacerPosition(int eventKind, Point out);

    public abstract boolean isCleared(int param);

    public abstract boolean isSlotOpen(int slot);

    public abstract boolean isNodeBusy(int slot);

    public abstract boolean isNodeValid(int slot);

    public abstract boolean hasRacerHold(int param);

    public abstract void releaseHold(int param);

    public abstract int getNodeState(int slot);

    public abstract void setRacerSolid(int param, boolean value);

    public abstract void setRacerVisible(int param, boolean value);

    public abstract void setRacerSpawn(int index, int other, int otherNode, int node, int minLen, int maxLen, int strength);

    public abstract void bindRacerNode(int index, int other, int share);

    public abstract void attachRacer(int index, int other, int node);

    public abstract void setRacerOffset(int index, int dx, int dy, int scale);

    public abstract void setRacerTarget(int index, int node, int strength);

    public abstract void blendRacerSteer(int index, int from, int to, int blend, int strength);

    public abstract void applyMove(Point out);

    public abstract void moveAlong(Point out, Point dir);

    public abstract void applyImpulse(Point out);

    public abstract void setOccupied(int param, boolean value);

    public abstract void addCooldown(int param, int duration);

    public abstract void releaseRacer(int param);

    public abstract void setRacerPosition(int param, Point value);

    public abstract void setRacerState(int index, int surface, int lift);

    public abstract void fillNode(int eventKind, Point out);

    public final byte[] stateBytes(int index) {
        return racerStates[index];
    }

    public abstract void updateTrackLights();

    /**
     * updateRecovery passes it the triangle value; updateProgress treats -1 as no slot.
     */
    public abstract int findRacerSlot(int[] param, int avoid);

    public abstract void setBrakeForce(int forward, int back);

    public abstract void applySteerTorque(int torque, int forceX);

    public abstract boolean isOnTrack();

    public abstract void paintBackdrop(Graphics g1, int seed);

    public abstract void paintTrack(Graphics g2);

    public abstract void updateTrackView();

    public abstract void tickRacers();

    public abstract void advanceRacers(int steps);

    public abstract void updateRacers();

    public abstract void redrawTrackView();

    /**
     * setRaceMode passes mode 0 through it when the game mode is 0.
     */
    public abstract int remapInput(int param);

    public final void paintScene(Graphics g) {
        try {
            GfxUtil.pushClip(g);
            // The clip leaves out the bottom layoutOffsets[34] rows. layoutHud sets that to height
            // - 118, so the scene keeps rows 0 to 117 and the HUD strip drawn by drawHud owns the
            // rest.
            GfxUtil.clipRect(g, 0, 0, GfxUtil.screenWidth(), GfxUtil.screenHeight() - layoutOffsets[34]);
            updateTrackView();
            getPlayer().update();

            int shakeY = 0;
            int flashAlpha = 0;

            if (flashTimer > 0) {
                // flashAlpha is flashTimer as a share of 256 of the full length, read before the
                // decrement. It equals 256 only on the first painted frame after applyEffectBonus;
                // a length of 8 gives 256, 224, 192 and so on.
                flashAlpha = 256 * flashTimer / flashDuration;
                if (wobbleOn) {
                    // The sine phase sweeps with the remaining time and is scaled by flashStrength
                    // in 1/1024 units. The sign flips on even timer values, so the picture jitters
                    // up and down.
                    int wobble = GfxUtil.sin((flashTimer << 10) / flashDuration >> 2) * flashStrength >> 10;
                    if ((flashTimer & 1) == 0) {
                        wobble = -wobble;
                    }

                    // Scales the offset by screen height over 240 in 10-bit fixed point, so a
                    // 120-row screen shakes half as far.
                    int shake = (GfxUtil.screenHeight() << 10) / 240;
                    shakeY = wobble * shake >> 10;
                    g.translate(0, shakeY);

                    // Paints the strip that the translation uncovers in black, so the last frame's
                    // pixels do not show there.
                    g.setColor(0);
                    if (shakeY < 0) {
                        g.fillRect(0, g.getClipHeight(), g.getClipWidth(), -shakeY);
                    } else {
                        g.fillRect(0, -shakeY, g.getClipWidth(), shakeY);
                    }
                }
                flashTimer--;
            } else {
                // The shake and red flags last only as long as one flash; the next
                // applyEffectBonus ORs fresh values in.
                redFlash = false;
                wobbleOn = false;
            }

            // The track is painted once the race has left the start menu, and also while the menu
            // is back up after a respawn placed the player on pendingTrack. Otherwise the level's
            // backdrop is shown.
            if (!inMenu || pendingTrack != -1) {
                paintTrack(g);
            } else {
                paintBackdrop(g, levelIndex);
            }

            // Undoes the shake offset, so the HUD drawn next does not shake.
            g.translate(0, -shakeY);

            // The red fill happens only on the first frame of a red flash, since flashAlpha is 256
            // only then.
            if (flashAlpha > 0 && redFlash && flashAlpha == 256) {
                int w = g.getClipWidth();
                int h = g.getClipHeight();
                g.setColor(16711680);
                g.fillRect(0, 0, w, h);
            }

            GfxUtil.popClip(g);
            drawProgressBar(g);
            drawBadge(g);
            drawHud(g);
            checkIdle();

            // Debug overlays: flag -1 prints speedScale and the active slow-motion priority, and
            // flag 2 prints the screen size.
            if (GfxUtil.isDebugFlag(-1)) {
                String speedStr = String.valueOf((speedScale << 10) / 1024);
                g.setColor(-16777216);
                g.fillRect(0, 18, GfxUtil.stringWidth(speedStr, 0) + 4, GfxUtil.fontHeight(0) + 6);
                GfxUtil.drawString(g, 0, speedStr, 2, 20, 6);
                GfxUtil.drawString(g, 0, String.valueOf(slowMotionPriority), 2, 20 + GfxUtil.fontHeight(0) + 2, 6);
            }
            if (GfxUtil.isDebugFlag(2)) {
                GfxUtil.drawString(g, 0, String.valueOf(GfxUtil.screenWidth()), 2, 20, 6);
                GfxUtil.drawString(g, 0, String.valueOf(GfxUtil.screenHeight()), 2, 20 + GfxUtil.fontHeight(0) + 2, 6);
            }
            // While an unlock banner runs, the frame borders slide in at the positions
            // approachLayout updates.
            if (bannerTimer >= 0) {
                drawTopBorder(g, 0, cameraX);
                drawBottomBorder(g, 0, cameraY);
            }
            drawCredits(g);

            // Marks that a whole frame reached the screen; updateTick waits for this before it
            // restores the pause soft key. An exception skips this line, so a failed frame does
            // not count.
            painted = true;
        } catch (Exception ex) {
            // a frame that fails to paint is skipped
        }
    }

    /**
     * In game modes 1 and 2, state[21] holds the tick at which handleOffTrack saw the player leave
     * the track. From 50 to 99 ticks later a blinking, exclusive badge 144 is shown. It is removed
     * once the span reaches 100 or the player is back (state[21] = -1), which matches the eject in
     * handleOffTrack.
     */
    private void checkIdle() {
        int[] row = getPlayer().state;
        if (getGameMode() == 1 || getGameMode() == 2) {
            if (row[21] >= 0 && tickCount - row[21] < 100) {
                if (tickCount - row[21] >= 50 && findEffectSlot(144) < 0) {
                    startEffect(144, 100, 3);
                    return;
                }
            } else {
                stopEffect(144);
            }
        }
    }

    /**
     * Allocates the five slots once and frees each by setting its id to -1. startLevel calls this
     * before adding the start prompt.
     */
    private void resetEffects() {
        if (effectSlots == null) {
            effectSlots = new int[5][4];
        }
        for (int i = 0; i < 5; i++) {
            effectSlots[i][0] = -1;
        }
    }

    /**
     * Stopping the id first keeps each id in at most one slot, so a restart replaces the old entry
     * and its countdown.
     */
    private void startEffect(int id, int duration, int flags) {
        stopEffect(id);

        int[][] arr = effectSlots;
        int free = -1;
        // Takes the highest-numbered free slot. With all five in use, the new effect is dropped
        // without notice.
        for (int i = 0; i < 5; i++) {
            if (arr[i][0] < 0) {
                free = i;
            }
        }
        if (free == -1) {
            return;
        }

        arr[free][0] = id;
        arr[free][1] = duration;
        arr[free][2] = flags;
        // The stamp is the start frame, so among plain effects findShownEffect shows the oldest.
        arr[free][3] = frameCount;

        // Flag 2 marks an exclusive effect. Its stamp is pushed far below zero so findShownEffect
        // picks it first, and every slot with a positive stamp is cleared.
        if ((flags & 2) > 0) {
            arr[free][3] -= 1073741823;
            for (int i = 0; i < 5; i++) {
                // A stamp of 0, from frame 0, is not positive and survives here, as do other
                // exclusive entries with their negative stamps.
                if (arr[i][3] > 0) {
                    arr[i][0] = -1;
                }
            }
        }
    }

    /**
     * Frees the first slot holding this id; startEffect keeps ids unique, so there is at most one.
     */
    private void stopEffect(int id) {
        int i = findEffectSlot(id);
        if (i >= 0) {
            effectSlots[i][0] = -1;
        }
    }

    private int findEffectSlot(int i) {
        int[][] arr = effectSlots;
        for (int j = 0; j < 5; j++) {
            if (arr[j][0] != i) {
                continue;
            }
            return j;
        }
        return -1;
    }

    /**
     * Draws only during the 50-frame respawn window that setRaceMode opens, counting frames from
     * startTick.
     */
    private void drawProgressBar(Graphics g) {
        if (startTick < 0 || startTick + 50 <= frameCount) {
            return;
        }
        int[] row = layoutOffsets;
        int from = startSpeed;
        int cur = getPlayer().progressPercent();
        cur = Math.min(cur, 100);
        from = Math.min(from, 100);
        int delta = cur - from;
        // Over the first 15 frames the shown percentage eases linearly from startSpeed to the
        // current progress. With from 40, current 70 and 5 frames gone, ratio is 5*1024/15 = 341
        // and target is 40 + (30*341 >> 10) = 49.
        int ratio = (frameCount - startTick << 10) / 15;
        ratio = Math.min(ratio, 1024);
        int target = from + (delta * ratio >> 10);

        // ratio is reused as the target percentage in 1/1024 units, to size the filled part of the
        // bar.
        ratio = (target << 10) / 100;

        int h = screenHeight();
        int w = GfxUtil.screenWidth() >> 1;
        // h - row[34] is the play-area height, 118 with layoutHud's offset. So the bar is 118 >> 5
        // = 3 rows high, half the screen wide and centred in the play area.
        int h2 = h - row[34] >> 5;
        int px = GfxUtil.screenWidth() >> 1;
        int py = h - row[34] >> 1;
        int color1 = 2105360;
        int color2 = 12632192;
        px -= w >> 1;
        py -= h2 >> 1;
        int barLen = w * ratio >> 10;

        // The percentage goes into parameter slot 11 of the text table, and text 11 is drawn above
        // the bar.
        SpriteData.setParam(11, String.valueOf(target));

        int tagH = GfxUtil.fontHeight(7);
        GfxUtil.drawString(g, 7, SpriteData.text(11), px + (w >> 1), py - tagH, 17);
        int half = tagH >> 1;
        // Below 100 percent, text 62 shows when a respawn node was found and text 5 when none was;
        // at 100 percent text 63 shows.
        if (cur < 100) {
            if (pendingTrack != -1) {
                drawMessage(g, 62, px + (w >> 1), py + h2 + half, 17);
            } else {
                drawMessage(g, 5, px + (w >> 1), py + h2 + half, 17);
            }
        } else {
            drawMessage(g, 63, px + (w >> 1), py + h2 + half, 17);
        }
        // The frame and fill stay steady for the first 15 frames, then blink: they are drawn only
        // when frameCount % 10 is 6 to 9.
        if (frameCount < startTick + 15 || frameCount % 10 > 5) {
            g.setColor(0);
            g.drawRect(px - 1, py - 1, w + 1, h2 + 1);
            g.setColor(color1);
            g.fillRect(px + barLen, py, w - barLen, h2);
            g.setColor(color2);
            g.fillRect(px, py, barLen, h2);
        }
    }

    private static int screenHeight() {
        return GfxUtil.screenHeight();
    }

    /**
     * Centres the text of the effect that findShownEffect picks. An effect with flag 1 blinks,
     * hidden while the low four frame bits are 0 to 7, so it is off for 8 frames and on for 8.
     */
    private void drawBadge(Graphics g) {
        int slot = findShownEffect();
        if (slot < 0 || (effectSlots[slot][2] & 1) != 0 && (frameCount & 0xF) <= 7) {
            return;
        }
        drawMessage(g, effectSlots[slot][0], GfxUtil.screenWidth() >> 1, screenHeight() >> 1, 65);
    }

    /**
     * Picks the live slot (id above 0) with the smallest stamp. The scan runs from slot 4 down
     * with a strict comparison, so equal stamps go to the lower slot. Exclusive effects win
     * because startEffect pushes their stamps far below zero.
     */
    private int findShownEffect() {
        int bestDist = Integer.MAX_VALUE;
        int bestSlot = -1;
        int[][] arr = effectSlots;
        for (int i = 4; i >= 0; i--) {
            if (arr[i][0] > 0 && arr[i][3] < bestDist) {
                bestDist = arr[i][3];
                bestSlot = i;
            }
        }
        return bestSlot;
    }

    /**
     * Only the effect on show loses time, one per unpaused logic tick. It is freed when its count
     * goes below zero, so a duration of 10 lasts 11 ticks; hidden effects keep their full count
     * until their turn.
     */
    private void decrementBadge() {
        int slot = findShownEffect();
        if (slot < 0) {
            return;
        }
        int[] row = effectSlots[slot];
        row[1]--;
        if (row[1] < 0) {
            row[0] = -1;
        }
    }

    /**
     * Repaints the fixed HUD strip (y 118 to 160, 128 wide) and sets all digit caches and the bar
     * value to -1. The next drawHud then redraws every value, every digit and the bar.
     */
    private static void drawStaticLayout(Graphics g) {
        int i;
        for (i = 0; i < 14; i++) {
            scoreDigits[i] = -1;
            progressDigits[i] = -1;
        }
        for (i = 0; i < 8; i++) {
            clockDigits[i] = -1;
        }
        for (i = 0; i < 4; i++) {
            multiplierDigits[i] = -1;
        }
        digitStateA = 0;
        digitStateB = 0;
        digitStateC = 0;
        digitStateD = 0;
        lastDigitA = -1;
        lastDigitB = -1;
        lastTime = -1;
        lastDigitD = -1;
        lastBarValue = -1;

        // Background of the 128-wide strip, with scanlines on every second row.
        g.setColor(0x3D3D3D);
        g.fillRect(0, 118, 128, 160 - 118);
        g.setColor(0x515151);
        for (i = 118; i < 160; i += 2) {
            g.drawLine(0, i, 128, i);
        }

        // Dark wells. Row 146 holds the score; row 134 holds the clock (x 6), progress (x 49) and
        // multiplier (x 97) fields.
        g.setColor(0x1A1A1A);
        g.fillRect(0, 146, 128, 10);
        g.fillRect(6, 134, 40, 10);
        g.fillRect(49, 134, 46, 10);
        g.fillRect(97, 134, 25, 10);

        GfxUtil.drawFrame(g, 0, 14, 136, 11);
        GfxUtil.drawFrame(g, 0, 32, 136, 11);
        GfxUtil.drawFrame(g, 0, 99, 136, 10);

        // Rows 120 to 131 are cleared to black; drawHud fills the bar at row 122 inside them.
        g.setColor(0);
        g.fillRect(0, 120, 128, 12);
    }

    /**
     * Each value is redrawn only when it differs from the copy kept in the static last* fields,
     * and then only the digits that changed, so most frames draw nothing here. The caches are
     * static and shared by every instance.
     */
    private void drawHud(Graphics g) {
        int i;
        if (needsRedraw) {
            drawStaticLayout(g);
            needsRedraw = false;
        }

        int valA = getPlayer().score;
        int valB = getPlayer().progress;
        int valC = getPlayer().getMultiplier();
        int valD = timeRemaining;
        int barVal = getPlayer().comboTimeLeft;

        // Double buffering per number. The new digits go into the half at digitStateA,
        // drawDigitRow compares them with the other half (the value last shown), and the roles
        // swap. After drawStaticLayout every cached digit is -1, so every digit is drawn the next
        // time.
        if (valA != lastDigitA) {
            writeDigits(scoreDigits, digitStateA, valA);
            i = digitStateA == 7 ? 0 : 7;
            drawDigitRow(g, scoreDigits, digitStateA, i, 43, 148, false);
            digitStateA = i;
            lastDigitA = valA;
        }
        if (valB != lastDigitB) {
            writeDigits(progressDigits, digitStateB, valB);
            i = digitStateB == 7 ? 0 : 7;
            drawDigitRow(g, progressDigits, digitStateB, i, 51, 136, false);
            digitStateB = i;
            lastDigitB = valB;
        }
        if (valD != lastTime) {
            int minutes = GfxUtil.minutesOf(valD);
            int seconds = GfxUtil.secondsOf(valD);
            int hundredths = GfxUtil.millisOf(valD);
            // minutes, seconds and tenths packed as decimal digits
            int packed = 1000 * minutes + 10 * (seconds % 60) + (hundredths / 10) % 10;
            // With minutes 1, seconds 23 and a hundredths value of 45, packed is 1000 + 230 + 4 =
            // 1234. The colon flag in drawDigitRow leaves extra gaps before digits 1 and 3, giving
            // 1 23 4.
            writeDigits(clockDigits, digitStateC, packed);
            // clockDigits has 8 entries, so its halves start at 0 and 4; multiplierDigits below uses 0
            // and 2.
            i = digitStateC == 4 ? 0 : 4;
            drawDigitRow(g, clockDigits, digitStateC, i, 8, 136, true);
            digitStateC = i;
            lastTime = valD;
        }
        if (valC != lastDigitD) {
            writeDigits(multiplierDigits, digitStateD, valC);
            i = digitStateD == 2 ? 0 : 2;
            drawDigitRow(g, multiplierDigits, digitStateD, i, 108, 136, false);
            digitStateD = i;
            lastDigitD = valC;
        }
        // The bar shows comboTimeLeft out of 1024 across 116 pixels, centred. A value of 512 gives
        // 58 pixels starting at (128 - 58) / 2 = 35 on a 128-wide screen; values above 1024 are
        // capped at full width.
        if (barVal != lastBarValue) {
            g.setColor(0x1A1A1A);
            g.fillRect(6, 122, 116, 7);
            g.setColor(0xFF8500);
            int w = barVal * 116 / 1024;
            if (w > 116) {
                w = 116;
            }
            g.fillRect(GfxUtil.screenWidth() - w >> 1, 122, w, 7);
            lastBarValue = barVal;
        }

        // Table 149 maps the tracker's last event to a text id, and -1 in either place draws
        // nothing. The hint is drawn every frame at (125, 116) without clearing.
        int hintId = getPlayer().lastEvent();
        if (hintId != -1) {
            int hintSprite = SpriteData.tableValue(149, hintId, 0);
            if (hintSprite != -1) {
                GfxUtil.drawString(g, 7, SpriteData.text(hintSprite), 125, 116, 40);
            }
        }
    }

    /**
     * Writes value right-aligned into the half that starts at start, least significant digit last,
     * and pads the rest of the half with 0. With a 14-entry array and start 7, the value 305 fills
     * entries 11 to 13 with 3, 0, 5 and entries 7 to 10 with 0. A value of 0 or below writes no
     * digit and leaves the whole half at 0.
     */
    private static void writeDigits(byte[] digits, int start, int value) {
        int pos = start + (digits.length >> 1);
        while (value > 0) {
            digits[--pos] = (byte) (value % 10);
            value /= 10;
        }
        while (pos > start) {
            digits[--pos] = 0;
        }
    }

    /**
     * Walks the half at start (new digits) against the half at start1 (last shown) and draws a
     * digit only where the two differ, moving 6 pixels per digit. With colon set, another 6 pixels
     * are skipped before positions 1 and 3.
     */
    private void drawDigitRow(Graphics g, byte[] digits, int start, int start1, int x, int y, boolean colon) {
        int count = digits.length >> 1;
        for (int i = 0; i < count; i++) {
            if (colon && (i == 1 || i == 3)) {
                x += 6;
            }
            byte value = digits[start++];
            if (value != digits[start1++]) {
                drawDigit(g, value, x, y);
            }
            x += 6;
        }
    }

    /**
     * Clears the 6 by 7 cell, then draws frame value of image 0 in it.
     */
    private static void drawDigit(Graphics g, byte value, int x, int y) {
        g.setColor(0x1A1A1A);
        g.fillRect(x, y, 6, 7);
        GfxUtil.drawFrame(g, 0, x, y, value);
    }

    /**
     * Ranks 2 to 5 map to the ids 274 to 277 in order; any other rank returns -1.
     */
    public static int speedBonusForRank(int rank) {
        switch (rank) {
            case 2:
                return 274;
            case 3:
                return 275;
            case 4:
                return 276;
            case 5:
                return 277;
            default:
                return -1;
        }
    }

    /**
     * One less than the racer count. buildResultLines and saveResults skip the vehicle line and
     * its rank when this is 0.
     */
    private int vehicleCount() {
        return getRacerCount() - 1;
    }

    /**
     * Fills the three shared scratch strings with the minutes, the seconds padded to two digits (7
     * becomes 07) and millisOf / 10, then returns text 16 formatted with them.
     */
    public static final String formatTime(int ticks) {
        int min = GfxUtil.minutesOf(ticks);
        int sec = GfxUtil.secondsOf(ticks);
        int hund = GfxUtil.millisOf(ticks) / 10;
        String[] args = scratchStrings;
        args[0] = String.valueOf(min);
        args[1] = sec < 10 ? new StringBuffer().append('0').append(String.valueOf(sec)).toString() : String.valueOf(sec);
        args[2] = String.valueOf(hund);
        SpriteData.setParams(16, args);
        return SpriteData.text(16);
    }

    public final void updateScene() {
        getPlayer().closeCombo();
    }

    /**
     * Picks the method by tracker mode: 0 updateOnFoot, 1 stepDrive, 2 updateSpecialDrive, 3
     * updateBike, 4 updateTricycle, 5 updateSwing.
     */
    public final void updateRacer(ScoreTracker trk, int input) {
        switch (trk.mode) {
            case 0:
                updateOnFoot(trk, input);
                break;
            case 1:
                stepDrive(trk, input);
                break;
            case 2:
                updateSpecialDrive(trk, input);
                break;
            case 3:
                updateBike(trk, input);
                break;
            case 4:
                updateTricycle(trk, input);
                break;
            case 5:
                updateSwing(trk, input);
        }
        handlePlayerInput(trk);
    }

    /**
     * When target lies closer than dist to (x, y), with both sides squared and shifted down 10
     * bits, target is pushed further from (x, y) by n/1024 of the offset and n is returned.
     * Otherwise target is left alone and 0 is returned. n is (len - dist) over len in 1/1024
     * units, times 1152/1024, so it is negative.
     */
    public static final int steerTowards(int x, int y, Point target, int dist) {
        long dx = target.x - x;
        long dy = target.y - y;
        long lenSq = dx * dx + dy * dy >> 10;
        if (lenSq < dist * dist >> 10) {
            int len = GfxUtil.sqrt((int) lenSq);
            int n = ((len - dist << 10) / len) * 1152 >> 10;
            target.x = (int) (target.x - (dx * n >> 10));
            target.y = (int) (target.y - (dy * n >> 10));
            return n;
        }
        return 0;
    }

    /**
     * One drive tick in a fixed order: off-track handling, steering, throttle, the award timer,
     * recovery and octant tracking. Finally j[2] is zeroed, so every tick starts from 0 until
     * something sets it again.
     */
    private void stepDrive(ScoreTracker trk, int input) {
        int[] j = trk.state;

        handleOffTrack(trk, j);
        applyDriveSteer(input, j, true);
        updateThrottle(input, j);

        // While j[2] is non-zero, the award timer j[17] is disarmed and the tracker is marked
        // pending. The first tick back at 0 restarts the timer from tickCount.
        if (j[2] != 0) {
            j[17] = -1;
            trk.markPending();
        }
        if (j[2] == 0 && j[17] == -1) {
            j[17] = tickCount;
        }
        // Once j[2] has stayed 0 for 28 ticks and getSpeed() is at least 2000, award(1) is
        // called on every such tick.
        if (j[2] == 0 && tickCount >= j[17] + 28) {
            if (getSpeed() >= 2000 && j[17] > -1) {
                getPlayer().award(1, true);
            }
        }

        updateRecovery(trk, input, j);

        trackProgress(j);
        j[2] = 0;
    }

    /**
     * Counts how long the player has been off track (getTarget x below 0) while state[2] is set,
     * with the clock in state[21]. After more than 100 ticks the player is ejected along the
     * heading after rotate90 and negate. Any tick on track, or with state[2] at 0, resets the
     * clock to -1, which also ends checkIdle's badge.
     */
    private void handleOffTrack(ScoreTracker track, int[] state) {
        if (isOffTrack() && state[2] > 0) {
            // Bits 1, 2 and 8 of state[0] are set while off track.
            state[0] |= 0xB;
            if (state[21] == -1) {
                state[21] = tickCount;
            }
            if (tickCount - state[21] > 100) {
                Point point = Point.obtain();
                getTarget(point);
                point.rotate90();
                point.negate();
                Point.release(point);
                eject(track, point.x, point.y);
                return;
            }
        } else {
            state[21] = -1;
        }
    }

    /**
     * j[9] records this tick's steering: -1 for the isAccelerating bit, 1 for isReversing, 0 for
     * neither, and always 0 off track. j[4] and j[5] hold back a bit that was already down when
     * the mode began, until clearInputFlags sees it released.
     */
    private void applyDriveSteer(int input, int[] j, boolean allowLean) {
        int speedScale = 0;
        int speedOffset = 0;
        boolean offTrack = isOffTrack();
        if (isAccelerating(input) && j[4] == 0) {
            j[9] = -1;
        } else if (isReversing(input) && j[5] == 0) {
            // Releasing reverse stores the tick in j[18]. Pressing it again within 5 ticks, while
            // j[2] is set on track, starts a 20-tick boost (j[19] = 1, starting at tick j[20]) and
            // reports event 0 to flashCooldown. Ticks 0 to 10 of a level never boost.
            if (!offTrack && j[2] > 0 && allowLean && j[9] == 0) {
                if (tickCount > 10 && j[18] + 5 > tickCount) {
                    j[19] = 1;
                    j[20] = tickCount;
                    flashCooldown(0);
                }
            }
            j[9] = 1;
        } else {
            clearInputFlags(input, j);
            if (j[9] == 1) {
                j[18] = tickCount;
            }
            j[9] = 0;
        }

        if (offTrack) {
            j[9] = 0;
        }

        // While the boost runs, the torque curve's range grows by 2500 and its force by 1800, and
        // highSpeed reflects getSpeed above 8000.
        if (j[19] > 0) {
            highSpeed = getSpeed() > 8000;
            if (j[20] + 20 > tickCount) {
                speedScale += 2500;
                speedOffset += 1800;
            } else {
                j[19] = 0;
            }
        } else {
            highSpeed = false;
        }

        // Torque falls linearly with the velocity x being steered against. With j[9] = 1, x 8000,
        // range 16000 and force 1400 give ramp 512 and torque 700. Reverse uses range 7000 and
        // force 1200 with the sign flipped. Velocity x pointing the other way is zeroed first, so
        // full force applies then.
        if (j[2] > 0 && j[9] != 0) {
            Point local = Point.obtain();
            getVelocity(local);
            int torque;
            if (j[9] > 0) {
                if (local.x < 0) {
                    local.x = 0;
                }
                torque = scaleByDistance(local, 16000 + speedScale, 1400 + speedOffset);
            } else {
                if (local.x > 0) {
                    local.x = 0;
                }
                torque = -scaleByDistance(local, 7000, 1200);
            }

            Point vel = Point.obtain();
            getTarget(vel);
            int clampDir = 0;
            // With heading x, torque and velocity x all positive, torque stops once heading y is
            // below -512; the mirrored case stops above 512.
            if (vel.x > 0 && torque > 0 && local.x > 0) {
                clampDir = -512;
            } else if (vel.x < 0 && torque < 0 && local.x < 0) {
                clampDir = 512;
            }

            if (clampDir > 0 && vel.y > clampDir) {
                torque = 0;
            } else if (clampDir < 0 && vel.y < clampDir) {
                torque = 0;
            }

            Point.release(vel);
            Point.release(local);
            applySteerTorque(torque, 16000 + speedScale);
        }
    }

    /**
     * Clears j[4] and j[5] once their bits are up, so a key held since mode entry is ignored until
     * it is released and pressed again.
     */
    private void clearInputFlags(int input, int[] j) {
        if (!isAccelerating(input)) {
            j[4] = 0;
        }
        if (!isReversing(input)) {
            j[5] = 0;
        }
    }

    /**
     * j[15] and j[14] charge by 800 per tick up to a cap of 2252 on track or 2662 off it. The
     * whole charge is spent through setBrakeForce on the first tick the key is up; three held
     * ticks on track give 800, 1600, then 2252. The isSteeringLeft bit charges both when j[2] is
     * set and discards both when it is not.
     */
    private void updateThrottle(int input, int[] j) {
        int brakeCap = isOffTrack() ? 2662 : 2252;
        int braking = j[2] > 0 ? 1 : 0;

        if (isSteeringLeft(input) && braking == 0) {
            j[15] = 0;
            j[14] = 0;
        }
        if (isSteeringLeft(input) && braking != 0) {
            flashCooldown(1);
        }

        if (isHandbrake(input) || isSteeringLeft(input) && braking != 0) {
            j[15] = Math.min(brakeCap, j[15] + 800);
        } else {
            if (j[15] > 0) {
                setBrakeForce(j[15], 0);
            }
            j[15] = 0;
        }

        if (isNitro(input) || isSteeringLeft(input) && braking != 0) {
            j[14] = Math.min(brakeCap, j[14] + 800);
        } else {
            if (j[14] > 0) {
                setBrakeForce(0, j[14]);
            }
            j[14] = 0;
        }

        // With j[2] at 0, bits 1, 8 and 32 of j[0] are set.
        if (braking == 0) {
            j[0] |= 41;
        }
    }

    /**
     * Recovery on the isRecoilInput bit. Away from speed (isNearSpeedLimit false) or off track, it
     * clears the charge j[10] and the target node j[16]. With a live target node and no stall, a
     * fresh press ejects toward that node. Otherwise each held tick adds 24 to j[10]. When the bit
     * is up, or j[3] still marks a press carried over from mode entry, any charge is spent on an
     * eject with j[11] and j[12].
     */
    private void updateRecovery(ScoreTracker trk, int input, int[] j) {
        int i = j[10];
        int lane = j[16];

        if (!isNearSpeedLimit() || isOffTrack()) {
            j[0] |= 2;
            j[10] = 0;
            j[16] = -1;
            return;
        }

        if (j[3] != 0 || !isRecoilInput(input)) {
            if (!isRecoilInput(input)) {
                j[3] = 0;
            }
            if (i > 0) {
                j[10] = 0;
                eject(trk, j[11], j[12]);
                return;
            }
            return;
        }

        if (lane >= 0 && !isStalled()) {
            Point offset = Point.obtain();
            Point here = Point.obtain();
            actorPosition(here);

            offset.set(nodePositions[lane]);
            offset.subtract(here);
            offset.normalize();
            eject(trk, offset.x, offset.y);

            Point.release(here);
            Point.release(offset);
            return;
        }

        // front is a triangle wave over the charge: it climbs through the low byte and mirrors in
        // odd 256-blocks. j[10] = 280 gives 280 & 255 = 24; block 1 is odd, so front is 232.
        int front = i & 0xFF;
        if ((i / 256 & 1) != 0) {
            front = 256 - front;
        }
        j[10] += 24;
        findRacerSlot(j, front);
    }

    /**
     * True when the x of getVelocity exceeds 200 after toUnits.
     */
    public final boolean isNearSpeedLimit() {
        Point p = Point.obtain();
        getVelocity(p);
        boolean over = GfxUtil.toUnits(p.x) > 200;
        Point.release(p);
        return over;
    }

    /**
     * Drive tick with the special count j[27], which switchMode sets to 25. While j[27] is
     * non-zero, handleSpecial replaces recovery. Once it has counted back to 0, updateRecovery
     * takes over and updateProgress starts acting in this mode.
     */
    public final void updateSpecialDrive(ScoreTracker trk, int input) {
        int[] j = trk.state;
        // Byte 6 of the player's state bytes is cleared each tick; handleSpecial sets it again
        // while the special runs.
        getStateBytes()[6] = 0;

        handleOffTrack(trk, j);

        // Steering is suspended while the special runs, that is while j[27] is negative.
        if (j[27] >= 0) {
            applyDriveSteer(input, j, j[27] >= 0);
        }
        updateThrottle(input, j);

        if (j[2] > 0) {
            j[17] = -1;
            trk.markPending();
        }
        if (j[2] == 0 && j[17] == -1) {
            j[17] = tickCount;
        }
        boolean specialAwarded = false;
        if (j[27] != 0) {
            specialAwarded = handleSpecial(input, j);
            trk.clearFlags(4);
        } else {
            updateRecovery(trk, input, j);
        }

        // Unlike stepDrive, this award needs no speed, and it is skipped on a tick when
        // handleSpecial already gave award 2.
        if (!specialAwarded && j[2] == 0 && tickCount >= j[17] + 28) {
            if (j[17] >= 0) {
                getPlayer().award(1, true);
            }
        }

        trackProgress(j);
        j[2] = 0;
    }

    /**
     * A fresh isJumpInput press with j[27] positive flips it negative (25 becomes -25), posts
     * command 45 row 4, and queues command 46 row 4 for when FIRE is released. On each tick while
     * it is negative, every bit of j[0] is set, the player is pushed along the heading by a factor
     * of 12500, blinkOn is set and j[27] rises by one, so the special lasts as many ticks as the
     * stored count.
     */
    private boolean handleSpecial(int input, int[] j) {
        if (j[3] != 0 || !isJumpInput(input)) {
            if (!isJumpInput(input)) {
                j[3] = 0;
            }
        } else {
            if (j[27] > 0) {
                j[27] *= -1;
                SaveData.processCommand(45, 4);
                setPendingAction(GfxUtil.FIRE, 4);
                flashCooldown(5);
            }
        }

        if (j[27] < 0) {
            j[0] |= 0xFFFFFFFF;
            Point dir = Point.obtain();
            Point loc = Point.obtain();
            actorPosition(dir);
            getTarget(loc);
            dir.addScaled(loc, 12500);
            moveAlong(dir, loc);
            Point.release(loc);
            Point.release(dir);
            blinkOn = true;
            getStateBytes()[6] = 1;
            j[27]++;
            if (j[2] == 0 && tickCount >= j[17] + 28) {
                getPlayer().award(2, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the octant 0 to 7 of the vector. 0 and 1 cover x >= 0, y >= 0 split at the diagonal,
     * 2 and 3 cover x < 0, y >= 0, 4 and 5 both negative, and 6 and 7 x >= 0, y < 0. (10, 3) gives
     * 0, (5, 5) and (3, 10) give 1, (-10, 3) gives 3, and (3, -10) gives 6.
     */
    public static int quadrantOf(int x, int y) {
        if (x >= 0) {
            if (y >= 0) {
                if (x > y) {
                    return 0;
                }
                return 1;
            }
            if (x > -y) {
                return 7;
            }
            return 6;
        }
        if (y >= 0) {
            if (-x > y) {
                return 3;
            }
            return 2;
        }
        if (-x > -y) {
            return 4;
        }
        return 5;
    }

    /**
     * Forgets every visited octant, the last octant j[24] and the turn direction j[25].
     */
    private void resetCellState(int[] state) {
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = 0;
        }
        state[24] = -1;
        state[25] = 0;
    }

    /**
     * When the flags fit in one int, all eight octants set means the value is 255; otherwise bits
     * 0 to 7 are tested one by one.
     */
    private boolean allCellsSet() {
        if (cellFlags.length == 1) {
            return cellFlags[0] == 255;
        }
        for (int i = 0; i < 8; i++) {
            if (!SpriteData.isSet(cellFlags, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts full turns of the heading. Each on-track tick marks the heading's octant, and leaving
     * the track clears them. Once all eight are marked, award 0 is given, the drive award timer
     * j[17] restarts and the octants clear. j[25] is 1 when the wrapped octant difference is 7 and
     * -1 for any other change. A turn that completes with j[25] at 1 adds to j[26], and a second
     * one before j[2] is set unlocks achievement 6.
     */
    public final void trackProgress(int[] j) {
        Point s = Point.obtain();
        getTarget(s);
        int idx = quadrantOf(s.x, s.y);
        Point.release(s);

        if (j[2] > 0) {
            j[26] = 0;
        }

        if (!isOnTrack()) {
            resetCellState(j);
        } else {
            SpriteData.setFlag(cellFlags, idx, true);
        }

        if (allCellsSet()) {
            if (j[25] == 1) {
                j[26]++;
                if (j[26] >= 2) {
                    unlockAchievement(6);
                }
            }
            getPlayer().award(0, false);
            j[17] = tickCount;
            resetCellState(j);
        }

        if (idx != j[24]) {
            j[25] = GfxUtil.wrap(idx - j[24], 0, 8) == 7 ? 1 : -1;
        }
        j[24] = idx;
    }

    /**
     * A linear ramp from full motorForce at |d.x| = 0 down to 0 at |d.x| = maxDist, clamped so
     * faster motion gives 0. d.x 4000 with maxDist 16000 gives ramp 768, and with force 1400 the
     * result is 1050.
     */
    private static int scaleByDistance(Point d, int maxDist, int motorForce) {
        int ramp = (maxDist - Math.abs(d.x) << 10) / maxDist;
        ramp = GfxUtil.clamp(ramp, 0, 1024);
        return ramp * motorForce >> 10;
    }

    /**
     * True for 20 ticks after state[12], the tick of the last jump on foot.
     */
    private boolean isCoolingDown(int[] state) {
        if (tickCount - state[12] < 20) {
            return true;
        }
        return false;
    }

    /**
     * Acts only while j[2] is 0; otherwise all bits of j[0] are set and nothing moves. Steering
     * counts from 10 ticks after the last jump (j[12]). isAccelerating leans by -800 per tick,
     * isReversing by +800, and either one resets the jump chain j[14]. With no steering input,
     * j[13] is cleared and the lean push stops.
     */
    public final void updateOnFoot(ScoreTracker trk, int input) {
        int[] j = trk.state;
        Point r = Point.obtain();
        getVelocity(r);

        if (j[2] == 0) {
            if (tickCount - j[12] >= 10) {
                if (isAccelerating(input)) {
                    flashCooldown(13);
                    adjustLean(j, -800);
                    j[14] = 0;
                } else if (isReversing(input)) {
                    flashCooldown(13);
                    adjustLean(j, 800);
                    j[14] = 0;
                } else {
                    j[13] = 0;
                }
            } else {
                j[13] = 0;
            }

            // The lean replaces velocity x with j[8], capped at 10240 from above, and moves the
            // player by that velocity from its position.
            if (j[13] > 0) {
                Point delta = Point.obtain();
                Point fwd = Point.obtain();
                getVelocity(delta);
                actorPosition(fwd);
                delta.x = Math.min(j[8], 10240);
                delta.add(fwd);
                applyMove(delta);
                Point.release(fwd);
                Point.release(delta);
            } else if (j[13] < 0 && tickCount - j[11] >= 50) {
                j[11] = tickCount;
            }

            // A jump needs 20 ticks since the last one. It goes up and to the side of the current
            // velocity x, as the fixed vector (±7168, -5120) scaled by 10240, with the heading
            // turned by ±60 the same way. Three jumps with no steering in between unlock
            // achievement 9.
            if (!isCoolingDown(j)) {
                if (isJumpInput(input)) {
                    playSound(4);
                    j[12] = tickCount;

                    Point dir = Point.obtain();
                    Point dest = Point.obtain();
                    actorPosition(dest);
                    getVelocity(dir);

                    int side = dir.x < 0 ? -7168 : 7168;
                    dir.set(side, -5120);
                    dir.scale(10240);

                    Point vel = Point.obtain();
                    Point back = Point.obtain();
                    getTarget(back);

                    vel.fromAngle(dir.x < 0 ? -60 : 60);
                    vel.apply(back);

                    dir.add(dest);
                    moveAlong(dir, vel);

                    Point.release(back);
                    Point.release(vel);
                    j[14]++;
                    if (j[14] == 3) {
                        unlockAchievement(9);
                    }

                    Point.release(dest);
                    Point.release(dir);
                    flashCooldown(14);
                    getPlayer().award(3, false);
                }
            } else {
                // During the cooldown bit 2 of j[0] is set, plus bits 1 and 8 for its first 10
                // ticks.
                j[0] |= 2;
                if (tickCount - j[12] < 10) {
                    j[0] |= 9;
                }
            }
        } else {
            j[0] = -1;
        }
        j[2] = 0;
        Point.release(r);
    }

    /**
     * The first lean of a run (j[13] at 0) samples velocity x into j[8] and sets the bound j[10]
     * to four times it. Each call then moves j[8] by dx within plus or minus that bound. A sampled
     * x of 1000 gives bound 4000, and one -800 step leaves 200; a sampled x of 0 locks the lean at
     * 0. Always returns true.
     */
    private boolean adjustLean(int[] state, int dx) {
        int maxTurn;
        if (state[13] == 0) {
            Point pos = Point.obtain();
            getVelocity(pos);
            int lateral = pos.x;
            Point.release(pos);

            state[8] = lateral;
            state[9] = lateral >> 2;
            state[10] = lateral << 2;
            state[13] = 1;
        }

        int cur = state[8];
        int turnSum = cur + dx;
        maxTurn = Math.abs(state[10]);
        turnSum = GfxUtil.clamp(turnSum, -maxTurn, maxTurn);
        state[8] = turnSum;
        return true;
    }

    /**
     * Vehicle bike
     */
    public final void updateBike(ScoreTracker trk, int input) {
        int[] j = trk.state;
        // j[8] holds the angle. j[10] = 1 is a stall state entered below speed 3000 and left above
        // 8000; while in it the angle drops 32 per tick and input is ignored. Otherwise
        // isAccelerating adds 32 and isReversing subtracts 32, each only once j[4] or j[5] shows a
        // fresh press. With neither bit down the angle drifts down by 3.
        int steer = j[8];
        if (j[10] > 0) {
            steer -= 32;
        } else {
            if (isAccelerating(input) && j[4] == 0) {
                steer += 32;
                flashCooldown(6);
            }
            if (isReversing(input) && j[5] == 0) {
                steer -= 32;
                flashCooldown(6);
            }
        }

        clearInputFlags(input, j);

        if (!isAccelerating(input) && !isReversing(input)) {
            steer -= 3;
        }

        // The angle stays within -192 to 128. At the end of the tick it decays to 950/1024 of
        // itself, so 128 becomes 118.
        int dir = GfxUtil.clamp(steer, -192, 128);

        Point right = Point.obtain();
        right.fromAngle(-dir);

        Point forward = Point.obtain();
        forward.set(1200, 0);
        right.rotate(forward);

        Point vel = Point.obtain();
        getVelocity(vel);
        int speed = vel.length();

        if (speed < 3000) {
            j[10] = 1;
        } else if (speed > 8000) {
            j[10] = 0;
        }

        forward.setLength(speed);
        forward.add(vel);

        Point.release(vel);

        // Momentum j[9] shrinks by up to 40/1024 per tick when forward y is negative, scaled by
        // angle/128, and grows by up to 160/1024 when it is positive, scaled by angle/-192. A
        // 1015/1024 decay follows, then a clamp to 0..9000. From the entry value 9000 at angle
        // -192 with positive y: 9000*1184 >> 10 = 10406, times 1015 >> 10 = 10314, clamped back to
        // 9000.
        if (forward.y < 0) {
            int drag = 40 * ((dir << 10) / 128) >> 10;
            j[9] *= (1024 - drag);
            j[9] >>= 10;
        } else if (forward.y > 0) {
            int drag = 160 * ((dir << 10) / -192) >> 10;
            j[9] *= (1024 + drag);
            j[9] >>= 10;
        }

        j[9] *= 1015;
        j[9] >>= 10;

        j[9] = GfxUtil.clamp(j[9], 0, 9000);
        // The move length is the smaller of the momentum and the combined vector's length. It is
        // added to the current position and handed to moveAlong with the turned vector.
        int momentum = Math.min(j[9], forward.length());
        forward.setLength(momentum);

        Point track = Point.obtain();
        actorPosition(track);
        forward.add(track);
        Point.release(track);

        moveAlong(forward, right);
        Point.release(forward);

        j[8] = 950 * dir >> 10;

        Point.release(right);

        // A fresh isJumpInput press ejects with x equal to velocity x capped at 1024 and a fixed y
        // of 1228. When the bit is up, j[3] is cleared so the next press counts.
        if (j[3] == 0 && isJumpInput(input)) {
            Point vel2 = Point.obtain();
            getVelocity(vel2);
            int kms = Math.min(vel2.x, 1024);
            int pct = 1228;
            eject(trk, kms, pct);
            Point.release(vel2);
        } else if (!isJumpInput(input)) {
            j[3] = 0;
        }
    }

    public final void updateTricycle(ScoreTracker trk, int input) {
        int[] j = trk.state;

        // The whole tick is skipped while byte 2 of either the current car's or playerIndex's
        // state bytes is positive, except on every tenth tick. Below, a position y under -100000
        // turns off the orbit and spin inputs.
        boolean shouldSkipAnimation = racerStates[getPlayerIndex()][2] > 0 || racerStates[playerIndex][2] > 0;
        if (shouldSkipAnimation && tickCount % 10 == 0) {
            shouldSkipAnimation = false;
        }
        if (shouldSkipAnimation) {
            return;
        }

        Point direction = Point.obtain();
        actorPosition(direction);

        if (direction.y >= -100000) {
            if (isAccelerating(input) && j[4] == 0) {
                j[22] = 1;
            } else if (isReversing(input) && j[5] == 0) {
                j[22] = -1;
            } else {
                j[22] = 0;
            }
        } else {
            j[22] = 0;
        }

        // A spin direction j[22] (1 for isAccelerating, -1 for isReversing) sets bit 2 of j[0] and
        // reports event 3 to flashCooldown.
        if (j[22] != 0) {
            j[0] |= 2;
            flashCooldown(3);
        }

        clearInputFlags(input, j);

        // Releasing recoil after an orbit pushes along getVelocity, with j[17] as the orbit start
        // tick. The scale grows by 1300 per 60 ticks held: 30 ticks gives 512, so 1300 + 650 =
        // 1950. j[18] then blocks a new orbit for 20 ticks.
        if (!isRecoilInput(input) && j[26] == 1 && j[3] == 0) {
            int spinDuration = (tickCount - j[17] << 10) / 60;
            j[18] = 20;
            j[17] = -1;
            j[26] = 0;
            actorPosition(direction);
            if (direction.y >= -100000) {
                Point dest = Point.obtain();
                getVelocity(dest);
                direction.addScaled(dest, 1300 + (1300 * spinDuration >> 10));
                applyMove(direction);
                Point.release(dest);
            }
        }

        if (j[18] > 0) {
            j[18]--;
        }

        // An orbit can run when j[25] is -1, as switchMode leaves it, and either none is underway
        // and the 20-tick cooldown j[18] is over, or the orbit began less than 60 ticks ago.
        // Holding recoil with no spin starts it (j[17] gets the start tick, j[27] = -1 for
        // trackSpin) and steps it each tick. After 60 ticks the else branch sets j[3], so the key
        // must be released before the next orbit.
        if (j[25] == -1 && (j[17] == -1 && j[18] == 0 || j[17] >= 0 && j[17] + 60 > tickCount)) {
            actorPosition(direction);
            if (direction.y >= -100000) {
                if (isRecoilInput(input) && j[3] == 0 && j[22] == 0) {
                    if (j[17] == -1) {
                        j[17] = tickCount;
                        j[27] = -1;
                    }
                    if (j[26] == 0) {
                        startOrbit(trk, 0);
                    }
                    stepOrbit(trk, 0);
                    j[26] = 1;
                    trackSpin(j, input, true);
                } else {
                    j[26] = 0;
                    if (!isRecoilInput(input)) {
                        j[3] = 0;
                    }
                }
            } else {
                j[26] = 0;
                j[0] |= 0xB;
            }
        } else {
            j[0] |= 2;
            j[3] = 1;
            if (!isRecoilInput(input) && j[18] == 0) {
                j[26] = 0;
                j[17] = -1;
            }
        }

        // hover is true while the orbit is held and no cooldown runs; it sets state byte 6 and
        // damps the velocity. A spin also counts, and when neither is active the default drive
        // force applies.
        boolean hover = j[26] != 0 & (j[18] > 0 ? 1 : 0) == 0;
        getStateBytes()[6] = (byte) (hover ? 1 : 0);
        if (hover) {
            dampHover();
        }

        hover |= j[22] != 0;
        if (j[22] != 0) {
            applyHandbrakeSpin(j);
        }

        blinkOn = (frameParity() & 1) == 0;
        if (!hover) {
            blinkOn = false;
            actorPosition(direction);
            if (direction.y >= -100000) {
                applyDefaultDrive(false, true);
            }
        }

        Point.release(direction);
    }

    /**
     * Starts an orbit with radius j[14] = 20480. initOrbit places the centre, and the angle part
     * j[16] and the spin counter j[29] start at 0.
     */
    private void startOrbit(ScoreTracker mover, int dir) {
        int[] j = mover.state;
        j[14] = 20480;
        initOrbit(mover, dir);
        j[16] = 0;
        j[29] = 0;
    }

    /**
     * The centre lies j[14] away from the player along the heading after rotate90, mirrored for
     * dir 1, and is kept in j[12], j[13]. The player's position goes into j[19], j[20].
     */
    private void initOrbit(ScoreTracker mover, int dir) {
        int[] j = mover.state;
        Point target = Point.obtain();
        Point dir2 = Point.obtain();
        getTarget(target);
        target.rotate90();
        if (dir == 1) {
            target.x *= -1;
            target.y *= -1;
        }
        target.setLength(j[14]);
        actorPosition(dir2);
        target.add(dir2);
        j[12] = target.x;
        j[13] = target.y;
        j[19] = dir2.x;
        j[20] = dir2.y;
        Point.release(dir2);
        Point.release(target);
    }

    /**
     * j[15] moves 8 toward the sign of getVelocity's y and stays within 34..51. j[16] gains 512,
     * so its >> 10 part grows by 1 every two steps.
     */
    private void updateOrbitWobble(ScoreTracker trk) {
        int[] j = trk.state;
        Point p = Point.obtain();
        getVelocity(p);
        if (p.y > 0) {
            j[15] += 8;
        } else {
            j[15] -= 8;
        }
        Point.release(p);

        j[15] = GfxUtil.clamp(j[15], 34, 51);

        j[16] += 512;
    }

    /**
     * Turns the stored point j[19], j[20] about the centre by -(j[15] + (j[16] >> 10)), with the
     * sign flipped for dir 1, stores it back, and moves the player there along the heading. From a
     * fresh state j[15] is 0, and the clamp lifts it to 34 on the first step, so the first turn is
     * -34. j[14] grows by 2 per step but is not read again here.
     */
    private void stepOrbit(ScoreTracker mover, int dir) {
        int[] j = mover.state;
        Point target = Point.obtain();
        j[14] += 2;
        updateOrbitWobble(mover);
        int wobble = -(j[15] + (j[16] >> 10));
        if (dir == 1) {
            wobble = -wobble;
        }

        Point center = Point.obtain();
        center.set(j[19], j[20]);
        center.subtractXY(j[12], j[13]);

        Point rot = Point.obtain();
        rot.fromAngle(wobble);
        rot.rotate(center);
        Point.release(rot);

        center.x += j[12];
        center.y += j[13];
        j[19] = center.x;
        j[20] = center.y;

        Point vel = Point.obtain();
        getTarget(vel);
        moveAlong(center, vel);

        Point.release(vel);
        Point.release(center);
        Point.release(target);
    }

    /**
     * When the velocity's squared length exceeds 1024, its normalized form goes to applyImpulse;
     * slower motion is left alone.
     */
    private void dampHover() {
        Point vel = Point.obtain();
        getVelocity(vel);
        if (vel.lengthSquared() > 1024L) {
            vel.normalize();
            applyImpulse(vel);
        }
        Point.release(vel);
    }

    /**
     * Counts back-and-forth turns while the input is held: recoil when allowTurnState, otherwise
     * accelerate or reverse. The first held tick stores the heading octant in state[27], and
     * leaving that octant sets state[28]. Coming back to it then gives award 7 and event 4 and
     * adds one to state[29]; the third unlocks achievement 7. Letting go resets the start octant
     * and the flag.
     */
    public final void trackSpin(int[] state, int input, boolean allowTurnState) {
        if (allowTurnState && isRecoilInput(input) || !allowTurnState && (isAccelerating(input) || isReversing(input))) {
            Point vel = Point.obtain();
            getTarget(vel);
            int sign = quadrantOf(vel.x, vel.y);
            Point.release(vel);

            if (state[27] == -1) {
                state[27] = sign;
            } else if (sign != state[27]) {
                state[28] = 1;
            } else {
                if (state[28] == 1) {
                    getPlayer().award(7, false);
                    state[28] = 0;
                    flashCooldown(4);
                    state[29]++;
                    if (state[29] == 3) {
                        unlockAchievement(7);
                    }
                }
            }
        } else {
            state[27] = -1;
            state[28] = 0;
        }
    }

    /**
     * Drive force with the impulse direction shifted by (0, 100).
     */
    private void applyDefaultDrive(boolean yawOnly, boolean advance) {
        applyDriveForce(yawOnly, advance, 0, 100);
    }

    /**
     * Damps velocity x to 950/1024 and a positive velocity y to 300/1024 (yawOnly) or 800/1024,
     * then moves by that velocity. If advance is set, it applies an impulse along the heading
     * shifted by (dx, -dy) and normalized. When the shift cancels the heading exactly, a small
     * fixed vector avoids normalizing a zero length. blinkOn is set on one tick in eight.
     */
    private void applyDriveForce(boolean yawOnly, boolean advance, int dx, int dy) {
        Point forward = Point.obtain();
        Point destination = Point.obtain();
        Point position = Point.obtain();

        actorPosition(forward);
        getVelocity(position);
        getTarget(destination);

        destination.x += dx;
        destination.y -= dy;
        if (destination.x == 0 && destination.y == 0) {
            if (dx != 0) {
                destination.y = 10;
            } else if (dy != 0) {
                destination.x = 10;
            }
        }
        destination.normalize();

        position.x *= 950;
        position.x >>= 10;

        if (position.y > 0) {
            position.y *= yawOnly ? 300 : 800;
            position.y >>= 10;
        }

        forward.add(position);
        applyMove(forward);

        if (advance) {
            applyImpulse(destination);
        }

        blinkOn = (frameParity() & 7) == 0;

        Point.release(position);
        Point.release(destination);
        Point.release(forward);
    }

    /**
     * Works like applyDriveForce, but velocity x is pushed 2000 toward the spin side (plus for
     * j[22] = -1) and held within ±12000. The impulse uses the heading shifted by +300 x for j[22]
     * = -1, -300 otherwise, and by -12 in y.
     */
    private void applyHandbrakeSpin(int[] state) {
        int impulse = state[22] == -1 ? 300 : -300;

        Point forward = Point.obtain();
        Point impulsePoint = Point.obtain();
        Point pos = Point.obtain();
        actorPosition(forward);
        getVelocity(pos);
        getTarget(impulsePoint);

        impulsePoint.x += impulse;
        impulsePoint.y -= 12;
        if (impulsePoint.x == 0 && impulsePoint.y == 0) {
            impulsePoint.y = 10;
        }
        impulsePoint.normalize();

        pos.x *= 950;
        pos.x >>= 10;

        if (pos.y > 0) {
            pos.y *= 800;
            pos.y >>= 10;
        }

        pos.x += (state[22] == -1 ? 2000 : -2000);
        pos.x = GfxUtil.clamp(pos.x, -12000, 12000);

        forward.add(pos);
        applyMove(forward);
        applyImpulse(impulsePoint);

        blinkOn = (frameParity() & 7) == 0;

        Point.release(pos);
        Point.release(impulsePoint);
        Point.release(forward);
    }

    /**
     * Requests a steering target. A new value moves the current target j[10] into j[9] (when it is
     * a node, not -1) and restarts the blend j[11]; the same value again changes nothing.
     */
    public static void setTargetLane(int[] j, int next) {
        if (j[10] == next) {
            return;
        }
        if (j[10] >= 0) {
            j[9] = j[10];
        }
        j[10] = next;
        j[11] = 0;
    }

    public final void updateSwing(ScoreTracker trk, int input) {
        Point pt1 = Point.obtain();
        Point pt2 = Point.obtain();
        Point pt3 = Point.obtain();
        Point pt4 = Point.obtain();
        Point pt5 = Point.obtain();
        Point pt6 = Point.obtain();
        int[] j = trk.state;
        applyForce(0, pt1);
        applyForce(1, pt2);

        // dx is the x gap between the player's two node positions; the ±30000 bounds below test
        // it.
        int dx = pt1.x - pt2.x;

        pt3.setDifference(pt2, pt1);
        pt4.set(pt3.y, -pt3.x);

        fillNodePoint(1, pt5);
        pt5.subtract(pt2);
        pt5.negate();

        pt6.set(pt5);
        if (pt6.lengthSquared() > 10L) {
            pt6.normalize();
        }

        // Holding recoil picks a swing direction j[16] on the first held tick, from the sign of
        // pt4's dot product with pt5. It then pumps: with j[15] at 1, node 1 is pushed 600 along
        // the side vector until dx passes 30000 in the swing's direction. The direction then
        // flips, and j[15] waits at 0 until dx comes back inside the range.
        if (isRecoilInput(input)) {
            if (j[14] == 0) {
                int turnHint;
                if (pt4.dot(pt5) < 0) {
                    turnHint = 1;
                } else {
                    turnHint = -1;
                }
                j[16] = turnHint;
            }
            j[14] = 1;

            if (j[15] == 1) {
                if (j[16] == 1) {
                    pt4.setLength(-600);
                    fillNode(1, pt4);
                    setTargetLane(j, -1);
                    if (dx > 30000) {
                        j[15] = 0;
                        j[16] = -1;
                    }
                } else {
                    pt4.setLength(600);
                    fillNode(1, pt4);
                    setTargetLane(j, -1);
                    if (dx < -30000) {
                        j[15] = 0;
                        j[16] = 1;
                    }
                }
            } else {
                setTargetLane(j, -1);
                if (j[16] == -1 ? dx > -30000 : dx < 30000) {
                    j[15] = 1;
                }
            }

            updateSteerBlend(j);
        } else {
            setTargetLane(j, -1);
            updateSteerBlend(j);

            // j[17] at 0 marks a press held over from mode entry; it becomes 1 once 10 ticks have
            // passed since j[18]. A release that still sees 0 does not eject, and j[17] is 1 after
            // any release.
            if (j[17] == 0 && tickCount - j[18] > 10) {
                j[17] = 1;
            }

            // The release vector is the side vector normalized and oriented by the sign of its dot
            // product with pt5, with its x pushed to at least 800 in magnitude, then scaled by
            // table 150 row 5 column 2.
            if (j[17] == 1 && j[14] == 1) {
                pt3.set(pt4);
                int letdown = 800;
                pt3.normalize();
                int sign;
                if (pt3.dot(pt5) < 0) {
                    pt3.negate();
                    sign = Math.min(pt3.x, -letdown);
                } else {
                    sign = Math.max(pt3.x, letdown);
                }
                pt3.x = sign;
                pt3.scale(SpriteData.tableValue(150, 5, 2));
                eject(trk, pt3.x, pt3.y);
            }
            j[14] = 0;
            j[17] = 1;
        }

        fillNodeDelta(1, pt3);
        // The first tick on which node 1's delta has a squared length under 2000 sets j[12] and
        // records the tick in j[13]; nothing more is recorded until j[12] is cleared.
        if (pt3.lengthSquared() < 2000L && j[12] == 0) {
            j[12] = 1;
            j[13] = tickCount;
        }

        Point.release(pt6);
        Point.release(pt5);
        Point.release(pt4);
        Point.release(pt3);
        Point.release(pt2);
        Point.release(pt1);
    }

    /**
     * When both j[9] and j[10] are nodes and differ, steering blends from j[9] to j[10] at
     * strength 900, with weight j[11] rising 128 per tick to 1024, eight ticks in all. With j[9]
     * at -1 a new target does nothing yet. With no new target, the racer keeps steering toward
     * j[9] if that is a node.
     */
    private void updateSteerBlend(int[] state) {
        int prev = state[9];
        int next = state[10];
        if (next >= 0 && next != prev) {
            if (prev >= 0 && next >= 0) {
                int blend = state[11];
                int limit = 900;
                blendRacerSteer(playerIndex, prev, next, blend, limit);
                state[11] = Math.min(blend + 128, 1024);
            }
            return;
        }
        if (prev >= 0) {
            setRacerTarget(playerIndex, prev, 900);
        }
    }

    /**
     * Wraps text only when the message id changes and keeps the lines in messageList for later
     * frames, at the screen width less 8 pixels. startLevel resets lastMessageIndex, so a level's
     * first message is wrapped anew.
     */
    private final void drawMessage(Graphics g, int messageId, int x, int y, int anchor) {
        Vector v = messageList;
        if (messageId != lastMessageIndex) {
            lastMessageIndex = messageId;
            v.removeAllElements();
            String msg = SpriteData.text(messageId);
            SaveData.splitText(v, 7, msg, GfxUtil.screenWidth() - 8);
        }
        SaveData.drawLines(g, v, x, y, anchor, 7, 8);
    }

    /**
     * Returns true only for keys it acted on: 1 and 2 call setRaceMode with that mode, and 7
     * is counted on the racer (countHit).
     */
    public final boolean handleKey(ScoreTracker trk, int key) {
        switch (key) {
            case 0:
                return false;
            case 1:
                setRaceMode(trk, 1, false);
                break;
            case 2:
                setRaceMode(trk, 2, false);
                break;
            case 7:
                trk.countHit();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * True when this slot's unlock has already been shown during this level, per unlockedMask.
     */
    public final boolean isSlotFree(int slot) {
        return SpriteData.isSet(unlockedMask, slot);
    }

    /**
     * Starts an unlock banner unless exiting, debug flag -1 is on, or save bit 50 for the slot is
     * already set; force ignores the bit. A slot already in unlockedMask is skipped, and the slot
     * shown before is added to the mask now. The text id comes from table 155, the borders slide
     * in, slow-motion row 0 is requested and the save bit is set. A slot2 of 0 or more arms the
     * event that flashCooldown and onEvent wait for.
     */
    public final void showUnlock(int modeDelta, int slot, int slot2, boolean force) {
        if (!this.exiting && !GfxUtil.isDebugFlag(-1) && (!SaveData.isBitSet(50, slot) || force)) {
            if (isSlotFree(slot)) {
                return;
            }

            if (lastUnlockSlot != -1) {
                SpriteData.setFlag(unlockedMask, lastUnlockSlot, true);
            }

            lastUnlockSlot = slot;
            bannerTimer = SpriteData.tableValue(155, slot, 0);
            bannerFrames = 15;

            if (slot2 >= 0) {
                pendingTrackEvent = slot2;
                pendingTrackParam = modeDelta;
            }

            setLayoutTarget(SpriteData.imageWidth(13));
            handleCommand(45, 0);
            SaveData.setBitFlag(50, slot, true);
            playSound(7);
        }
    }

    public final void setPendingAction(int i, int action) {
        this.pendingItem = i;
        this.pendingAction = action;
    }

    /**
     * Fires the queued command only after its key is released. Action 4 also plays sound 3,
     * command 46 goes out through SaveData, and subTick is set to 1024, so exactly one logic tick
     * runs in that update.
     */
    public final void processPendingAction() {
        if (pendingItem < 0) {
            return;
        }

        if (GfxUtil.isKeyDown(pendingItem)) {
            return;
        }

        if (pendingAction == 4) {
            playSound(3);
        }

        SaveData.processCommand(46, pendingAction);
        subTick = 1024;
        pendingAction = -1;
        pendingItem = -1;
    }

    /**
     * Each unpaused logic tick takes 50 ms (getTickMillis) off the limit, and at 0 the race ends
     * with mode 4. Levels without a limit, and free play, skip this.
     */
    private void tickTimeLimit() {
        if (!hasTimeLimit || freePlay) {
            return;
        }

        timeRemaining -= this.getTickMillis();
        if (timeRemaining < 0) {
            timeRemaining = 0;
            setRaceMode(this.getPlayer(), 4, false);
        }
    }

    /**
     * Runs once per update, in this order. It puts back the deferred pause soft key, counts down to
     * the end screen and waits in the start menu. Then it runs the 50-frame respawn window, and
     * otherwise advances logic ticks scaled by speedScale.
     */
    public final void updateTick()
    {
        // The pause soft key is held back until paintScene has completed a whole frame.
        if (pendingReset && painted)
        {
            pendingReset = false;
            GfxUtil.setButtons(8, -1);
        }
        // The first result arms this countdown; it reaches showEndScreen once and then rests at
        // -1.
        if (shakeTimer >= 0)
        {
            if (shakeTimer == 0)
                showEndScreen();
            shakeTimer--;
        }
        // In the start menu frameCount and tickCount stand still; FIRE leaves through startRace.
        if (inMenu)
        {
            if (GfxUtil.isKeyPressed(GfxUtil.FIRE))
                startRace();
            return;
        }
        frameCount++;
        // No logic ticks run while the respawn window is open.
        if (startTick != -1)
        {
            if (startTick + 50 < frameCount)
            {
                startTick = -1;
                // If a node was found and damage is below 500, the player is placed on that node
                // and the start menu is shown again. Otherwise the race ends in mode 0 with force
                // set, so this window is not reopened.
                if (pendingTrack != -1 && getPlayer().damage < 500)
                {
                    // The player is placed on the node with its racer slots cleared. Boarding, one
                    // full advance and two racer updates run while the tracker is disabled; then
                    // it is enabled again.
                    Point k = Point.obtain();
                    k.set(nodePositions[pendingTrack]);
                    setRacerPosition(getPlayerIndex(), k);
                    Point.release(k);
                    SpriteData.fillArray(racerSlots[getPlayerIndex()], 0);
                    setRacerVisible(getPlayerIndex(), true);
                    getPlayer().enabled = false;
                    enterNode(getPlayer(), pendingTrack);
                    advanceRacers(1024);
                    updateRacers();
                    updateRacers();
                    getPlayer().enabled = true;
                    if (!exiting)
                    {
                        inMenu = true;
                        startEffect(225, 0x7fffffff, 2);
                    }
                    startSpeed = getPlayer().progressPercent();
                    return;
                }
                setRaceMode(getPlayer(), 0, true);
                return;
            }
            // With no usable node, the player racer switches between solid and not solid every
            // five frames until the window closes.
            if (pendingTrack == -1 || getPlayer().damage >= 500)
            {
                boolean flag1 = frameCount % 10 > 5;
                setRacerSolid(getPlayerIndex(), flag1);
            }
            return;
        }
        // subTick is fixed point with 1024 per logic tick: at speedScale 1024 one tick runs per
        // update, at 256 one per four updates. A pause drops any fraction.
        subTick += speedScale;
        if (getPlayer().isPaused())
            subTick = 0;
        processPendingAction();
        // speedScale moves by speedDelta only on updates that run at least one whole tick. It
        // stays between the slow-motion row's minimum and 1024.
        if (subTick >= 1024)
        {
            // Whole ticks go to pendingTicks and the fraction stays in the low 10 bits.
            pendingTicks = subTick >> 10;
            subTick &= 0x3ff;
            int minScale = 1024;
            if (slowMotionRow >= 0)
                minScale = SpriteData.tableValue(298, slowMotionRow, 0) * 1024 >> 10;
            // With a row minimum of 256 and a rate of 128, speedScale falls 1024, 896, 768 and so
            // on, reaching 256 after six such updates. With slowMotionRow negative the minimum is
            // 1024, which holds it at full speed.
            speedScale = GfxUtil.clamp(speedScale + speedDelta, minScale, 1024);
        }
        // Each logic tick advances the racers a full step and counts tickCount. Unless paused, it
        // then runs badge time, input, racer updates, slide distance and the time limit, in that
        // order.
        while (--pendingTicks >= 0)
        {
            tickRacers();
            advanceRacers(1024);
            tickCount++;
            if (!getPlayer().isPaused())
            {
                decrementBadge();
                pollInput();
                updateRacers();
                trackSlideDistance();
                tickTimeLimit();
            }
        }
        // The leftover fraction goes to advanceRacers as a partial step.
        advanceRacers(subTick);
        // updateProgress runs while the player's car node state is 0; otherwise turnedFlag is
        // dropped.
        if (getNodeState(getPlayer().carIndex) == 0)
            updateProgress();
        else
            turnedFlag = false;
        int k2;
        if (slowMotionRow >= 0 && (k2 = SpriteData.tableValue(298, slowMotionRow, 1)) > -1)
        {
            // Records the frame when speedScale first comes within 20 of the row's minimum. k2
            // frames later a tick is forced and the speed event is posted.
            if (bonusTick == -1)
            {
                int l = (SpriteData.tableValue(298, slowMotionRow, 0) + 20) * 1024 >> 10;
                if (speedScale <= l)
                {
                    bonusTick = frameCount;
                }
            } else
            if (frameCount == bonusTick + k2)
            {
                subTick = 1024;
                SaveData.processCommand(46, slowMotionRow);
            }
        }
        // bannerTimer holds the unlock text id while its banner runs. The borders ease in for 15
        // updates. Then the dialog opens, the HUD is repainted, one tick is forced, and command 46
        // with row 0 ends the slow motion that showUnlock asked for.
        if (bannerTimer >= 0)
        {
            approachLayout();
            if (--bannerFrames == 0)
            {
                SaveData.openDialog(SpriteData.text(221), SpriteData.text(bannerTimer), 14, -1, 254);
                needsRedraw = true;
                bannerTimer = -1;
                subTick = 1024;
                handleCommand(46, 0);
            }
        }
    }

    public final boolean isBusy()
    {
        return false;
    }

    /**
     * Blink phases follow tickCount, so they slow with slow motion; frameCount is used only when
     * speedScale is above 1024, and the clamp in updateTick keeps it at 1024 or below.
     */
    public final int frameParity()
    {
        if (speedScale <= 1024)
            return tickCount;
        else
            return frameCount;
    }

    /**
     * Rebuilds the player's input bits on each tick. FIRE sets 2 and 4 (isJumpInput and
     * isRecoilInput). LEFT sets 1 (isAccelerating) and wins over RIGHT's 8 (isReversing). Key 4096
     * sets 16 (isHandbrake), 16384 sets 64 (isNitro), and DOWN sets 32 (isSteeringLeft).
     */
    private void pollInput() {
        ScoreTracker p = getPlayer();
        p.clearInput();
        int bits = 0;
        if (GfxUtil.isKeyDown(GfxUtil.FIRE)) {
            bits = 2;
        }
        if (GfxUtil.isKeyDown(GfxUtil.LEFT)) {
            bits |= 1;
        } else if (GfxUtil.isKeyDown(GfxUtil.RIGHT)) {
            bits |= 8;
        }
        if (GfxUtil.isKeyDown(4096)) {
            bits |= 16;
        }
        if (GfxUtil.isKeyDown(16384)) {
            bits |= 64;
        }
        if (GfxUtil.isKeyDown(GfxUtil.DOWN)) {
            bits |= 32;
        }
        if (GfxUtil.isKeyDown(GfxUtil.FIRE)) {
            bits |= 4;
        }
        p.addFlags(bits);
    }

    public static boolean isAccelerating(int input) {
        return (input & 1) != 0;
    }

    public static boolean isReversing(int input) {
        return (input & 8) != 0;
    }

    public static boolean isJumpInput(int input) {
        return (input & 2) != 0;
    }

    public static boolean isRecoilInput(int input) {
        return (input & 4) != 0;
    }

    public static boolean isHandbrake(int input) {
        return (input & 0x10) != 0;
    }

    public static boolean isNitro(int input) {
        return (input & 0x40) != 0;
    }

    public static boolean isSteeringLeft(int input) {
        return (input & 0x20) != 0;
    }

    /**
     * Every call reports an action event, but only the one equal to the armed pendingTrackEvent
     * counts: it plays sound 8, disarms the event and shows an effect numbered from 125 on for 10
     * ticks.
     */
    public final void flashCooldown(int event) {
        if (event == pendingTrackEvent) {
            playSound(8);
            pendingTrackEvent = -1;
            startEffect(125 + GfxUtil.randomRange(0, 2), 10, 0);
        }
    }

    /**
     * Kind 1 with value 0 for the armed event replays its parameter through onPendingTrack and
     * ends the race with mode 3, whose end screen reads table 148 with pendingTrackEvent.
     */
    public final void onEvent(int kind, int value, int event) {
        switch (kind) {
            case 1:
                if (value == 0 && pendingTrackEvent == event) {
                    onPendingTrack(pendingTrackParam);
                    setRaceMode(getPlayer(), 3, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marquee for bannerTextId. Text that fits (bannerOverflow negative) sits at half the spare
     * room. Longer text moves 4 pixels per frame, turning at 2 and at -bannerOverflow and holding
     * 6 frames at each end. With overflow 20 it first bounces at 2, then runs -2, -6, ..., -18,
     * clamps to -20 and turns back.
     */
    private void drawBanner(Graphics g) {
        if (bannerTextId == -1) {
            return;
        }
        int left = GfxUtil.screenWidth() - SaveData.getTextWidth() >> 1;
        if (bannerOverflow < 0) {
            bannerX = -bannerOverflow / 2;
        } else if (bannerHold > 0) {
            bannerHold--;
        } else {
            bannerX += bannerStep;
            if (bannerX < -bannerOverflow) {
                bannerStep *= -1;
                bannerX = -bannerOverflow;
                bannerHold = 6;
            } else if (bannerX > 2) {
                bannerStep *= -1;
                bannerX = 2;
                bannerHold = 6;
            }
        }
        // The rank row chains label-and-icon pairs for categories 0, 2, 1 and 3 (labels 206, 208,
        // 207 and 209), each call returning the x for the next.
        if (bannerTextId == -2) {
            int gap = GfxUtil.iconWidth(3);
            drawRankIcon(g, 209, 3, drawRankIcon(g, 207, 1, drawRankIcon(g, 208, 2, drawRankIcon(g, 206, 0, bannerX + left, gap), gap), gap),
                    gap);
        } else {
            GfxUtil.drawString(g, 5, SpriteData.text(bannerTextId), bannerX + left, bannerY, 20);
        }
        // Marks the banner row dirty, so every step of the marquee is repainted.
        SaveData.addDirtyRect(0, bannerY - 1, GfxUtil.screenWidth(), GfxUtil.fontHeight(5) + 2);
    }

    /**
     * Draws the label and rank icon (frame rank - 1 of icon set 3) for the current menu level only
     * when the category has a rank. x advances by the label width plus three gaps of one icon
     * width, the same width rankLabelWidth measures, so showRankRow's overflow matches. Without a
     * rank, x comes back unchanged.
     */
    private int drawRankIcon(Graphics g, int labelId, int category, int x, int gap) {
        int rank;
        if ((rank = getEffectRank(currentMode, category)) > 0) {
            GfxUtil.drawString(g, 5, SpriteData.text(labelId), x, bannerY, 20);
            int iconX = x + (GfxUtil.stringWidth(SpriteData.text(labelId), 5) + gap);
            GfxUtil.drawFrame(g, 3, iconX, bannerY, rank - 1);
            x = iconX + 2 * gap;
        }
        return x;
    }

    /**
     * Extra painting for menu screens. Screen 0 draws image 14 centred at the top and grows the
     * header to fit it, 11 draws the results, 14 the wavy title and 16 the achievement page.
     * Returns 2 for screen 0, 1 for 11 and 14, and 0 otherwise.
     */
    public final int paintLayer(Graphics g, int screen, int param, int unused) {
        int result = 0;
        switch (screen) {
            case 0: {
                int offset = SaveData.menuOffset();
                int needed = SpriteData.count(14) + 6;
                if (offset < needed) {
                    SaveData.setHeaderExtra(needed - offset);
                }
                int width = SpriteData.imageWidth(14);
                GfxUtil.drawSprite(g, 14, GfxUtil.screenWidth() - width >> 1, 3, 20);
                result = 2;
                break;
            }
            case 11:
                drawResults(g, screen);
                result = 1;
                break;
            case 14:
                drawWavyTitle(g);
                result = 1;
                break;
            case 16:
                drawAchievementPage(g, param);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Fills the area above topY and below bottomY with the middle row of image 13, capped by the
     * top and bottom border rows.
     */
    private void drawFrameBorders(Graphics g, int x, int topY, int bottomY, boolean top, boolean bottom) {
        int size = SpriteData.imageWidth(13);
        if (top) {
            int y = topY - size;
            while (y > 0) {
                y -= size;
                drawTiledRow(g, 13, 1, x, y);
            }
            drawTopBorder(g, x, topY);
        }
        if (bottom) {
            drawBottomBorder(g, x, bottomY);
            int next;
            for (int y = bottomY; (next = y + size) < GfxUtil.screenHeight(); y = next) {
                drawTiledRow(g, 13, 1, x, next);
            }
        }
    }

    /**
     * Does nothing when table 302 has a row for id with 0 in column 1. Otherwise, when SaveData's
     * mode is not 0, a column of image 13's middle row is tiled just left of x and the frame
     * borders are drawn at their eased positions.
     */
    public final void drawBackground(Graphics g, int id, int x) {
        int row;
        if ((row = SpriteData.findRow(302, 0, id)) >= 0 && SpriteData.tableValue(302, row, 1) == 0) {
            return;
        }
        if (SaveData.getMode() != 0) {
            int size = SpriteData.imageWidth(13);
            int y = 0;
            while (y < GfxUtil.screenHeight()) {
                drawTiledRow(g, 13, 1, x - size, y);
                y += size;
            }
            drawFrameBorders(g, x, cameraX, cameraY, true, true);
        }
    }

    public final boolean isRowDirty(int key) {
        return key != 7;
    }

    /**
     * Custom row drawing for three list screens; returns false, for default drawing, when no row
     * is under the cursor or on other screens. Screen 5 draws locked levels in font 8 and brackets
     * unlocked ones with * when never played or ! when freshly unlocked. Screen 7 adds the rank
     * icon for the label's category, and screen 16 brackets unlocked achievements with icons and
     * draws the rest in font 8.
     */
    public final boolean drawMenuItem(Graphics g, int font, String label, int x, int y, int anchor) {
        if (SaveData.cursorRow == -1) {
            return false;
        }
        switch (SaveData.getCurrentScreen()) {
            case 5: {
                int level = SaveData.getEntryExtra(5, SaveData.cursorRow);
                int labelFont;
                if (isLevelUnlocked(level)) {
                    int space = GfxUtil.charWidth(' ', font);
                    if (isUnplayedLevel(level)) {
                        GfxUtil.drawString(g, font, "*", x - space, y, 17);
                        GfxUtil.drawString(g, font, "*", x + GfxUtil.stringWidth(label, font) + space, y, 17);
                    } else if (isFreshlyUnlocked(level)) {
                        GfxUtil.drawString(g, font, "!", x - space, y, 17);
                        GfxUtil.drawString(g, font, "!", x + GfxUtil.stringWidth(label, font) + space, y, 17);
                    }
                    labelFont = font;
                } else {
                    labelFont = 8;
                }
                GfxUtil.drawString(g, labelFont, label, x, y, anchor);
                return true;
            }
            case 7: {
                int labelId;
                if ((labelId = SaveData.getEntryId(7, SaveData.cursorRow)) != 72) {
                    int level = SaveData.getEntryExtra(7, SaveData.cursorRow);
                    int category = -1;
                    // Labels 206 to 209 map to categories 0 to 3, the same pairing drawBanner
                    // uses.
                    switch (labelId) {
                        case 206:
                            category = 0;
                            break;
                        case 207:
                            category = 1;
                            break;
                        case 208:
                            category = 2;
                            break;
                        case 209:
                            category = 3;
                            break;
                        default:
                            break;
                    }
                    int rank;
                    if ((rank = getEffectRank(level, category)) > 0) {
                        int gap = GfxUtil.iconWidth(3);
                        GfxUtil.drawFrame(g, 3, x + GfxUtil.stringWidth(label, font) + gap, y, rank - 1);
                    }
                }
                GfxUtil.drawString(g, font, label, x, y, anchor);
                return true;
            }
            case 16: {
                int item = SaveData.cursorRow;
                if (isAchievementUnlocked(item)) {
                    int gap = GfxUtil.iconWidth(3);
                    GfxUtil.drawFrame(g, 3, x - gap, y + 1, 0);
                    GfxUtil.drawString(g, font, label, x, y, anchor);
                    GfxUtil.drawFrame(g, 3, x + GfxUtil.stringWidth(label, font) + gap, y + 1, 0);
                } else {
                    GfxUtil.drawString(g, 8, label, x, y, anchor);
                }
                return true;
            }
            default:
                return false;
        }
    }

    public final boolean hasOverlay() {
        return false;
    }

    /**
     * An unlocked achievement shows its text from table 296 as a marquee, restarted only when the
     * id changes; a locked one shows ???. The header then shows the bit counts over options 26 to
     * 33, 18 to 25 and 10 to 17, each after icon frame 0, 1 or 2.
     */
    private void drawAchievementPage(Graphics g, int id) {
        int[] offsets = this.layoutOffsets;
        if (isAchievementUnlocked(id)) {
            int textId = SpriteData.tableValue(296, id, 1);
            if (id != lastRankId) {
                lastRankId = id;
                showBanner(textId, offsets[36] + GfxUtil.fontHeight(5));
            }
            drawBanner(g);
        } else {
            GfxUtil.drawString(g, 5, "???", GfxUtil.screenWidth() >> 1, GfxUtil.screenHeight() + offsets[36] >> 1, 17);
        }
        int bronze = 0;
        for (int n = 10; n <= 17; n++) {
            bronze += BitUtil.count(SaveData.getOption(n));
        }
        int silver = 0;
        for (int n = 18; n <= 25; n++) {
            silver += BitUtil.count(SaveData.getOption(n));
        }
        int gold = 0;
        for (int n = 26; n <= 33; n++) {
            gold += BitUtil.count(SaveData.getOption(n));
        }
        int gap = GfxUtil.iconWidth(3) - 1;
        int step = GfxUtil.charWidth('0', 5) * 2 + gap;
        int top = SaveData.getHeaderY();
        GfxUtil.drawString(g, 5, SpriteData.text(65), 2, top, 20);
        int x = 2 + (GfxUtil.stringWidth(SpriteData.text(65), 5) + gap);
        GfxUtil.drawFrame(g, 3, x, SaveData.getHeaderY(), 0);
        x += gap;
        GfxUtil.drawString(g, 5, String.valueOf(gold), x, top, 20);
        x += step;
        GfxUtil.drawFrame(g, 3, x, SaveData.getHeaderY(), 1);
        x += gap;
        GfxUtil.drawString(g, 5, String.valueOf(silver), x, top, 20);
        x += step;
        GfxUtil.drawFrame(g, 3, x, SaveData.getHeaderY(), 2);
        GfxUtil.drawString(g, 5, String.valueOf(bronze), x + gap, top, 20);
    }

    /**
     * Starts the frame borders size beyond the screen edges (top at -size, bottom at height +
     * size) and aims them size inside the edges, for approachLayout to ease in.
     */
    public final void setLayoutTarget(int size) {
        cameraX = -size;
        this.cameraTargetX = size;
        cameraY = GfxUtil.screenHeight() + size;
        cameraTargetY = GfxUtil.screenHeight() - size;
    }

    /**
     * Moves each border a fifth of the remaining gap while the gap is over 5, half of it from 2 to
     * 5, and the rest at 1. A gap of 32 closes by 6, then 5, 4, 3, 2 and so on until it is gone.
     */
    public final void approachLayout() {
        int dx = cameraTargetX - cameraX;
        if (Math.abs(dx) > 1) {
            dx = dx / (Math.abs(dx) > 5 ? 5 : 2);
        }
        cameraX += dx;
        int dy = cameraTargetY - cameraY;
        if (Math.abs(dy) > 1) {
            dy = dy / (Math.abs(dy) > 5 ? 5 : 2);
        }
        cameraY += dy;
    }

    /**
     * Row 2 of image 13 sits just above y; drawBottomBorder puts row 0 at y.
     */
    public final void drawTopBorder(Graphics g, int x, int y) {
        drawTiledRow(g, 13, 2, x, y - SpriteData.imageWidth(13));
    }

    public final void drawBottomBorder(Graphics g, int x, int y) {
        drawTiledRow(g, 13, 0, x, y);
    }

    /**
     * Among valid, non-busy racers other than from that have a transition from mode into their
     * type, returns the one with the smallest nodeDistance. It uses that transition's table 151
     * columns 4 (attach point) and 5 (reach, times scale). Returns -1 when there is none, or when
     * from is invalid or not open.
     */
    public final int findNearestNode(int from, int mode, int range, int scale) {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        if (isNodeValid(from) && isSlotOpen(from)) {
            int[] table = SpriteData.ints(151);
            int count = getRacerCount();
            for (int n = 0; n < count; n++) {
                if (isNodeValid(n) && !isNodeBusy(n)) {
                    byte type = racerStates[n][0];
                    int transition;
                    if (from != n && (transition = transitionFor(mode, type)) >= 0) {
                        int base = transition * 10;
                        int dist;
                        if ((dist = nodeDistance(from, n, table[4 + base], table[5 + base] * scale, range)) < bestDist) {
                            bestDist = dist;
                            best = n;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * On foot and in mode 4, the player boards the nearest node within 186368. In other modes,
     * while the car's node state is 0 and no recovery charge is held, the nearest node reachable
     * on foot within 6144000 becomes the recovery target state[16].
     */
    public final void updateTargetNode(ScoreTracker trk) {
        int mode = trk.mode;
        int idx = trk.carIndex;
        if (mode != 0 && mode != 4) {
            int[] state;
            if (getNodeState(idx) == 0 && (state = trk.state)[10] == 0) {
                state[16] = findNearestNode(idx, 0, 6144000, 20);
            }
            return;
        }
        int node;
        if ((node = findNearestNode(idx, mode, 186368, 1)) >= 0) {
            enterNode(trk, node);
        }
    }

    /**
     * Boards node with this tracker. From a vehicle (mode not 0), boarding a type other than 0
     * first calls itself with playerIndex. It parks the old car, removes it when table 150 says
     * its type does not respawn, and carries on as on foot. Returns false when the transition
     * table has no row for the mode and type.
     */
    private boolean enterNode(ScoreTracker trk, int node) {
        int mode = trk.mode;
        int idx = trk.carIndex;
        byte type = racerStates[node][0];
        if (mode != 0 && type != 0) {
            enterNode(trk, playerIndex);
            setOccupied(idx, true);
            boolean respawns = SpriteData.tableValue(150, racerStates[idx][0], 8) > 0;
            if (!respawns) {
                releaseRacer(idx);
                markHidden(idx);
            }
            mode = 0;
            idx = playerIndex;
        }
        int transition;
        if ((transition = transitionFor(mode, type)) >= 0) {
            Point p = Point.obtain();
            getVelocity(p);
            int spawn = SpriteData.tableValue(151, transition, 3);
            int speed = SpriteData.tableValue(151, transition, 2);
            // A negative spawn column hides the racer and makes it non-solid; otherwise the
            // transition's columns 3, 8, 9, 6 and 7 set its spawn.
            if (spawn < 0) {
                setRacerVisible(idx, false);
                setRacerSolid(idx, false);
            } else {
                setRacerSpawn(idx, node, spawn, SpriteData.tableValue(151, transition, 8), SpriteData.tableValue(151, transition, 9),
                        SpriteData.tableValue(151, transition, 6), SpriteData.tableValue(151, transition, 7));
            }
            trk.setMode(type, node, newRacerState(type));
            int attach;
            // A negative column 4 binds the node to the racer with column 2. Otherwise the
            // velocity, scaled by column 2, is applied at attach point column 4.
            if ((attach = SpriteData.tableValue(151, transition, 4)) < 0) {
                bindRacerNode(node, idx, speed);
            } else {
                p.scale(speed);
                fillNode(attach, p);
            }
            Point.release(p);
            switchMode(trk, type, node, idx);
            setRacerVisible(node, true);
            return true;
        }
        return false;
    }

    /**
     * Common mode entry, run after setMode. It clears the slide distance and counts and frees the
     * node's racer slots and occupancy. The previous racer gets cooldown 24 if its node state is
     * 0. Unless that state is 1, it is marked occupied and then removed, or for a respawning type
     * given a 120 respawn timer. Command 46 with -1 restores normal speed. Then it seeds the state
     * indices the new mode's update method reads.
     */
    private void switchMode(ScoreTracker trk, int mode, int node, int previous) {
        slideDistance = 0;
        trk.clearFlags(4);
        byte prevType = -1;
        if (previous >= 0) {
            prevType = racerStates[previous][0];
        }
        int[] state = trk.state;
        trk.ready = false;
        trk.clearCounts();
        SpriteData.fillArray(racerSlots[node], 0);
        setOccupied(node, false);
        if (previous >= 0) {
            if (getNodeState(previous) == 0) {
                addCooldown(previous, 24);
            }
            if (getNodeState(previous) != 1) {
                setOccupied(previous, true);
                boolean respawns = SpriteData.tableValue(150, racerStates[previous][0], 8) > 0;
                if (!respawns) {
                    releaseRacer(previous);
                    markHidden(previous);
                } else {
                    startRespawnTimer(previous);
                }
            }
            handleCommand(46, -1);
        }
        // Respawning types get byte 3 set, which makes nodeDistance skip them until they have been
        // out of reach once.
        if (SpriteData.tableValue(150, stateBytes(node)[0], 8) > 0) {
            stateBytes(node)[3] = 1;
        }
        int sound;
        if (previous >= 0 && (sound = SpriteData.tableValue(150, mode, 12)) >= 0) {
            playSound(sound);
        }
        switch (mode) {
            case 0:
                setOccupied(node, true);
                state[12] = tickCount - 15;
                state[11] = tickCount - 100;
                state[14] = 0;
                state[0] = -1;
                break;
            // Mode 2 sets its special count to 25 and then falls through into mode 1's setup.
            case 2:
                state[27] = 25;
            case 1:
                state[16] = -1;
                state[9] = 0;
                state[17] = -1;
                // j[3], j[4] and j[5] record the jump, accelerate and reverse bits already down on
                // entry, so held keys do nothing until pressed again.
                state[3] = isJumpInput(trk.input) ? 1 : 0;
                state[4] = isAccelerating(trk.input) ? 1 : 0;
                state[5] = isReversing(trk.input) ? 1 : 0;
                state[21] = -1;
                state[22] = -1;
                state[23] = -1;
                state[19] = 0;
                state[20] = 0;
                state[18] = 0;
                resetCellState(state);
                break;
            case 3: {
                state[9] = 9000;
                state[11] = 0;
                state[3] = isJumpInput(trk.input) ? 1 : 0;
                state[4] = isAccelerating(trk.input) ? 1 : 0;
                state[5] = isReversing(trk.input) ? 1 : 0;
                if (previous >= 0) {
                    SaveData.processCommand(45, 7);
                }
                Point p = Point.obtain();
                getVelocity(p);
                // Entering mode 3 slower than 3000, or with negative velocity x, gives a push of
                // 3000 plus the backward speed; x -500 gives 3500.
                if (getSpeed() < 3000 || p.x < 0) {
                    int push = 3000;
                    if (p.x < 0) {
                        push = 3000 - p.x;
                    }
                    setRacerOffset(trk.carIndex, push, 0, 1024);
                }
                Point.release(p);
                break;
            }
            case 4:
                state[17] = -1;
                state[27] = -1;
                state[28] = 0;
                state[21] = 0;
                state[3] = isJumpInput(trk.input) ? 1 : 0;
                state[4] = isAccelerating(trk.input) ? 1 : 0;
                state[5] = isReversing(trk.input) ? 1 : 0;
                state[16] = 0;
                state[22] = 0;
                state[23] = -1;
                state[24] = 0;
                state[25] = -1;
                if (previous >= 0) {
                    SaveData.processCommand(45, 8);
                }
                break;
            case 5:
                state[9] = -1;
                state[10] = -1;
                state[11] = 0;
                state[12] = 0;
                state[15] = 1;
                state[14] = 0;
                getPlayer().award(4, true);
                // A jump held on entry sets j[17] to 0 and stamps j[18], which updateSwing uses to
                // ignore an early release.
                state[17] = isJumpInput(trk.input) ? 0 : 1;
                if (state[17] == 0) {
                    state[18] = tickCount;
                }
                showUnlock(-1, 23, -1, false);
                break;
            default:
                break;
        }
        if (previous > -1) {
            stateBytes(previous)[5] = 1;
            if (prevType == 3) {
                flashCooldown(7);
            }
        }
        // Entering a racer other than playerIndex for the first time (byte 4 still 0) adds to
        // crashCount, which the results show against vehicleCount.
        if (node > -1) {
            byte[] bytes;
            if ((bytes = stateBytes(node))[4] == 0 && node != this.playerIndex) {
                crashCount++;
            }
            bytes[4] = 1;
            bytes[8] = 0;
            trk.recordTime();
        }
    }

    private void startRespawnTimer(int i) {
        racerStates[i][8] = 120;
    }

    public final void eject(ScoreTracker trk, int vx, int vy) {
        ejectRacer(trk, vx, vy, false);
    }

    /**
     * Takes the player out of the current car. The player racer is attached to it with hold from
     * table 150 column 3 and given state 1 with lift 8192. When column 2 is non-zero, the racer is
     * offset by (vx, vy) scaled by it. The racer is then shown and made solid, and the tracker
     * switches to mode 0. late backdates j[11] by 100 ticks.
     */
    public final void ejectRacer(ScoreTracker trk, int vx, int vy, boolean late) {
        stopEffect(144);
        flashCooldown(12);
        int lift = SpriteData.tableValue(150, trk.mode, 2);
        int hold = SpriteData.tableValue(150, trk.mode, 3);
        int idx = this.playerIndex;
        int from = trk.carIndex;
        attachRacer(idx, from, hold);
        setRacerState(idx, 1, 8192);
        if (hasRacerHold(idx)) {
            releaseHold(idx);
        }
        if (lift != 0) {
            setRacerOffset(idx, vx, vy, lift);
        }
        setRacerVisible(idx, true);
        setRacerSolid(idx, true);
        trk.setMode(0, idx, newRacerState(0));
        switchMode(trk, 0, idx, from);
        if (late) {
            trk.state[11] = tickCount - 100;
        }
    }

    /**
     * Row of table 151 for this mode and racer type, or -1. init builds a 6 by 6 table, so both
     * values must be 0 to 5.
     */
    private int transitionFor(int mode, int type) {
        return transitionTable[mode][type];
    }

    /**
     * Squared distance from racer from to node, using the node's position or its attach point when
     * point is 0 or more, shifted down 10 bits. It counts only when it is above 0 and below both
     * radii plus margin, where a negative reach means the node's own radius, and byte 3 of the
     * node is 0. A node out of range has byte 3 cleared, so a node latched by switchMode becomes
     * eligible again only after leaving range. Otherwise returns Integer.MAX_VALUE.
     */
    public final int nodeDistance(int from, int node, int point, int reach, int margin) {
        Point scratch = scratchVector;
        Point[] nodes = this.nodePositions;
        long x;
        Point p;
        if (point < 0) {
            Point n = nodes[node];
            x = n.x;
            p = n;
        } else {
            fillNodePosition(node, point, scratch);
            x = scratch.x;
            p = scratch;
        }
        long y = p.y;
        Point origin = nodes[from];
        long dx = origin.x - x;
        long dy = origin.y - y;
        long nodeReach = reach < 0 ? getRacerRadius(node) : reach;
        long radius = getRacerRadius(from);
        long distSq;
        if ((distSq = dx * dx + dy * dy >> 10) > 0L && distSq < radius + nodeReach + margin) {
            if (racerStates[node][3] == 0) {
                return (int) distSq;
            }
        } else {
            racerStates[node][3] = 0;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Visibility test for menu rows: 1 shows, -1 hides, 0 leaves it to the caller. Conditions 16
     * to 20 test a level's ranks: 16 means no rank at all, and 17 to 20 test categories 0 to 3.
     * Condition 7 needs a level below 19 that is unlocked, or debug flag 1, with 255 standing for
     * the current level.
     */
    public final int menuCondition(int condition, int value) {
        switch (condition) {
            case 16:
                if (getEffectRank(value, 0) == 0 && getEffectRank(value, 1) == 0 && getEffectRank(value, 2) == 0
                        && getEffectRank(value, 3) == 0) {
                    return 1;
                }
                return -1;
            case 17:
                if (getEffectRank(value, 0) > 0) {
                    return 1;
                }
                return -1;
            case 18:
                if (getEffectRank(value, 1) > 0) {
                    return 1;
                }
                return -1;
            case 19:
                if (getEffectRank(value, 2) > 0) {
                    return 1;
                }
                return -1;
            case 20:
                if (getEffectRank(value, 3) > 0) {
                    return 1;
                }
                return -1;
            default:
                switch (condition) {
                    case 7:
                        if (value == 255) {
                            value = levelIndex;
                        }
                        if (value < 19 && (GfxUtil.isDebugFlag(1) || isLevelUnlocked(value))) {
                            return 1;
                        }
                        return -1;
                    // Hidden when findDefaultSlot returns levelIndex itself, which is its answer
                    // when no row qualifies.
                    case 8:
                        if (findDefaultSlot(levelIndex) == levelIndex) {
                            return -1;
                        }
                        return 1;
                    case 9:
                        return 1;
                    case 11:
                        if (isRunning()) {
                            return 1;
                        }
                        return -1;
                    case 12:
                        return -1;
                    case 13:
                        if (exiting) {
                            return 1;
                        }
                        return -1;
                    case 14:
                        if (!exiting) {
                            return 1;
                        }
                        return -1;
                    case 15:
                        if (SaveData.isBitSet(50, 0)) {
                            return 1;
                        }
                        return -1;
                    default:
                        return 0;
                }
        }
    }

    public final int getMenuCount() {
        return 26;
    }

    /**
     * Must run before a level starts. It lays out the screen and builds the transition table: all
     * -1, then row i of table 151 stored at [column 0][column 1], so a later duplicate pair
     * overwrites an earlier one. It allocates the 64-flag unlock mask, then lets the subclass
     * reset effects and set up the game.
     */
    public final void init() {
        layout();
        needsRedraw = true;
        messageList = new Vector();
        this.transitionTable = new int[6][6];
        int[][] table = this.transitionTable;
        for (int i = 0; i < 6; i++) {
            for (int n = 0; n < 6; n++) {
                table[i][n] = -1;
            }
        }
        int rows = SpriteData.count(151);
        for (int i = 0; i < rows; i++) {
            int type = SpriteData.tableValue(151, i, 1);
            table[SpriteData.tableValue(151, i, 0)][type] = i;
        }
        new Point();
        unlockedMask = SpriteData.newFlags(64, false);
        clearUnlocks();
        resetEffectList();
        initGame();
    }

    private void clearUnlocks() {
        SpriteData.fillArray(unlockedMask, 0);
        lastLevel = -1;
        lastUnlockSlot = -1;
    }

    /**
     * Moves to the chosen level (currentMode2). Shown unlocks are cleared only when the level
     * changes, so retrying the same level does not show them again.
     */
    public final void restartLevel(boolean reload) {
        titleVisible = false;
        levelIndex = this.currentMode2;
        if (lastLevel != levelIndex) {
            clearUnlocks();
            lastLevel = levelIndex;
        }
        // On a reload, startLevel shows and hides the loading text.
        startLevel(reload);
    }

    public final boolean acceptsInput(int key) {
        return false;
    }

    public final void moveSelection(int item, int value) {}

    public final boolean isPausable(int screen) {
        switch (screen) {
            case 8:
            case 9:
            case 11:
            case 12:
                return false;
            default:
                return true;
        }
    }

    /**
     * When shown again, the pause soft key returns, the HUD is repainted, and charges built up by
     * held keys are dropped. In modes 1 and 2 that means the brake charges j[14] and j[15], the
     * boost j[19] and j[20], the double-tap tick j[18] and the steering j[9]; in mode 5 it means
     * j[14].
     */
    public final void onResume(boolean shown) {
        if (shown) {
            GfxUtil.setButtons(8, -1);
            needsRedraw = true;
        }
        if (shown) {
            int mode = getGameMode();
            int[] state = getPlayer().state;
            switch (mode) {
                case 1:
                case 2:
                    state[14] = 0;
                    state[15] = 0;
                    state[19] = 0;
                    state[20] = 0;
                    state[18] = 0;
                    state[9] = 0;
                    break;
                case 5:
                    state[14] = 0;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Per-screen setup on entry. At the end both frame borders and their targets snap to top and
     * bottom, and screen 16 swaps in its own layout rows for these. Screen 5 also sets save bit
     * 50, 0 and saves once, and clears the shown unlocks.
     */
    public final void onScreenChanged(int screen, int previous) {
        SaveData.resetListTop();
        int bottom = GfxUtil.contentBottom() - 4;
        int top = SaveData.getHeaderY() + 4;
        bannerTextId = -1;
        SaveData.setRowSpacing(0);
        if (screen == 24) {
            SaveData.rememberSelection(screen, SaveData.findEntryIndex(24, 43));
        } else if (screen == 5) {
            if (!SaveData.isBitSet(50, 0)) {
                SaveData.setBitFlag(50, 0, true);
                SaveData.saveOptions();
            }
            SaveData.setRowSpacing(2 * GfxUtil.charWidth(' ', 2));
            menuOpen = true;
            clearUnlocks();
            if (currentMode >= 0) {
                SaveData.rememberSelection(screen, currentMode);
            }
            showLevelInfo();
        } else if (screen == 16) {
            int[] offsets = this.layoutOffsets;
            SaveData.setRowSpacing((GfxUtil.iconWidth(3) << 1) - 3);
            SaveData.setListTop(offsets[36] - GfxUtil.fontHeight(1));
            SaveData.setHeaderExtra(offsets[35]);
            top = GfxUtil.fontHeight(1) + offsets[35];
            bottom = offsets[36];
            lastRankId = -1;
        } else if (screen == 0) {
            titleVisible = true;
            if (previous == 28) {
                SaveData.saveOptions();
            }
        } else if (screen == 8) {
            SaveData.updateLevelFlags(screen);
        } else if (screen == 11) {
            buildResultLines(screen);
        }
        cameraTargetX = top;
        cameraTargetY = bottom;
        cameraX = top;
        cameraY = bottom;
    }

    /**
     * Returns true for handled commands. 10 and 11 end at the bottom, clearing exiting and
     * switching to screen 9, with 11 first syncing currentMode2 to the level. 12 does the same
     * with exiting set.
     */
    public final boolean handleCommand(int command, int value) {
        switch (command) {
            case 10:
                break;
            case 11:
                if (this.currentMode2 != levelIndex) {
                    this.currentMode2 = levelIndex;
                }
                break;
            case 12:
                exiting = true;
                if (this.currentMode2 != levelIndex) {
                    this.currentMode2 = levelIndex;
                }
                SaveData.switchScreen(9, false);
                return true;
            case 13: {
                // Command 13 steps through the end flow one item per call. First comes a pending
                // high score, then each new achievement. Last come the levels unlocked during the
                // run, found by XOR of the current mode mask with the snapshot taken in
                // startLevel.
                if (getPlayer().isFinished() && confirmPending) {
                    confirmPending = false;
                    SaveData.processCommand(6, 14);
                    SaveData.insertScore();
                    return true;
                }
                int achievement;
                if ((achievement = pollNewAchievement()) >= 0) {
                    SpriteData.setText(234, SpriteData.text(SpriteData.tableValue(296, achievement, 1)));
                    SpriteData.setText(233, SpriteData.text(SpriteData.tableValue(296, achievement, 0)));
                    SaveData.processCommand(6, 13);
                    return true;
                }
                markNewLevels(unlockedModeMask() ^ startUnlockMask);
                SaveData.saveOptions();
                SaveData.processCommand(7, 8);
                return true;
            }
            case 16:
                SaveData.saveOptions();
                SaveData.processCommand(8, 5);
                SaveData.setSelection(currentMode);
                return true;
            case 17: {
                SaveData.processCommand(8, 5);
                currentMode = findDefaultSlot(levelIndex);
                SaveData.setSelection(SpriteData.findRow(297, 0, currentMode));
                SaveData.refreshView();
                return true;
            }
            case 36: {
                // Picking an unlocked level outside screen 5 starts it. On screen 5 it opens
                // screen 7 with every entry tagged with the level. A locked level opens screen 6
                // naming the required level, with text 7 for medal 0 and 8 otherwise. A level with
                // no requirement data does nothing.
                int screen;
                if (isLevelUnlocked(value)) {
                    if (SaveData.getCurrentScreen() != 5) {
                        this.currentMode2 = value;
                        SaveData.processCommand(10, -1);
                        return true;
                    }
                    SaveData.setTitleId(7, SpriteData.tableValue(295, value, 0));
                    for (int n = 0; n < SaveData.getEntryCount(7); n++) {
                        SaveData.setEntryExtra(7, n, value);
                    }
                    screen = 7;
                } else {
                    int required = requiredLevel(value);
                    int medal = requiredMedal(value);
                    if (required == -1 || medal == -1) {
                        return true;
                    }
                    int textId = medal == 0 ? 7 : 8;
                    SpriteData.setParam(textId, SpriteData.text(SpriteData.tableValue(295, required, 0)));
                    SaveData.setTitleId(6, SpriteData.tableValue(295, value, 0));
                    SaveData.setEntryId(6, 0, textId);
                    screen = 6;
                }
                SaveData.switchScreen(screen, true);
                return true;
            }
            case 42:
                showEndScreen();
                return true;
            case 43:
                setRaceMode(getPlayer(), 1, false);
                return true;
            case 44:
                setRaceMode(getPlayer(), 2, false);
                return true;
            case 45: {
                int priority;
                // Slow motion starts only for kind 1 rows with a higher priority than the current
                // one. speedDelta is negative, so speedScale drops each tick down to the row's
                // minimum.
                if (1 == SpriteData.tableValue(298, value, 5) && (priority = SpriteData.tableValue(298, value, 4)) > slowMotionPriority) {
                    slowMotionRow = value;
                    speedDelta = -(SpriteData.tableValue(298, value, 2) * 1024 >> 10);
                    bonusTick = -1;
                    slowMotionPriority = priority;
                }
                return true;
            }
            case 46: {
                int kind = 0;
                if (value >= 0) {
                    kind = SpriteData.tableValue(298, value, 5);
                }
                // Speed is restored only by the active row's own end or by a negative value.
                if (value == slowMotionRow && 1 == kind || value < 0) {
                    // Restoring sets a positive speedDelta from column 3 and clears the priority,
                    // so the next request of any priority wins.
                    speedDelta = SpriteData.tableValue(298, slowMotionRow, 3) * 1024 >> 10;
                    slowMotionPriority = -1;
                }
                return true;
            }
            case 47:
                freePlay = false;
                applyControlScheme(value, true);
                return true;
            case 48:
                freePlay = true;
                applyControlScheme(value, false);
                return true;
            default:
                return false;
        }
        exiting = false;
        SaveData.switchScreen(9, false);
        return true;
    }

    /**
     * Until save bit 50, 0 is set, the scheme is stored on every screen 4 entry and screen 4 opens
     * through command 6. After that, the scheme value is used as the screen to switch to.
     */
    private static void applyControlScheme(int scheme, boolean enable) {
        if (!SaveData.isBitSet(50, 0)) {
            int count = SaveData.getEntryCount(4);
            for (int n = 0; n < count; n++) {
                SaveData.setEntryExtra(4, n, scheme);
            }
            SaveData.processCommand(6, 4);
            return;
        }
        SaveData.switchScreen(scheme, enable);
    }

    public final void startLevel(boolean reload) {
        // Resets all per-run state: effects (with the exclusive start prompt 225 kept until
        // startRace), timers, speed back to 1024, the banner and the pending unlock event. On a
        // reload, a stored unlock parameter is replayed through onPendingTrack before it is
        // cleared.
        if (reload) {
            SaveData.showOverlayText(149);
        }
        resetEffects();
        startEffect(225, Integer.MAX_VALUE, 2);
        crashCount = 0;
        this.inMenu = true;
        this.frameCount = 0;
        tickCount = 0;
        shakeTimer = -1;
        flashTimer = -1;
        pendingTrack = -1;
        startTick = -1;
        startSpeed = 0;
        speedDelta = 0;
        speedScale = 1024;
        subTick = 1024;
        slowMotionPriority = -1;
        bannerFrames = -1;
        bannerTimer = -1;
        if (reload && pendingTrackEvent >= 0 && pendingTrackParam >= 0) {
            onPendingTrack(pendingTrackParam);
        }
        pendingTrackEvent = -1;
        pendingTrackParam = -1;
        lastMessageIndex = -1;
        lastUnlockSlot = -1;
        lastStateValue = -1;
        gameState = 1;
        lastStateValue = -1;
        lastRow = -1;
        cellFlags = SpriteData.newFlags(8, false);
        slideDistance = 0;
        bonusTick = -1;
        slowMotionPriority = -1;
        lastSoundTick = -1;
        pendingAchievements = 0;
        // The time limit comes from table 295 column 23 in seconds and is stored in milliseconds;
        // 0 or less means no limit.
        timeRemaining = SpriteData.tableValue(295, levelIndex, 23) * 1000;
        hasTimeLimit = timeRemaining > 0;
        // Snapshot of the unlocked modes; command 13 compares against it to find levels unlocked
        // during this run.
        startUnlockMask = unlockedModeMask();
        // Bit 46 marks the level as played and bit 48 clears its fresh-unlock mark; these drive
        // the * and ! markers in the level list.
        SaveData.setBitFlag(46, levelIndex, true);
        SaveData.setBitFlag(48, levelIndex, false);
        loadTrack(levelIndex);
        int count = getRacerCount();
        // nodePositions is rebuilt to match the loaded track's racer count.
        this.nodePositions = new Point[count];
        for (int i = 0; i < count; i++) {
            this.nodePositions[i] = new Point();
        }
        updateTrackLights();
        // A player stored in mode 3 restarts in mode 0 at its node's position and then boards that
        // node through enterNode.
        if (getPlayer().mode == 3) {
            int node = getPlayerIndex();
            getPlayer().setMode(0, playerIndex, newRacerState(0));
            Point p = Point.obtain();
            p.set(this.nodePositions[node]);
            setRacerPosition(playerIndex, p);
            Point.release(p);
            switchMode(getPlayer(), 0, playerIndex, -1);
            setRacerVisible(playerIndex, true);
            setRacerSolid(playerIndex, true);
            enterNode(getPlayer(), node);
        } else {
            switchMode(getPlayer(), getPlayer().mode, getPlayerIndex(), -1);
        }
        setRacerVisible(getPlayerIndex(), true);
        refreshCamera();
        needsRedraw = true;
        SaveData.saveOptions();
        if (reload) {
            SaveData.hideOverlayText();
        }
    }

    public final void onExit() {
        SaveData.processCommand(8, 1);
        SaveData.processCommand(41, -1);
    }

    /**
     * 50 ms per logic tick, so 20 ticks take one second off the time limit.
     */
    public final long getTickMillis() {
        return 50L;
    }

    /**
     * After a resize the borders snap to header + 4 and content bottom - 4, and the layout and HUD
     * are rebuilt.
     */
    public final void relayout() {
        cameraTargetY = GfxUtil.contentBottom() - 4;
        cameraY = cameraTargetY;
        cameraTargetX = SaveData.getHeaderY() + 4;
        cameraX = cameraTargetX;
        resetEffectList();
        layout();
        needsRedraw = true;
    }

    /**
     * Fills the layout slots from the screen size. Slot 34 is the HUD strip height (height - 118),
     * used by paintScene and drawProgressBar. Slot 36 lies two lines of font 7 above the content
     * bottom, for the achievement page. Slot 35 is a seventh of the height, or just under the
     * header on screens shorter than 160 rows.
     */
    private void layoutHud() {
        int width = GfxUtil.screenWidth();
        int height = GfxUtil.screenHeight();
        int[] offsets = this.layoutOffsets;
        offsets[27] = width >> 1;
        offsets[28] = offsets[30] - GfxUtil.fontHeight(7);
        offsets[25] = width >> 1;
        offsets[26] = height >> 1;
        offsets[21] = width * 97 / 100;
        offsets[22] = offsets[30];
        offsets[23] = offsets[21];
        offsets[24] = offsets[30] - GfxUtil.fontHeight(7);
        offsets[16] = height * 3 / 100;
        offsets[17] = offsets[30];
        offsets[18] = 6;
        offsets[33] = -1;
        offsets[34] = height - 118;
        offsets[36] = GfxUtil.contentBottom() - GfxUtil.fontHeight(7) * 2;
        offsets[35] = height / 7;
        if (GfxUtil.screenHeight() < 160) {
            offsets[35] = SaveData.getHeaderY() + (GfxUtil.fontHeight(5) >> 1);
        }
        offsets[37] = width;
        offsets[38] = height * 90 / 100;
        offsets[39] = width * 95 / 100;
        offsets[40] = -(GfxUtil.fontHeight(7) + 4);
    }

    private void layoutFooter() {
        int[] offsets = this.layoutOffsets;
        offsets[41] = 11;
        offsets[42] = GfxUtil.contentBottom() - 17 - GfxUtil.fontHeight(5);
    }

    public final void layout() {
        // Allocates the 43 slots once. Slots 16 to 18 set below are replaced by layoutHud right
        // after.
        if (this.layoutOffsets == null) {
            this.layoutOffsets = new int[43];
        }
        int width = GfxUtil.screenWidth();
        int height = GfxUtil.screenHeight();
        int[] offsets = this.layoutOffsets;
        offsets[16] = width - height * 3 / 100;
        offsets[17] = height * 3 / 100;
        offsets[18] = 10;
        layoutHud();
        layoutFooter();
    }

    /**
     * Draws cell row row of a vertical strip of square cells (cell size is the image width) across
     * the screen from x. The image is placed row cells above y and clipped to one cell height at
     * y, and nothing is drawn when clipRect reports an empty area.
     */
    public static void drawTiledRow(Graphics g, int image, int row, int x, int y) {
        int width = GfxUtil.screenWidth();
        int size = SpriteData.imageWidth(image);
        int srcY = y - row * size;
        GfxUtil.pushClip(g);
        if (GfxUtil.clipRect(g, x, y, width - x, size)) {
            for (; x < width; x += size) {
                GfxUtil.drawSprite(g, image, x, srcY, 20);
            }
        }
        GfxUtil.popClip(g);
    }

    /**
     * Builds the result text on entry to screen 11. icons holds five pairs of [rank, text height
     * after the entry]; rank 0 means no icon. Tutorial levels list only the progress line. Other
     * levels add the time (only with a limit and outside free play), the best multiplier, the
     * landing distance when there was a landing, and vehicles used when the track has any.
     */
    private final void buildResultLines(int screen) {
        if (this.resultLines == null) {
            this.resultLines = new Vector();
            this.resultIcons = new int[10];
        }
        SpriteData.fillArray(this.resultIcons, 0);
        Vector lines = this.resultLines;
        int[] icons = this.resultIcons;
        int lineH = Math.max(SaveData.getLineHeight(5, screen), GfxUtil.iconHeight(3) + 1);
        int maxWidth = GfxUtil.screenWidth() - 2 * GfxUtil.iconWidth(3);
        lines.removeAllElements();
        ScoreTracker p = getPlayer();
        String total = formatValue(p.maxScore, 1);
        SpriteData.setText(228, SpriteData.text(67));
        SpriteData.setText(230, total);
        SpriteData.setParam(11, String.valueOf(p.progressPercent()));
        SaveData.splitText(lines, 5, SpriteData.text(11), maxWidth);
        icons[0] = 0;
        icons[1] = lines.size() * lineH;
        if (!isTutorialLevel()) {
            if (hasTimeLimit && !freePlay) {
                SaveData.splitText(lines, 5, new StringBuffer().append(SpriteData.text(209)).append(' ').append(formatTime(timeRemaining)).toString(), maxWidth);
                icons[2] = timeRank();
                icons[3] = lines.size() * lineH;
            }
            SpriteData.setParam(10, String.valueOf(getPlayer().bestMultiplier));
            SaveData.splitText(lines, 5, new StringBuffer().append(SpriteData.text(206)).append(' ').append(SpriteData.text(10)).toString(), maxWidth);
            icons[4] = trickRank();
            icons[5] = lines.size() * lineH;
            if (getPlayer().hasLanding) {
                int time = getPlayer().landingDistance * 128;
                SaveData.splitText(lines, 5, new StringBuffer().append(SpriteData.text(207)).append(' ').append(formatValue(time, 2)).toString(), maxWidth);
                icons[6] = airTimeRank();
                icons[7] = lines.size() * lineH;
            }
            if (vehicleCount() > 0) {
                SpriteData.setParamPair(4, String.valueOf(crashCount), String.valueOf(vehicleCount()));
                SaveData.splitText(lines, 5, new StringBuffer().append(SpriteData.text(208)).append(' ').append(SpriteData.text(4)).toString(), maxWidth);
                icons[8] = vehicleRank();
                icons[9] = lines.size() * lineH;
            }
        }
    }

    /**
     * Lines sit bottom-aligned above the lower border target with half a line of margin. The two
     * title texts are right-aligned near the top, at least one line below the header.
     */
    private final void drawResults(Graphics g, int screen) {
        Vector lines = this.resultLines;
        int[] icons = this.resultIcons;
        int size = lines.size();
        int iconH = GfxUtil.iconHeight(3);
        int iconH2 = GfxUtil.iconHeight(3);
        int lineH = Math.max(SaveData.getLineHeight(5, screen), iconH2 + 1);
        int top = cameraTargetY - size * lineH - (lineH >> 1);
        int left = iconH >> 2;
        int right = GfxUtil.screenWidth() - left;
        int iconOffset = lineH - iconH2 >> 1;
        int header = SaveData.getHeaderY();
        int titleY = Math.max(header + lineH, header + top >> 2);
        GfxUtil.drawString(g, 5, SpriteData.text(228), right, titleY, 10);
        GfxUtil.drawString(g, 5, SpriteData.text(230), right, titleY + lineH, 10);
        int offset = 0;
        for (int n = 0; n < size; n++) {
            GfxUtil.drawString(g, 5, (String) lines.elementAt(n), left, top + offset, 20);
            offset += lineH;
        }
        int iconX = right - (GfxUtil.iconWidth(3) >> 1);
        int idx = 0;
        for (int n = 0; n < 5; n++) {
            int frame;
            // The icon frame is rank - 1, drawn at the right edge on the last line of its entry.
            if ((frame = icons[idx] - 1) >= 0) {
                GfxUtil.drawFrame(g, 3, iconX, icons[1 + idx] + top - lineH + iconOffset, frame);
            }
            idx += 2;
        }
    }

    /**
     * Draws title text 53 one character at a time on a cosine wave a sixteenth of the screen high.
     * Each letter switches between fonts 2 and 4 in a pattern that moves with the animation tick.
     * The screen is marked dirty, so it animates every frame.
     */
    private static void drawWavyTitle(Graphics g) {
        int tick = GfxUtil.animTick();
        int centerX = GfxUtil.screenWidth() >> 1;
        String title = SpriteData.text(53);
        int length = title.length();
        for (int n = 0; n < length; n++) {
            int font = (tick + n * 3) % 4 < 2 ? 2 : 4;
            int wave = GfxUtil.cos((tick + n * 2 << 10) / 10 >> 2);
            int amplitude = GfxUtil.screenHeight() >> 4;
            int y = (amplitude * wave >> 10) + (GfxUtil.screenHeight() >> 1);
            int x = centerX - (GfxUtil.stringWidth(title, font) >> 1) + n * GfxUtil.charWidth('A', font) + (amplitude * wave >> 12);
            GfxUtil.drawString(g, font, title.substring(n, n + 1), x, y, 3);
        }
        SaveData.markDirty();
    }

    private int rankLabelWidth(int level, int labelId, int category) {
        if (getEffectRank(level, category) > 0) {
            return 3 * GfxUtil.iconWidth(3) + GfxUtil.stringWidth(SpriteData.text(labelId), 5);
        }
        return 0;
    }

    /**
     * Sizes the rank row from every category that has a rank and centres it between the content
     * bottom and layout slot 42.
     */
    public final void showRankBanner(int level) {
        showRankRow(rankLabelWidth(level, 206, 0) + rankLabelWidth(level, 208, 2) + rankLabelWidth(level, 207, 1) + rankLabelWidth(level, 209, 3),
                GfxUtil.contentBottom() + layoutOffsets[42] >> 1);
    }

    /**
     * Reads a level's stored rank in a category from three bit sets two apart per category: bit 27
     * + 2c gives rank 1, 19 + 2c rank 2, 11 + 2c rank 3, and none gives 0. Category 1 uses bits
     * 29, 21 and 13. Lower non-zero ranks are better.
     */
    public static int getEffectRank(int level, int category) {
        int offset = 2 * category;
        if (SaveData.isBitSet(27 + offset, level)) {
            return 1;
        }
        if (SaveData.isBitSet(19 + offset, level)) {
            return 2;
        }
        if (SaveData.isBitSet(11 + offset, level)) {
            return 3;
        }
        return 0;
    }

    /**
     * Kind 0 formats a duration from value * 60, with text 251 for negatives. Kind 1 is the plain
     * number. Kind 2 shows value >> 10 and a fraction padded to two digits through text 15. Kind 3
     * maps ranks 1, 2 and 3 to texts 71, 70 and 69. Any other kind or rank gives null.
     */
    public static String formatValue(int value, int kind) {
        switch (kind) {
            case 0:
                if (value < 0) {
                    return SpriteData.text(251);
                }
                return SpriteData.formatDuration(value * 60);
            case 1:
                return String.valueOf(value);
            case 2: {
                int fraction = value * 100 >> 10;
                String fractionStr = fraction < 10
                        ? new StringBuffer().append("0").append(String.valueOf(fraction)).toString() : String.valueOf(fraction);
                SpriteData.setParamPair(15, String.valueOf(value >> 10), fractionStr);
                return SpriteData.text(15);
            }
            case 3:
                switch (value) {
                    case 1:
                        return SpriteData.text(71);
                    case 2:
                        return SpriteData.text(70);
                    case 3:
                        return SpriteData.text(69);
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    /**
     * Looks through table 297 for unlocked rows whose column 3 requires level. Rows with column 4
     * equal to 1 go to k, and rows with 0, 2 or a negative value go to j, the last match of each
     * winning. A run with result 2 prefers k; otherwise j, then k, then levelIndex itself.
     */
    private final int findDefaultSlot(int level) {
        int j = -1;
        int k = -1;
        int l = SpriteData.count(297);
        for (int i1 = 0; i1 < l; i1++) {
            if (SpriteData.tableValue(297, i1, 3) == level && menuCondition(7, i1) > 0) {
                int j1;
                if ((j1 = SpriteData.tableValue(297, i1, 4)) != 0 && j1 != 2 && j1 >= 0) {
                    if (j1 == 1 || j1 < 0) {
                        k = i1;
                    }
                } else {
                    j = i1;
                }
            }
        }

        if (getPlayer().result == 2 && k >= 0) {
            return k;
        }
        if (j >= 0) {
            return j;
        }
        if (k >= 0) {
            return k;
        }
        return levelIndex;
    }

    public final boolean isRunning() {
        // A run with a result is over, and a run of another level than the one picked is not
        // resumed.
        return !inMenu && !getPlayer().hasResult() && currentMode2 == levelIndex;
    }

    public final void resetSelection() {
        currentMode = 0;
        SaveData.saveOptions();
    }

    /**
     * Leaves the start menu, removes the start prompt 225 and redraws the track view. Debug flags
     * 6 and 5 end the race at once with mode 2 or 1.
     */
    private final void startRace() {
        inMenu = false;
        stopEffect(225);
        redrawTrackView();
        if (GfxUtil.isDebugFlag(6)) {
            setRaceMode(getPlayer(), 2, false);
        } else if (GfxUtil.isDebugFlag(5)) {
            setRaceMode(getPlayer(), 1, false);
        }
    }

    private static boolean isSavedSlot(int i) {
        return SaveData.isBitSet(50, i);
    }

    private static void markSaved(int i) {
        SaveData.setBitFlag(50, i, true);
        SaveData.saveOptions();
    }

    /**
     * The first time (bit 50, 2 unset) a dialog with text 80 comes first and leads on to screen i;
     * after that the screen opens directly.
     */
    private void showSaveDialog(int i) {
        if (!isSavedSlot(2)) {
            SaveData.openDialog(SpriteData.text(221), SpriteData.text(80), 0, -1, i);
            markSaved(2);
            return;
        }
        SaveData.switchScreen(i, false);
    }

    /**
     * Saves the results and picks the end screen by result. Results 1 and 2 go to screen i = 11
     * through showSaveDialog. Results 0, 3 and 4 show screen 12 with text 106, the armed event's
     * text from table 148, or text 107. Any other result shows nothing.
     */
    private final void showEndScreen() {
        int result = saveResults();
        SaveData.saveOptions();
        int screen;
        boolean flag;
        switch (result) {
            case 0:
                SpriteData.setText(253, SpriteData.text(106));
                screen = 12;
                flag = true;
                break;

            case 1:
            case 2:
                showSaveDialog(11);
                return;

            case 3:
                SpriteData.setText(253, SpriteData.text(SpriteData.tableValue(148, pendingTrackEvent, 0)));
                screen = 12;
                flag = false;
                break;

            case 4:
                SpriteData.setText(253, SpriteData.text(107));
                screen = 12;
                flag = true;
                break;

            default:
                return;
        }
        SaveData.switchScreen(screen, flag);
    }

    /**
     * Ranks i against thresholds j, k and l, all multiplied by sign i1, so -1 turns
     * higher-is-better into lower-is-better. Below j gives 0 (no rank), below k gives 3, below l
     * gives 2, otherwise 1. With j 2, k 4 and l 6, a value of 5 gets rank 2. Tutorial levels
     * always get 0.
     */
    private int rankOf(int i, int j, int k, int l, int i1) {
        if (isTutorialLevel()) {
            return 0;
        }
        if (i * i1 < j * i1) {
            return 0;
        }
        if (i * i1 < k * i1) {
            return 3;
        }
        if (i * i1 < l * i1) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Thresholds come from table 295 columns 13, 12 and 11, compared with the best multiplier.
     */
    public final int trickRank() {
        int j = SpriteData.tableValue(295, levelIndex, 13);
        int k = SpriteData.tableValue(295, levelIndex, 12);
        int l = SpriteData.tableValue(295, levelIndex, 11);
        return rankOf(getPlayer().bestMultiplier, j, k, l, 1);
    }

    /**
     * Columns 16 to 14 with sign -1, so shorter landing distances rank better.
     */
    public final int airTimeRank() {
        int j = SpriteData.tableValue(295, levelIndex, 16);
        int k = SpriteData.tableValue(295, levelIndex, 15);
        int l = SpriteData.tableValue(295, levelIndex, 14);
        return rankOf(getPlayer().landingDistance, j, k, l, -1);
    }

    public final int vehicleRank() {
        int j = SpriteData.tableValue(295, levelIndex, 19);
        int k = SpriteData.tableValue(295, levelIndex, 18);
        int l = SpriteData.tableValue(295, levelIndex, 17);
        return rankOf(crashCount, j, k, l, 1);
    }

    /**
     * Columns 22 to 20 are seconds, compared with milliseconds left, so they are scaled by 1000.
     */
    public final int timeRank() {
        int j = SpriteData.tableValue(295, levelIndex, 22);
        int k = SpriteData.tableValue(295, levelIndex, 21);
        int l = SpriteData.tableValue(295, levelIndex, 20);
        return rankOf(timeRemaining, j * 1000, k * 1000, l * 1000, 1);
    }

    /**
     * For a finished run outside free play, stores the score (except on tutorials), noting whether
     * a high-score prompt is due. It then upgrades ranks per category, sets medal bit 35 for
     * result 1 or 37 for result 2, and checks achievements. The results cursor goes to entry 214
     * after a finish and 213 otherwise. Returns the tracker's result.
     */
    private final int saveResults() {
        ScoreTracker p = getPlayer();
        if (p.isFinished()) {
            if (!freePlay) {
                confirmPending = false;
                if (!isTutorialLevel()) {
                    confirmPending = SaveData.recordScore(levelIndex, p.maxScore, null, 1);
                }
                setRankFlag(levelIndex, trickRank(), 0);
                if (p.hasLanding) {
                    setRankFlag(levelIndex, airTimeRank(), 1);
                }
                if (vehicleCount() > 0) {
                    setRankFlag(levelIndex, vehicleRank(), 2);
                }
                if (hasTimeLimit) {
                    setRankFlag(levelIndex, timeRank(), 3);
                }
                switch (p.result) {
                    case 1:
                        SaveData.setBitFlag(35, levelIndex, true);
                        break;

                    case 2:
                        SaveData.setBitFlag(37, levelIndex, true);
                        break;
                }
                checkAchievements();
            }
            SaveData.rememberSelection(8, SaveData.findEntryIndex(8, 214));
        } else {
            SaveData.rememberSelection(8, SaveData.findEntryIndex(8, 213));
        }
        return p.result;
    }

    /**
     * Stores a new rank only when it beats the saved one (is lower) or none is saved, and clears
     * the worse bits. Saved 3 and new 1 in category 0 clears bits 11 and 19 and sets bit 27. Rank
     * 0, or a worse rank, changes nothing.
     */
    private final void setRankFlag(int i, int j, int k) {
        int l = getEffectRank(i, k);
        int i1 = k * 2;
        if (j != 0 && (j < l || l == 0)) {
            int flag;
            switch (j) {
                case 1:
                    SaveData.setBitFlag(11 + i1, i, false);
                    SaveData.setBitFlag(19 + i1, i, false);
                    flag = 27;
                    break;

                case 2:
                    SaveData.setBitFlag(11 + i1, i, false);
                    flag = 19;
                    break;

                case 3:
                    flag = 11;
                    break;

                default:
                    return;
            }
            SaveData.setBitFlag(flag + i1, i, true);
        }
    }

    /**
     * A fresh int state sized by table 150 column 4 for the mode, with entries 6 and 7 at -1 and
     * the rest 0.
     */
    public final int[] newRacerState(int i) {
        int ai[] = new int[SpriteData.tableValue(150, i, 4)];
        clearEffectSlots(ai);
        return ai;
    }

    public static void clearEffectSlots(int[] ai) {
        ai[7] = -1;
        ai[6] = -1;
    }

    /**
     * A non-forced mode 0 opens the 50-frame respawn window instead of ending. Only the first call
     * records startTick, damage is raised to at least 20, and the nearest free node within 20000
     * is picked.
     */
    public final void setRaceMode(ScoreTracker p, int mode, boolean force) {
        // In game mode 0, a mode 0 result passes through remapInput first.
        if (getGameMode() == 0 && mode == 0) {
            mode = remapInput(mode);
        }

        if (!force && mode == 0) {
            if (startTick == -1) {
                startTick = frameCount;
                if (p.damage < 20) {
                    p.setDamage(20);
                }

                Point p2 = Point.obtain();
                getPosition(p2);
                pendingTrack = findNodeNear(p2, 20000);
                p.dropCombo();
                Point.release(p2);
            }

            return;
        }
        // Modes 1 and 2 play sound 5 and clear the player's ready flag; other modes play sound 6.
        if (mode != 1 && mode != 2) {
            playSound(6);
        } else {
            playSound(5);
            getPlayer().ready = false;
        }

        stopEffect(144);

        // Unless an unlock banner is running, an exclusive 20-tick badge names the result: 57,
        // 130, 131, 128 and 129 for modes 0 to 4, and 128 for any other.
        if (bannerTimer == -1) {
            int slot = 128;
            switch (mode) {
                case 0:
                    slot = 57;
                    break;

                case 1:
                    slot = 130;
                    break;

                case 2:
                    slot = 131;
                    break;

                case 3:
                    slot = 128;
                    break;

                case 4:
                    slot = 129;
                    break;
            }
            startEffect(slot, 20, 2);
        }

        // Only the first result schedules the end screen, which showEndScreen opens on the 31st
        // updateTick after it.
        if (shakeTimer < 0) {
            shakeTimer = 30;
        }

        p.setResult(mode);
    }

    /**
     * Slow motion near a target. It acts in mode 1, or in mode 2 once its special is done, while
     * the car's node state is 0. Near the speed limit, with a live target node or a running
     * charge, it requests slow-motion row 2, or row 3 while charging. turnedFlag is set unless
     * findRacerSlot finds no slot for a live target.
     */
    public final void updateProgress() {
        turnedFlag = false;
        ScoreTracker player = getPlayer();
        int[] p = player.state;

        if ((getGameMode() == 1 || getGameMode() == 2 && p[27] == 0) && getNodeState(player.carIndex) == 0) {
            int lane = p[16];
            int lane2 = p[10];

            // A new target node restarts the window clock p[22].
            if (p[23] != lane) {
                p[22] = -1;
                p[23] = p[16];
            }

            if ((lane >= 0 && !isStalled() || lane2 != 0) && isNearSpeedLimit()) {
                if (p[22] == -1) {
                    p[22] = tickCount;
                }

                boolean flag = false;
                if (lane >= 0 && !isStalled()) {
                    flag = findRacerSlot(p, -1) == -1;
                }

                if (!flag) {
                    turnedFlag = true;
                }

                if ((slowMotionRow == 2 || slowMotionRow == 3) && slowMotionEnded || slowMotionRow != 2 && slowMotionRow != 3) {
                    slowMotionEnded = false;
                    if (lane2 != 0) {
                        handleCommand(45, 3);
                        return;
                    }
                    handleCommand(45, 2);
                }
                return;
            }

            // Leaving the window stores Integer.MAX_VALUE as its clock.
            p[22] = Integer.MAX_VALUE;

            // slowMotionEnded lets the two end events go out only once per exit from the speed window.
            if (!slowMotionEnded) {
                handleCommand(46, 3);
                handleCommand(46, 2);
                slowMotionEnded = true;
            }
        }
    }

    /**
     * True 20 ticks after p[22] was set; every other mode always reads as stalled. The
     * Integer.MAX_VALUE that updateProgress stores once the window closes reads as stalled too (j +
     * 20 wraps below tickCount), so the target stays dropped until state[16] changes.
     */
    public final boolean isStalled() {
        if (getGameMode() == 1 || getGameMode() == 2) {
            int[] p = getPlayer().state;
            int j = p[22];
            if (tickCount > j + 20 && j != -1) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public ScoreTracker getPlayer() {
        return player;
    }

    public final int getGameMode() {
        return player.mode;
    }

    public final int getPlayerIndex() {
        return player.carIndex;
    }

    /**
     * Starts a screen flash from a table 304 row: column 0 is the length in frames, 1 the shake
     * strength, and 2 a sound (negative for none). shake and red only add to the current flags.
     */
    public final void applyEffectBonus(int eventDescription, boolean shake, boolean red) {
        flashDuration = flashTimer = SpriteData.tableValue(304, eventDescription, 0);
        flashStrength = SpriteData.tableValue(304, eventDescription, 1);
        int eventKind = SpriteData.tableValue(304, eventDescription, 2);
        if (eventKind >= 0) {
            playSound(eventKind);
        }
        wobbleOn |= shake;
        redFlash |= red;
    }

    /**
     * Throws the player from its position by (velocity x / 4, -thrust) and turns the heading by up
     * to -32 as destination gets nearer. d runs from 1024 at distance 0 to 0 at 0x18000, so half
     * that distance gives d 512 and a turn of -16. The player's hidden timer is set first, and an
     * angle of 0 or more starts a shaking flash from that row.
     */
    public void applyRecoil(int mode, Point destination, int thrust, int angle) {
        clearPlayerFlags();
        Point vel = Point.obtain();
        Point dir = Point.obtain();
        Point car = Point.obtain();
        getVelocity(dir);
        vel.set(dir.x * 256 >> 10, -thrust);

        Point right = Point.obtain();
        Point forward = Point.obtain();
        actorPosition(forward);

        car.set(destination);
        car.subtract(forward);

        int d = (int) ((0x18000L - car.length() << 10) / 0x18000L);
        d = GfxUtil.clamp(d, 0, 1024);
        int lean = -(d * 32 >> 10);

        dir.set(vel);
        dir.add(forward);

        right.fromAngle(lean);

        Point steering = Point.obtain();
        getTarget(steering);
        right.apply(steering);
        Point.release(steering);

        moveAlong(dir, right);

        Point.release(forward);
        Point.release(right);
        Point.release(car);
        Point.release(dir);
        Point.release(vel);

        if (angle >= 0) {
            applyEffectBonus(angle, true, false);
        }
    }

    public final void clearPlayerFlags() {
        markHidden(playerIndex);
    }

    public final void markHidden(int i) {
        racerStates[i][7] = 48;
    }

    private byte[] getStateBytes() {
        return racerStates[getPlayerIndex()];
    }

    public final void actorPosition(Point position) {
        this.fillRacerPosition(getPlayerIndex(), position);
    }

    public final void applyForce(int eventKind, Point damage) {
        this.fillNodePosition(getPlayerIndex(), eventKind, damage);
    }

    /**
     * A table 30 row gives an effect id (column 0, negative for none), a trigger id (column 1, 0
     * for none) and a priority (column 2). Sounds without priority 1 are dropped within 10 frames
     * of the last sound. While frameCount stands still in the start menu, one such sound blocks
     * the rest.
     */
    public final void playSound(int eventDescription) {
        int priority = SpriteData.tableValue(30, eventDescription, 2);

        if (priority == 1 || lastSoundTick < 0 || frameCount - lastSoundTick >= 10) {
            lastSoundTick = frameCount;

            int carId = SpriteData.tableValue(30, eventDescription, 0);
            int soundId = SpriteData.tableValue(30, eventDescription, 1);

            if (carId >= 0) {
                SaveData.playEffect(carId);
            }

            if (soundId != 0) {
                SpriteData.trigger(29, soundId);
            }
        }
    }

    /**
     * An on-foot hit above 2500 backdates the jump tick by 10, so jumps wait 10 more ticks, and
     * j[11] by 90. It shakes with flash row 0 and adds red above 3000. Returns whether the hit was
     * above 2500.
     */
    public final boolean checkFootImpact(int r) {
        boolean hardCollision = false;

        if (r > 2500) {
            hardCollision = true;
            int[] p = getPlayer().state;
            p[12] = tickCount - 10;
            p[11] = tickCount - 90;
        }

        boolean triggerA = r > 2500;
        boolean triggerB = r > 3000;

        if (triggerA || triggerB) {
            applyEffectBonus(0, triggerA, triggerB);
        }

        return hardCollision;
    }

    /**
     * Off track means getTarget's x is negative.
     */
    public final boolean isOffTrack() {
        boolean outside = false;
        Point position = Point.obtain();
        this.getTarget(position);

        if (position.x < 0) {
            outside = true;
        }

        Point.release(position);
        return outside;
    }

    /**
     * Compares an impact with the racer type's side limit (table 150 column 11) and ground limit
     * (column 10), skipping negative limits. Above 2500 it shakes with flash row 0, red only if a
     * limit was reached. Reaching a limit sets damage to 100 and returns true.
     */
    public final boolean checkImpact(int impact, int model, boolean side, boolean ground) {
        boolean exceed = false;
        int limit;

        if (side) {
            limit = SpriteData.tableValue(150, model, 11);
            if (limit >= 0 && impact >= limit) {
                exceed = true;
            }
        }

        if (ground) {
            limit = SpriteData.tableValue(150, model, 10);
            if (limit >= 0 && impact >= limit) {
                exceed = true;
            }
        }

        boolean triggerA = impact > 2500;
        if (triggerA) {
            applyEffectBonus(0, triggerA, exceed);
        }

        if (exceed) {
            getPlayer().setDamage(100);
        }

        return exceed;
    }

    private static final void drawCredits(Graphics g) {
        // Debug flag 3 draws a fixed label on black in the top-left corner.
        if (GfxUtil.isDebugFlag(3)) {
            g.setColor(0);
            g.fillRect(0, 0, GfxUtil.stringWidth("Game-Designer", 0) + 2, GfxUtil.fontHeight(0));
            g.setColor(-1);
            g.drawString("Game-Designer", 1, 0, 0);
        }
    }

    public final boolean hasFocus() {
        return false;
    }

    /**
     * Distance travelled while getVelocity's x is 0 or below adds up, and a positive x resets it.
     * Reaching 2000000 unlocks achievement 8.
     */
    private void trackSlideDistance() {
        if (isAchievementUnlocked(8)) {
            return;
        }
        if (getGameMode() == 2 || getGameMode() == 1) {
            Point p = Point.obtain();
            getVelocity(p);
            if (p.x > 0) {
                slideDistance = 0;
            } else {
                Point from = Point.obtain();
                Point to = Point.obtain();
                getDirection(from);
                getPosition(to);
                slideDistance += Point.distance(from, to);
                Point.release(to);
                Point.release(from);
                if (slideDistance > 2000000) {
                    unlockAchievement(8);
                }
            }
            Point.release(p);
        }
    }

    /**
     * Achievement 11 needs medal bit 35 or 37 on every level row of table 295; a table with no
     * rows also passes.
     */
    private void checkAllMedals() {
        int rows = SpriteData.count(295);
        boolean all = true;
        for (int n = 0; n < rows; n++) {
            if (!SaveData.isBitSet(35, n) && !SaveData.isBitSet(37, n)) {
                all = false;
                break;
            }
        }
        if (all) {
            unlockAchievement(11);
        }
    }

    /**
     * Achievement 12 needs category 1's rank-1 bit (29) on every cleared level from index 4 up;
     * levels not cleared and the tutorial levels are skipped.
     */
    private void checkAllBonus() {
        int rows = SpriteData.count(295);
        boolean all = true;
        for (int n = 0; n < rows; n++) {
            if (isCleared(n) && n >= 4 && !SaveData.isBitSet(29, n)) {
                all = false;
                break;
            }
        }
        if (all) {
            unlockAchievement(12);
        }
    }

    /**
     * The level id in table 295 column 0 picks achievements 0 to 2 on any finish, and 3 on a
     * finish with result 1. Totals and bests are saved before the all-level checks.
     */
    private void checkAchievements() {
        if (getPlayer().isFinished()) {
            if (SpriteData.tableValue(295, levelIndex, 0) == 164) {
                unlockAchievement(0);
            }
            if (SpriteData.tableValue(295, levelIndex, 0) == 168) {
                unlockAchievement(1);
            }
            if (SpriteData.tableValue(295, levelIndex, 0) == 170) {
                unlockAchievement(2);
            }
            if (getPlayer().result == 1 && SpriteData.tableValue(295, levelIndex, 0) == 166) {
                unlockAchievement(3);
            }
            getPlayer().addTotal();
            getPlayer().saveBest();
            checkAllMedals();
            checkAllBonus();
        }
    }

    /**
     * Outside free play, a new achievement shows its title for 40 ticks, fills text parameter 6,
     * is queued in pendingAchievements for command 13 and is saved as bit 44.
     */
    public final void unlockAchievement(int id) {
        if (!freePlay && !isAchievementUnlocked(id)) {
            int textId = SpriteData.tableValue(296, id, 0);
            startEffect(textId, 40, 0);
            SpriteData.setParam(6, SpriteData.text(textId));
            pendingAchievements |= 1 << id;
            SaveData.setBitFlag(44, id, true);
        }
    }

    /**
     * Debug flags -1 and 1 report every achievement unlocked; otherwise save bit 44 decides.
     */
    public static boolean isAchievementUnlocked(int id) {
        if (!GfxUtil.isDebugFlag(-1) && !GfxUtil.isDebugFlag(1)) {
            if (GfxUtil.isDebugFlag(-1) && (id & 1) == 0) {
                return true;
            }
            return SaveData.isBitSet(44, id);
        }
        return true;
    }

    /**
     * Modes 2 to 5 unlock with achievements 3, 2, 1 and 0, the ones checkAchievements grants for
     * given levels; every other mode is always open.
     */
    public final boolean isModeUnlocked(int mode) {
        switch (mode) {
            case 2:
                return isAchievementUnlocked(3);
            case 3:
                return isAchievementUnlocked(2);
            case 4:
                return isAchievementUnlocked(1);
            case 5:
                return isAchievementUnlocked(0);
            default:
                return true;
        }
    }

    /**
     * Hands out queued achievements lowest id first, one per call, removing each from the queue.
     */
    public final int pollNewAchievement() {
        int rows = SpriteData.count(296);
        for (int n = 0; n < rows; n++) {
            int bit = 1 << n;
            if ((pendingAchievements & bit) > 0) {
                pendingAchievements &= ~bit;
                return n;
            }
        }
        return -1;
    }

    /**
     * Sets one bit per row of table 150 whose mode is unlocked.
     */
    public final int unlockedModeMask() {
        int rows = SpriteData.count(150);
        int mask = 0;
        for (int n = 0; n < rows; n++) {
            if (isModeUnlocked(n)) {
                mask |= 1 << n;
            }
        }
        return mask;
    }

    /**
     * Counts the rows of table whose column 0, looked up in table 154, names an unlocked mode.
     */
    public final int countUnlocked(int table) {
        int count = 0;
        for (int n = 0; n < SpriteData.count(table); n++) {
            if (isModeUnlocked(SpriteData.tableValue(154, SpriteData.tableValue(table, n, 0), 0))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlocked but never started; startLevel sets bit 46.
     */
    public final boolean isUnplayedLevel(int level) {
        boolean played = SaveData.isBitSet(46, level);
        return isLevelUnlocked(level) && !played;
    }

    public static void flagLevelUnlocked(int level) {
        SaveData.setBitFlag(48, level, true);
    }

    /**
     * Set by markNewLevels through flagLevelUnlocked and cleared when the level starts.
     */
    public final boolean isFreshlyUnlocked(int level) {
        boolean fresh = SaveData.isBitSet(48, level);
        return isLevelUnlocked(level) && fresh;
    }

    /**
     * A level with no table 297 row is locked. With a required level in column 3, medal column 4
     * asks for bit 35 (0), bit 37 (1) or either (2), and any other medal value leaves it open.
     * Column 5 is a mask of achievements that must all be unlocked, so 5 needs achievements 0 and
     * 2.
     */
    public final boolean isLevelUnlocked(int level) {
        if (GfxUtil.isDebugFlag(1)) {
            return true;
        }
        int row = SpriteData.findRow(297, 0, level);
        boolean unlocked = false;
        if (row >= 0) {
            unlocked = true;
            int required = SpriteData.tableValue(297, row, 3);
            int medal = SpriteData.tableValue(297, row, 4);
            int achievements = SpriteData.tableValue(297, row, 5);
            if (required >= 0) {
                switch (medal) {
                    case 0:
                        unlocked = SaveData.isBitSet(35, required);
                        break;
                    case 1:
                        unlocked = SaveData.isBitSet(37, required);
                        break;
                    case 2:
                        unlocked = SaveData.isBitSet(37, required) | SaveData.isBitSet(35, required);
                        break;
                    default:
                        break;
                }
            }
            if (achievements > 0) {
                int count = SpriteData.count(296);
                for (int n = 0; n < count && unlocked; n++) {
                    if ((achievements & 1 << n) != 0) {
                        unlocked &= isAchievementUnlocked(n);
                    }
                }
            }
        }
        return unlocked;
    }

    public abstract int getSlotMask(int index);

    /**
     * Flags every level whose getSlotMask shares a bit with mask as freshly unlocked.
     */
    private void markNewLevels(int mask) {
        int rows = SpriteData.count(295);
        for (int n = 0; n < rows; n++) {
            if ((getSlotMask(n) & mask) > 0) {
                flagLevelUnlocked(n);
            }
        }
    }

    private static int requiredLevel(int level) {
        return SpriteData.lookup(297, 0, level, 3);
    }

    private static int requiredMedal(int level) {
        return SpriteData.lookup(297, 0, level, 4);
    }

    /**
     * For a locked selection the banner names the level to beat, with text 7 for medal 0 and 8
     * otherwise; for an unlocked one it shows the rank row.
     */
    public final void showLevelInfo() {
        if (!isLevelUnlocked(currentMode)) {
            int required = requiredLevel(currentMode);
            int medal = requiredMedal(currentMode);
            if (required != -1 && medal != -1) {
                int textId = medal == 0 ? 7 : 8;
                SpriteData.setParam(textId, SpriteData.text(SpriteData.tableValue(295, required, 0)));
                showBanner(textId, GfxUtil.contentBottom() + layoutOffsets[42] >> 1);
            }
            return;
        }
        showRankBanner(currentMode);
    }

    /**
     * Starts the marquee at x 2, moving 4 per frame after a 6-frame hold. bannerOverflow is how
     * much wider the text is than the text area, negative when it fits.
     */
    private void showBanner(int textId, int y) {
        this.bannerTextId = textId;
        bannerOverflow = GfxUtil.stringWidth(SpriteData.text(this.bannerTextId), 5) - SaveData.getTextWidth();
        bannerX = 2;
        this.bannerY = y;
        bannerStep = 4;
        bannerHold = 6;
    }

    private void showRankRow(int width, int y) {
        bannerTextId = -2;
        bannerOverflow = width - SaveData.getTextWidth();
        bannerX = 2;
        this.bannerY = y;
        bannerStep = 4;
        bannerHold = 6;
    }

    /**
     * Nearest racer to target among indices 0 to count - 2 that are unentered or of type 5.
     * Vertical gaps count double, and the squared distance shifted down 10 bits must be at most
     * radius squared. On a tie the lower index is kept, and -1 means none.
     */
    public final int findNodeNear(Point target, int radius) {
        Point p = Point.obtain();
        long maxSq = radius * radius;
        long best = Long.MAX_VALUE;
        int found = -1;
        int last = getRacerCount() - 1;
        for (int n = 0; n < last; n++) {
            p.set(nodePositions[n]);
            boolean used = racerStates[n][4] != 0;
            byte type = racerStates[n][0];
            if (!used || type == 5) {
                long dx = p.x - target.x;
                long dy = 2 * (p.y - target.y);
                long distSq;
                if ((distSq = dx * dx + dy * dy >> 10) <= maxSq && distSq < best) {
                    found = n;
                    best = distSq;
                }
            }
        }
        Point.release(p);
        return found;
    }

    /**
     * On screen 0 this depends on SaveData's phase being past 7 and on option 0. Elsewhere it
     * returns titleVisible, set on entering screen 0 and cleared by restartLevel.
     */
    public final boolean isTitleVisible() {
        if (SaveData.getCurrentScreen() == 0) {
            if (SaveData.getPhase() > 7) {
                return SaveData.getOption(0) > 0;
            }
            return false;
        }
        return titleVisible;
    }

    /**
     * Levels 0 to 3 count as tutorials: they get no ranks, record no score and show only the
     * progress line in the results.
     */
    public final boolean isTutorialLevel() {
        return levelIndex < 4;
    }

    public abstract int getFlags(int param);
}
