package unnamed;

/**
 * A 2D int vector. Directions and scales are 10-bit fixed point (1 << 10 = 1.0); positions are
 * whatever the caller keeps in them (world points are 11-bit fixed point). Angles are 1024 units a
 * turn, as GfxUtil.sin/cos take them.
 * <p>
 * A small pool (init, obtain, release) keeps the per-tick maths free of allocation: every obtain
 * is paired with a release in the same method.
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

    /** A point from the pool (a new one when the pool is empty); its x and y are left as they were. */
    public static Point obtain() {
        if (free == 0) {
            return new Point();
        }
        Point p = pool[--free];
        pool[free] = null;
        return p;
    }

    /** Gives p back to the pool (dropped when the pool is full). */
    public static void release(Point p) {
        if (free < pool.length) {
            pool[free++] = p;
        }
    }

    /** The length of b - a. */
    public static int distance(Point a, Point b) {
        return magnitude((long) b.x - a.x, (long) b.y - a.y);
    }

    /**
     * sqrt(dx * dx + dy * dy). GfxUtil.sqrt(v) is the 10-bit fixed-point root, sqrt(v << 10) =
     * 32 * sqrt(v), so the whole square goes in and the root comes back / 32, rounded; squares too
     * big for an int are quartered first and the root doubled back.
     */
    private static int magnitude(long dx, long dy) {
        long sq = dx * dx + dy * dy;
        int shift = 0;
        while (sq > Integer.MAX_VALUE) {
            sq >>= 2;
            shift++;
        }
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

    /** x = a[i], y = a[i + 1]. */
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

    /** this = a - b. */
    public void setDifference(Point a, Point b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    public void negate() {
        x = -x;
        y = -y;
    }

    /** this *= s (s 10-bit: 1 << 10 keeps the length). */
    public void scale(int s) {
        x = (int) ((long) x * s >> 10);
        y = (int) ((long) y * s >> 10);
    }

    public int length() {
        return magnitude(x, y);
    }

    /** (x * x + y * y) >> 10: the square in the same 10-bit scale (1.0 * 1.0 = 1024). */
    public long lengthSquared() {
        return (long) x * x + (long) y * y >> 10;
    }

    /** (this . p) >> 10. */
    public int dot(Point p) {
        return (int) ((long) x * p.x + (long) y * p.y >> 10);
    }

    /**
     * Keeps the direction and sets the length to len; a negative len points the vector the other
     * way. A zero vector has no direction and stays zero.
     */
    public void setLength(int len) {
        int l = length();
        if (l != 0) {
            x = (int) ((long) x * len / l);
            y = (int) ((long) y * len / l);
        }
    }

    /** setLength(1 << 10). */
    public void normalize() {
        setLength(1 << 10);
    }

    /** The unit vector (cos a, sin a), 1024 units a turn. */
    public void fromAngle(int a) {
        x = GfxUtil.cos(a);
        y = GfxUtil.sin(a);
    }

    /**
     * Rotates the ARGUMENT v by this, taken as (cos, sin) * 1024: v = (v.x * x - v.y * y,
     * v.x * y + v.y * x) >> 10. This is left as it is.
     */
    public void rotate(Point v) {
        long vx = v.x;
        long vy = v.y;
        v.x = (int) (vx * x - vy * y >> 10);
        v.y = (int) (vx * y + vy * x >> 10);
    }

    /** Rotates THIS by r, taken as (cos, sin) * 1024 (r.rotate(this)). */
    public void apply(Point r) {
        r.rotate(this);
    }

    /** Quarter turn in the direction of increasing angle: (x, y) becomes (-y, x). */
    public void rotate90() {
        int t = x;
        x = -y;
        y = t;
    }

    /** Moves this toward target by rate / 1024 of the gap. */
    public void approach(Point target, int rate) {
        x += (int) (((long) target.x - x) * rate >> 10);
        y += (int) (((long) target.y - y) * rate >> 10);
    }
}
