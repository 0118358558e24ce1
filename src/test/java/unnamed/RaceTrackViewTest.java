package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * RaceTrackView's trigger rules on the player's car: goal crossing (handlePlayerInput), the
 * finish zone (remapInput) and collectibles by racer mode. Layers are the test tables 9071 (goal
 * rectangles), 9072 (goal list) and 9073 (collectibles); events and items come from the game's
 * tables 149 and 155.
 */
public class RaceTrackViewTest {

    private RaceTrackView view;
    private ScoreTracker racer;
    private Car car;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        view = new RaceTrackView();
        view.initGame();
        racer = new ScoreTracker(view);
        racer.state = new int[30];
        racer.carIndex = 0;
        view.player = racer;
        car = new Car(144, 0, 1442);
        view.racerStates = new byte[][] {car.allocState(9)};
        set("cars", new Car[] {car});
        set("lightLayer", 9071);
        set("lightsB", SpriteData.newFlags(2, false));
        set("goalLayer", 9072);
        set("pendingGoal", -1);
        set("goalSide", 1);
    }

    private void set(String name, Object value) throws Exception {
        Field f = RaceTrackView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    /** Puts the car's centre at (x, y) px, inside goal rectangle rect (-1: none), and ticks. */
    private void driveTo(int x, int y, int rect) {
        car.moveTo(x << 11, y << 11);
        racer.state[6] = rect;
        view.handlePlayerInput(racer);
    }

    @Test
    public void crossingAGoalAwardsItOnce() {
        driveTo(110, 50, 0);
        driveTo(130, 50, 0);
        assertEquals("not while still inside", 0, racer.displayScore);
        driveTo(150, 50, -1);
        int bonus = SpriteData.tableValue(149, 9, 1);
        assertEquals(bonus, racer.displayScore);
        // a goal already passed is not armed again
        driveTo(110, 50, 0);
        driveTo(150, 50, -1);
        assertEquals(bonus, racer.displayScore);
    }

    @Test
    public void turningBackOrANonGoalRectangleAwardsNothing() {
        driveTo(130, 50, 0);
        driveTo(135, 50, 0);
        driveTo(130, 50, -1);
        driveTo(210, 50, 1);
        driveTo(250, 50, -1);
        assertEquals(0, racer.displayScore);
    }

    @Test
    public void finishZoneEndsTheRunAsAFinish() throws Exception {
        car.moveTo(240 << 11, 100 << 11);
        assertEquals("right of the zone", 0, view.remapInput(0));
        car.moveTo(200 << 11, 140 << 11);
        assertEquals("below the zone", 0, view.remapInput(0));
        assertFalse(racer.hasAirTime);

        car.moveTo(185 << 11, 90 << 11);
        assertEquals(1, view.remapInput(0));
        assertTrue(racer.hasAirTime);
        assertEquals("distance from the line", 15, racer.airTime);

        set("goalLayer", -1);
        assertEquals("no goal list", 0, view.remapInput(0));
    }

    @Test
    public void collectibleIsTakenOnlyInTheModesItAllows() throws Exception {
        SaveData.options = new int[51];
        int item = SpriteData.tableValue(9073, 0, 3);
        // already collected in the save: no hint dialog, only the collecting rule runs
        SaveData.setBitFlag(50, item, true);
        int bits = SpriteData.tableValue(155, item, 1);
        int allowed = 0;
        while ((bits & 1 << allowed) == 0) {
            allowed++;
        }
        int denied = 0;
        while ((bits & 1 << denied) != 0) {
            denied++;
        }
        int[] flags = SpriteData.newFlags(1, true);
        set("checkpointLayer", 9073);
        set("checkpoints", flags);
        Method drift = RaceTrackView.class.getDeclaredMethod("updateDrift",
                ScoreTracker.class, int.class, int.class, int[].class);
        drift.setAccessible(true);

        car.moveTo(160 << 11, 50 << 11);
        racer.mode = allowed;
        drift.invoke(view, racer, 9073, 162, flags);
        assertTrue("out of reach", SpriteData.isSet(flags, 0));

        car.moveTo(100 << 11, 50 << 11);
        racer.mode = denied;
        drift.invoke(view, racer, 9073, 162, flags);
        assertTrue("mode not allowed", SpriteData.isSet(flags, 0));

        racer.mode = allowed;
        drift.invoke(view, racer, 9073, 162, flags);
        assertFalse(SpriteData.isSet(flags, 0));
    }
}
