package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The physics rules of Car and Surface, wired as RaceTrackView wires them: the car (table 144
 * row 0, wheels 1442) on the ground of test terrain 1444 (a 320 x 16 px slab, top at y 184).
 */
public class CarPhysicsTest {

    private static final int GROUND = 184 << 11;

    private RaceTrackView view;
    private Car car;
    private int[] stats;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        view = new RaceTrackView();
        view.initGame();
        view.surfaces[0].init(1444, 32, 32 << 11, 1445, 0, 1, false, true);
        view.surfaces[1].init(-1, 32, 32 << 11, 1445, 0, 1, false, false);

        car = new Car(144, 0, 1442);
        car.allocState(9);
        view.player = new ScoreTracker(view);
        view.player.carIndex = 0;
        stats = view.player.state = new int[30];
        view.playerIndex = 1;
        view.racerSlots = new int[2][3];
        set("cars", new Car[] {car});
        set("minX", 0);
        set("maxX", 320 << 11);
        set("hintLayer", -1);
        set("pathBuf", new int[8]);
    }

    private void set(String name, Object value) throws Exception {
        Field f = RaceTrackView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    /** Steps the car n ticks; returns the strongest impact seen. */
    private int run(int n) {
        int most = 0;
        for (int i = 0; i < n; i++) {
            car.release();
            most = Math.max(most, car.getKind());
        }
        return most;
    }

    @Test
    public void fallingBodyComesToRestOnTheSurface() {
        car.moveTo(100 << 11, 150 << 11);
        run(100);
        Point p = new Point();
        car.getNode(2, p);
        // the wheel hub rests its radius (4 px) above the top, give or take a pixel
        assertEquals(GROUND - (4 << 11), p.y, 1 << 11);
        assertEquals(100 << 11, car.pos.x, 1 << 11);
        assertTrue("speed " + car.getMode(), car.getMode() < 100);
        assertEquals("both wheels grounded", 2, stats[2]);
        assertEquals("level", 1 << 10, car.direction.x, 8);
    }

    @Test
    public void drivenWheelMovesTheBody() {
        car.moveTo(100 << 11, 176 << 11);
        run(30);
        int start = car.pos.x;
        for (int i = 0; i < 20; i++) {
            view.applySteerTorque(1400, 16000);
            run(1);
        }
        System.out.println("moved " + ((car.pos.x - start) >> 11) + " speed " + car.getMode());
        assertTrue(car.pos.x - start > 20 << 11);
        assertTrue(car.getMode() > 2000);
        assertEquals(2, stats[2]);
    }

    @Test
    public void pumpedRearWheelLiftsTheNose() {
        car.moveTo(100 << 11, 176 << 11);
        run(30);
        stats[15] = 2252;
        run(5);
        System.out.println("dir " + car.direction.x + "," + car.direction.y);
        assertTrue(car.direction.y < -100);
    }

    @Test
    public void hardLandingIsAnImpactPastTheLimit() {
        car.moveTo(100 << 11, 176 << 11);
        assertEquals("resting contact", 0, run(30));
        car.moveTo(100 << 11, 40 << 11);
        int kind = run(60);
        System.out.println("kind " + kind);
        assertTrue(kind > 2500);
        assertEquals(0, car.getKind());
    }
}
