package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A body of nodes: a vehicle, the racer on foot, or a prop. Positions are 11-bit fixed point
 * (pixels << 11), velocities fixed point per tick, directions 10-bit unit vectors. A new body
 * is out of play until first placed; its pose after the first step from there is the one
 * respawn restores. Its tables, one row per body, node, link or wheel:
 * definition (144): node table, link table (-1 none), mode, flags, gravity, damping (the part
 * of the velocity kept each tick, 10-bit), axis nodes A and B (direction is the turn of the
 * line A to B from its rest pose);
 * node: x px, y px (rest pose), node flags (1 ground and outline, 2 curbs, 8 reports impacts, 16
 * counts as grounded, 32 probe only), radius px (it touches things that far below its centre),
 * friction (10-bit), sprite (row of table 117, -1 none);
 * link: node a, node b, stiffness (10-bit), sprite (row of 117 or -1);
 * wheel (table 150 col 1 of a vehicle): hub node, sprite (row of 117).
 */
public final class Car {

    /**
     * Set through register before any body steps; step and fade call back into it.
     */
    private static RaceTrackView view;

    /** Impacts up to this strength read as 0 (getImpact). */
    private static int limit;

    /** The part of the last step paint shows, 10-bit (1 << 10 = the current positions). */
    private static int paintBlend = 1 << 10;

    /** The body RaceTrackView.resolveCollisions is working on, or null. */
    private static Car resolving;

    /** The game's state bytes for this body. */
    public byte[] state;

    /** 1: solid (collides, and offers its outline to other bodies). */
    public int flags;

    /** The body this one rides or is held by, or null. */
    public Car owner;

    /** 0 a vehicle that can be driven, 1 a body that takes crashes itself. */
    public int mode;

    /** The centre (mean of the nodes). */
    public Point pos = new Point();

    /** The turn from the rest pose, as a 10-bit unit vector (cos, sin). */
    public Point direction = new Point();

    /** The largest squared distance of a rest-pose node from the centre (fixed point, >> 10). */
    public int radius;

    /**
     * Node table column 2, one entry per node, handed as is to resolveCollisions.
     */
    public int[] nodeFlags;

    /** Drawn; false until placed and after fading out. */
    public boolean visible;

    /** Set by the game: the body may be entered. */
    public boolean selectable = true;

    /** True while the body has an owner. */
    public boolean active;

    /** Set by the game (occupied). */
    public boolean occupied;

    /** Ticks during which the outline is not offered as an obstacle (counts down). */
    public int cooldown;

    private int count;
    private int[] x;
    private int[] y;
    private int[] vx;
    private int[] vy;
    /** Positions at the start of the last step. */
    private int[] px;
    private int[] py;
    private int[] restX;
    private int[] restY;
    private int[] spawnX;
    private int[] spawnY;
    /**
     * Set by the first placement only. The step after it copies the pose into spawnX/spawnY once,
     * and a non-null spawnX keeps later placements from setting it again.
     */
    private boolean spawnPending;
    private int[] nodeRadius;
    private int[] friction;
    private int[] nodeSprite;

    /** Per link: a, b, rest length, stiffness, sprite. */
    private int[] links = new int[0];
    private int linkCount;

    /** Per wheel: hub node, sprite. */
    private int[] wheels = new int[0];
    private Point[] rims = new Point[0];

    private int gravity;
    /**
     * The 10-bit part of the velocity kept each tick; 1024 keeps all of it.
     */
    private int keep;
    /**
     * With axisA equal to axisB the direction never changes from (1024, 0).
     */
    private int axisA;
    private int axisB;

    private boolean running;
    private boolean lost;
    /**
     * 1024 means not fading. Below that, paint skips the frames where bit 64 is set, which makes
     * the body blink.
     */
    private int fadeLevel = 1 << 10;
    private boolean fadeDone;
    private int impact;

    /** Bumped by every placement, so a step interrupted by one does not write over it. */
    private int placements;

    /** Joins to other bodies: other's node, this node, min, max, strength. */
    private Car[] joinCars = new Car[4];
    /**
     * Five ints per join, doubled together with joinCars when full.
     */
    private int[] joins = new int[4 * 5];
    private int joinCount;

    private Point[] probes;
    private Point[] befores;
    private int[] predX;
    private int[] predY;
    private int[] hitGrip;
    private int[] hitBounce;
    private byte[] spriteCache;

    public static void register(RaceTrackView v) {
        view = v;
    }

    public static void setLimit(int l) {
        limit = l;
    }

    public static void setPaintBlend(int t) {
        paintBlend = t;
    }

    /** A vehicle: definition row body of table defs, wheel table wheelTable (-1 none). */
    public Car(int defs, int body, int wheelTable) {
        this(defs, body);
        if (wheelTable >= 0) {
            int n = SpriteData.count(wheelTable);
            wheels = new int[n * 2];
            rims = new Point[n];
            for (int k = 0; k < n; k++) {
                wheels[2 * k] = SpriteData.tableValue(wheelTable, k, 0);
                wheels[2 * k + 1] = SpriteData.tableValue(wheelTable, k, 1);
                rims[k] = new Point();
                rims[k].set(1 << 10, 0);
            }
            // One cache slot per link, node and wheel, in the order paint walks them.
            spriteCache = new byte[count + linkCount + n];
        }
    }

    /** A prop: definition row model of table defs. */
    public Car(int defs, int model) {
        int nodes = SpriteData.tableValue(defs, model, 0);
        int linkTable = SpriteData.tableValue(defs, model, 1);
        mode = SpriteData.tableValue(defs, model, 2);
        flags = SpriteData.tableValue(defs, model, 3);
        gravity = SpriteData.tableValue(defs, model, 4);
        keep = SpriteData.tableValue(defs, model, 5);
        axisA = SpriteData.tableValue(defs, model, 6);
        axisB = SpriteData.tableValue(defs, model, 7);

        int n = count = SpriteData.count(nodes);
        x = new int[n];
        y = new int[n];
        vx = new int[n];
        vy = new int[n];
        px = new int[n];
        py = new int[n];
        restX = new int[n];
        restY = new int[n];
        nodeFlags = new int[n];
        nodeRadius = new int[n];
        friction = new int[n];
        nodeSprite = new int[n];
        probes = new Point[n];
        befores = new Point[n];
        predX = new int[n];
        predY = new int[n];
        hitGrip = new int[n];
        hitBounce = new int[n];
        for (int i = 0; i < n; i++) {
            // px, py and the rest pose start equal to the table pose, so the first paint shows the
            // rest pose and the link rest lengths are measured from it.
            x[i] = px[i] = restX[i] = SpriteData.tableValue(nodes, i, 0) << 11;
            y[i] = py[i] = restY[i] = SpriteData.tableValue(nodes, i, 1) << 11;
            nodeFlags[i] = SpriteData.tableValue(nodes, i, 2);
            nodeRadius[i] = SpriteData.tableValue(nodes, i, 3) << 11;
            friction[i] = SpriteData.tableValue(nodes, i, 4);
            nodeSprite[i] = SpriteData.tableValue(nodes, i, 5);
            probes[i] = new Point();
            befores[i] = new Point();
        }

        if (linkTable >= 0) {
            linkCount = SpriteData.count(linkTable);
            links = new int[linkCount * 5];
            Point d = Point.obtain();
            for (int k = 0; k < linkCount; k++) {
                int a = SpriteData.tableValue(linkTable, k, 0);
                int b = SpriteData.tableValue(linkTable, k, 1);
                d.set(x[b] - x[a], y[b] - y[a]);
                links[5 * k] = a;
                links[5 * k + 1] = b;
                links[5 * k + 2] = d.length();
                links[5 * k + 3] = SpriteData.tableValue(linkTable, k, 2);
                links[5 * k + 4] = SpriteData.tableValue(linkTable, k, 3);
            }
            Point.release(d);
        }
        spriteCache = new byte[n + linkCount];

        direction.set(1 << 10, 0);
        updateCentre();
        // Shifted right by 10 after squaring, in long. At 10 px, (20480)^2 >> 10 = 409600. Past
        // about 22 px the square no longer fits an int.
        long reach = 0;
        for (int i = 0; i < n; i++) {
            long dx = x[i] - pos.x;
            long dy = y[i] - pos.y;
            long sq = dx * dx + dy * dy >> 10;
            if (sq > reach) {
                reach = sq;
            }
        }
        radius = (int) reach;
    }

    public byte[] allocState(int n) {
        state = new byte[n];
        return state;
    }

    public int nodeCount() {
        return count;
    }

    public void getNode(int i, Point out) {
        out.set(x[i], y[i]);
    }

    /** Where the node touches things: radius px below its centre. */
    public void getNodeContact(int i, Point out) {
        out.set(x[i], y[i] + nodeRadius[i]);
    }

    /** How far the node moved in the last step. */
    public void getNodeOffset(int i, Point out) {
        out.set(x[i] - px[i], y[i] - py[i]);
    }

    /** The node's position before the last step, where its drawing starts. */
    public void getPrevNode(int i, Point out) {
        out.set(px[i], py[i]);
    }

    public void getPosition(Point out) {
        out.set(pos);
    }

    /** The centre in pixels. */
    public void getCenter(Point out) {
        out.set(pos.x >> 11, pos.y >> 11);
    }

    /** The centre before the last step, in pixels. */
    public void getPrevCenter(Point out) {
        out.set(mean(px) >> 11, mean(py) >> 11);
    }

    /** The centre as paint shows it, in pixels. */
    public void getScreenPos(Point out) {
        long sx = 0;
        long sy = 0;
        for (int i = 0; i < count; i++) {
            sx += shown(px[i], x[i]);
            sy += shown(py[i], y[i]);
        }
        out.set((int) (sx / count) >> 11, (int) (sy / count) >> 11);
    }

    /** The mean node velocity. */
    public void getVelocity(Point out) {
        out.set(mean(vx), mean(vy));
    }

    /** The centre plus one tick of velocity. */
    public void getNextCenter(Point out) {
        getVelocity(out);
        out.add(pos);
    }

    /** The speed: the length of the mean velocity. */
    public int getSpeed() {
        Point v = Point.obtain();
        getVelocity(v);
        int speed = v.length();
        Point.release(v);
        return speed;
    }

    /**
     * The impact strength: the fastest a node moved into what pushed it back in the last step (or
     * so far in the step being resolved, this body's or an owned body's); 0 up to the limit.
     */
    public int getImpact() {
        // While this body is being resolved, the push so far is read from the live probes.
        // Otherwise the value stored by the last step is used.
        int k = this == resolving ? pushedBack() : impact;
        Car r = resolving;
        // A rider's impact also counts for the body that owns it while the rider is being
        // resolved.
        if (r != null && r != this && r.owner == this) {
            int o = r.pushedBack();
            if (o > k) {
                k = o;
            }
        }
        return k > limit ? k : 0;
    }

    /** The fastest a probe moved into what pushed it, measured along the push. */
    private int pushedBack() {
        Point n = Point.obtain();
        Point step = Point.obtain();
        int most = 0;
        for (int i = 0; i < count; i++) {
            // The push: the resolved probe minus where it was predicted. Zero means the node was
            // not pushed.
            n.set(probes[i].x - predX[i], probes[i].y - predY[i]);
            if (n.x != 0 || n.y != 0) {
                n.normalize();
                step.set(predX[i] - befores[i].x, predY[i] - befores[i].y);
                // The part of the node's move that went against the push; it is positive only when
                // the node moved into the surface.
                int into = -step.dot(n);
                if (into > most) {
                    most = into;
                }
            }
        }
        Point.release(step);
        Point.release(n);
        return most;
    }

    public boolean isSolid() {
        return (flags & 1) != 0;
    }

    /** Moves the body unturned so that its centre is at (cx, cy), at rest, and places it. */
    public void moveTo(int cx, int cy) {
        // shift also moves px, py, so the blended paint does not smear from the old place. halt
        // then zeroes the velocity.
        shift(cx - pos.x, cy - pos.y);
        halt();
        place();
    }

    public void setPosition(Point p) {
        moveTo(p.x, p.y);
    }

    /** Moves the body by (dx, dy) with no change of velocity. */
    public void translate(int dx, int dy) {
        shift(dx, dy);
        // Counts as a placement, so a step inside resolveCollisions when this runs keeps the moved
        // pose instead of writing its own.
        placements++;
    }

    private void shift(int dx, int dy) {
        for (int i = 0; i < count; i++) {
            x[i] += dx;
            y[i] += dy;
            // Moving the previous positions too keeps x - px, and with it the velocity the step
            // derives, unchanged.
            px[i] += dx;
            py[i] += dy;
        }
        pos.offset(dx, dy);
    }

    private void halt() {
        for (int i = 0; i < count; i++) {
            vx[i] = vy[i] = 0;
            px[i] = x[i];
            py[i] = y[i];
        }
    }

    /** Puts the body in play where it is. */
    private void place() {
        running = true;
        visible = true;
        lost = false;
        placements++;
        // Only the first placement asks for a spawn pose; respawns reuse it.
        if (spawnX == null) {
            spawnPending = true;
        }
    }

    /** Adds (dx, dy) to the velocity of every node. */
    public void push(int dx, int dy) {
        for (int i = 0; i < count; i++) {
            vx[i] += dx;
            vy[i] += dy;
        }
    }

    public void applyForce(int node, Point force) {
        vx[node] += force.x;
        vy[node] += force.y;
    }

    /**
     * Called by RaceTrackView: node i was pushed out of something. response.x is the grip and
     * response.y the bounce (both 10-bit), applied along the push after the collisions.
     */
    public void pushNode(int i, Point response) {
        // hitGrip is -1 for a node not pushed in this step
        hitGrip[i] = Math.max(hitGrip[i], Math.max(response.x, 0));
        // Keeps the largest bounce of this step. It starts at 0, so a negative bounce never lowers
        // it below 0.
        hitBounce[i] = Math.max(hitBounce[i], response.y);
    }

    /** Sets the velocities that move the body in one tick from (at, from) to (target, dir). */
    public void alignTo(Point target, Point dir, Point at, Point from) {
        Point turn = Point.obtain();
        turnBetween(dir, from, turn);
        int tx = target.x;
        int ty = target.y;
        int ax = at.x;
        int ay = at.y;
        for (int i = 0; i < count; i++) {
            long rx = x[i] - ax;
            long ry = y[i] - ay;
            // Each node is turned about at, then carried to target; the velocity is the
            // difference, so one tick lands it there. With turn (1024, 0), vx = tx - ax for every
            // node.
            vx[i] = tx + (int) (rx * turn.x - ry * turn.y >> 10) - x[i];
            vy[i] = ty + (int) (rx * turn.y + ry * turn.x >> 10) - y[i];
        }
        Point.release(turn);
    }

    /** Turns the body over the next tick about its centre to face dir; its motion is kept. */
    public void turnTo(Point dir) {
        Point turn = Point.obtain();
        turnBetween(dir, direction, turn);
        for (int i = 0; i < count; i++) {
            long rx = x[i] - pos.x;
            long ry = y[i] - pos.y;
            // Subtracting rx leaves only the turn's displacement, which is added to the existing
            // velocity.
            vx[i] += (int) (rx * turn.x - ry * turn.y >> 10) - (int) rx;
            vy[i] += (int) (rx * turn.y + ry * turn.x >> 10) - (int) ry;
        }
        Point.release(turn);
    }

    /** out = the turn from unit vector from to unit vector to, as a unit vector. */
    private static void turnBetween(Point to, Point from, Point out) {
        // to times the conjugate of from. With to = (0, 1024) and from = (1024, 0) this gives (0,
        // 1024), a quarter turn. A zero result, from a zero-length input, is taken as no turn.
        out.set((int) ((long) to.x * from.x + (long) to.y * from.y >> 10),
                (int) ((long) to.y * from.x - (long) to.x * from.y >> 10));
        if (out.x == 0 && out.y == 0) {
            out.set(1 << 10, 0);
        } else {
            out.normalize();
        }
    }

    /**
     * Fades the body out by amount (of 1024), blinking; faded out, it is hidden and goes to
     * RaceTrackView.selectCar. After a respawn from a fade, fades wait for setRunning(true).
     */
    public void fade(int amount) {
        // After a respawn from a fade, fadeDone holds every fade off until setRunning(true).
        if (fadeDone || fadeLevel <= 0) {
            return;
        }
        fadeLevel -= amount;
        if (fadeLevel <= 0) {
            visible = false;
            // Runs once per fade, since a fadeLevel at or below 0 returns early on later calls.
            view.selectCar(this);
        }
    }

    /** Runs the body's steps (and shows it), or freezes it where it is. */
    public void setRunning(boolean run) {
        if (run) {
            fadeDone = false;
            visible = true;
        } else {
            halt();
        }
        running = run;
    }

    /** Back to the spawn pose, at rest, shown and running, free of joins and owner. */
    public void respawn() {
        if (spawnX != null) {
            for (int i = 0; i < count; i++) {
                x[i] = spawnX[i];
                y[i] = spawnY[i];
            }
        }
        stop();
        // A respawn during a fade sets fadeDone.
        fadeDone = fadeLevel < 1 << 10;
        fadeLevel = 1 << 10;
        running = true;
        visible = true;
        lost = false;
        // stop ran after the pose was restored, so halt set px, py to the spawn pose and paint
        // does not blend from the old place. updatePose then moves the centre and direction there.
        updatePose();
    }

    /** Halts the body and drops its joins and owner. */
    public void stop() {
        halt();
        joinCount = 0;
        owner = null;
        active = false;
        // Counts as a placement, so a respawn or stop from a collision callback ends the current
        // step.
        placements++;
    }

    /** Adds share (10-bit) of other's velocity to this body's; other becomes its owner. */
    public void linkTo(Car other, int share) {
        Point v = Point.obtain();
        other.getVelocity(v);
        v.scale(share);
        push(v.x, v.y);
        Point.release(v);
        owner = other;
        active = true;
    }

    /** Places node 0 on other's node, held there and moving with it; other becomes its owner. */
    public void attachTo(Car other, int node) {
        join(other, node, 0, 0, 0, 1 << 10);
    }

    /**
     * Places node thisNode on other's node otherNode, moving with other, and holds it minLen to
     * maxLen pixels from there with strength (10-bit); other becomes its owner.
     */
    public void constrain(Car other, int otherNode, int thisNode, int minLen, int maxLen, int strength) {
        join(other, otherNode, thisNode, minLen << 11, maxLen << 11, strength);
    }

    private void join(Car other, int otherNode, int thisNode, int min, int max, int strength) {
        // Moves the whole body so that thisNode lands exactly on other's node before the range
        // applies.
        shift(other.x[otherNode] - x[thisNode], other.y[otherNode] - y[thisNode]);
        halt();
        Point v = Point.obtain();
        other.getVelocity(v);
        push(v.x, v.y);
        Point.release(v);
        place();
        if (joinCount == joinCars.length) {
            Car[] cars = new Car[joinCount * 2];
            // Twice the old size of five ints per join.
            int[] data = new int[joinCount * 10];
            System.arraycopy(joinCars, 0, cars, 0, joinCount);
            System.arraycopy(joins, 0, data, 0, joinCount * 5);
            joinCars = cars;
            joins = data;
        }
        joinCars[joinCount] = other;
        int j = joinCount++ * 5;
        joins[j] = otherNode;
        joins[j + 1] = thisNode;
        joins[j + 2] = min;
        joins[j + 3] = max;
        joins[j + 4] = strength;
        owner = other;
        active = true;
    }

    /** Sets the strength (10-bit) of the joins on the owner's node otherNode. */
    public void setJoinStrength(int otherNode, int strength) {
        for (int j = 0; j < joinCount; j++) {
            if (joins[j * 5] == otherNode) {
                joins[j * 5 + 4] = strength;
            }
        }
    }

    /** Shares strength between the joins on nodes from and to: blend (10-bit) of it goes to to. */
    public void shareJoinStrength(int from, int to, int blend, int strength) {
        // With blend 256 and strength 1024, node from gets 768 and node to gets 256.
        setJoinStrength(from, strength * ((1 << 10) - blend) >> 10);
        setJoinStrength(to, strength * blend >> 10);
    }

    /** One step: drive, gravity and damping, links and joins, collisions, bounce and friction. */
    public void step() {
        if (cooldown > 0) {
            cooldown--;
        }
        int n = count;
        // A frozen body is halted again each step, so pushes since have no effect. cooldown still
        // counts down.
        if (!running) {
            halt();
            return;
        }
        // Compared after resolveCollisions to tell whether a callback placed the body anew.
        int placed = placements;
        Point p = Point.obtain();
        Point v = Point.obtain();

        // All nodes are driven from the old state (results wait in predX/predY, hitGrip/hitBounce).
        for (int i = 0; i < n; i++) {
            p.set(x[i], y[i]);
            v.set(vx[i], vy[i]);
            view.applyDrive(this, 0, p, v);
            predX[i] = p.x;
            predY[i] = p.y;
            // hitGrip and hitBounce only hold the driven velocity here; they are reset before the
            // collisions.
            hitGrip[i] = v.x;
            hitBounce[i] = v.y;
        }
        for (int i = 0; i < n; i++) {
            x[i] = predX[i];
            y[i] = predY[i];
            vx[i] = hitGrip[i];
            vy[i] = hitBounce[i];
        }

        for (int i = 0; i < n; i++) {
            // px is taken after the drive, so the drive's move is not counted in the derived
            // velocity or in the paint blend.
            px[i] = x[i];
            py[i] = y[i];
            vy[i] += gravity;
            // With keep 1000, a velocity of 2048 becomes 2000.
            vx[i] = (int) ((long) vx[i] * keep >> 10);
            vy[i] = (int) ((long) vy[i] * keep >> 10);
            x[i] += vx[i];
            y[i] += vy[i];
        }

        // Four passes, alternating direction inside solveLinks, with the joins applied after each
        // link pass.
        for (int pass = 0; pass < 4; pass++) {
            solveLinks(p, false, pass);
            solveJoins(p);
        }

        for (int i = 0; i < n; i++) {
            int r = nodeRadius[i];
            // Probes sit radius px below each node's centre, where the node touches things.
            probes[i].set(x[i], y[i] + r);
            befores[i].set(px[i], py[i] + r);
            predX[i] = probes[i].x;
            predY[i] = probes[i].y;
            // -1 marks a node not pushed; pushNode raises it to 0 or more.
            hitGrip[i] = -1;
            hitBounce[i] = 0;
        }
        // Set only during resolveCollisions, so getImpact called from its callbacks reads the live
        // push.
        resolving = this;
        view.resolveCollisions(this, probes, befores, nodeFlags);
        resolving = null;
        if (placements != placed) {
            // placed anew by a callback (a crash): that placement stands
            Point.release(v);
            Point.release(p);
            return;
        }
        // Stored before the probes become node positions again, since pushedBack reads the probes.
        impact = pushedBack();

        for (int i = 0; i < n; i++) {
            x[i] = probes[i].x;
            // Takes the radius offset back off to turn contacts into node centres.
            y[i] = probes[i].y - nodeRadius[i];
        }
        // The links again, holding the pushed nodes, so the rest of the body stops against them.
        for (int pass = 0; pass < 4; pass++) {
            solveLinks(p, true, pass);
        }
        for (int i = 0; i < n; i++) {
            // The velocity is the step's whole displacement, collision push included.
            vx[i] = x[i] - px[i];
            vy[i] = y[i] - py[i];
            // Only nodes pushed in this step get bounce and friction.
            if (hitGrip[i] >= 0) {
                respond(i, p, v);
            }
        }

        updatePose();

        for (int k = 0; k < rims.length; k++) {
            int hub = wheels[2 * k];
            // Hub velocity along the body's direction, so a wheel rolls with the body's own
            // forward motion.
            int travel = (int) ((long) vx[hub] * direction.x + (long) vy[hub] * direction.y >> 10);
            int r = nodeRadius[hub] >> 11;
            // applyDrive turns the rim by pos.x >> 5 (of 1024 a turn); rolling 2 pi r is a turn
            p.set(r > 0 ? (int) ((long) travel * 2607 / (r << 10)) : travel, 0);
            view.applyDrive(this, 1, p, rims[k]);
        }
        Point.release(v);
        Point.release(p);

        // The spawn pose is the one after the first full step from the first placement.
        if (spawnPending) {
            spawnPending = false;
            spawnX = new int[n];
            spawnY = new int[n];
            System.arraycopy(x, 0, spawnX, 0, n);
            System.arraycopy(y, 0, spawnY, 0, n);
        }

        // While cooldown runs, the outline is not refreshed as an obstacle.
        if (cooldown == 0) {
            view.updateShape(this);
        }

        if (!lost) {
            int low = view.surfaces[0].bottom;
            if (view.surfaces[1].bottom > low) {
                low = view.surfaces[1].bottom;
            }
            // Integer.MIN_VALUE from both surfaces means there is no bottom to fall past. lost
            // keeps selectCar to one call until the body is placed again.
            if (low != Integer.MIN_VALUE && pos.y > low) {
                lost = true;
                view.selectCar(this);
            }
        }
    }

    /** Bounce and friction of pushed node i along the way it was pushed. */
    private void respond(int i, Point n, Point v) {
        // The direction of the push: the resolved contact minus the predicted one.
        n.set(x[i] - predX[i], y[i] + nodeRadius[i] - predY[i]);
        if (n.x == 0 && n.y == 0) {
            return;
        }
        n.normalize();
        v.set(vx[i], vy[i]);
        int into = v.dot(n);
        if (into < 0) {
            // Only velocity into the surface is turned back, by (1024 + bounce) of it. With bounce
            // 512, an into of -1000 gets 1500 added along n and leaves +500 outward.
            v.addScaled(n, -(int) ((long) into * ((1 << 10) + hitBounce[i]) >> 10));
        }
        int along = v.dot(n);
        int slideX = v.x - (int) ((long) n.x * along >> 10);
        int slideY = v.y - (int) ((long) n.y * along >> 10);
        // The node's friction scales the grip. A grip of 1024 removes all sliding along the
        // surface, and 0 leaves it.
        int grip = hitGrip[i] * friction[i] >> 10;
        vx[i] = v.x - (int) ((long) slideX * grip >> 10);
        vy[i] = v.y - (int) ((long) slideY * grip >> 10);
    }

    /**
     * One pass over the links, each moved toward its rest length by its stiffness; with hold,
     * pushed nodes keep still. Odd passes run backwards, so the order does not bias the body.
     */
    private void solveLinks(Point d, boolean hold, int pass) {
        for (int i = 0; i < linkCount; i++) {
            int k = (pass & 1) == 0 ? i : linkCount - 1 - i;
            int a = links[5 * k];
            int b = links[5 * k + 1];
            d.set(x[b] - x[a], y[b] - y[a]);
            int length = d.length();
            if (length == 0) {
                continue;
            }
            // The stretch times the stiffness. It is positive when the link is too long, which
            // moves a toward b and b toward a.
            long part = (long) (length - links[5 * k + 2]) * links[5 * k + 3] >> 10;
            boolean holdA = hold && pushed(a);
            boolean holdB = hold && pushed(b);
            if (holdA && holdB) {
                continue;
            }
            if (holdA == holdB) {
                // Halved when both ends move, so they share the correction. When one end is held,
                // the other takes all of it.
                part >>= 1;
            }
            int mx = (int) (d.x * part / length);
            int my = (int) (d.y * part / length);
            if (!holdA) {
                x[a] += mx;
                y[a] += my;
            }
            if (!holdB) {
                x[b] -= mx;
                y[b] -= my;
            }
        }
    }

    /** Whether node i was moved by this step's collisions. */
    private boolean pushed(int i) {
        return probes[i].x != predX[i] || probes[i].y != predY[i];
    }

    /** One pass over the joins: this body's node is moved into its range from other's node. */
    private void solveJoins(Point d) {
        for (int j = 0; j < joinCount; j++) {
            Car other = joinCars[j];
            int o = joins[5 * j];
            int t = joins[5 * j + 1];
            d.set(x[t] - other.x[o], y[t] - other.y[o]);
            int length = d.length();
            // A node already inside min..max is left alone. Min and max both 0 pin it on other's
            // node.
            int want = GfxUtil.clamp(length, joins[5 * j + 2], joins[5 * j + 3]);
            if (want == length) {
                continue;
            }
            int strength = joins[5 * j + 4];
            if (length == 0) {
                continue;
            }
            // Only this body's node moves; the other body is not changed by the join.
            long part = (long) (want - length) * strength >> 10;
            x[t] += (int) (d.x * part / length);
            y[t] += (int) (d.y * part / length);
        }
    }

    private void updateCentre() {
        pos.set(mean(x), mean(y));
    }

    private int mean(int[] values) {
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return (int) (sum / count);
    }

    /** The centre and the direction from the current node positions. */
    private void updatePose() {
        updateCentre();
        if (axisA != axisB) {
            long cx = x[axisB] - x[axisA];
            long cy = y[axisB] - y[axisA];
            long rx = restX[axisB] - restX[axisA];
            long ry = restY[axisB] - restY[axisA];
            // The current axis line times the conjugate of the rest line, not yet normalised.
            long dx = cx * rx + cy * ry;
            long dy = cy * rx - cx * ry;
            // Halved until both parts lie within 2^20, so the int cast and normalize stay in
            // range; the ratio, and so the direction, is kept.
            while (dx > 1 << 20 || dx < -(1 << 20) || dy > 1 << 20 || dy < -(1 << 20)) {
                dx >>= 1;
                dy >>= 1;
            }
            // Coincident axis nodes leave the direction as it was.
            if (dx != 0 || dy != 0) {
                direction.set((int) dx, (int) dy);
                direction.normalize();
            }
        }
    }

    /** A coordinate as paint shows it: from before toward now by paintBlend. */
    private static int shown(int before, int now) {
        // With paintBlend 512, before 0 and now 2048, paint shows 1024.
        return before + (int) ((long) (now - before) * paintBlend >> 10);
    }

    /** Draws the links, nodes and wheels that have sprites, where paintBlend puts them. */
    public void paint(Graphics g, SpriteLayer sprites) {
        // While fading, the frames where bit 64 of fadeLevel is set are skipped, which makes the
        // body blink.
        if (!visible || fadeLevel < 1 << 10 && (fadeLevel & 64) != 0) {
            return;
        }
        Point a = Point.obtain();
        Point turn = Point.obtain();
        Point rest = Point.obtain();
        // Slots go links, then nodes, then wheels, matching the size of spriteCache.
        int slot = 0;
        for (int k = 0; k < linkCount; k++, slot++) {
            int sprite = links[5 * k + 4];
            if (sprite >= 0) {
                int na = links[5 * k];
                int nb = links[5 * k + 1];
                int ax = shown(px[na], x[na]);
                int ay = shown(py[na], y[na]);
                int bx = shown(px[nb], x[nb]);
                int by = shown(py[nb], y[nb]);
                a.set(bx - ax, by - ay);
                a.normalize();
                rest.set(restX[nb] - restX[na], restY[nb] - restY[na]);
                rest.normalize();
                turnBetween(a, rest, turn);
                // Each end shifted by 12 is half its pixel position, so the sum is the midpoint in
                // pixels.
                a.set((ax >> 12) + (bx >> 12), (ay >> 12) + (by >> 12));
                sprites.drawSpriteRotatedCached(sprite, turn, a, spriteCache, slot);
            }
        }
        for (int i = 0; i < count; i++, slot++) {
            if (nodeSprite[i] >= 0) {
                a.set(shown(px[i], x[i]) >> 11, shown(py[i], y[i]) >> 11);
                sprites.drawSpriteRotatedCached(nodeSprite[i], direction, a, spriteCache, slot);
            }
        }
        for (int k = 0; k < rims.length; k++, slot++) {
            int hub = wheels[2 * k];
            a.set(shown(px[hub], x[hub]) >> 11, shown(py[hub], y[hub]) >> 11);
            sprites.drawSpriteRotatedCached(wheels[2 * k + 1], rims[k], a, spriteCache, slot);
        }
        Point.release(rest);
        Point.release(turn);
        Point.release(a);
    }
}
