package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The combo rules of the racer, through the real ScoreTracker on the real scene (as
 * RaceTrackView.loadTrack makes it) and the game's tables 149 (trick events) and 150 (modes;
 * combo window 40 ticks in mode 1).
 */
public class ScoreTrackerTest {

    private RaceTrackView game;
    private ScoreTracker st;

    @Before
    public void setUp() {
        game = new RaceTrackView();
        // Index 5 of row 0 is the used-vehicle flag that the swing test sets; new byte arrays
        // start every vehicle as unused.
        game.racerStates = new byte[][] {new byte[9], new byte[9]};
        game.tickCount = 100;
        st = new ScoreTracker(game);
        // Mode 1 is the drive mode with the 40-tick combo window; the foot mode in the air test is
        // set with setMode(0, 1, ...).
        st.setMode(1, 0, new int[30]);
    }

    /** Runs n logic ticks with an update after each, as the scene does. */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // The tick advances before update, so an update always sees the new tick.
            game.tickCount++;
            st.update();
        }
    }

    @Test
    public void multiplierAppliesWhenTheWindowRunsOut() {
        st.award(5, false); // a hit: points, but it does not count toward the multiplier
        assertEquals(1, st.getMultiplier());
        st.award(0, false); // flip 500
        st.award(7, false); // spin 400
        assertEquals(3, st.getMultiplier());
        // 950 is the hit (50) plus 500 plus 400, before any multiplier is applied.
        assertEquals(950, st.displayScore);

        ticks(40); // still inside the 40-tick window
        assertEquals(0, st.maxScore);
        assertTrue(st.comboTimeLeft > 0 && st.comboTimeLeft < 1024);

        ticks(1);
        // On the 41st tick the window is over and 950 x 3 = 2850 is banked.
        assertEquals(950 * 3, st.maxScore);
        assertEquals(950 * 3, st.score);
        assertEquals(0, st.displayScore);
        assertEquals(1, st.getMultiplier());
        // -1 means no combo is open.
        assertEquals(-1, st.comboTimeLeft);
        assertEquals(3, st.bestMultiplier); // the best multiplier of the level stays
    }

    @Test
    public void capLimitsTheMultiplierUntilTheCountsAreCleared() {
        for (int i = 0; i < 5; i++) {
            st.award(0, false); // flip: cap 3
        }
        assertEquals(3, st.getMultiplier());
        // Points keep adding past the cap: 5 x 500 = 2500, still at x3.
        assertEquals(2500, st.displayScore);

        st.clearCounts(); // a vehicle change
        st.award(0, false);
        // clearCounts resets only the per-event counts; the running multiplier of 3 stays and the
        // next flip lifts it to 4.
        assertEquals(4, st.getMultiplier());
    }

    @Test
    public void repeatCountsAgainOnlyAfterLanding() {
        st.award(3, false); // jump: repeats ignored
        st.award(3, false);
        assertEquals(1, st.getMultiplier());
        // 200 is two jumps of 100; the repeat scores but does not count.
        assertEquals(200, st.displayScore);

        st.markPending(); // ground contact
        st.award(3, false);
        assertEquals(2, st.getMultiplier());
        st.award(3, false);
        // One landing lets only one repeat count again.
        assertEquals(2, st.getMultiplier());
    }

    @Test
    public void firstAirTickInADriveModeCountsTwentyNineTimes() {
        // state[17] holds the takeoff tick.
        st.state[17] = 0; // took off at tick 0
        game.tickCount = 28;
        st.award(1, true);
        // At tick 28 after a takeoff at 0, the first air award counts 29 times: 29 x 10 = 290. The
        // next one adds a single 10.
        assertEquals(290, st.displayScore);
        game.tickCount = 29;
        st.award(1, true);
        assertEquals(300, st.displayScore);

        ScoreTracker foot = new ScoreTracker(game);
        foot.setMode(0, 1, new int[30]);
        game.tickCount = 28;
        foot.award(1, true);
        assertEquals(10, foot.displayScore);
    }

    @Test
    public void holdKeepsTheComboOpenAndAUsedVehicleScoresNothing() {
        game.racerStates[0][5] = 1; // vehicle 0 already used
        st.award(4, false); // swing: only in a vehicle not used before
        assertEquals(0, st.displayScore);

        game.racerStates[0][5] = 0;
        st.award(4, false); // swing 300, holds the combo open
        ticks(100);
        assertEquals(0, st.maxScore);

        st.award(3, false); // jump 100 releases it
        ticks(41);
        // 400 is the swing (300) plus the jump (100). The two counted events lift the multiplier
        // from 1 to 3, and the zero-score swing did not count.
        assertEquals(400 * 3, st.maxScore);
    }

    @Test
    public void finishBanksOnTheNextTickAndCrashLosesTheCombo() {
        st.award(0, false);
        st.setResult(1);
        assertTrue(st.isFinished());
        assertEquals(1, st.result);
        // A second update on the same tick banks nothing; banking needs a new tick.
        st.update();
        assertEquals(0, st.maxScore);
        ticks(1);
        assertEquals(500, st.maxScore);

        ScoreTracker crash = new ScoreTracker(game);
        crash.setMode(1, 0, new int[30]);
        crash.award(0, false);
        crash.award(7, false);
        crash.dropCombo();
        assertEquals(0, crash.displayScore);
        assertEquals(1, crash.getMultiplier());
        assertEquals(-1, crash.lastEvent());
        for (int i = 0; i < 50; i++) {
            game.tickCount++;
            crash.update();
        }
        assertEquals(0, crash.maxScore);

        crash.award(0, false);
        crash.setResult(0); // an ending crash: not finished, nothing banked at once
        assertFalse(crash.isFinished());
        game.tickCount++;
        crash.update();
        assertEquals(0, crash.maxScore);
    }

    @Test
    public void historyIsARingOfThreeClearedWhenBanked() {
        st.award(0, false);
        st.award(5, false); // not counted: not in the history
        st.award(7, false);
        st.award(3, false);
        assertArrayEquals(new int[] {0, 7, 3}, st.historyEvents);
        // multiplier labels: none for x1, then texts 274 (x2) and 275 (x3)
        assertArrayEquals(new int[] {-1, 274, 275}, st.historyTimes);
        assertEquals(3, st.lastEvent());

        st.award(1, true);
        // A fourth counted event wraps the ring and overwrites the oldest entry, 0.
        assertEquals(0, st.historyIndex);
        assertArrayEquals(new int[] {1, 7, 3}, st.historyEvents);
        assertEquals(1, st.lastEvent());

        ticks(41);
        assertEquals(-1, st.lastEvent());
        assertArrayEquals(new int[] {-1, -1, -1}, st.historyEvents);
    }
}
