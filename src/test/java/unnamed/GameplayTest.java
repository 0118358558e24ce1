package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Gameplay tests, each from the program's start (App in the headless emulator) through the
 * game's own data: level select, playing a level, the racer modes and vehicle changes, the
 * bail-out, crash/time-out/failed training, pause, and results with medals and unlocks.
 */
public class GameplayTest {

    /**
     * The key codes the canvas gets; the soft keys are -6 (left) and -7 (right).
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private TestHost.Game game;

    @After
    public void close() {
        if (game != null) {
            game.close();
        }
    }

    /** First start (English, sound off) to the main menu; then the save flags given as set/bit pairs. */
    private void start(int... flags) throws Exception {
        TestHost.clearStores();
        game = TestHost.launch();
        assertTrue(game.waitScreen(26, 5000));
        key(FIRE);
        assertTrue(game.waitScreen(25, 20000));
        // Row 1 of the sound question is off.
        key(DOWN);
        key(FIRE);
        assertTrue(game.waitScreen(0, 20000));
        // Flags are set after the main menu is reached; they come as set/bit pairs, so an odd
        // count runs past the array.
        for (int i = 0; i < flags.length; i += 2) {
            game.call("SaveData", "setBitFlag", flags[i], flags[i + 1], 1);
        }
    }

    private void key(int code) throws Exception {
        // A pause before each key gives the previous one time to take effect.
        Thread.sleep(200);
        game.key(code);
    }

    /** Main menu (or a screen with the level list behind "back") to level select 5. */
    private void toLevelList() throws Exception {
        key(FIRE);
        // The controls page is shown only before the first level list, hence the optional short
        // wait.
        if (game.waitScreen(4, 1500)) {
            key(FIRE); // the controls page, shown before the first level list
        }
        assertTrue(game.waitScreen(5, 3000));
    }

    /** From level select 5 (cursor on level 0) to the level's start: its info, the start menu, Start. */
    private void play(int level) throws Exception {
        // The level list opens with the cursor on level 0.
        for (int i = 0; i < level; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertTrue(game.waitScreen(7, 3000));
        key(FIRE);
        assertTrue(game.waitScreen(9, 3000));
        key(FIRE);
        // Play mode 2 with a racer, still waiting for the start press, on the asked level.
        assertTrue("level " + level + " screen " + game.screen(), until(() -> mode() == 2 && player() != null
                && (Boolean) f(scene(), "inMenu") && intF(scene(), "levelIndex") == level, 8000));
    }

    /** A short tap, seen by the game as one press: starts the race, jumps. */
    private void tap(int code) throws Exception {
        hold(code, true);
        // 20 ms down and 100 ms after the release, so one tap is one press.
        Thread.sleep(20);
        hold(code, false);
        Thread.sleep(100);
    }

    private void hold(int code, boolean down) throws Exception {
        Canvas c = game.canvas();
        // Pressed and released on the canvas itself, so a key can be held for as long as a test
        // needs.
        c.getClass().getMethod(down ? "keyPressed" : "keyReleased", int.class).invoke(c, code);
    }

    /**
     * Holds key until the condition holds; an in-game hint dialog on the way is closed with fire
     * (it drops held keys) and the key is pressed again.
     */
    private boolean drive(int code, Callable<Boolean> done, long millis) throws Exception {
        hold(code, true);
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                if (done.call()) {
                    return true;
                }
                // A hint dialog (menu 27 while the race has no result) drops held keys; release,
                // close it with fire, then hold again.
                if (mode() == 1 && game.screen() == 27 && player().result < 0) {
                    hold(code, false);
                    key(FIRE);
                    hold(code, true);
                }
                Thread.sleep(50);
            }
            return false;
        } finally {
            // Released in every case, so no key stays down after the test.
            hold(code, false);
        }
    }

    private static boolean until(Callable<Boolean> c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits for menu screen id (the screen id stays on the last menu during play). */
    private boolean menu(int id, long millis) throws Exception {
        // The menu mode is 1; the screen id alone stays on the last menu during play.
        return until(() -> mode() == 1 && game.screen() == id, millis);
    }

    private int mode() throws Exception {
        return game.getInt("SaveData", "mode");
    }

    private Object scene() throws Exception {
        return game.get("SaveData", "scene");
    }

    private Racer player() throws Exception {
        Object p = f(scene(), "player");
        return p == null ? null : new Racer(p);
    }

    /** The player's car (its centre in px). */
    private int carX() throws Exception {
        return intF(carPos(), "x") >> 11;
    }

    /** The car's centre on the screen, px from the left edge of the view. */
    private int screenX() throws Exception {
        // Subtraction binds before the shift, so this is (x - viewport[0]) >> 11.
        return intF(carPos(), "x") - ((int[]) f(scene(), "viewport"))[0] >> 11;
    }

    private int carY() throws Exception {
        return intF(carPos(), "y") >> 11;
    }

    private Object carPos() throws Exception {
        // Read through carIndex each time, since a respawn switches the racer to another car.
        return f(((Object[]) f(scene(), "cars"))[player().carIndex], "pos");
    }

    /** Calls an instance method of the scene; int arguments. */
    private Object call(String method, int... args) throws Exception {
        // The first method with that name and argument count wins; arguments are boxed ints, so
        // only int parameters fit.
        for (Class<?> c = scene().getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = args[i];
                    }
                    return m.invoke(scene(), values);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private boolean flag(int set, int bit) throws Exception {
        return (Boolean) game.call("SaveData", "isBitSet", set, bit);
    }

    private String text(int id) throws Exception {
        return (String) game.call("SpriteData", "text", id);
    }

    /** The enabled byte of a menu row. */
    private boolean rowShown(int screen, int row) throws Exception {
        return ((byte[][][]) game.get("SaveData", "levelEntries"))[screen][row][4] != 0;
    }

    static Object f(Object o, String name) throws Exception {
        // Walks up from the object's own class; the first declaration found wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(o);
            } catch (NoSuchFieldException e) {
                // the superclass may have it
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int intF(Object o, String name) throws Exception {
        return ((Number) f(o, name)).intValue();
    }

    /** The racer's state, read once. */
    static final class Racer {
        /**
         * A snapshot: each player() call reads a fresh one.
         */
        final int mode, carIndex, result, multiplier;
        final int[] state;
        final boolean hasLanding;

        Racer(Object p) throws Exception {
            mode = intF(p, "mode");
            carIndex = intF(p, "carIndex");
            result = intF(p, "result");
            multiplier = intF(p, "multiplier");
            hasLanding = (Boolean) f(p, "hasLanding");
            state = (int[]) f(p, "state");
        }
    }

    /** The level list opens the info (7) of an open level and the why (6) of a locked one. */
    @Test
    public void levelSelectShowsOpenAndLockedLevelsAndRanks() throws Exception {
        start();
        toLevelList();
        key(DOWN);
        key(FIRE);
        assertTrue("locked level 1", game.waitScreen(6, 3000));
        // Entry 0 of the locked-level screen is text 7, which must contain the lock reason, text
        // 160.
        assertEquals(7, game.call("SaveData", "getEntryId", 6, 0));
        assertTrue(text(7), text(7).contains(text(160)));
        key(SOFT_R);
        assertTrue(game.waitScreen(5, 3000));
        key(FIRE);
        assertTrue("open level 0", game.waitScreen(7, 3000));
        // Row 1 is shown only while the level has no medal, row 2 for a trick medal.
        assertTrue("no medals yet", rowShown(7, 1));
        assertFalse(rowShown(7, 2));

        // a gold trick medal on level 4, opened by the training levels before it
        game.call("SaveData", "setBitFlag", 27, 4, 1);
        // Bits 0-3 of set 35 mark training levels 0-3 finished, which opens level 4.
        for (int level = 0; level < 4; level++) {
            game.call("SaveData", "setBitFlag", 35, level, 1);
        }
        key(SOFT_R);
        assertTrue(game.waitScreen(5, 3000));
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertTrue("level 4 opened", game.waitScreen(7, 3000));
        assertTrue("trick medal row", rowShown(7, 2));
        assertFalse(rowShown(7, 1));
        assertFalse(rowShown(7, 3));
        // Index 0 is the trick medal; rank 1 is gold, matching set 27 bit 4.
        assertEquals(1, call("getEffectRank", 4, 0));
    }

    /** Level 0 from "press start" over the track, past its hint sign, to the finish and results. */
    @Test
    public void playingALevelReachesTheFinishAndItsResults() throws Exception {
        start();
        toLevelList();
        play(0);
        assertEquals(1, player().mode);
        int x = carX();
        Thread.sleep(500);
        // Before the start press the car must not move at all.
        assertEquals("waits for start", x, carX());
        assertTrue("HUD drawn", hudShown());

        tap(FIRE);
        assertTrue(until(() -> !(Boolean) f(scene(), "inMenu"), 3000));
        // The same array is read later, so view[0] shows the camera's current position.
        int[] view = (int[]) f(scene(), "viewport");
        int left = view[0];
        // Set 50 bit 3 is set when the level's hint sign is passed.
        assertTrue("hint sign", drive(RIGHT, () -> flag(50, 3), 10000));
        assertTrue(carX() > x + 20);
        assertTrue("camera follows", view[0] > left);
        assertTrue("finish", drive(RIGHT, () -> player().result == 1, 15000));
        assertTrue("first results note", menu(27, 5000));
        key(FIRE);
        assertTrue("results", game.waitScreen(11, 3000));
        assertTrue(((Vector<?>) f(scene(), "resultLines")).size() > 0);
        key(FIRE);
        assertTrue("after-race menu", game.waitScreen(8, 5000));
        assertTrue("finished", flag(35, 0));
        assertEquals(true, call("isLevelUnlocked", 1));
    }

    /** The HUD strip below the track: its dark panel under the score (forced to redraw whole). */
    private boolean hudShown() throws Exception {
        // needsRedraw is a static of the scene's superclass, hence set(null, ...).
        Field redraw = scene().getClass().getSuperclass().getDeclaredField("needsRedraw");
        redraw.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            redraw.set(null, true);
            Image image = game.paint();
            int[] px = new int[1];
            // Reads the pixel at (2, 150), masking off alpha; up to 10 paints are tried.
            image.getRGB(px, 0, 1, 2, 150, 1, 1);
            if ((px[0] & 0xFFFFFF) == 0x1A1A1A) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tricycle (4) that comes near a swing (5) takes it (table 151), the swing trick,
     * letting go of the swing and of a bike (3) puts the racer on foot (0), a jump on foot takes
     * the bike, the jet car's (2) special move.
     */
    @Test
    public void racerModesAndVehicleChanges() throws Exception {
        // modes 2-5 open (achievements 3-0), levels 5-7 open, the swing's hint seen
        start(44, 0, 44, 1, 44, 2, 44, 3, 35, 4, 35, 5, 37, 5, 50, 23);
        toLevelList();
        play(6);
        assertEquals("a tricycle", 4, player().mode);
        tap(FIRE);
        // A tap near the swing switches the tricycle over to it.
        assertTrue("tricycle to swing", until(() -> player().mode == 5, 5000));
        assertTrue("swing trick", player().multiplier > 0);
        // Holding fire for 2 s and releasing it lets go of the swing.
        hold(FIRE, true);
        Thread.sleep(2000);
        hold(FIRE, false);
        assertTrue("let go of the swing", until(() -> player().mode == 0, 3000));

        hideAndQuit();
        play(7);
        assertEquals("on foot", 0, player().mode);
        tap(FIRE);
        // Two taps 300 ms apart.
        Thread.sleep(300);
        tap(FIRE);
        assertTrue("jumped onto the bike", until(() -> player().mode == 3, 4000));
        // Past x 322 the jump-off lands in the finish zone.
        assertTrue(until(() -> carX() > 322, 5000));
        tap(FIRE);
        assertTrue("jumped off", until(() -> player().mode == 0, 2000));

        assertTrue("landed in the finish zone", until(() -> player().result == 1 && player().hasLanding, 5000));
        afterRace();
        key(SOFT_R);
        assertTrue(game.waitScreen(5, 3000));
        play(5);
        assertEquals("a jet car", 2, player().mode);
        tap(FIRE);
        assertTrue(until(() -> !(Boolean) f(scene(), "inMenu"), 3000));
        Thread.sleep(500);
        tap(FIRE);
        assertTrue("jet", until(() -> player().state[27] < 0, 2000));
    }

    /**
     * At speed in a car, holding 5 aims the bail-out (the aim arrow, in slow motion), and
     * letting go throws the racer out on foot.
     */
    @Test
    public void bailOutAimsInSlowMotionAndThrowsTheRacerOut() throws Exception {
        start(35, 0, 35, 1, 35, 2, 35, 3);
        toLevelList();
        play(4);
        tap(FIRE);
        // The bail-out needs the speed window; right stays held while fire aims.
        assertTrue("speed window", drive(RIGHT, () -> (Boolean) call("isNearSpeedLimit"), 10000));
        hold(RIGHT, true);
        hold(FIRE, true);
        // speedScale under 1024 is the slow motion.
        assertTrue("aim arrow in slow motion", until(() -> (Boolean) f(scene(), "turnedFlag")
                && intF(scene(), "speedScale") < 1024, 2000));
        hold(FIRE, false);
        hold(RIGHT, false);
        assertTrue("thrown out", until(() -> player().mode == 0, 2000));
    }

    /** An obstacle (level 5's soft hit, table 152 action 3) is hit once: it throws the car up and scores. */
    @Test
    public void obstacleHitThrowsTheCarUp() throws Exception {
        start(35, 4);
        toLevelList();
        play(5);
        tap(FIRE);
        // Read once; bit 1 clears when the obstacle is hit, which happens only once.
        int[] points = (int[]) f(scene(), "pointArmed");
        assertTrue("hit", drive(RIGHT, () -> (points[0] & 2) == 0, 10000));
        // The score for the hit is table 149 row 6 column 1.
        assertEquals(game.call("SpriteData", "tableValue", 149, 6, 1), f(f(scene(), "player"), "displayScore"));
        assertTrue("thrown up", until(() -> carY() < 100, 2000));
    }

    /** A crash with a free car near (respawn there), one without (run over), time out, failed training. */
    @Test
    public void crashRespawnRunOverTimeOutAndFailedTraining() throws Exception {
        start(35, 0, 35, 1);
        toLevelList();
        play(2);
        tap(FIRE);
        // Falling into the pit puts the scene back into its start menu, in the next car.
        assertTrue("into the pit", drive(RIGHT, () -> (Boolean) f(scene(), "inMenu"), 15000));
        assertEquals("respawned in the free car past the pit", 1, player().carIndex);
        assertEquals(-1, player().result);
        tap(FIRE);
        // With no free car left, the same pit ends the run with result 0.
        assertTrue("back into the pit", drive(LEFT, () -> player().result == 0, 20000));
        assertTrue("run over", menu(12, 5000));
        // Text 253 is the reason line: 106 for run over, 107 for time out.
        assertEquals(text(106), text(253));

        key(SOFT_R);
        assertTrue(game.waitScreen(5, 3000));
        play(1);
        tap(FIRE);
        // With no key held, the time limit runs out (result 4).
        assertTrue("time out", until(() -> player().result == 4, 20000));
        assertTrue(menu(12, 5000));
        assertEquals(text(107), text(253));
        key(FIRE);
        assertTrue("retry", menu(9, 3000));
        key(FIRE);
        assertTrue(until(() -> mode() == 2 && (Boolean) f(scene(), "inMenu"), 5000));
        tap(FIRE);
        // Result 3 is leaving the pump zone unpumped; its reason is table 148 row 1.
        assertTrue("left the pump zone unpumped", drive(RIGHT, () -> player().result == 3, 15000));
        assertTrue(menu(12, 5000));
        assertEquals(text((Integer) game.call("SpriteData", "tableValue", 148, 1, 0)), text(253));
    }

    /**
     * Paused by the left soft key and continued where it was; paused by the MIDlet's
     * pauseApp and back with startApp (the window minimized and restored), restarted; paused by
     * hiding the canvas, quit to the list.
     */
    @Test
    public void pauseContinuesRestartsAndQuits() throws Exception {
        start();
        toLevelList();
        play(0);
        tap(FIRE);
        assertTrue(drive(RIGHT, () -> carX() > 90, 5000));
        key(SOFT_L);
        assertTrue("paused by the soft key", menu(9, 3000));
        int tick = intF(scene(), "tickCount");
        int x = carX();
        Thread.sleep(500);
        // tickCount must not advance while the menu is open.
        assertEquals("no ticks while paused", tick, intF(scene(), "tickCount"));
        assertTrue("continue offered", rowShown(9, 0));
        assertEquals("continue preselected", 0, game.get("SaveData", "selected"));
        select(0);
        key(FIRE);
        assertTrue("continued", until(() -> mode() == 2 && intF(scene(), "tickCount") > tick, 3000));
        assertFalse((Boolean) f(scene(), "inMenu"));
        assertTrue(carX() >= x - 2);

        // pauseApp then startApp, as when the window is minimized and restored.
        for (String call : new String[] {"pauseApp", "startApp"}) {
            Method m = game.midlet.getClass().getDeclaredMethod(call);
            m.setAccessible(true);
            m.invoke(game.midlet);
        }
        assertTrue("paused by pauseApp", menu(9, 3000));
        select(1);
        key(FIRE);
        // A restart puts tickCount back to 0 and the car behind where it stood.
        assertTrue("restarted", until(() -> mode() == 2 && (Boolean) f(scene(), "inMenu")
                && intF(scene(), "tickCount") == 0, 3000));
        assertTrue(carX() < x);
        hideAndQuit();
        // The pause in hideAndQuit came before the start press, so continue was not offered.
        assertFalse("no continue before the start", rowShown(9, 0));
    }

    /**
     * Level 4 (time limit, bonus goals) gives medals in time, tricks and vehicles, a new
     * record, achievement 0 which opens the swing (mode 5) and marks the levels that have one new,
     * and opens level 5, unplayed; level 7 (a finish line) the landing medal.
     */
    @Test
    public void resultsGiveMedalsRecordAchievementsAndUnlocks() throws Exception {
        start(35, 0, 35, 1, 35, 2, 35, 3, 44, 3);
        toLevelList();
        assertEquals(true, call("isUnplayedLevel", 4));
        play(4);
        // Starting a level clears its unplayed mark.
        assertEquals(false, call("isUnplayedLevel", 4));
        tap(FIRE);
        assertTrue("finish", drive(RIGHT, () -> player().result == 1, 20000));
        assertTrue(menu(27, 5000));
        key(FIRE);
        assertTrue("results", menu(11, 3000));
        // Ranks: 1 is gold, 3 bronze.
        int[] ranks = (int[]) f(scene(), "resultIcons");
        assertEquals("time gold", 1, ranks[2]);
        assertEquals("tricks bronze", 3, ranks[4]);
        assertEquals("vehicles bronze", 3, ranks[8]);
        key(FIRE);
        assertTrue("new record", menu(14, 3000));
        key(FIRE);
        assertTrue("achievement", menu(13, 3000));
        assertEquals(text(500), text(233));
        afterRace();
        assertEquals(1, call("getEffectRank", 4, 3));
        assertEquals(3, call("getEffectRank", 4, 0));
        assertEquals(3, call("getEffectRank", 4, 2));
        assertTrue(((int[][]) game.get("SaveData", "highScores"))[4][0] > 0);
        assertEquals(true, call("isModeUnlocked", 5));
        // Set 48 bits mark levels new: 6 gets the swing, 5 does not.
        assertTrue("swing levels marked new", flag(48, 6) && !flag(48, 5));
        assertEquals(true, call("isUnplayedLevel", 5));
        select(3);
        key(FIRE);
        assertTrue("achievements", menu(16, 3000));
        key(SOFT_R);
        assertTrue(menu(8, 3000));

        key(SOFT_R);
        assertTrue(game.waitScreen(5, 3000));
        play(7);
        // At most 8 hops, each from the ground (y past 140).
        for (int i = 0; i < 8 && carX() < 300; i++) {
            until(() -> carY() > 140, 4000);
            int x = carX();
            tap(FIRE); // hops of some 90 px from the ground, the last one over the pit
            Thread.sleep(300);
            // Either the car has not gone far yet, or it is still in the left half of the screen.
            assertTrue("camera ahead of the hop", carX() < x + 20 || screenX() < game.getInt("GfxUtil", "screenWidth") / 2);
        }
        assertTrue("landed", until(() -> player().result == 1 && player().hasLanding, 8000));
        afterRace();
        assertTrue("landing medal", (Integer) call("getEffectRank", 7, 1) > 0);
    }

    /** From the end of a run through its results screens (fire on each) to the after-race menu 8. */
    private void afterRace() throws Exception {
        // Up to 10 waits of 1.5 s, with fire pressed on each results screen (27, 11, 13, 14).
        for (int i = 0; i < 10 && !game.waitScreen(8, 1500); i++) {
            int s = game.screen();
            if (mode() == 1 && (s == 27 || s == 11 || s == 13 || s == 14)) {
                key(FIRE);
            }
        }
        assertEquals(8, game.screen());
    }

    /** Moves the menu cursor to row. */
    private void select(int row) throws Exception {
        // At most 8 steps, each toward row.
        for (int i = 0, at; i < 8 && (at = (Integer) game.get("SaveData", "selected")) != row; i++) {
            key(at < row ? DOWN : UP);
        }
        assertEquals(row, game.get("SaveData", "selected"));
    }

    /** Pause: the canvas hidden and shown again brings the start menu 9 (continue first). */
    private void pause() throws Exception {
        // Hiding and showing the canvas pauses the game.
        game.canvas().getClass().getMethod("hideNotify").invoke(game.canvas());
        game.canvas().getClass().getMethod("showNotify").invoke(game.canvas());
        assertTrue(until(() -> mode() == 1 && game.screen() == 9, 3000));
    }

    /** Pause and quit the level (start menu: quit, yes), back to the level list. */
    private void hideAndQuit() throws Exception {
        pause();
        select(2);
        // Fire on quit, then one row down to Yes on the confirmation.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertTrue(game.waitScreen(5, 3000));
    }
}
