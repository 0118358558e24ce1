package unnamed;

/**
 * The terrain's collision profile: the solid cells of a piece list, kept per 8-pixel column as
 * runs, plus the car outlines added each tick as obstacles. Coordinates in and out are 11-bit
 * fixed point. A piece list row is: piece type (a row of the type table, whose type column
 * holds the tile map id, negative for none), x px, y px. Unless stepped, the run tops are
 * smoothed, so staircases of cells become ramps.
 */
public final class Surface {

    /** One 8-pixel cell, fixed point. */
    private static final int CELL = 8 << 11;

    /** The bottom, in pixels, of a run that reaches down without end. */
    private static final int DEEP = 1 << 18;

    /** Only probes coming from above a top are stopped (platforms). */
    private final boolean oneWay;

    /**
     * When set, tops stay at cell edges, neither smoothed nor sloped.
     */
    private boolean stepped;
    /**
     * Fixed point.
     */
    private int reach;

    /** World column (8 px) of runs[0]. */
    private int firstColumn;

    /** Per column: top, bottom pairs in pixels, sorted and merged; null for an empty column. */
    private int[][] runs = new int[0][];

    /** Per column: the smoothed top of each run, fixed point. */
    private int[][] tops = new int[0][];

    /** The lowest bottom edge of a solid cell, fixed point; Integer.MIN_VALUE with no cells. */
    public int bottom = Integer.MIN_VALUE;

    /**
     * Parallel arrays. Slots past obstacleTotal keep their arrays for reuse.
     */
    private int[][] obstacles = new int[4][];
    private int[] obstacleCounts = new int[4];
    private Object[] obstacleKeys = new Object[4];
    private int obstacleTotal;

    public Surface(boolean oneWay) {
        this.oneWay = oneWay;
    }

    /**
     * Builds the profile from piece list pieces (-1 for none) and drops every obstacle.
     * originFlags 32: a piece's y is its bottom edge. reach: how far, fixed point, a probe that
     * came in sideways is moved back out of a run's side. Tiles from solidFrom up are solid; with
     * base, the lowest run of every column reaches down without end.
     */
    public void init(int pieces, int originFlags, int reach, int typeTable, int typeColumn,
            int solidFrom, boolean stepped, boolean base) {
        this.reach = reach;
        this.stepped = stepped;
        // Every obstacle is dropped on rebuild.
        obstacleTotal = 0;
        runs = new int[0][];
        bottom = Integer.MIN_VALUE;
        if (pieces < 0) {
            return;
        }
        int n = SpriteData.count(pieces);

        // First pass: the column range the pieces cover.
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (int k = 0; k < n; k++) {
            int map = SpriteData.tableValue(typeTable, SpriteData.tableValue(pieces, k, 0), typeColumn);
            if (map >= 0) {
                int col = SpriteData.tableValue(pieces, k, 1) >> 3;
                int width = SpriteData.imageWidth(map);
                if (col < first) {
                    first = col;
                }
                if (col + width > last) {
                    last = col + width;
                }
            }
        }
        // True only when no piece had a tile map; the profile then stays empty.
        if (first > last) {
            return;
        }
        firstColumn = first;
        // last is one past the rightmost column.
        int[][] cols = new int[last - first][];
        int[] used = new int[last - first];

        // Second pass: every vertical run of solid cells in every piece.
        for (int k = 0; k < n; k++) {
            int map = SpriteData.tableValue(typeTable, SpriteData.tableValue(pieces, k, 0), typeColumn);
            if (map < 0) {
                continue;
            }
            int width = SpriteData.imageWidth(map);
            int height = SpriteData.count(map);
            short[] cells = SpriteData.shorts(map);
            int left = SpriteData.tableValue(pieces, k, 1) >> 3;
            int top = SpriteData.tableValue(pieces, k, 2);
            if ((originFlags & 32) != 0) {
                // With flag 32, y is the bottom edge, so the piece moves up by its height in 8-px
                // cells.
                top -= height * 8;
            }
            for (int cx = 0; cx < width; cx++) {
                int c = left + cx - first;
                int start = -1;
                // cy == height counts as empty, which closes a run reaching the last row.
                for (int cy = 0; cy <= height; cy++) {
                    boolean solid = cy < height && cells[cy * width + cx] >= solidFrom;
                    if (solid && start < 0) {
                        start = cy;
                    } else if (!solid && start >= 0) {
                        int[] list = cols[c];
                        // Grows by 8 ints, room for four more runs.
                        if (list == null || used[c] == list.length) {
                            int[] grown = new int[used[c] + 8];
                            if (list != null) {
                                System.arraycopy(list, 0, grown, 0, used[c]);
                            }
                            cols[c] = list = grown;
                        }
                        list[used[c]++] = top + start * 8;
                        list[used[c]++] = top + cy * 8;
                        start = -1;
                    }
                }
            }
        }

        // Sorts each column's runs by top and merges the ones that touch.
        int lowest = Integer.MIN_VALUE;
        for (int c = 0; c < cols.length; c++) {
            int[] list = cols[c];
            int m = used[c];
            if (list == null) {
                continue;
            }
            // Insertion sort of top, bottom pairs by top.
            for (int i = 2; i < m; i += 2) {
                int t = list[i];
                int b = list[i + 1];
                int j = i - 2;
                while (j >= 0 && list[j] > t) {
                    list[j + 2] = list[j];
                    list[j + 3] = list[j + 1];
                    j -= 2;
                }
                list[j + 2] = t;
                list[j + 3] = b;
            }
            int out = 0;
            for (int i = 0; i < m; i += 2) {
                // Touching or overlapping runs merge. Example: (0,16) and (16,24) become (0,24).
                if (out > 0 && list[i] <= list[out - 1]) {
                    if (list[i + 1] > list[out - 1]) {
                        list[out - 1] = list[i + 1];
                    }
                } else {
                    list[out++] = list[i];
                    list[out++] = list[i + 1];
                }
            }
            // The lowest bottom is taken before base replaces it, so bottom reflects real cells.
            if (list[out - 1] > lowest) {
                lowest = list[out - 1];
            }
            if (base) {
                // DEEP is in pixels like the other entries, shifted to fixed point when read.
                list[out - 1] = DEEP;
            }
            int[] merged = new int[out];
            System.arraycopy(list, 0, merged, 0, out);
            cols[c] = merged;
        }
        runs = cols;
        bottom = lowest << 11;
        tops = new int[cols.length][];
        for (int c = 0; c < cols.length; c++) {
            if (cols[c] != null) {
                tops[c] = new int[cols[c].length >> 1];
                for (int r = 0; r < cols[c].length; r += 2) {
                    tops[c][r >> 1] = cols[c][r] << 11;
                }
            }
        }
        if (!stepped) {
            // Two passes spread a one-cell step over more columns. Each pass matches neighbours by
            // the unsmoothed pixel tops.
            smoothTops();
            smoothTops();
        }
    }

    /** Each top becomes the mean of it and its matched neighbours, except at a peak or pit. */
    private void smoothTops() {
        // Built into a new array so every mean reads only the previous pass's tops and column
        // order does not matter.
        int[][] next = new int[tops.length][];
        for (int c = 0; c < runs.length; c++) {
            int[] list = runs[c];
            if (list == null) {
                continue;
            }
            next[c] = new int[list.length >> 1];
            for (int r = 0; r < list.length; r += 2) {
                int own = tops[c][r >> 1];
                int m = match(c - 1, list[r]);
                int left = m >= 0 ? tops[c - 1][m] : own;
                m = match(c + 1, list[r]);
                int right = m >= 0 ? tops[c + 1][m] : own;
                // Parsed as (left < own) == (right < own). Both neighbours higher or both lower
                // keeps the top as it is; an equal neighbour never counts as a peak.
                boolean peak = left < own == right < own && left != own && right != own;
                // Example: tops 0 and 8 px side by side on flat ground; the 0 column has left 0
                // and right 8, so it becomes 8/3 px.
                next[c][r >> 1] = peak ? own : (own + left + right) / 3;
            }
        }
        tops = next;
    }

    /** The run of column c whose top is nearest top (px) and within one cell, or -1. */
    private int match(int c, int top) {
        int found = -1;
        if (c >= 0 && c < runs.length && runs[c] != null) {
            int[] other = runs[c];
            // Only tops at most 8 px apart match. Ties keep the first, higher run, since runs are
            // sorted by top.
            int best = 9;
            for (int i = 0; i < other.length; i += 2) {
                int d = other[i] - top;
                if (d < 0) {
                    d = -d;
                }
                if (d < best) {
                    best = d;
                    found = i >> 1;
                }
            }
        }
        return found;
    }

    /** The runs of the column holding fixed-point x, or null. */
    private int[] column(int x) {
        // 14 = 11 fraction bits + 3 for 8 px. The arithmetic shift floors negative x.
        int c = (x >> 14) - firstColumn;
        return c >= 0 && c < runs.length ? runs[c] : null;
    }

    /** The top of run r at x, fixed point, sloped toward the matched neighbour's top. */
    private int topAt(int x, int[] list, int r) {
        // Callers pass a list from column(x), so column c exists.
        int c = (x >> 14) - firstColumn;
        int own = tops[c][r >> 1];
        if (stepped) {
            return own;
        }
        // Offset from the column centre, -CELL/2 up to CELL/2 - 1. At the centre the top is its
        // own; at an edge it is halfway to the neighbour's, which matches that neighbour's value
        // at the same edge, so the slope has no jump.
        int inCell = x - (x >> 14 << 14) - (CELL >> 1);
        int side = inCell < 0 ? c - 1 : c + 1;
        int m = match(side, list[r]);
        int next = m < 0 ? own : tops[side][m];
        if (inCell < 0) {
            inCell = -inCell;
        }
        // long keeps the product from overflowing int.
        return own + (int) ((long) (next - own) * inCell / CELL);
    }

    private static int bottomOf(int[] list, int r) {
        return list[r + 1] << 11;
    }

    /** The highest top at x, fixed point, or 0 where the column has no solid cell. */
    public int surfaceY(int x) {
        int[] list = column(x);
        // 0 here is also a valid top.
        return list == null ? 0 : topAt(x, list, 0);
    }

    /** The top of the first run at or below (x, y), fixed point, or 0x80000000. */
    public int heightBelow(int x, int y) {
        int[] list = column(x);
        if (list != null) {
            for (int r = 0; r < list.length; r += 2) {
                // Runs are sorted, so the first whose bottom is below y holds y or lies under it.
                // Its top is returned even when y is inside.
                if (bottomOf(list, r) > y) {
                    return topAt(x, list, r);
                }
            }
        }
        // Integer.MIN_VALUE: no run at or below.
        return 0x80000000;
    }

    /**
     * Moves probe out of the runs and the obstacles not added with key, by share (10-bit) of the
     * push; normal (if not null) gets the push direction. A probe from above goes onto the top,
     * from below under the run; from the side, up a step of at most a cell, else out of the side
     * within reach, else back to before. Returns minus the length of the pushes.
     */
    public int collide(Point probe, Point before, Point normal, int share, int[] key) {
        int depth = 0;
        int dx = 0;
        int dy = 0;
        int x = probe.x;
        int y = probe.y;
        int[] list = column(x);
        if (list != null) {
            for (int r = 0; r < list.length; r += 2) {
                int top = topAt(x, list, r);
                int low = bottomOf(list, r);
                if (y < top || y >= low) {
                    continue;
                }
                if (before.y <= top) {
                    dy = top - y;
                } else if (oneWay) {
                    // A one-way run stops only probes from above, and the break also skips every
                    // lower run.
                    break;
                } else if (before.y >= low) {
                    dy = low - y;
                } else {
                    // the side the probe came through (or moved away from, inside the column)
                    int left = x >> 14 << 14;
                    // && binds before ||. The probe exits left when before is left of the column,
                    // or inside it and not right of x. left - 1 is the last unit of the previous
                    // column.
                    int sideX = before.x < left || before.x < left + CELL && before.x <= x
                            ? left - 1 : left + CELL;
                    int up = y - top;
                    int across = sideX - x;
                    if (across < 0) {
                        across = -across;
                    }
                    // A step of at most one cell is climbed onto its top instead of blocking.
                    if (up <= CELL) {
                        dy = top - y;
                    } else if (across <= reach) {
                        dx = sideX - x;
                    } else {
                        dx = before.x - x;
                        dy = before.y - y;
                    }
                }
                // Only the first run holding y is resolved.
                break;
            }
        }
        if (dx != 0 || dy != 0) {
            depth -= push(probe, dx, dy, normal, share);
        }

        for (int i = 0; i < obstacleTotal; i++) {
            // Keys compare by reference. A polygon needs at least three corners.
            if (obstacleKeys[i] != key && obstacleCounts[i] > 2) {
                depth -= pushOut(probe, obstacles[i], obstacleCounts[i], normal, share);
            }
        }
        return depth;
    }

    /** Moves probe by share of (dx, dy); returns the full length. */
    private static int push(Point probe, int dx, int dy, Point normal, int share) {
        Point d = Point.obtain();
        d.set(dx, dy);
        int length = d.length();
        if (normal != null) {
            normal.set(d);
            normal.normalize();
        }
        Point.release(d);
        // share 1024 moves the full push, 512 half. The returned length is always the full one.
        probe.x += (int) ((long) dx * share >> 10);
        probe.y += (int) ((long) dy * share >> 10);
        return length;
    }

    /** Pushes probe, if inside polygon xy, toward its nearest edge; returns the distance or 0. */
    private static int pushOut(Point probe, int[] xy, int count, Point normal, int share) {
        long px = probe.x;
        long py = probe.y;
        boolean inside = false;
        // Even-odd crossing test. The edge test guarantees yj != yi, so the division is defined.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            long yi = xy[2 * i + 1];
            long yj = xy[2 * j + 1];
            if ((yi > py) != (yj > py)) {
                long xi = xy[2 * i];
                long xj = xy[2 * j];
                if (px < xi + (xj - xi) * (py - yi) / (yj - yi)) {
                    inside = !inside;
                }
            }
        }
        if (!inside) {
            return 0;
        }
        long bestSq = Long.MAX_VALUE;
        long bx = px;
        long by = py;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            long ax = xy[2 * j];
            long ay = xy[2 * j + 1];
            long ex = xy[2 * i] - ax;
            long ey = xy[2 * i + 1] - ay;
            long len = ex * ex + ey * ey;
            // t is the unnormalised projection: 0 and len are the edge's two ends.
            long t = len == 0 ? 0 : ((px - ax) * ex + (py - ay) * ey);
            long qx = ax;
            long qy = ay;
            if (len != 0 && t > 0) {
                if (t >= len) {
                    qx += ex;
                    qy += ey;
                } else {
                    // t / len as a 16-bit fraction keeps the products within a long
                    long f = (t << 16) / len;
                    qx += ex * f >> 16;
                    qy += ey * f >> 16;
                }
            }
            long sq = (qx - px) * (qx - px) + (qy - py) * (qy - py);
            if (sq < bestSq) {
                bestSq = sq;
                bx = qx;
                by = qy;
            }
        }
        return push(probe, (int) (bx - px), (int) (by - py), normal, share);
    }

    /**
     * Adds a polygon (count x,y pairs, fixed point, copied) that probes are pushed out of. A key
     * that has added one already starts a new tick: every obstacle is dropped first.
     */
    public void addObstacle(int[] xy, int count, int[] key) {
        for (int i = 0; i < obstacleTotal; i++) {
            // A key seen again starts a new tick, so every obstacle is dropped.
            if (obstacleKeys[i] == key) {
                obstacleTotal = 0;
                break;
            }
        }
        if (obstacleTotal == obstacles.length) {
            // The arrays start at 4 and double, so size is never 0.
            int size = obstacleTotal * 2;
            int[][] lists = new int[size][];
            int[] counts = new int[size];
            Object[] keys = new Object[size];
            System.arraycopy(obstacles, 0, lists, 0, obstacleTotal);
            System.arraycopy(obstacleCounts, 0, counts, 0, obstacleTotal);
            System.arraycopy(obstacleKeys, 0, keys, 0, obstacleTotal);
            obstacles = lists;
            obstacleCounts = counts;
            obstacleKeys = keys;
        }
        int[] copy = obstacles[obstacleTotal];
        // A slot may keep a longer array from an earlier tick, so obstacleCounts, not the length,
        // gives the corners.
        if (copy == null || copy.length < count * 2) {
            copy = obstacles[obstacleTotal] = new int[count * 2];
        }
        System.arraycopy(xy, 0, copy, 0, count * 2);
        obstacleCounts[obstacleTotal] = count;
        obstacleKeys[obstacleTotal++] = key;
    }
}
