package unnamed;

/**
 * A 2D int vector. Directions and scales are 10-bit fixed point (1 << 10 = 1.0), world points
 * 11-bit fixed point, angles 1024 units a turn. A small pool (obtain, release) keeps the
 * per-tick maths free of allocation.
 */
public final class Point {

    public int x;
    public int y;

    private static Point[] pool = new Point[0];
    private static int free;

    /** Fills the pool with n points. */
    public static void init(int n) {
        pool = new Point[n];
        for (free = 0; free < n; free++) {
            pool[free] = new Point();
        }
    }

    /** A pooled point (a new one when the pool is empty); x and y are not cleared. */
    public static Point obtain() {
        if (free == 0) {
            return new Point();
        }
        // Points must be released at most once per obtain; a point released twice sits in the pool
        // twice and is handed out to two users.
        Point p = pool[--free];
        // Clearing the slot keeps the pool from holding a point that is in use.
        pool[free] = null;
        return p;
    }

    /** Gives p back to the pool (dropped when the pool is full). */
    public static void release(Point p) {
        if (free < pool.length) {
            pool[free++] = p;
        }
    }

    public static int distance(Point a, Point b) {
        return magnitude((long) b.x - a.x, (long) b.y - a.y);
    }

    /** sqrt(dx * dx + dy * dy), rounded; a square too big for an int is quartered first. */
    private static int magnitude(long dx, long dy) {
        long sq = dx * dx + dy * dy;
        int shift = 0;
        // Each quartering halves the root, and the << shift below doubles it back. For example,
        // 2^33 is quartered twice to 2^29, and the result is shifted left by 2.
        while (sq > Integer.MAX_VALUE) {
            sq >>= 2;
            shift++;
        }
        // The root is divided by 32 with rounding; the + 16 binds before >> 5.
        return (GfxUtil.sqrt((int) sq) + 16 >> 5) << shift;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(Point p) {
        x = p.x;
        y = p.y;
    }

    /** x from table t at (row, col), y from col + 1. */
    public void load(int t, int row, int col) {
        x = SpriteData.tableValue(t, row, col);
        y = SpriteData.tableValue(t, row, col + 1);
    }

    public void read(int[] a, int i) {
        x = a[i];
        y = a[i + 1];
    }

    public void add(Point p) {
        x += p.x;
        y += p.y;
    }

    public void offset(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** this += v * s (s 10-bit). */
    public void addScaled(Point v, int s) {
        // The long product keeps v.x * s from overflowing an int before the shift: 100000 * 2048
        // >> 10 gives 200000.
        x += (int) ((long) v.x * s >> 10);
        y += (int) ((long) v.y * s >> 10);
    }

    public void subtract(Point p) {
        x -= p.x;
        y -= p.y;
    }

    public void subtractXY(int dx, int dy) {
        x -= dx;
        y -= dy;
    }

    public void setDifference(Point a, Point b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    public void negate() {
        x = -x;
        y = -y;
    }

    /** this *= s (s 10-bit). */
    public void scale(int s) {
        x = (int) ((long) x * s >> 10);
        y = (int) ((long) y * s >> 10);
    }

    public int length() {
        return magnitude(x, y);
    }

    /** The squared length >> 10, in the same 10-bit scale. */
    public long lengthSquared() {
        return (long) x * x + (long) y * y >> 10;
    }

    /** (this . p) >> 10. */
    public int dot(Point p) {
        return (int) ((long) x * p.x + (long) y * p.y >> 10);
    }

    /** Keeps the direction and sets the length to len; a zero vector stays zero. */
    public void setLength(int len) {
        int l = length();
        if (l != 0) {
            // The scale is len / l applied in long, so x * len cannot overflow. x = 3, y = 4
            // (length 5) with len 10 gives 6, 8.
            x = (int) ((long) x * len / l);
            y = (int) ((long) y * len / l);
        }
    }

    public void normalize() {
        setLength(1 << 10);
    }

    /** The unit vector (cos a, sin a). */
    public void fromAngle(int a) {
        x = GfxUtil.cos(a);
        y = GfxUtil.sin(a);
    }

    /** Rotates the argument v by this, taken as (cos, sin) * 1024; this is unchanged. */
    public void rotate(Point v) {
        // Copies are taken because v.x is overwritten before v.y is computed.
        long vx = v.x;
        long vy = v.y;
        v.x = (int) (vx * x - vy * y >> 10);
        v.y = (int) (vx * y + vy * x >> 10);
    }

    /** Rotates this by r, taken as (cos, sin) * 1024. */
    public void apply(Point r) {
        r.rotate(this);
    }

    /** Quarter turn: (x, y) becomes (-y, x). */
    public void rotate90() {
        int t = x;
        x = -y;
        y = t;
    }

    /** Moves this toward target by rate / 1024 of the gap. */
    public void approach(Point target, int rate) {
        // A rate of 1024 lands on target and 512 halves the gap. x = 0, target 100 and rate 256
        // gives 25.
        x += (int) (((long) target.x - x) * rate >> 10);
        y += (int) (((long) target.y - y) * rate >> 10);
    }
}
