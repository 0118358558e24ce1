package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Point's 10-bit fixed-point rules that GameScene and RaceTrackView rely on. */
public class PointTest {

    private static Point p(int x, int y) {
        Point p = new Point();
        p.set(x, y);
        return p;
    }

    private static void assertNear(int x, int y, Point p) {
        assertEquals("x", x, p.x, 2);
        assertEquals("y", y, p.y, 2);
    }

    @Test
    public void rotateTurnsTheArgumentAndApplyTurnsItself() {
        Point quarter = p(0, 1024); // (cos, sin) of a quarter turn
        Point v = p(300, 0);
        quarter.rotate(v);
        assertNear(0, 300, v);
        assertNear(0, 1024, quarter);

        Point w = p(300, 0);
        w.apply(quarter);
        assertNear(0, 300, w);
        assertNear(0, 1024, quarter);
    }

    @Test
    public void fromAngleAndRotate90AgreeOnTheDirection() {
        Point a = new Point();
        a.fromAngle(256);
        assertNear(0, 1024, a);
        Point b = p(1024, 0);
        b.rotate90();
        assertNear(a.x, a.y, b);
    }

    @Test
    public void normalizeGivesUnitLengthAndLeavesZeroAlone() {
        Point v = p(3000, -4000);
        v.normalize();
        assertNear(614, -819, v);
        Point z = p(0, 0);
        z.normalize();
        assertNear(0, 0, z);
    }

    @Test
    public void negativeLengthFlipsTheVector() {
        Point v = p(0, 50);
        v.setLength(-600);
        assertNear(0, -600, v);
    }

    @Test
    public void lengthAndDistanceHoldForWorldSizedValues() {
        // 3000 px apart in 11-bit world units: the square overflows an int.
        Point a = p(0, 0);
        Point b = p(3000 << 11, 4000 << 11);
        assertEquals(5000 << 11, Point.distance(a, b), 5000 << 1);
        assertEquals(5000 << 11, b.length(), 5000 << 1);
    }

    @Test
    public void approachMovesByTheRateOfTheGap() {
        Point v = p(0, 1000);
        v.approach(p(1024, 0), 256);
        assertNear(256, 750, v);
    }
}
