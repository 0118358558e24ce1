package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The physics rules of Car and Surface, wired as RaceTrackView wires them: the game's car (table
 * 144 row 0, wheels 1442) on test terrain 1444, a slab with its top at y 184, a 64 px wall at
 * x 240 and a one-cell block at x 40.
 */
public class CarPhysicsTest {

    /**
     * Positions carry 11 fraction bits, so the slab top at 184 px is 184 * 2048 = 376832.
     */
    private static final int GROUND = 184 << 11;

    private RaceTrackView view;
    private Surface ground;
    private Car car;
    private int[] stats;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        view = new RaceTrackView();
        view.initGame();
        ground = view.surfaces[0];
        ground.init(1444, 32, 32 << 11, 1445, 0, 1, false, true);
        view.surfaces[1].init(-1, 32, 32 << 11, 1445, 0, 1, false, false);

        car = new Car(144, 0, 1442);
        car.allocState(9);
        view.player = new ScoreTracker(view);
        view.player.carIndex = 0;
        // stats is the player's own state array: the car writes into it (stats[2] counts grounded
        // wheels), and tests can set entries directly.
        stats = view.player.state = new int[30];
        view.playerIndex = 1;
        view.racerSlots = new int[2][3];
        set("cars", new Car[] {car});
        set("minX", 0);
        set("maxX", 320 << 11);
        set("curbLayer", -1);
        set("pathBuf", new int[10]);
    }

    /**
     * Writes a private RaceTrackView field by reflection.
     */
    private void set(String name, Object value) throws Exception {
        Field f = RaceTrackView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    /** Steps the car n ticks; returns the strongest impact seen. */
    private int run(int n) {
        int most = 0;
        for (int i = 0; i < n; i++) {
            car.step();
            most = Math.max(most, car.getImpact());
        }
        return most;
    }

    /** Drops the car onto the slab at x 100 and lets it settle. */
    private void settle() {
        // Starts 16 px above the slab top; 40 ticks are enough to come to rest.
        car.moveTo(100 << 11, 168 << 11);
        run(40);
    }

    @Test
    public void fallingBodyComesToRestOnTheSurface() {
        car.moveTo(100 << 11, 150 << 11);
        run(100);
        Point p = new Point();
        car.getNode(2, p);
        // the wheel hub rests its radius (4 px) above the top
        assertEquals(GROUND - (4 << 11), p.y, 1 << 11);
        // A straight drop must not drift sideways by more than 1 px.
        assertEquals(100 << 11, car.pos.x, 1 << 11);
        assertTrue("speed " + car.getSpeed(), car.getSpeed() < 100);
        assertEquals("both wheels grounded", 2, stats[2]);
        // direction is a unit vector with 10 fraction bits, so level is x = 1024, within 8.
        assertEquals("level", 1 << 10, car.direction.x, 8);
        int x = car.pos.x;
        run(100);
        // The tolerance is half a pixel (1 << 10).
        assertEquals("stays put", x, car.pos.x, 1 << 10);
    }

    @Test
    public void drivenWheelMovesTheBody() {
        settle();
        int start = car.pos.x;
        for (int i = 0; i < 20; i++) {
            // The torque is applied before every tick, because one call affects only the next
            // step.
            view.applySteerTorque(1400, 16000);
            run(1);
        }
        assertTrue(car.pos.x - start > 20 << 11);
        assertTrue(car.getSpeed() > 2000);
        assertEquals("still on its wheels", 2, stats[2]);
    }

    @Test
    public void pumpedRearWheelTurnsTheBodyNoseUp() {
        settle();
        stats[15] = 2252;
        run(5);
        // y grows downward, so a negative direction.y points the nose up.
        assertTrue(car.direction.y < -100);
    }

    @Test
    public void hardLandingIsAnImpactPastTheLimit() {
        settle();
        // Resting contact must report no impact, or every settled car would count as landing hard.
        assertEquals("resting contact", 0, run(30));
        // 144 px above the slab top.
        car.moveTo(100 << 11, 40 << 11);
        assertTrue(run(60) > 2500);
        assertEquals("at rest again", 0, car.getImpact());
    }

    @Test
    public void surfaceMovesProbesOutTheWayTheyCame() {
        Point p = new Point();
        Point before = new Point();
        // from above onto the wall's top
        p.set(244 << 11, 125 << 11);
        // The wall top is 184 - 64 = 120 px, so a probe that moved from 118 to 125 crossed it from
        // above and goes back to 120.
        before.set(244 << 11, 118 << 11);
        assertTrue(ground.collide(p, before, null, 1 << 10, null) < 0);
        assertEquals(120 << 11, p.y);
        // sideways into the wall: back out of its left side
        p.set(241 << 11, 150 << 11);
        before.set(237 << 11, 150 << 11);
        assertTrue(ground.collide(p, before, null, 1 << 10, null) < 0);
        // One fixed-point unit left of x 240 is just outside the wall; y is kept.
        assertEquals((240 << 11) - 1, p.x);
        assertEquals(150 << 11, p.y);
        // the one-cell block keeps its top but gets ramps at its sides
        assertEquals(176 << 11, ground.heightBelow(44 << 11, 0));
        int side = ground.heightBelow(41 << 11, 0);
        assertTrue(side > 176 << 11 && side < GROUND);
        assertEquals(GROUND, ground.heightBelow(100 << 11, 0));
        // Past maxX there is no ground: heightBelow gives Integer.MIN_VALUE and surfaceY gives 0.
        assertEquals(0x80000000, ground.heightBelow(400 << 11, 0));
        assertEquals(0, ground.surfaceY(400 << 11));
    }

    @Test
    public void obstaclesPushOthersAndLastOneTick() {
        Surface s = new Surface(false);
        int[] a = new int[3];
        int[] b = new int[3];
        int ten = 10 << 11;
        s.addObstacle(new int[] {0, 0, ten, 0, ten, ten, 0, ten}, 4, a);
        Point p = new Point();
        p.set(5 << 11, 1 << 11);
        // A probe passed with a's array ignores a's own outline; passed with b, it hits that
        // outline.
        assertEquals("its own outline", 0, s.collide(p, p, null, 1 << 10, a));
        assertTrue(s.collide(p, p, null, 1 << 10, b) < 0);
        // 1 px below the top edge, the top is the nearest edge, so the probe goes to y 0.
        assertEquals("out over the nearest edge", 0, p.y);

        int far = 100 << 11;
        s.addObstacle(new int[] {far, 0, far + ten, 0, far + ten, ten, far, ten}, 4, b);
        p.set(far + (5 << 11), 1 << 11);
        // b's box pushes a's probe.
        assertTrue(s.collide(p, p, null, 1 << 10, a) < 0);
        // a adds again: a new tick, b's outline is gone until b adds it again
        s.addObstacle(new int[] {0, 0, ten, 0, ten, ten, 0, ten}, 4, a);
        p.set(far + (5 << 11), 1 << 11);
        assertEquals(0, s.collide(p, p, null, 1 << 10, a));
    }
}
