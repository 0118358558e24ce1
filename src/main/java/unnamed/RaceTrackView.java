/*
 * Renders a side-scrolling race track and runs the per-tick game rules for the cars on it.
 * loadTrack reads one level row of table 295 and builds the tile background, two collision
 * Surfaces, an array of cars and props, and one flag array per object layer. The paint entry
 * points move a fixed-point camera, and then drawTimeBar draws the background, sprite layers, cars
 * and effects from back to front. updateRacers steps the cars and tests the player's car against
 * the point, sign, goal and item layers, while resolveCollisions, applyDrive and pushShape act on
 * one car's nodes against track edges, curbs and surfaces. World coordinates are fixed point with
 * 11 fractional bits, converted by toScreen and findItemIndexA.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * initGame must run before loadTrack, because loadTrack initialises the surfaces built there.
 * resetEffectList must also run first, because loadTrack calls reset on the background that
 * updateCameraView creates.
 */
public final class RaceTrackView extends GameScene {

    /**
     * Stored in pixels, not fixed point: fromFixed(331776) is 162. The collision tests in
     * updateRacers add it to a squared distance as a reach allowance.
     */
    private static final int    TOUCH_REACH = fromFixed(331776);

    /**
     * Created and loaded from sprite data 117 in initGame. drawTimeBar binds it to the frame's
     * Graphics before any layer is drawn, and flushes and releases it after the overlay layer.
     */
    private SpriteLayer         painter;
    /**
     * Created on the first updateCameraView call and reused after that; loadTrack resets it and
     * sets up its three tile layers for each new level.
     */
    private TileMap           background;

    /**
     * Both are created in initGame and set up by loadTrack from columns 1 and 2 of the track's row
     * in table 294. resolveCollisions collides solid nodes against both, while pushShape adds car
     * outlines only to index 1.
     */
    public Surface[]            surfaces;

    /**
     * Fixed-point x of the menu backdrop view; paintBackdrop moves it by scrollStep each frame and
     * passes it to the camera as the x target.
     */
    private int scrollY;
    /**
     * Smoothed camera y for the backdrop; each paintBackdrop call moves it halfway toward the
     * surface height under scrollY.
     */
    private int cameraY2;
    /**
     * Fixed-point camera centre that moveCamera builds the viewport around; it glides toward
     * viewCenter or is set directly by setCameraTarget.
     */
    private Point               viewPos;
    /**
     * The camera goal, already limited by setCameraTargetFixed; updateCameraView2 moves viewPos
     * toward it.
     */
    private Point               viewCenter;
    /**
     * Fixed-point view rectangle; indices 0 and 2 are read as the left and right edges, and index
     * 1 as the top.
     */
    private int[]               viewport;
    /**
     * Track extent copied from the background in pixels and scaled to fixed point; updateCamera
     * keeps the viewport between indices 0 and 2.
     */
    private int[]               trackBounds;

    /**
     * Layer indices from columns 3 to 6 of table 294. A negative value means the track has no such
     * layer, and every method that draws or reads one returns early for it.
     */
    private int backLayer;
    private int frontLayer;
    private int curbLayer;
    private int overlayLayer;
    /**
     * Fixed-point horizontal limits for every car node in resolveCollisions, and the scroll bounds
     * of the backdrop. loadTrack swaps them when needed, so minX is never above maxX.
     */
    private int minX;
    private int maxX;

    /**
     * Unlocked cars come first, then the spare, then props, in that slot order. These slot numbers
     * are the indices that the public index-based methods use.
     */
    private Car[]               cars;
    /**
     * The number of unlocked cars plus the spare, or 0 without a car list. Props are not counted,
     * so it can be less than cars.length.
     */
    private int                 carCount;

    /**
     * Indices of curb rectangles whose box overlaps the current car's movement. findNearbyCurbs
     * writes them and resolveCollisions reads them; visibleCount says how many entries are valid.
     */
    private int[]               visibleCars;
    private int                 visibleCount;

    /**
     * One byte per curb rectangle, taken from table 156, or null when the track has no curb layer.
     */
    private byte[] curbFlags;
    /**
     * Layer indices taken straight from table 295 for the loaded level; a negative value turns off
     * the matching check in updateRacers.
     */
    private int goalRectLayer;
    private int signLayer;
    private int pointLayer;
    private int itemLayer;
    private int finishLayer;
    /**
     * Bit flags per row, one array per layer, built with SpriteData.newFlags. A goalArmed bit is
     * cleared when that goal's handler returns true, and touchGoals skips the row afterwards.
     */
    private int[] goalArmed;
    /**
     * Set for goals already crossed; handlePlayerInput never makes a passed goal pending again
     * within the same load.
     */
    private int[] goalPassed;
    private int[] signShown;
    /**
     * pointArmed and signShown bits are set for rows still to be collected and drawn. An itemSteps
     * bit records that the car is inside that item rectangle, so its enter and leave events fire
     * once each.
     */
    private int[] pointArmed;
    private int[] itemSteps;
    /**
     * Screen height minus the bottom bar, in pixels. The camera centres and clamps vertically on
     * this height rather than on the full screen.
     */
    private int viewHeight;
    /**
     * Pixel x range used to cull sprite layers: the viewport edges, widened on each side by a
     * quarter of the clip width.
     */
    private int cullLeft;
    private int cullRight;

    /**
     * Visible row windows of the back, front and overlay layers, kept between frames. x is the
     * first drawn row and y is one past the last; paintLayer starts its scan from x.
     */
    private Point xRange;
    private Point yRange;
    private Point zRange;
    {
        xRange = new Point();
        yRange = new Point();
        zRange = new Point();
    }

    /**
     * Pixel position and start tick of the spark animation drawn by drawPositionBadge; a timer of
     * -1 means no spark is playing. Both fields are static, so all instances share them.
     */
    private static Point        sparkPoint;
    private static int          sparkTimer;

    /**
     * Reused probe in resolveCollisions, so the per-node surface loop takes no point from the
     * pool.
     */
    private Point tmpPoint = new Point();

    /** An x,y pair per node of the largest car; pushShape fills it with a solid car's outline. */
    private int[] pathBuf;

    /**
     * The goal rectangle (row of goalRectLayer) the car is in and has not crossed yet, or -1.
     * goalSide is the side of its centre the car came from: 0 left, 2 right, 1 none pending.
     * goalStatus is the racer event a crossing awards: 9 for type 0, 8 for type 1.
     */
    private int pendingGoal;
    private int goalSide;
    private int goalStatus;

    /** Menu backdrop scroll: x step per frame and the high bound, fixed point. */
    private int scrollStep;
    private int scrollLimit;

    /**
     * Only the camera arrays are allocated here; the background, surfaces and cars come from
     * updateCameraView, initGame and loadTrack.
     */
    public RaceTrackView() {
        viewport = new int[4];
        trackBounds = new int[4];
        viewCenter = new Point();
        viewPos = new Point();
        // No track is loaded yet, so the first backdrop paint loads one.
        menuOpen = true;
    }

    /**
     * Play-time paint: the camera follows the selected car with smoothing rather than snapping,
     * and then the whole scene is drawn.
     */
    public final void paintTrack(Graphics g) {
        stepCamera(false);
        drawTimeBar(g);
    }

    /** Shifts the viewport horizontally so that it stays inside the track bounds. */
    private void updateCamera() {
        int boundRight = trackBounds[2];
        int right = viewport[2];
        // The right edge is checked first. When it is out of bounds, both edges shift by the
        // overshoot so the width is kept, and the left edge is not tested. Example: a right edge
        // of 1100 against a bound of 1000 moves both edges left by 100.
        if (right > boundRight) {
            int shift = right - boundRight;
            viewport[0] -= shift;
            viewport[2] -= shift;
        } else {
            // Reached only when the right edge fits; a left edge below the bound shifts the whole
            // rectangle right by the difference.
            int boundLeft = trackBounds[0];
            int left = viewport[0];
            if (left >= boundLeft) {
                return;
            }
            int shift = boundLeft - left;
            viewport[0] += shift;
            viewport[2] += shift;
        }
    }

    /**
     * Draws one frame of the scene. The order of the calls below is the stacking order, so moving
     * a call changes what covers what.
     */
    private void drawTimeBar(Graphics g) {

        // Saves the clip so that popClip at the end restores it, whatever the layers change.
        GfxUtil.pushClip(g);
        // The viewport is clamped before its edges become the draw offsets, so the background and
        // the culling agree.
        updateCamera();

        int offsetX = toScreen(viewport[0]);
        int offsetY = toScreen(viewport[1]);

        // The background is drawn with its own offset before the translate; everything after the
        // translate is drawn in track pixel coordinates.
        background.setOffset(offsetX, offsetY);
        background.paint(g);

        g.translate(-offsetX, -offsetY);

        // Example: a 240-pixel clip gives a 60-pixel margin, so sprites anchored up to 60 pixels
        // outside the view are still drawn and can reach into it.
        int margin = g.getClipWidth() >> 2;
        cullLeft = toScreen(viewport[0]) - margin;
        cullRight = toScreen(viewport[2]) + margin;

        painter.setGraphics(g);

        // The back layer goes first, so the cars and the front layer cover it.
        paintLayer(g, backLayer, xRange, null, 20);

        // Points are drawn only while their pointArmed bit is set, so collected points disappear.
        paintLayer(g, pointLayer, null, pointArmed, 3);

        paintSigns(g, signLayer, signShown);

        // Cars are drawn between the back and front layers, so the front layer can hide parts of
        // them.
        drawCars(g, cars);

        paintLayer(g, frontLayer, yRange, null, 20);

        // Draws the rotated marker from player state; the spark, trail and speed lines follow.
        resetEffects();

        drawPositionBadge(g);

        // The overlay goes through painter instead of straight to the Graphics, and it is the last
        // layer before painter is flushed.
        paintAnimated(g, overlayLayer, zRange, painter);

        painter.flushClip();
        painter.release();

        // Undoes the translate above, before GfxUtil.popClip, so the Graphics ends up in the state
        // that save captured.
        g.translate(offsetX, offsetY);
        GfxUtil.popClip(g);
    }

    /**
     * Draws the sign sprites with a shared vertical bob. The loop stops at the first shown row to
     * the right of the view, so sign rows must be ordered by x.
     */
    private void paintSigns(Graphics g, int layerIndex, int[] flags) {
        if (layerIndex < 0) {
            return;
        }

        // The phase advances 100 units per tick and is wrapped to the range 0 to 1024. The wave
        // value is scaled by 6/1024 and lowered by 2 pixels, and every sign uses the same offset.
        int bob = (GfxUtil.wave(GfxUtil.wrap(tickCount * (100 << 10) >> 10, 0, 1 << 10)) * 6 >> 10) - 2;

        // Bit n of table 155, column 1 marks the racer modes in which an item counts. The sprite
        // is 99 when the current mode's bit is set, and 100 otherwise.
        int modeMask = 1 << getGameMode();

        // A fixed 16-pixel margin, separate from cullLeft and cullRight.
        int left = toScreen(viewport[0]) - 16;
        int right = toScreen(viewport[2]) + 16;

        // Pooled point. Each Point.obtain in this class is released before its method returns.
        Point pos = Point.obtain();
        int count = SpriteData.count(layerIndex);

        for (int i = 0; i < count; i++) {

            if (flags == null || SpriteData.isSet(flags, i)) {

                // Reads columns 1 and 2 of the sign row as the sign's pixel x and y.
                pos.load(layerIndex, i, 1);

                // Hidden rows are skipped before this test, so they cannot stop the loop.
                if (pos.x > right) {
                    break;
                }

                if (pos.x >= left) {

                    pos.y -= bob;

                    // Column 3 of a sign row is the item id, and it indexes table 155.
                    int modeBits = SpriteData.tableValue(155, SpriteData.tableValue(layerIndex, i, 3), 1) & modeMask;
                    int sprite = modeBits != 0 ? 99 : 100;

                    GfxUtil.drawSprite(g, sprite, pos.x, pos.y, 3);
                }
            }
        }
        Point.release(pos);
    }

    /**
     * When turnedFlag is set, draws painter sprite 0 at the player car's screen position, rotated
     * by the vector read from player state at index 11. A zero-length vector draws nothing.
     */
    private void resetEffects() {

        if (turnedFlag) {

            ScoreTracker racer = getPlayer();
            Car car = cars[racer.carIndex];
            int[] stats = racer.state;

            Point from = Point.obtain();
            Point vector = Point.obtain();

            car.getScreenPos(from);
            vector.read(stats, 11);

            if (vector.length() > 0) {
                painter.drawSpriteRotated(0, vector, from);
            }

            Point.release(vector);
            Point.release(from);
        }
    }

    /**
     * Paints every car, props included, in slot order, so later slots are drawn over earlier ones.
     */
    private void drawCars(Graphics g, Car[] list) {
        int n = list.length;
        for (int i = 0; i < n; i++) {
            list[i].paint(g, painter);
        }
    }

    /**
     * Draws up to three overlays: the spark animation; a trail of frames from set 5 while blinkOn
     * is set; and flashing speed lines while highSpeed is set in game modes 1 and 2.
     */
    private void drawPositionBadge(Graphics g) {
        if (sparkTimer >= 0) {
            // The frame is the number of ticks since the spark started. Once it reaches the frame
            // count of set 4, the timer goes back to -1 and the spark stops.
            int frame = tickCount - sparkTimer;
            frame /= 1;

            if (frame < GfxUtil.frameCount(4)) {
                GfxUtil.drawFrame(g, 4,
                        sparkPoint.x, sparkPoint.y, frame);
            } else {
                sparkTimer = -1;
            }
        }

        int mode = getGameMode();
        if (blinkOn) {

            Point origin = Point.obtain();
            Point step = Point.obtain();

            // Game mode 2 uses key 5; every other mode, mode 4 included, uses key 0.
            int key = 0;
            switch (getGameMode()) {
                case 2:
                    key = 5;
                    break;

                case 4:
                    key = 0;
                    break;

                default:
                    break;
            }

            applyForce(key, origin);

            getTarget(step);
            int frames = GfxUtil.frameCount(5);
            // spacing is the negated product of the frame spacing and frame count of set 5. A
            // quarter of it scales the unit direction into the gap between trail frames.
            int spacing = -GfxUtil.frameSpacing(5) * GfxUtil.frameCount(5);

            step.x *= spacing >> 2;
            step.y *= spacing >> 2;

            // Halving here and shifting by 10 at draw time amounts to a shift by 11 in total.
            halfPoint(origin);

            // The origin moves one step here and one more before the first frame is drawn, so the
            // first trail frame is two steps from the origin.
            origin.add(step);

            for (int i = 0; i < frames; i++) {
                origin.add(step);

                GfxUtil.drawFrame(g, 5, origin.x >> 10, origin.y >> 10, i);
            }

            Point.release(step);
            Point.release(origin);

            // Cleared after drawing, so the trail shows for one frame each time blinkOn is set.
            blinkOn = false;
        }

        if (mode == 1
                || mode == 2) {

            boolean show = highSpeed;

            if (show) {

                // True when the low bit of frameParity is 0, so the lines flash on alternate
                // values.
                show = ((frameParity() & 3) & 1) == 0;

                if (show) {
                    g.setColor(0xfff00000);

                    Point start = Point.obtain();
                    Point end = Point.obtain();
                    Point center = Point.obtain();
                    Point front = Point.obtain();

                    getTarget(front);
                    actorPosition(center);
                    // center becomes the actor position in pixels, which anchors the rotated
                    // lines.
                    toTileSpace(center);

                    // Four lines of three bytes each: start x, end x and a shared y, in the car's
                    // own frame. They are turned by the car's direction before drawing.
                    byte[] lines = SpriteData.bytes(23);

                    int offset = 0;

                    for (int i = 0; i < 4; i++) {
                        start.x = lines[0 + offset];
                        end.x = lines[1 + offset];
                        start.y = end.y = lines[2 + offset];

                        front.rotate(start);
                        front.rotate(end);

                        // halfPoint scales the rotated ends down before the pixel centre is added.
                        halfPoint(start);
                        halfPoint(end);

                        start.add(center);
                        end.add(center);

                        g.drawLine(start.x, start.y, end.x, end.y);
                        offset += 3;
                    }

                    Point.release(front);
                    Point.release(center);
                    Point.release(end);
                    Point.release(start);
                }
            }
        }
    }

    /**
     * Calls step on every car, props included; a null list does nothing.
     */
    private static void releaseCars(Car[] list) {
        if (list != null) {
            int n = list.length;
            for (int i = 0; i < n; i++) {
                list[i].step();
            }
        }
    }

    /**
     * Draws the rows of a short layer (sprite, x, y per row) whose x lies in the cull window, and
     * keeps that window in range for the next frame. Rows must be ordered by x for the two scans
     * to find the window.
     */
    private void paintLayer(Graphics g, int layerIndex, Point range, int[] flags, int anchor) {

        if (layerIndex < 0) {
            return;
        }

        int n = SpriteData.count(layerIndex);
        short[] data = SpriteData.shorts(layerIndex);
        int left = cullLeft;
        int right = cullRight;

        int first = 0;
        if (range != null) {
            // The stored start is only a hint for the forward scan; the backward scan below finds
            // any rows to the left of it again.
            first = range.x;
        }

        if (first < 0) {
            first = 0;
        }

        int end = first;
        int endOffset = first * 3;

        // Forward scan: end stops at the first row at or past the right cull edge. Example: x
        // values 0, 100, 200 and 300, a cull window of 120 to 250 and a hint of 0 give end 3.
        while (end < n && data[1 + endOffset] < right) {
            end++;
            endOffset += 3;
        }

        int start = end;
        // When every row was passed, start steps back to the last row so the backward scan reads
        // inside the array.
        if (end >= n) {
            start--;
        }

        int offset = start * 3;
        // Backward scan: start stops at the first row at or left of the left edge, and that row is
        // drawn too. Continuing the example, start goes 3, 2, 1 and stops at x 100, so rows 1 and
        // 2 are drawn.
        while (start > 0 && data[1 + offset] > left) {
            start--;
            offset -= 3;
        }

        for (int i = start; i < end; i++) {

            if (flags == null || SpriteData.isSet(flags, i)) {
                short x = data[1 + offset];
                short y = data[2 + offset];

                GfxUtil.drawSprite(g, data[0 + offset], x, y, anchor);
            }
            // The offset moves for every row, drawn or not, so it stays aligned with i.
            offset += 3;
        }

        // Stored as the hint for the next frame, so the window follows the camera without
        // rescanning from row 0.
        if (range != null) {
            range.x = start;
            range.y = end;
        }
    }

    /**
     * Uses the same window search as paintLayer, but each row's first column picks an animation in
     * table 118, and tickCount chooses the current frame.
     */
    private void paintAnimated(Graphics g, int layerIndex, Point range, SpriteLayer spriteLayer) {
        if (layerIndex < 0) {
            return;
        }

        Point p = Point.obtain();

        int n = SpriteData.count(layerIndex);
        short[] data = SpriteData.shorts(layerIndex);

        int left = cullLeft;
        int right = cullRight;

        int first = 0;
        if (range != null) {
            first = range.x;
        }

        if (first < 0) {
            first = 0;
        }

        int end = first;
        int endOffset = first * 3;

        while (end < n && data[1 + endOffset] < right) {
            end++;
            endOffset += 3;
        }

        int start = end;
        if (end >= n) {
            start--;
        }

        int offset = start * 3;
        while (start > 0 && data[1 + offset] > left) {
            start--;
            offset -= 3;
        }

        // each animation entry: first frame, unused, frame count, ticks per frame
        byte[] anims = SpriteData.bytes(118);

        for (int i = start; i < end; i++) {

            p.x = data[1 + offset];
            p.y = data[2 + offset];

            // Each animation entry is four bytes, so the animation id times 4 is its offset.
            int animOffset = data[0 + offset] * 4;

            byte firstFrame = anims[0 + animOffset];
            byte base = anims[1 + animOffset];
            byte frameCount = anims[2 + animOffset];
            byte ticksPerFrame = anims[3 + animOffset];

            int frame;
            // The frame is firstFrame plus tickCount divided by ticksPerFrame, modulo frameCount,
            // so both of those must be nonzero. A frame at or past base plus frameCount steps back
            // by frameCount. Example: first 10, base 10, count 4, 3 ticks per frame and tickCount
            // 14 give 14/3 = 4 and 4 % 4 = 0, so frame 10, which is below 14 and is kept.
            if ((frame = firstFrame + tickCount / ticksPerFrame % frameCount) >= base + frameCount) {
                frame -= frameCount;
            }

            // Without a sprite layer, the frame is drawn straight to the Graphics.
            if (spriteLayer == null) {
                GfxUtil.drawSprite(g, frame, p.x, p.y, 20);
            } else {
                spriteLayer.drawSprite(frame, p);
            }
            offset += 3;
        }

        if (range != null) {
            range.x = start;
            range.y = end;
        }

        Point.release(p);
    }

    /**
     * Draws the menu backdrop for the given level. It reloads the track when the level changes or
     * the menu flag asks for it, moves the view back and forth along the track, and lets the
     * camera height follow the surfaces.
     */
    public final void paintBackdrop(Graphics g, int level) {

        boolean reloaded = false;

        if (levelIndex != level ||
                menuOpen) {

            loadTrack(level);
            reloaded = true;
        }

        // Both bounds are checked after the move, so scrollY can pass a bound by up to one step
        // before it turns back.
        scrollY += scrollStep;
        // Reverses the scroll direction at either end. The low end is scrollMin (the first
        // car's start x, or minX). The high end is scrollLimit minus one screen width in fixed
        // point, so the view bounces between them.
        if (scrollY < scrollMin) {
            scrollStep *= -1;
        }

        if (scrollY > scrollLimit - (GfxUtil.screenWidth() << 10)) {
            scrollStep *= -1;
        }

        // A height of 0 from either surface counts as no height here.
        int viewY0 = surfaces[0].surfaceY(scrollY);
        int viewY1 = surfaces[1].surfaceY(scrollY);

        int targetY = cameraY2;
        // Two heights give their mean, one gives itself, and none keeps the last cameraY2.
        // Example: 4000 and 6000 give 5000.
        if (viewY0 != 0 && viewY1 != 0) {
            targetY = viewY0 + viewY1 >> 1;

        } else if (viewY0 != 0) {
            targetY = viewY0;
        } else if (viewY1 != 0) {
            targetY = viewY1;
        }

        // Moves halfway toward the target each frame. Example: 1000 heading for 3000 becomes 2000,
        // then 2500.
        cameraY2 = (targetY + cameraY2) / 2;

        // After a reload the camera jumps straight to the start, so it does not glide across from
        // the old track.
        if (reloaded) {
            setCameraTarget(scrollY, cameraY2);
        }

        // The target is limited, the camera moves toward it, and then the frame is drawn.
        setCameraTargetFixed(scrollY, cameraY2);
        updateCameraView2();
        drawTimeBar(g);
    }

    public final ScoreTracker getPlayer() {
        return super.player;
    }

    /**
     * Creates the background on first use and recomputes viewHeight, so it must run before
     * loadTrack and again after the screen size changes.
     */
    public final void resetEffectList() {
        updateCameraView();
    }

    /**
     * Copies each car's position into the node with the same index.
     */
    public final void updateTrackLights() {
        Point[] nodes = this.nodePositions;
        Car[] list = this.cars;
        int n = nodes.length;
        for (int i = 0; i < n; i++) {
            nodes[i].set(list[i].pos);
        }
    }

    /**
     * Runs the player's per-tick rules. Player state and effect slots are refreshed, and every car
     * steps, before positions are copied, so the layer checks below see this tick's positions.
     */
    public final void updateRacers() {
        updateTargetNode(super.player);
        super.player.flush();
        GameScene.clearEffectSlots(getPlayer().state);

        releaseCars(cars);

        // Copies each car position into nodePositions. The nodes array must not be longer than cars.
        updateTrackLights();

        ScoreTracker racer = getPlayer();
        if (pointLayer >= 0) {
            // Points and signs share TOUCH_REACH, while goals and items are tested as rectangles.
            touchPoints(racer, pointLayer, TOUCH_REACH, pointArmed);
        }

        if (signLayer >= 0) {
            touchSigns(racer, signLayer, TOUCH_REACH, signShown);
        }

        if (goalRectLayer >= 0) {
            touchGoals(racer, goalRectLayer, goalArmed);
        }

        if (itemLayer >= 0) {
            // An item rectangle fires event 0 when the car enters it and event 1 when the car
            // leaves it.
            updateCollisionSteer(racer, itemLayer, itemSteps, 0, 1);
        }
    }

    /**
     * Carries out one collision action and returns true when the object is used up, so the caller
     * clears its flag. Actions 3 and 4 hit the racer's car with recoil and award events 6 and 5.
     * Action 5 stops the car, and action 6 collects a sign. Any other action goes to handleKey.
     */
    private boolean handleCarCollision(ScoreTracker racer, int action, int layerIndex, int type, int index, Point hitPos) {
        switch (action) {
            case 3:
                // Racer mode 5 is immune to actions 3 and 4 and leaves the object in place; racer
                // modes 3 and 4 eject the racer first.
                if (racer.mode != 5) {
                    if (racer.mode == 3 || racer.mode == 4) {
                        eject(racer, 0, 0);
                    }
                    // Action 3 pushes with force 12000 and kind 1; action 4 below uses force 16000
                    // and kind 2.
                    applyRecoil(racer.carIndex, hitPos, 12000, 1);
                    SaveData.processCommand(45, 5);
                    getPlayer().award(6, false);
                    return true;
                }
                return false;
            case 4:
                if (racer.mode != 5) {
                    if (racer.mode == 3 || racer.mode == 4) {
                        eject(racer, 0, 0);
                    }
                    applyRecoil(racer.carIndex, hitPos, 16000, 2);
                    SaveData.processCommand(45, 5);
                    getPlayer().award(5, false);
                    return true;
                }
                return false;
            case 5:
                // Returns false, so the object keeps its flag and acts again on every tick of
                // contact.
                releaseHold(racer.carIndex);
                return false;
            case 6: {
                int item = type;
                // Reads columns 4 and 5 of the sign row; here index is a row of signLayer, even
                // though layerIndex is passed too.
                boolean alwaysShown = SpriteData.tableValue(signLayer, index, 4) == 1;
                int reward = SpriteData.tableValue(signLayer, index, 5);
                int modeBits = SpriteData.tableValue(155, item, 1);
                // A sign can be collected only in the racer modes marked in its table 155
                // bits.
                if ((1 << getGameMode() & modeBits) != 0) {
                    showUnlock(index, item, reward, alwaysShown);
                    return true;
                }
                return false;
            }
            default:
                return super.handleKey(racer, action);
        }
    }

    public final void applyRecoil(int carIndex, Point hitPos, int force, int kind) {
        super.applyRecoil(carIndex, hitPos, force, kind);
    }

    /**
     * Tests the player's car against every armed point. The squared pixel distance from the car
     * centre is compared with the car radius in pixels plus 5 plus range. Example: a 10-pixel
     * radius with the 162 passed by updateRacers gives 177, which is a hit within about 13 pixels.
     */
    private void touchPoints(ScoreTracker racer, int layerIndex, int range, int[] flags) {
        int modeMask = 1 << racer.mode;
        Car car = cars[racer.carIndex];
        Point center = Point.obtain();
        car.getCenter(center);
        long centerX = center.x;
        long centerY = center.y;
        long radius = fromFixed(car.radius) + 5;
        Point.release(center);

        Point hitPos = Point.obtain();
        int n = SpriteData.count(layerIndex);
        int offset = 0;
        short[] data = SpriteData.shorts(layerIndex);
        for (int i = 0; i < n; i++) {
            if (SpriteData.isSet(flags, i)) {
                short x = data[1 + offset];
                short y = data[2 + offset];
                long dx = centerX - x;
                long dy = centerY - y;
                long distance;
                if ((distance = dx * dx + dy * dy) >= 0L && distance < radius + range) {
                    // Records the last point entry touched, even when the hit is not
                    // allowed.
                    getPlayer().state[7] = i;
                    int action = 0;
                    boolean allowed = true;
                    short type = data[0 + offset];
                    int row;
                    // Table 152 is keyed by point type in column 0. Column 1 picks the spark,
                    // column 2 the action and column 3 the racer-mode mask. A type without a row
                    // is allowed and runs action 0.
                    if ((row = SpriteData.findRow(152, 0, type)) >= 0) {
                        allowed = (SpriteData.tableValue(152, row, 3) & modeMask) != 0;
                        action = SpriteData.tableValue(152, row, 2);
                    }
                    if (allowed) {
                        hitPos.set(x, y);
                        toFixedPoint(hitPos);
                        if (handleCarCollision(racer, action, layerIndex, type, i, hitPos)) {
                            // The point is disarmed only when the action reports it used up.
                            SpriteData.setFlag(flags, i, false);
                            if (SpriteData.tableValue(152, row, 1) >= 0) {
                                // Halving the fixed-point hit and shifting by 10 returns the
                                // pixel: an x of 100 becomes 204800, then 102400, then 100.
                                halfPoint(hitPos);
                                sparkPoint.set(hitPos.x >> 10, hitPos.y >> 10);
                                sparkTimer = tickCount;
                            }
                        }
                    }
                }
            }
            offset += 3;
        }
        Point.release(hitPos);
    }

    /**
     * Tests the player's car against every shown sign, with the same threshold as touchPoints but
     * with the 5 added at the comparison. A sign counts only when its item's bits in table 155
     * include the racer's mode; handleCarCollision then also tests the game mode.
     */
    private void touchSigns(ScoreTracker racer, int layerIndex, int range, int[] flags) {
        if (layerIndex >= 0) {
            int modeMask = 1 << racer.mode;
            Car car = cars[racer.carIndex];
            Point center = Point.obtain();
            car.getCenter(center);
            long centerX = center.x;
            long centerY = center.y;
            long radius = fromFixed(car.radius);
            Point.release(center);

            Point hitPos = Point.obtain();
            int n = SpriteData.count(layerIndex);
            int offset = 0;
            // Sign layers are read as ints, while point layers are read as shorts.
            int[] data = SpriteData.ints(layerIndex);
            for (int i = 0; i < n; i++) {
                if (SpriteData.isSet(flags, i)) {
                    int x = data[1 + offset];
                    int y = data[2 + offset];
                    long dx = centerX - x;
                    long dy = centerY - y;
                    long distance;
                    if ((distance = dx * dx + dy * dy) >= 0L && distance < radius + range + 5L) {
                        int item = SpriteData.tableValue(layerIndex, i, 3);
                        int modeBits = SpriteData.tableValue(155, item, 1);
                        if ((modeBits & modeMask) != 0) {
                            hitPos.set(x, y);
                            toFixedPoint(hitPos);
                            if (handleCarCollision(racer, 6, layerIndex, item, i, hitPos)) {
                                SpriteData.setFlag(flags, i, false);
                            }
                        }
                    }
                }
                // Sign rows in this int layer have a stride of 6, unlike the stride of 3 for
                // the short layers.
                offset += 6;
            }
            Point.release(hitPos);
        }
    }

    /**
     * Tracks whether the player's car centre is inside each rectangle of the layer, and fires an
     * event only on a change. Each row is id, left, top, right, bottom, with inclusive edges. An
     * event of -1 turns that direction off.
     */
    private void updateCollisionSteer(ScoreTracker racer, int layerIndex, int[] flags, int enterEvent, int leaveEvent) {
        Point center = Point.obtain();
        cars[racer.carIndex].getCenter(center);
        int x = center.x;
        int y = center.y;
        int n = SpriteData.count(layerIndex);
        int offset = 0;
        int[] data = SpriteData.ints(layerIndex);
        for (int i = 0; i < n; i++) {
            boolean inside = x >= data[1 + offset] && x <= data[3 + offset]
                    && y >= data[2 + offset] && y <= data[4 + offset];
            boolean flagged = SpriteData.isSet(flags, i);
            // Work is needed only when position and flag disagree, so a car that stays inside or
            // stays outside fires nothing.
            if (inside ^ flagged) {
                int id = data[0 + offset];
                if (inside && enterEvent > -1 && !flagged) {
                    onEvent(enterEvent, 0, id);
                    SpriteData.setFlag(flags, i, true);
                } else if (flagged && leaveEvent > -1) {
                    onEvent(leaveEvent, 0, id);
                    SpriteData.setFlag(flags, i, false);
                }
            }
            offset += 5;
        }
        Point.release(center);
    }

    /**
     * Tests the player's car centre against the armed goal rectangles. offset starts at -5 so that
     * the step at the top of the loop makes it 0 for row 0.
     */
    private void touchGoals(ScoreTracker racer, int layerIndex, int[] flags) {
        Point center = Point.obtain();
        cars[racer.carIndex].getCenter(center);
        int x = center.x;
        int y = center.y;
        int n = SpriteData.count(layerIndex);
        int offset = -5;
        int[] data = SpriteData.ints(layerIndex);
        for (int i = 0; i < n; i++) {
            offset += 5;
            if (SpriteData.isSet(flags, i)) {
                int left = data[1 + offset];
                // The first armed rectangle that starts to the right of the car ends the scan, so
                // rows must be ordered by left edge. Disarmed rows do not stop the scan.
                if (x < left) {
                    break;
                }
                int right = data[3 + offset];
                if (x <= right && x >= left && x <= right && y >= data[2 + offset] && y <= data[4 + offset]) {
                    // Stores the index of the rectangle the car is inside. handlePlayerInput reads it
                    // as the current goal candidate.
                    getPlayer().state[6] = i;
                    // The action comes from column 1 of table 153, keyed by the rectangle's id;
                    // the car centre is passed as the hit position.
                    if (handleCarCollision(racer, SpriteData.tableValue(153, data[0 + offset], 1), layerIndex, -1, -1, center)) {
                        SpriteData.setFlag(flags, i, false);
                    }
                }
            }
        }
        Point.release(center);
    }

    public final void advanceRacers(int tick) {
        Car.setPaintBlend(tick);
    }

    /**
     * Counts down two per-car byte timers each tick. A positive state[8] fades the car by 64 per
     * tick and stops it at 0. A positive state[7] makes a visible car unselectable when it reaches
     * 0. As signed bytes, values above 127 read negative and are never counted down.
     */
    public final void tickRacers() {
        Car[] list;
        if ((list = this.cars) != null) {
            int n = list.length;
            for (int i = 0; i < n; i++) {
                Car car = list[i];
                byte[] state = car.state;
                int fade;
                if ((fade = state[8]) > 0) {
                    car.fade(64);
                    if (--fade == 0) {
                        car.setRunning(false);
                    }
                    state[8] = (byte) fade;
                }
                int timer;
                if ((timer = state[7]) > 0) {
                    if (--timer == 0 && car.visible) {
                        car.selectable = false;
                    }
                    state[7] = (byte) timer;
                }
            }
        }
    }

    /**
     * Creates the background once, makes sure the layout offsets exist and sizes the background
     * viewport. Example: a 320-pixel screen with a 40-pixel bar gives a viewHeight of 280.
     */
    private void updateCameraView() {

        boolean hasBackground = background != null;
        if (!hasBackground) {
            background = new TileMap();
        }

        if (layoutOffsets == null) {
            layout();
        }

        // The view height excludes the bottom bar, whose height is entry 34 of layoutOffsets.
        int barHeight = layoutOffsets[34];
        int screenHeight = GfxUtil.screenHeight();
        viewHeight = screenHeight - barHeight;

        int screenWidth = GfxUtil.screenWidth();
        background.setViewport(0, 0, screenWidth, viewHeight);
    }

    /**
     * Resets all per-level state and builds the level from its row in table 295. It needs initGame
     * and resetEffectList to have run first.
     */
    public final void loadTrack(int level) {
        super.levelIndex = level;
        super.menuOpen = false;
        super.blinkOn = false;
        super.highSpeed = false;
        // A new track starts with no goal pending.
        pendingGoal = -1;
        goalSide = 1;

        // Wide ranges with a negative start make the first paint of each layer scan from row 0.
        xRange.set(-32768, 32767);
        yRange.set(-32768, 32767);
        zRange.set(-32768, 32767);

        // Each load gets a fresh tracker; loadCars below sets its mode from the first unlocked
        // car.
        super.player = new ScoreTracker(this);

        background.reset();

        // Columns of table 295: 1 track info, 2 cars, 3 points, 4 signs, 5 goals, 6 items, 7
        // bounds, 8 finish, 9 props. A negative value means none.
        int trackInfo = SpriteData.tableValue(295, level, 1);
        int pointList = SpriteData.tableValue(295, level, 3);
        int signList = SpriteData.tableValue(295, level, 4);
        int itemList = SpriteData.tableValue(295, level, 6);
        int goalRectList = SpriteData.tableValue(295, level, 5);
        int propList = SpriteData.tableValue(295, level, 9);
        int boundsList = SpriteData.tableValue(295, level, 7);
        int carList = SpriteData.tableValue(295, level, 2);
        int finishList = SpriteData.tableValue(295, level, 8);

        int surface0 = SpriteData.tableValue(294, trackInfo, 1);
        int surface1 = SpriteData.tableValue(294, trackInfo, 2);

        backLayer = SpriteData.tableValue(294, trackInfo, 3);
        frontLayer = SpriteData.tableValue(294, trackInfo, 4);
        curbLayer = SpriteData.tableValue(294, trackInfo, 5);
        overlayLayer = SpriteData.tableValue(294, trackInfo, 6);

        goalRectLayer = goalRectList;
        pointLayer = pointList;
        signLayer = signList;
        itemLayer = itemList;
        finishLayer = finishList;

        // Every per-layer flag array is null when its layer is missing. goalArmed marks goals as
        // armed; goalPassed records goals already passed.
        goalArmed = goalRectList >= 0 ?
                SpriteData.newFlags(SpriteData.count(goalRectList), true) :
                null;
        goalPassed = goalRectList >= 0 ?
                SpriteData.newFlags(SpriteData.count(goalRectList), false) :
                null;

        pointArmed = pointList >= 0 ?
                SpriteData.newFlags(SpriteData.count(pointList), true) :
                null;

        signShown = signList >= 0 ?
                SpriteData.newFlags(SpriteData.count(signList), true) :
                null;

        itemSteps = itemList >= 0 ?
                SpriteData.newFlags(SpriteData.count(itemList), false) :
                null;

        // Applies the same saved-flag rule that updateTrackView applies later.
        if (signList >= 0) {
            int n = SpriteData.count(signList);
            for (int i = 0; i < n; i++) {

                int item = SpriteData.tableValue(signList, i, 3);
                boolean alwaysShown = SpriteData.tableValue(signList, i, 4) == 1;

                // A sign whose item flag 50 is already saved stays hidden, unless column 4
                // marks it as always shown.
                boolean shown = !SaveData.isBitSet(50, item) || alwaysShown;
                SpriteData.setFlag(signShown, i, shown);
            }
        }

        // The two surfaces are set up alike except for the final flag.
        surfaces[0].init(surface0, 32,
                findItemIndexA(32), 89,
                0, 1, false, true);

        surfaces[1].init(surface1, 32,
                findItemIndexA(32), 89,
                0, 1, false, false);

        // Example: a value of 400 with a count of 20 for set 35 gives 400 - 160 = 240, and 240 / 8
        // = 30 is passed to the sky sprite.
        int skyInfo = SpriteData.tableValue(294, trackInfo, 0);
        int skyOffset = SpriteData.tableValue(skyInfo, 0, 1)
                - (SpriteData.count(35) << 3);

        // Layer 0 is the sky sprite; layers 1 and 2 draw the tiles of the two surfaces.
        background.setTileSet(0, 32, -1);
        background.setSprite(0, 35, 0, skyOffset / 8, 102);

        background.setTileSet(1, 32, 33);
        background.setLayer(1, surface0, 0, 32);

        background.setTileSet(2, 32, 33);
        background.setLayer(2, surface1, 0, 32);

        background.buildRowMarks();

        cars = null;
        carCount = 0;

        // The car array holds the unlocked cars, one spare, and every prop with a model. loadProps
        // fills slots starting at carCount, right after the spare. With no car list there is no
        // spare and carCount stays 0, so the props start at slot 0.
        int total = 0
                + (carList >= 0 ? countUnlocked(carList) + 1 : 0)
                + (propList >= 0 ? countProps(propList) : 0);

        cars = new Car[total];
        // racerStates runs parallel to cars; createCar and loadProps store each car's state in its
        // slot.
        racerStates = new byte[total][];
        loadCars(getPlayer(), carList);
        loadProps(propList, 144);

        // One row of three ints per slot, passed by the car's group to surface collisions and
        // obstacles.
        racerSlots = new int[total][3];

        // pathBuf must hold two ints per solid node of any car, so it is sized by the largest node
        // count. This loop needs loadCars and loadProps to have filled every slot.
        int maxNodes = 0;
        int i = 0;
        while (i < total) {

            int nodes = cars[i].nodeCount();

            if (nodes > maxNodes) {
                maxNodes = nodes;
            }
            i++;
        }
        pathBuf = new int[maxNodes * 2];

        visibleCount = 0;
        curbFlags = null;

        if (curbLayer >= 0) {

            int n = SpriteData.count(curbLayer);
            // curbFlags has one byte per curb rectangle, taken from table 156. A value of 1 marks
            // a round curb and uses the radial push in resolveCollisions.
            curbFlags = new byte[n];

            int j = 0;
            while (j < n) {

                int type = SpriteData.tableValue(curbLayer, j, 0);
                // Table 156 is keyed by curb type in column 0; a type without a row gets flag 0, a
                // box curb.
                int row = SpriteData.findRow(156, 0, type);

                byte flag = 0;
                if (row >= 0) {
                    flag = (byte) SpriteData.tableValue(156, row, 1);
                }
                curbFlags[j] = flag;

                j++;
            }
        }
        // The bounds are copied in pixels and then scaled, so all four entries end up in fixed
        // point.
        background.copyRect(trackBounds);
        scaleArrayToFixed(trackBounds);

        // Without a bounds list, the limits sit half a screen inside the track. Example: a left
        // bound of 0 on a 240-pixel screen gives 120 pixels, which is 245760 in fixed point.
        this.minX = boundsList >= 0 ?
                findItemIndexA(SpriteData.tableValue(boundsList, 0, 0)) :
                (trackBounds[0] +
                findItemIndexA(GfxUtil.screenWidth() >> 1));

        this.maxX = boundsList >= 0 ?
                findItemIndexA(SpriteData.tableValue(boundsList, 1, 0)) :
                (trackBounds[2] -
                findItemIndexA(GfxUtil.screenWidth() >> 1));

        if (this.minX > this.maxX) {
            int tmp = this.minX;
            this.minX = this.maxX;
            this.maxX = tmp;
        }

        // The first car's start x when there is a car list; otherwise minX.
        super.scrollMin = carList >= 0
                ? findItemIndexA(SpriteData.tableValue(carList, 0, 1))
                : this.minX;

        scrollLimit = this.maxX;
        this.scrollY = super.scrollMin;
        // 3744 per frame is about 1.8 pixels, at 2048 units per pixel.
        scrollStep = 3744;

        // Set after scaling, because shifting Integer.MIN_VALUE left by 11 would give 0.
        trackBounds[1] = Integer.MIN_VALUE;
    }

    /**
     * Adds one stopped prop for each row that has a model, starting at slot carCount. Each prop's
     * state[0] is -1, which selectCar checks so that it never respawns a prop.
     */
    private void loadProps(int listIndex, int type) {
        if (listIndex >= 0) {
            int n = SpriteData.count(listIndex);
            Point pos = Point.obtain();
            // slot is shared across rows and advances only for rows that create a prop, so the
            // props stay packed.
            for (int slot = carCount, j = 0; j < n; j++) {

                int model = SpriteData.tableValue(listIndex, j, 0);
                if (model >= 0) {
                    // Columns 1 and 2 of the row give the prop's pixel position.
                    pos.load(listIndex, j, 1);
                    toFixedPoint(pos);

                    Car prop = new Car(type, model);
                    racerStates[slot] = prop.allocState(9);
                    prop.state[0] = -1;
                    prop.setPosition(pos);
                    // Props are lifted onto surface 0 and then stopped.
                    settleOnSurface(prop, 0, 0);
                    prop.setRunning(false);
                    cars[slot++] = prop;
                }
            }
            Point.release(pos);
        }
    }

    /** The rows of a prop list that have a model; loadProps skips the others. */
    private static int countProps(int listIndex) {
        int count = 0;
        for (int j = 0; j < SpriteData.count(listIndex); j++) {
            if (SpriteData.tableValue(listIndex, j, 0) >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Places one car for each unlocked entry of the list, in list order, and then a spare after
     * them. Table 154 maps each entry to a model, and columns 1 and 2 give the start position in
     * pixels.
     */
    private void loadCars(ScoreTracker racer, int listIndex) {
        if (listIndex >= 0) {

            int n = SpriteData.count(listIndex);
            // carCount counts the unlocked cars plus one for the spare added below. It must match
            // the number of cars isModeUnlocked accepts in this loop.
            carCount = countUnlocked(listIndex) + 1;

            int slot = 0;
            for (int i = 0; i < n; i++) {

                int entry = SpriteData.tableValue(listIndex, i, 0);
                int model = SpriteData.tableValue(154, entry, 0);

                if (isModeUnlocked(model)) {

                    Car car = createCar(model, slot);
                    car.moveTo(findItemIndexA(SpriteData.tableValue(listIndex, i, 1)),
                            findItemIndexA(SpriteData.tableValue(listIndex, i, 2)));

                    // Only models with column 6 of table 150 set are lifted onto surface 0.
                    if (SpriteData.tableValue(150, model, 6) != 0) {
                        settleOnSurface(car, 0, 0);
                    }
                    cars[slot] = car;

                    // The first unlocked car sets the racer's mode and state.
                    if (slot == 0) {
                        racer.setMode(model, 0, newRacerState(model));
                    }
                    slot++;
                }
            }
            // playerIndex becomes the spare's slot, which resolveCollisions compares with a car's
            // group.
            super.playerIndex = slot;

            // The spare uses model 0 and cannot be selected.
            Car spare = createCar(0, slot);
            spare.selectable = false;
            cars[slot] = spare;
        }
    }

    /**
     * Builds a car from the body and wheel ids in columns 0 and 1 of table 150, and records its
     * model and slot in its state; the slot is later read back as the group.
     */
    private Car createCar(int model, int slot) {

        int body = SpriteData.tableValue(150, model, 0);
        int wheels = SpriteData.tableValue(150, model, 1);

        Car car = new Car(144, body, wheels);

        byte[] state = car.allocState(9);
        // Stored as bytes; groupOf reads the slot back unsigned, as 0 to 255.
        state[0] = (byte) model;
        state[1] = (byte) slot;
        racerStates[slot] = state;
        return car;
    }

    public final void setRacerState(int index, int surfaceIndex, int lift) {
        settleOnSurface(this.cars[index], surfaceIndex, lift);
    }

    /** Moves the car up so that its lowest node rests on the given surface. */
    private void settleOnSurface(Car car, int surfaceIndex, int lift) {

        int nodes = car.nodeCount();

        Point pos = Point.obtain();
        car.getPosition(pos);
        // The search for ground starts lift above the car's position.
        int groundY = surfaces[surfaceIndex].heightBelow(pos.x, pos.y - lift);
        Point.release(pos);

        // Integer.MIN_VALUE means no surface was found, and the car is left where it is.
        if (groundY != 0x80000000) {

            // Finds the node with the greatest y.
            int lowest = 0x80000000;

            Point node = Point.obtain();
            for (int i = 0; i < nodes; i++) {

                car.getNode(i, node);
                if (node.y > lowest) {
                    lowest = node.y;
                }
            }
            Point.release(node);

            // Moves the car only toward smaller y, and only when its extreme node is past groundY.
            // Example: a node at 5000 over ground at 4000 with lift 0 moves the car by -1000.
            if (lowest > groundY) {
                car.translate(0, -(lowest - groundY) - lift);
            }
        }
    }

    private Car getSelectedCar() {
        return cars[getPlayerIndex()];
    }

    /**
     * The slot byte written by createCar, read unsigned.
     */
    private static int groupOf(Car car) {
        return car.state[1] & 0xff;
    }

    /**
     * Selecting the current car sets race mode 0 for the player. Any other car respawns, unless it
     * is a prop, whose state[0] is -1.
     */
    public final void selectCar(Car car) {
        if (car == getSelectedCar()) {
            setRaceMode(getPlayer(), 0, false);
            return;
        }

        if (car.state[0] >= 0) {
            car.respawn();
        }
    }

    /** Collects the curb rectangles of the given layer that overlap the car's movement. */
    private void findNearbyCurbs(Car car, Point[] current, Point[] previous, int layerIndex) {

        if (layerIndex < 0) {
            return;
        }

        if ((car.flags & 1) != 0) {

            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;

            // The box covers both node arrays, so swapping the two arrays gives the same result.
            int n = previous.length;
            for (int i = 0; i < n; i++) {

                Point before = previous[i];
                Point now = current[i];

                int nowX = now.x;
                int nowY = now.y;
                int beforeX = before.x;
                int beforeY = before.y;

                if (nowX < left) {
                    left = nowX;
                }

                if (beforeX < left) {
                    left = beforeX;
                }

                if (nowY < top) {
                    top = nowY;
                }

                if (beforeY < top) {
                    top = beforeY;
                }

                if (nowX > right) {
                    right = nowX;
                }

                if (beforeX > right) {
                    right = beforeX;
                }

                if (nowY > bottom) {
                    bottom = nowY;
                }

                if (beforeY > bottom) {
                    bottom = beforeY;
                }
            }

            int[] rects = SpriteData.ints(layerIndex);
            int count = SpriteData.count(layerIndex);

            int found = 0;
            int[] visible = this.visibleCars;
            int offset = 0;
            int i = 0;
            while (i < count) {
                int rectLeft = rects[1 + offset];
                int rectRight = rects[3 + offset];
                // Curb rows are id, left, top, right, bottom, and touching edges count as an
                // overlap.
                if (right >= rectLeft && left <= rectRight) {
                    int rectTop = rects[2 + offset];
                    int rectBottom = rects[4 + offset];

                    if (bottom >= rectTop && top <= rectBottom) {
                        visible[found++] = i;
                    }
                }
                i++;
                offset += 5;
            }

            visibleCount = found;
        }
    }

    /**
     * Keeps one car's nodes inside the track after a move and reports crashes. Each node is
     * clamped to minX..maxX, pushed out of nearby curbs when its flags have bit 2, and collided
     * with both surfaces when they have bit 1. Negative penetration marks contact in car.state[2]
     * and can end in a crash.
     */
    public final void resolveCollisions(Car car, Point[] nodes, Point[] previous, int[] nodeFlags) {

        boolean solid = (car.flags & 1) != 0;

        Car owner = car.owner;
        // Non-solid cars, and cars whose owner is not solid, are skipped.
        if (!solid || (owner != null && (owner.flags & 1) == 0)) {
            return;
        }

        // Fills visibleCars once for the whole car, before the node loop.
        findNearbyCurbs(car, previous, nodes, curbLayer);

        boolean selected = car == getSelectedCar();
        int group = groupOf(car);

        int[] angles = racerSlots[group];

        int grounded = 0;
        int left = minX;
        int right = maxX;

        Point normal = Point.obtain();
        int n = nodes.length;
        // Cleared here and set to 1 below when any node touches something during this call.
        car.state[2] = 0;

        byte[] curbs = this.curbFlags;
        int[] rects = SpriteData.ints(curbLayer);
        int visible = visibleCount;
        int[] visibleList = this.visibleCars;

        for (int i = 0; i < n; i++) {

            int flags = nodeFlags[i];

            Point node = nodes[i];
            Point before = previous[i];

            int curbHit = 0;
            int groundHit = 0;
            int edgeHit = 0;

            // Example: a node 300 units left of minX gets an edgeHit of -300 and is moved onto
            // minX.
            if (node.x < left) {
                edgeHit = node.x - left;
                node.x = left;
            }

            if (node.x > right) {
                edgeHit = right - node.x;
                node.x = right;
            }

            if ((flags & 2) != 0) {
                if (visible > 0) {
                    // The node's swept box, from its previous position to its new one, is tested,
                    // so a fast node still meets a thin curb.
                    int spanLeft;
                    Point spanRightPoint;
                    if (node.x < before.x) {
                        spanLeft = node.x;
                        spanRightPoint = before;
                    } else {
                        spanLeft = before.x;
                        spanRightPoint = node;
                    }
                    int spanRight = spanRightPoint.x;

                    int spanTop;
                    Point spanBottomPoint;
                    if (node.y < before.y) {
                        spanTop = node.y;
                        spanBottomPoint = before;
                    } else {
                        spanTop = before.y;
                        spanBottomPoint = node;
                    }
                    int spanBottom = spanBottomPoint.y;

                    for (int j = 0; j < visible; j++) {

                        int rectIndex;
                        int offset = (rectIndex = visibleList[j]) * 5;

                        int rectLeft = rects[1 + offset];
                        int rectTop = rects[2 + offset];
                        int rectRight = rects[3 + offset];
                        int rectBottom = rects[4 + offset];

                        if (spanRight >= rectLeft
                                && spanLeft <= rectRight
                                && spanBottom >= rectTop
                                && spanTop <= rectBottom) {

                            // A round curb uses half its width as the radius. steerTowards
                            // replaces curbHit instead of adding to it, and the normal is zero.
                            if (curbs[rectIndex] == 1) {
                                // round curb: push out from the rectangle's center
                                int centerX = rectLeft + rectRight >> 1;
                                curbHit = GameScene.steerTowards(centerX, rectTop + rectBottom >> 1, node, rectRight - centerX);
                                normal.set(0, 0);

                            } else {
                                int toLeft = before.x - rectLeft;
                                int toRight = rectRight - before.x;
                                int toTop = before.y - rectTop;
                                int toBottom = rectBottom - before.y;

                                // The axis chosen is the one whose nearest edge is closest to the
                                // node's previous position; a tie goes to x. Example: 10 to the
                                // left edge and 30 to the top picks x and the left edge.
                                if ((toLeft < toRight ? toLeft : toRight) <= (toTop < toBottom ? toTop : toBottom)) {
                                    normal.set(1 << 10, 0);

                                    if (toLeft < toRight) {
                                        int depth;
                                        // A depth of 0 or below means the node reached or passed
                                        // the edge; it goes back onto the edge, and the depth is
                                        // added to curbHit. Example: an edge at 1000 and a node at
                                        // 1200 give -200.
                                        if ((depth = rectLeft - node.x) <= 0) {
                                            node.x = rectLeft;
                                            curbHit += depth;
                                        }
                                    } else {
                                        int depth;
                                        if ((depth = node.x - rectRight) <= 0) {
                                            node.x = rectRight;
                                            curbHit += depth;
                                        }
                                    }

                                } else {
                                    normal.set(0, 1 << 10);

                                    if (toTop < toBottom) {
                                        int depth;
                                        if ((depth = rectTop - node.y) < 0) {
                                            node.y = rectTop;
                                            curbHit += depth;
                                        }
                                    } else {
                                        int depth;
                                        if ((depth = node.y - rectBottom) < 0) {
                                            node.y = rectBottom;
                                            curbHit += depth;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (curbHit < 0) {
                    // The arithmetic shift floors, so -200 becomes -7; then the node is pushed
                    // along the stored normal.
                    curbHit >>= 5;
                    car.pushNode(i, normal);
                }
            }

            if ((flags & 1) != 0) {

                Point probe = this.tmpPoint;

                // Each surface works on a copy of the node, so with flag bit 32 the hits are
                // counted but the node does not move.
                for (int s = 0; s < 2; s++) {

                    probe.x = node.x;
                    probe.y = node.y;

                    groundHit += surfaces[s].collide(probe, before, null, 1 << 10, angles);

                    if ((flags & 32) == 0) {
                        node.x = probe.x;
                        node.y = probe.y;
                    }
                }

                if (groundHit < 0
                        && (flags & 32) == 0) {

                    normal.set(1 << 10, 0);
                    car.pushNode(i, normal);
                }
            }

            int sideHit;
            int totalHit;
            // sideHit adds curb and edge penetration, and totalHit adds the ground hit to it; only
            // a negative total counts as contact.
            if ((totalHit = (sideHit = curbHit + edgeHit) + groundHit) < 0) {
                car.state[2] = 1;

                // Nodes with bit 16 count toward the grounded total stored for the player.
                if ((flags & 16) != 0) {
                    grounded++;
                }

                Car target;
                if (selected) {

                    // For the selected car, only nodes with bit 8 can cause a crash.
                    if ((flags & 8) == 0) {
                        continue;
                    }

                    // A selected car whose group equals playerIndex uses the foot impact check
                    // instead of handleImpact.
                    if (group == super.playerIndex) {
                        if (checkFootImpact(car.getImpact())) {
                            onCrash(car, false);
                        }
                        continue;
                    }
                    target = car;

                } else {

                    // An unselected car matters only when its group equals playerIndex and it has
                    // an owner; the owner then takes the impact.
                    if (group != super.playerIndex ||
                            owner == null) {
                        continue;
                    }
                    target = owner;
                }
                handleImpact(target, sideHit, groundHit);
            }
        }

        if (selected) {
            // Player state 2 holds the grounded node count, which setBrakeForce reads.
            int[] stats = getPlayer().state;
            stats[2] = grounded;
        }

        Point.release(normal);
    }

    /**
     * Lets checkImpact decide from the impact kind, the model and which hits were negative. On a
     * crash, the ground flag becomes the bounce flag.
     */
    private void handleImpact(Car car, int sideHit, int groundHit) {

        int kind = car.getImpact();
        byte model = car.state[0];

        boolean side = sideHit < 0;
        boolean ground = groundHit < 0;

        if (checkImpact(kind, model, side, ground)) {
            onCrash(car, ground);
        }
    }

    /**
     * Adjusts the selected car's motion only in car mode 0, and always returns false. Drive mode 0
     * turns the pose around the rear wheel (node 3) and the front wheel (node 2) by torques from
     * player state 15 and 14, scaled by 204/1024; for example, 5000 gives 996. Other drive modes
     * turn the velocity by an angle taken from pos.x >> 5.
     */
    public final boolean applyDrive(Car car, int mode, Point pos, Point velocity) {

        if (car == getSelectedCar() &&
                car.mode == 0) {

            if (mode == 0) {
                int[] stats = getPlayer().state;

                int rearTorque = stats[15] * 204 >> 10;
                applyWheelTorque(car, pos, velocity, rearTorque, 1, 3);

                int frontTorque = stats[14] * 204 >> 10;
                applyWheelTorque(car, pos, velocity, frontTorque, -1, 2);
            } else {
                Point turn = Point.obtain();
                turn.fromAngle(pos.x >> 5);

                velocity.apply(turn);
                Point.release(turn);
            }
        }

        return false;
    }

    /**
     * Does nothing for a torque of 0 or below. Otherwise it rotates pos around the wheel node by
     * an angle of torque >> 5, negated and multiplied by sign, and turns velocity by the same
     * rotation. Example: 996 gives 31, so -31 for sign 1 and 31 for sign -1.
     */
    private void applyWheelTorque(Car car, Point pos, Point velocity, int torque, int sign, int wheel) {

        if (torque > 0) {

            Point turn = Point.obtain();

            int amount = torque;
            // At 2252 and above, odd ticks take 512 off, so a strong torque alternates between two
            // angles.
            if (torque >= 2252 &&
                    (tickCount & 1) != 0) {
                amount -= 1 << 9;
            }

            turn.fromAngle(-(amount >> 5) * sign);

            Point wheelPos = Point.obtain();
            car.getNode(wheel, wheelPos);

            pos.subtract(wheelPos);
            turn.rotate(pos);

            pos.add(wheelPos);
            velocity.apply(turn);

            Point.release(wheelPos);
            Point.release(turn);
        }
    }

    /**
     * Only solid cars are added as obstacles.
     */
    public final void updateShape(Car car) {

        if ((car.flags & 1) != 0) {
            pushShape(car);
        }
    }

    /** Registers the car's solid nodes as an obstacle on the front surface. */
    private void pushShape(Car car) {

        if ((car.flags & 1) == 0) {
            return;
        }

        // Contacts of nodes with flag bit 1 are packed as x,y pairs. size counts ints, so size >>
        // 1 is the number of points.
        int[] pathBufLocal = this.pathBuf;
        Point nodePos = Point.obtain();

        int nodes = car.nodeCount();
        int[] flags = car.nodeFlags;

        int size = 0;
        int i = 0;
        while (i < nodes) {
            if ((flags[i] & 1) != 0) {
                car.getNodeContact(i, nodePos);
                pathBufLocal[0 + size] = nodePos.x;
                pathBufLocal[1 + size] = nodePos.y;
                size += 2;
            }
            i++;
        }

        Point.release(nodePos);
        Surface front = surfaces[1];
        int group = groupOf(car);
        front.addObstacle(pathBufLocal, size >> 1, racerSlots[group]);
    }

    /**
     * Acts only on the selected car. Outside car mode 1 the racer is ejected; when bounce is set,
     * the push is half the car's velocity with y negated. In mode 1 the impact becomes damage.
     * Example: a velocity of (400, 200) gives a push of (200, -100).
     */
    private void onCrash(Car car, boolean bounce) {

        ScoreTracker racer = getPlayer();

        if (car == getSelectedCar()) {

            if (car.mode != 1) {
                int pushX = 0;
                int pushY = 0;

                if (bounce) {
                    Point velocity = Point.obtain();
                    car.getVelocity(velocity);

                    pushX = velocity.x * 50 / (99 + 1);
                    pushY = -(velocity.y * 50) / (99 + 1);

                    Point.release(velocity);
                }
                eject(racer, pushX, pushY);
            }

            if (car.mode == 1) {
                racer.setDamage(car.getImpact());
            }
            SaveData.processCommand(45, 1);
        }
    }

    /**
     * Stores the camera goal, with y capped at the fixed-point value of the background's maxBottom
     * in the column at x, minus half of viewHeight.
     */
    private void setCameraTargetFixed(int x, int y) {

        int alignY = background.maxBottom(toScreen(GfxUtil.atLeast(0, x))) - (viewHeight >> 1);
        int edge = findItemIndexA(alignY);
        if (y > edge) {
            y -= y - edge;
        }
        viewCenter.set(x, y);
    }

    private void setCameraTarget(int x, int y) {
        viewPos.set(x, y);
    }

    private void updateCameraView2() {
        // Moves viewPos toward viewCenter with a factor of 1 << 8, then rebuilds the viewport.
        viewPos.approach(viewCenter, 1 << 8);
        moveCamera();
    }

    /**
     * Builds a viewport one screen wide and viewHeight tall, centred on viewPos, all in fixed
     * point, and clamps it to the track bounds. Example: a centre x of 500 pixels on a 240-pixel
     * screen gives a left edge at 380 pixels.
     */
    private void moveCamera() {
        int x = viewPos.x;
        int y = viewPos.y;
        int height = viewHeight;
        int left = x - findItemIndexA(GfxUtil.screenWidth() >> 1);
        int top = y - findItemIndexA(height >> 1);
        SpriteData.setRect(viewport, left, top, findItemIndexA(GfxUtil.screenWidth()), findItemIndexA(height));

        SpriteData.clampRect(viewport, trackBounds);
    }

    /**
     * Aims the camera ahead of the selected car. With flag true the camera jumps there; otherwise
     * it glides.
     */
    private void stepCamera(boolean flag) {
        Car car = getSelectedCar();

        int offsetX = 0;
        int offsetY = 0;
        int offsetRow;
        // Column 5 of table 150 for the game mode picks a row of table 119 holding an extra x,y
        // offset; -1 means no offset.
        if ((offsetRow = SpriteData.tableValue(150, getGameMode(), 5)) != -1) {
            offsetX = SpriteData.tableValue(119, offsetRow, 0) << 10;
            offsetY = SpriteData.tableValue(119, offsetRow, 1) << 10;
        }

        Point target = Point.obtain();
        Point lead = Point.obtain();

        car.getPosition(target);
        car.getVelocity(lead);

        // look ahead in the direction of travel
        lead.x *= 9000;
        lead.x >>= 10;
        lead.y *= 5000;
        lead.y >>= 10;

        int x = GfxUtil.screenWidth() >> 1;
        // The look-ahead is clamped to 8 pixels inside each half of the view. Example: a 240-pixel
        // width allows at most 112 pixels either way.
        int limitX = x - 8;

        int limitY = (viewHeight >> 1) - 8;

        int leadX = toScreen(lead.x);
        int leadY = toScreen(lead.y);

        leadX = GfxUtil.clamp(leadX, -limitX, limitX);
        leadY = GfxUtil.clamp(leadY, -limitY, limitY);

        lead.x = findItemIndexA(leadX);
        lead.y = findItemIndexA(leadY);

        target.add(lead);
        target.offset(offsetX, offsetY);

        if (flag) {
            setCameraTarget(target.x, target.y);
            moveCamera();
        } else {
            setCameraTargetFixed(target.x, target.y);
            updateCameraView2();
        }

        Point.release(lead);
        Point.release(target);
    }

    /**
     * Snaps the camera and resets the selection.
     */
    public final void refreshCamera() {
        stepCamera(true);
        resetSelection();
    }

    public final void fillNode(int wheel, Point force) {
        Car car = getSelectedCar();
        car.applyForce(wheel, force);
    }

    /**
     * Chooses an aim for the selected car and writes it into end[11] and end[12]. When end[16]
     * names a car and the player is not stalled, the aim is the unit vector toward that car. If
     * the cross product of the car's direction and that vector is negative, the target is dropped
     * and end[16] becomes -1. Otherwise the car's direction is turned by -direction. Returns
     * end[16], or -1 when the target was dropped.
     */
    public final int findRacerSlot(int[] end, int direction) {
        int index;
        Point used;
        if ((index = end[16]) >= 0 && !isStalled()) {
            Car selected = getSelectedCar();
            Car other = cars[index];

            Point delta = Point.obtain();
            delta.setDifference(other.pos, selected.pos);
            delta.normalize();

            if (selected.direction.y * delta.x - selected.direction.x * delta.y < 0) {
                end[16] = -1;
                index = -1;
            } else {
                end[11] = delta.x;
                end[12] = delta.y;
            }
            used = delta;
        } else {
            Car selected = getSelectedCar();

            Point aim = Point.obtain();
            aim.fromAngle(-direction);
            aim.apply(selected.direction);

            end[11] = aim.x;
            end[12] = aim.y;
            used = aim;
        }

        Point.release(used);
        return index;
    }

    /**
     * Pushes the selected car on wheel node 3 for a positive amount and on node 2 otherwise. The
     * force is (x, direction y), normalised and scaled by amount.
     */
    public final void applySteerTorque(int amount, int x) {

        Car car = getSelectedCar();

        Point pos = Point.obtain();
        car.getPosition(pos);

        Point direction = car.direction;
        int dirY = direction.y;

        Point force = Point.obtain();
        force.set(x, dirY);
        force.normalize();

        force.scale(amount);

        int wheel = amount > 0 ? 3 : 2;
        car.applyForce(wheel, force);

        Point.release(force);
        Point.release(pos);
    }

    /**
     * Applies perpendicular forces for the forward and back inputs. A force with y > 0 on a
     * grounded car, with only one input set, is flipped and moved to the other wheel. grounded
     * comes from player state 2, which resolveCollisions writes.
     */
    public final void setBrakeForce(int forward, int back) {

        Car car = getSelectedCar();
        boolean grounded = getPlayer().state[2] > 0;

        Point force = Point.obtain();
        if (forward != 0) {

            force.set(car.direction);
            force.rotate90();
            force.scale(forward);
            force.scale(1 << 12);

            if (force.y > 0 && grounded && back == 0) {
                force.y *= -1;
                car.applyForce(3, force);
            } else {
                car.applyForce(2, force);
            }
        }

        if (back != 0) {

            force.set(car.direction);
            force.rotate90();

            force.scale(back);
            force.scale(1 << 12);

            if (force.y > 0 && grounded && forward == 0) {
                force.y *= -1;
                car.applyForce(2, force);
            } else {
                car.applyForce(3, force);
            }
        }

        Point.release(force);
    }

    /**
     * Unlocked cars plus the spare; props are not included.
     */
    public final int getRacerCount() {
        return carCount;
    }

    public final void getTarget(Point out) {
        out.set(getSelectedCar().direction);
    }

    public final void getPosition(Point out) {
        getSelectedCar().getPosition(out);
    }

    public final void getDirection(Point out) {
        getSelectedCar().getNextCenter(out);
    }

    public final void fillNodePosition(int index, int node, Point out) {
        cars[index].getNode(node, out);
    }

    public final void fillNodeDelta(int node, Point out) {
        getSelectedCar().getNodeOffset(node, out);
    }

    /**
     * In fixed point; touchPoints converts it with fromFixed.
     */
    public final int getRacerRadius(int index) {
        return cars[index].radius;
    }

    public final void getVelocity(Point out) {
        getSelectedCar().getVelocity(out);
    }

    public final void fillNodePoint(int node, Point out) {
        getSelectedCar().getPrevNode(node, out);
    }

    public final int getSpeed() {
        Car car = getSelectedCar();
        return car.getSpeed();
    }

    public final int getNodeState(int index) {
        return cars[index].mode;
    }

    public final void bindRacerNode(int index, int otherIndex, int value) {
        cars[index].linkTo(cars[otherIndex], value);
    }

    public final void attachRacer(int index, int otherIndex, int value) {
        cars[index].attachTo(cars[otherIndex], value);
    }

    public final boolean isNodeBusy(int index) {
        return cars[index].active;
    }

    public final boolean isSlotOpen(int index) {
        return cars[index].visible;
    }

    public final boolean hasRacerHold(int index) {
        return cars[index].isSolid();
    }

    public final boolean isNodeValid(int index) {
        return cars[index].selectable;
    }

    public final void setRacerSpawn(int index, int otherIndex,
            int shiftX, int shiftY, int minValue, int maxValue, int mode) {

        cars[index].constrain(cars[otherIndex], shiftX, shiftY, minValue, maxValue, mode);
    }

    /**
     * Sets up what outlives a level: the sprite painter, the curb index buffer, the spark state,
     * the Point and Car statics, and both surfaces. Must run before loadTrack.
     */
    public final void initGame() {

        painter = new SpriteLayer();
        painter.load(117);

        visibleCars = new int[8];

        sparkPoint = new Point();
        sparkTimer = -1;
        Point.init(12);
        Car.register(this);
        Car.setLimit(1500);

        surfaces = new Surface[2];
        int i = 0;
        while (i < 2) {
            surfaces[i] = new Surface(false);
            i++;
        }
    }

    public final void fillRacerPosition(int index, Point out) {
        out.set(cars[index].pos);
    }

    public final void setRacerTarget(int index, int first, int second) {
        cars[index].setJoinStrength(first, second);
    }

    public final void blendRacerSteer(int index, int first, int second, int third, int fourth) {
        cars[index].shareJoinStrength(first, second, third, fourth);
    }

    public final void setRacerOffset(int index, int x, int y, int scale) {
        cars[index].push(x * scale >> 10, y * scale >> 10);
    }

    public final void applyMove(Point target) {
        Car car = getSelectedCar();
        car.alignTo(target, car.direction, car.pos, car.direction);
    }

    public final void moveAlong(Point target, Point direction) {
        Car car = getSelectedCar();
        car.alignTo(target, direction, car.pos, car.direction);
    }

    public final void applyImpulse(Point out) {
        getSelectedCar().turnTo(out);
    }

    /**
     * Sets both the running state and visible, which isSlotOpen reads.
     */
    public final void setRacerVisible(int index, boolean running) {
        cars[index].setRunning(running);
        cars[index].visible = running;
    }

    public final void addCooldown(int index, int layer) {
        cars[index].cooldown = layer;
    }

    public final void releaseRacer(int index) {
        cars[index].respawn();
    }

    public final void setOccupied(int index, boolean marked) {
        cars[index].occupied = marked;
    }

    public final void setRacerSolid(int index, boolean selectable) {
        cars[index].selectable = selectable;
    }

    public final void releaseHold(int index) {
        cars[index].stop();
    }

    /** Converts a fixed-point coordinate (11 fractional bits) to pixels. */
    public final int toScreen(int value) {
        return value >> 11;
    }

    private void toTileSpace(Point p) {
        p.x = toScreen(p.x);
        p.y = toScreen(p.y);
    }

    private static final int halfOf(int value) {
        return value >> 1;
    }

    /**
     * Converts pixels to fixed point: 100 becomes 204800.
     */
    private static final int findItemIndexA(int value) {
        return value << 11;
    }

    private static final void toFixedPoint(Point p) {
        p.x = findItemIndexA(p.x);
        p.y = findItemIndexA(p.y);
    }

    /**
     * The same shift as toScreen, but usable from static code.
     */
    private static final int fromFixed(int value) {
        return value >> 11;
    }

    private static final void halfPoint(Point p) {
        p.x = halfOf(p.x);
        p.y = halfOf(p.y);
    }

    /**
     * Converts the array in place.
     */
    private static final void scaleArrayToFixed(int[] values) {
        int n = values.length;
        while (--n >= 0) {
            values[n] = findItemIndexA(values[n]);
        }
    }

    /**
     * Centre of pendingGoal's rectangle, rounded down by the shift; pendingGoal must be 0 or more.
     * Example: left 100 and right 151 give 100 + 25 = 125.
     */
    private void getGoalCenter(Point out) {

        int left = SpriteData.tableValue(goalRectLayer, pendingGoal, 1);
        out.x = left + (SpriteData.tableValue(goalRectLayer, pendingGoal, 3) - left >> 1);

        int top = SpriteData.tableValue(goalRectLayer, pendingGoal, 2);
        out.y = top + (SpriteData.tableValue(goalRectLayer, pendingGoal, 4) - top >> 1);
    }

    /**
     * Awards goal crossings in two phases. While the car is in a type 0 or type 1 goal rectangle
     * that is not yet passed, the side of its previous centre is recorded. Once player state 6 no
     * longer names that rectangle, the goal counts as crossed if the centre is now on the far
     * side. Example: a goal centre of 125 entered from 110 gives side 0, and a later centre of 140
     * awards the goal.
     */
    public final void handlePlayerInput(ScoreTracker racer) {

        int current = getPlayer().state[6];
        if (pendingGoal != current
                && pendingGoal >= 0) {

            Point goal = Point.obtain();
            getGoalCenter(goal);

            Point center = Point.obtain();
            cars[racer.carIndex].getCenter(center);

            boolean passed = false;
            // Side 1 means no side was recorded, so there is no award.
            if (goalSide == 0) {
                if (center.x >= goal.x) {
                    passed = true;
                }
            } else if (goalSide == 2) {
                if (center.x <= goal.x) {
                    passed = true;
                }
            }

            if (passed) {
                racer.award(goalStatus, false);
                SpriteData.setFlag(goalPassed, pendingGoal, true);
            }

            Point.release(center);
            Point.release(goal);

            // The pending goal is dropped whether or not it was crossed.
            goalSide = 1;
            pendingGoal = -1;
        }

        // Only rows of type 0 or 1 can become goals.
        if (current >= 0) {

            int type = SpriteData.tableValue(goalRectLayer, current, 0);
            if (type == 0) {
                goalStatus = 9;

            } else if (type == 1) {
                goalStatus = 8;
            } else {
                return;
            }

            // A goal becomes pending only when none is pending, and a passed goal never becomes
            // pending again.
            if (goalSide == 1) {

                boolean done = SpriteData.isSet(goalPassed, current);
                if (!done) {

                    pendingGoal = current;

                    Point goal = Point.obtain();
                    getGoalCenter(goal);

                    Point center = Point.obtain();
                    cars[racer.carIndex].getPrevCenter(center);

                    goalSide = center.x <= goal.x ? 0 : 2;

                    Point.release(center);
                    Point.release(goal);
                }
            }
        }
    }

    /**
     * Hides shown signs whose item is saved in flag 50, unless they are always shown, and signs
     * for which isSlotFree is true. It only clears bits, so a hidden sign shows again only through
     * onPendingTrack.
     */
    public final void updateTrackView() {

        if (signLayer >= 0) {

            int n = SpriteData.count(signLayer);

            int i = 0;
            while (i < n) {
                int item = SpriteData.tableValue(signLayer, i, 3);
                int shownFlag = SpriteData.tableValue(signLayer, i, 4);
                boolean alwaysShown = shownFlag == 1;

                boolean shown = SpriteData.isSet(signShown, i);
                shown = shown && (!SaveData.isBitSet(50, item) || alwaysShown);

                shown = shown && !isSlotFree(item);

                SpriteData.setFlag(signShown, i, shown);
                i++;
            }
        }
    }

    public final int getFlags(int index) {
        return 0;
    }

    public final boolean isOnTrack() {
        return true;
    }

    /**
     * Clears the item's saved bit, marks the sign shown, reapplies updateTrackView and then saves
     * the options. The sign can still end up hidden if isSlotFree holds for its item.
     */
    public final void onPendingTrack(int index) {

        SaveData.setBitFlag(50, SpriteData.tableValue(signLayer, index, 3), false);
        SpriteData.setFlag(signShown, index, true);
        updateTrackView();
        SaveData.saveOptions();
    }

    /**
     * Returns 1 and records a landing when the player car's screen position is on the finish line;
     * otherwise it returns result unchanged. The finish row with 4 in column 0 gives the line and
     * the row with 5 gives the edge; their x distance is the half width. Example: a line at x 500
     * and an edge at 540 give x from 460 to 540, with y from lineY - 20 to lineY + 30.
     */
    public final int remapInput(int result) {
        if (finishLayer == -1) {
            return result;
        }

        Point pos = Point.obtain();
        cars[getPlayerIndex()].getScreenPos(pos);

        int column = 0;
        int lineRow = SpriteData.findRow(finishLayer, column, 4);
        int edgeRow = SpriteData.findRow(finishLayer, column, 5);

        if (lineRow != -1 && edgeRow != -1) {

            int lineX = SpriteData.tableValue(finishLayer, lineRow, 1);
            int lineY = SpriteData.tableValue(finishLayer, lineRow, 2);

            int edgeX = SpriteData.tableValue(finishLayer, edgeRow, 1);

            int halfWidth = Math.abs(lineX - edgeX);
            if (pos.x >= lineX - halfWidth
                    && pos.x <= lineX + halfWidth) {

                if (pos.y <= lineY + 30
                        && pos.y >= lineY - 20) {

                    getPlayer().landingDistance = Math.abs(lineX - pos.x);
                    getPlayer().hasLanding = true;
                    result = 1;
                }
            }
        }

        Point.release(pos);
        return result;
    }

    /**
     * Bitmask of the models of every entry in the level's car list, locked or not. Example: models
     * 0 and 2 give 5. Java int shifts use only the low 5 bits, so model 32 would set bit 0.
     */
    public final int getSlotMask(int level) {
        if (level == -1) {
            return 0;
        }

        int listIndex = SpriteData.tableValue(295, level, 2);
        if (listIndex == -1) {
            return 0;
        }

        int n = SpriteData.count(listIndex);
        int mask = 0;

        int i = 0;
        while (i < n) {

            int entry = SpriteData.tableValue(listIndex, i, 0);
            int model = SpriteData.tableValue(154, entry, 0);

            mask |= 1 << model;
            i++;
        }

        return mask;
    }

    public final void redrawTrackView() {
        stepCamera(true);
    }

    public final void setRacerPosition(int index, Point pos) {
        cars[index].setPosition(pos);
    }

    /**
     * True when the level's finish list has a row with 4 in column 0, the line row that remapInput
     * uses.
     */
    public final boolean isCleared(int trackId) {

        int finishList = SpriteData.tableValue(295, trackId, 8);
        if (finishList >= 0) {
            int row = SpriteData.findRow(finishList, 0, 4);
            if (row >= 0) {
                return true;
            }
        }
        return false;
    }
}
