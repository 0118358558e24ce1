package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * RaceTrackView's trigger rules on the player's car: goal crossing (handlePlayerInput), the
 * finish zone (remapInput) and collectibles by racer mode. Layers are the test tables 9071 (goal
 * rectangles), 9072 (goal list) and 9073 (collectibles); events and items come from the game's
 * tables 149 and 155. Also the nearest vehicle, loading a level's props (test table 9074), the
 * track tiles (test table 9075) and the HUD bar.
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
        // state[6] is the goal rectangle the car is in, as driveTo feeds it.
        racer.state = new int[30];
        racer.carIndex = 0;
        view.player = racer;
        car = new Car(144, 0, 1442);
        // racerStates runs parallel to cars, one entry per car.
        view.racerStates = new byte[][] {car.allocState(9)};
        set("cars", new Car[] {car});
        set("goalRectLayer", 9071);
        set("goalPassed", SpriteData.newFlags(2, false));
        set("finishLayer", 9072);
        set("pendingGoal", -1);
        set("goalSide", 1);
    }

    /**
     * Private fields are written by name. A renamed field fails here with NoSuchFieldException.
     */
    private void set(String name, Object value) throws Exception {
        Field f = RaceTrackView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(view, value);
    }

    /** Puts the car's centre at (x, y) px, inside goal rectangle rect (-1: none), and ticks. */
    private void driveTo(int x, int y, int rect) {
        // Pixels become world units by a shift of 11, e.g. 110 px is 225280.
        car.moveTo(x << 11, y << 11);
        racer.state[6] = rect;
        view.handlePlayerInput(racer);
    }

    @Test
    public void crossingAGoalAwardsItOnce() {
        // Entering the rectangle and moving within it score nothing. The bonus from table 149
        // comes only on leaving it forward.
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
        // Leaving back toward the entry side scores nothing. Rectangle 1 is then crossed forward,
        // and it still gives nothing.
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
        // remapInput returns 0 outside the finish zone and 1 inside it.
        assertEquals("right of the zone", 0, view.remapInput(0));
        car.moveTo(200 << 11, 140 << 11);
        assertEquals("below the zone", 0, view.remapInput(0));
        assertFalse(racer.hasLanding);

        car.moveTo(185 << 11, 90 << 11);
        assertEquals(1, view.remapInput(0));
        assertTrue(racer.hasLanding);
        // The car at (185, 90) gets 15 px.
        assertEquals("distance from the line", 15, racer.landingDistance);

        set("finishLayer", -1);
        // With finishLayer at -1 there is no goal list, so the zone can never end the run.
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
        // This finds the lowest mode bit set in the item's mask. The mask needs at least one set
        // bit, or the loop never ends.
        while ((bits & 1 << allowed) == 0) {
            allowed++;
        }
        int denied = 0;
        // The lowest clear bit gives a mode the item does not allow.
        while ((bits & 1 << denied) != 0) {
            denied++;
        }
        // A set flag means the item is still there, and clearing it means it was taken.
        int[] flags = SpriteData.newFlags(1, true);
        set("signLayer", 9073);
        set("signShown", flags);
        Method touch = RaceTrackView.class.getDeclaredMethod("touchSigns",
                ScoreTracker.class, int.class, int.class, int[].class);
        touch.setAccessible(true);

        car.moveTo(160 << 11, 50 << 11);
        racer.mode = allowed;
        touch.invoke(view, racer, 9073, 162, flags);
        assertTrue("out of reach", SpriteData.isSet(flags, 0));

        car.moveTo(100 << 11, 50 << 11);
        racer.mode = denied;
        touch.invoke(view, racer, 9073, 162, flags);
        assertTrue("mode not allowed", SpriteData.isSet(flags, 0));

        racer.mode = allowed;
        touch.invoke(view, racer, 9073, 162, flags);
        assertFalse(SpriteData.isSet(flags, 0));
    }

    /** The nearest car in reach is taken even when a farther one comes before it in the list. */
    @Test
    public void nearestNodeIsFoundPastAFartherOne() throws Exception {
        int[] xs = {100, 120, 130, 110};
        Car[] list = new Car[xs.length];
        view.racerStates = new byte[xs.length][];
        view.nodePositions = new Point[xs.length];
        for (int i = 0; i < xs.length; i++) {
            list[i] = new Car(144, SpriteData.tableValue(150, 1, 0), SpriteData.tableValue(150, 1, 1));
            view.racerStates[i] = list[i].allocState(9);
            view.racerStates[i][0] = 1;
            list[i].moveTo(xs[i] << 11, 100 << 11);
            list[i].visible = true;
            view.nodePositions[i] = new Point();
        }
        set("cars", list);
        set("carCount", xs.length);
        view.init();
        view.updateTrackLights();
        // 6144000 is 3000 << 11.
        assertEquals(3, view.findNearestNode(0, 0, 6144000, 1));
    }

    /** A prop row with no model, and a level with no car list, leave no empty car slot. */
    @Test
    public void levelLoadsPropsAndNoCarList() throws Exception {
        // The level table is edited in place, and row 0 is put back in finally so other tests see
        // it unchanged.
        Method res = SpriteData.class.getDeclaredMethod("res", int.class);
        res.setAccessible(true);
        Object levels = res.invoke(null, 295);
        Field rowsField = levels.getClass().getDeclaredField("rows");
        rowsField.setAccessible(true);
        int[][] rows = (int[][]) rowsField.get(levels);
        int[] level = rows[0].clone();
        Field cars = RaceTrackView.class.getDeclaredField("cars");
        cars.setAccessible(true);
        try {
            view.resetEffectList();
            // Column 9 points the level at test prop table 9074.
            rows[0][9] = 9074;
            view.loadTrack(0);
            assertEquals("the car, the spare and the crate", 3, ((Car[]) cars.get(view)).length);
            // With -1 in column 2 the level has no car list, so only the crate is left.
            rows[0][2] = -1;
            view.loadTrack(0);
            assertEquals("the crate", 1, ((Car[]) cars.get(view)).length);
        } finally {
            rows[0] = level;
        }
    }

    /**
     * Track tiles: a column scan over more tiles than the 32-slot list, a column whose only tile
     * has an index of 128 or more, and a scrolled-in cell with no tile, which is cleared.
     */
    @Test
    public void trackTilesPastTheListAndIndex128AndEmptyCells() {
        TileMap map = new TileMap();
        map.setViewport(0, 0, 32, 16);
        map.setTileSet(1, 32, 33);
        map.setLayer(1, 9075, 0, 0);
        map.buildRowMarks();
        // Only 31 of the stack fit in the 32-slot list: 31 * 32 = 992.
        assertEquals("the first 31 of the stack", 31 * 32, map.maxBottom(4));
        assertEquals("tile 129's bottom", 352, map.maxBottom(16 * 8 + 4));

        Image screen = Image.createImage(32, 16);
        int[] px = new int[1];
        map.setOffset(0, 0);
        map.paint(screen.getGraphics());
        screen.getRGB(px, 0, 1, 12, 4, 1, 1);
        assertEquals("ground", 0x808080, px[0] & 0xFFFFFF);
        // The same image is painted again, so the empty cell must be cleared and must not keep the
        // ground from the first paint.
        map.setOffset(128, 0);
        map.paint(screen.getGraphics());
        screen.getRGB(px, 0, 1, 12, 4, 1, 1);
        assertEquals("nothing there", 0, px[0] & 0xFFFFFF);
    }

    /** The bar above the HUD strip is drawn again when the strip is (after a resume or resize). */
    @Test
    public void hudBarIsRedrawnWithTheStrip() throws Exception {
        // A nonzero combo time gives the bar something to draw.
        racer.comboTimeLeft = 1024;
        Image screen = Image.createImage(128, 160);
        Graphics g = screen.getGraphics();
        Field redraw = GameScene.class.getDeclaredField("needsRedraw");
        redraw.setAccessible(true);
        Method hud = GameScene.class.getDeclaredMethod("drawHud", Graphics.class);
        hud.setAccessible(true);
        int[] px = new int[1];
        // needsRedraw is forced on before each pass, so the bar must come back on a repaint and
        // not only on the first paint.
        for (int i = 0; i < 2; i++) {
            redraw.set(null, true);
            hud.invoke(view, g);
            screen.getRGB(px, 0, 1, 20, 124, 1, 1);
            assertEquals("bar, paint " + i, 0xFF8500, px[0] & 0xFFFFFF);
        }
    }
}
