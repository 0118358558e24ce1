package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Menu commands and row conditions through SaveData (with menus built here and probe views), and
 * the language choice.
 */
public class SaveDataMenuTest {

    /** A view that takes one command and answers row conditions 30 to 32. */
    static final class Probe implements Screen {
        final int takes;
        final int[] answers;
        int lastCommand = -1;
        int lastArg;

        Probe(int takes, int[] answers) {
            this.takes = takes;
            this.answers = answers;
        }

        public boolean handleCommand(int command, int arg) {
            lastCommand = command;
            lastArg = arg;
            // True only for its own command, so processCommand goes on to the next view.
            return command == takes;
        }

        public int menuCondition(int condition, int value) {
            // Conditions 30 to 32 index answers; all others answer 0.
            return condition >= 30 && condition < 33 ? answers[condition - 30] : 0;
        }

        public void init() {
        }

        public boolean isBusy() {
            return false;
        }

        public boolean acceptsInput(int screen) {
            return false;
        }

        public void moveSelection(int screen, int direction) {
        }

        public int paintLayer(Graphics g, int screen, int selected, int xOffset) {
            return 0;
        }

        public void relayout() {
        }

        public void onScreenChanged(int to, int from) {
        }

        public int getFlags(int screen) {
            return 0;
        }
    }

    /**
     * The first probe takes no command, while the second and third both take 50. Dispatch must
     * stop at the second, so the third never sees it.
     */
    private final Probe first = new Probe(-1, new int[] {0, 1, 0});
    private final Probe second = new Probe(50, new int[] {-1, -1, 0});
    private final Probe third = new Probe(50, new int[] {0, 0, 0});
    private Screen[] views;
    private byte[][] levelData;
    private byte[][][] levelEntries;
    private int[] options;

    /** A row: text 0, command, argument, condition. */
    private static byte[] row(int command, int arg, int condition) {
        // Byte 4 is the enabled flag that updateLevelFlags rewrites, and byte 5 is the condition.
        // Arguments wrap as bytes, so 255 is stored as -1.
        return new byte[] {0, 0, (byte) command, (byte) arg, 1, (byte) condition};
    }

    @Before
    public void setUp() throws Exception {
        // Stores from earlier tests would otherwise carry saved rows and scores into this one.
        TestHost.clearStores();
        // The statics are swapped for test menus here and put back in tearDown.
        views = SaveData.views;
        levelData = SaveData.levelData;
        levelEntries = SaveData.levelEntries;
        options = SaveData.options;
        SpriteData.openStores(new String[] {"MENUTEST_opt", "MENUTEST_his"});
        byte[][] data = new byte[30][];
        byte[][][] rows = new byte[30][][];
        for (int s = 0; s < 30; s++) {
            data[s] = new byte[] {-1, -1, 1, -1, -1};
            // Every other screen has one row, command 3, which the command test shows goes back to
            // the back target.
            rows[s] = new byte[][] {row(3, 255, -1)};
        }
        // Screen 1 row 0 opens screen 4; screen 5 has one row per condition.
        rows[1] = new byte[][] {row(6, 4, -1)};
        rows[5] = new byte[][] {row(0, 0, -1), row(0, 0, 2), row(0, 3, 4), row(0, 0, 6), row(0, 0, 30),
            row(0, 0, 31), row(0, 0, 32)};
        SaveData.levelData = data;
        SaveData.levelEntries = rows;
        SaveData.options = new int[51];
        SaveData.views = new Screen[] {first, second, third};
        // What startup phases 1 and 2 do with these menus: back targets, saved rows, high scores.
        for (String name : new String[] {"initLevels", "loadHighScores"}) {
            Method m = SaveData.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(null);
        }
    }

    @After
    public void tearDown() {
        SaveData.views = views;
        SaveData.levelData = levelData;
        SaveData.levelEntries = levelEntries;
        SaveData.options = options;
    }

    private static void assertEnabled(int screen, boolean... enabled) {
        for (int r = 0; r < enabled.length; r++) {
            assertEquals("row " + r, enabled[r], SaveData.levelEntries[screen][r][4] != 0);
        }
    }

    @Test
    public void rowConditionsEnableRows() {
        SaveData.switchScreen(0, false);
        SaveData.updateLevelFlags(5);
        // -1 always; 2 options opened from the main menu; 4 no high score for level 3 yet;
        // 6 the absent feature; 30 first view 0, second -1; 31 first view 1 wins; 32 all 0.
        assertEnabled(5, true, true, false, false, false, true, true);

        // Once level 3 has a score, the condition 4 row turns on, as the check below shows.
        assertEquals(true, SaveData.recordScore(3, 500, null, 1));
        SaveData.insertScore();
        // Options (10) opened from screen 1 rather than the main menu.
        SaveData.switchScreen(1, false);
        SaveData.processCommand(6, 10);
        SaveData.updateLevelFlags(5);
        assertEnabled(5, true, false, true);
    }

    @Test
    public void commandsMoveBetweenScreensAndReachTheViews() {
        SaveData.switchScreen(1, false);
        // Fire on row 0 runs its command 6: screen 4, with screen 1 as its back target.
        SaveData.processCommand(1, 0);
        assertEquals(4, SaveData.getCurrentScreen());
        SaveData.processCommand(3, 255);
        assertEquals(1, SaveData.getCurrentScreen());

        // Command 0x17 toggles option 7: 0 to 1, then back to 0.
        SaveData.processCommand(0x17, 7);
        assertEquals(1, SaveData.getOption(7));
        SaveData.processCommand(0x17, 7);
        assertEquals(0, SaveData.getOption(7));

        // Not SaveData's own: the views in order, until one takes it.
        SaveData.processCommand(50, 9);
        assertEquals(50, first.lastCommand);
        assertEquals(9, second.lastArg);
        // The third view keeps its initial -1, because the second took the command.
        assertEquals(-1, third.lastCommand);
    }

    @Test
    public void languageFromSavedOptionElseLocaleAndAsked() {
        String[] codes = {"en", "de", "pt", "pt-br"};
        LanguageSelector selector = new LanguageSelector();
        String old = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "de_AT");
            // A saved choice within range is returned as it is, whatever the locale.
            assertEquals(3, selector.search(null, codes, 3, true));
            // Unset or out of range: the locale's language is proposed, -(n + 1), or settled.
            assertEquals(-2, selector.search(null, codes, -1, true));
            // With four codes, 4 is out of range.
            assertEquals(-2, selector.search(null, codes, 4, true));
            assertEquals(1, selector.search(null, codes, -1, false));
            // The whole locale before its language part; no match proposes language 0.
            System.setProperty("microedition.locale", "PT-BR");
            // The match ignores case: "PT-BR" finds "pt-br" at index 3, giving -(3 + 1).
            assertEquals(-4, selector.search(null, codes, -4, true));
            System.setProperty("microedition.locale", "pt-PT");
            // There is no whole match, so the language "pt" at index 2 gives -3.
            assertEquals(-3, selector.search(null, codes, -1, true));
            System.setProperty("microedition.locale", "fi-FI");
            // -1 proposes language 0.
            assertEquals(-1, selector.search(null, codes, -1, true));
        } finally {
            if (old == null) {
                // System.setProperty rejects a null value, so an absent property is cleared
                // instead.
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", old);
            }
        }
    }

    /**
     * A list entered from another screen scrolls by its own enabled rows (type 1 hides the others),
     * as when it is laid out again in place.
     */
    @Test
    public void enteredListScrollsByItsOwnEnabledRows() throws Exception {
        byte[][] list = new byte[24][];
        byte[][] other = new byte[24][];
        for (int r = 0; r < 24; r++) {
            // Condition 30 turns rows 0 to 9 off, which leaves rows 10 to 23 enabled. Row 12 is
            // one of them.
            list[r] = row(0, 0, r < 10 ? 30 : -1);
            other[r] = row(0, 0, -1);
        }
        SaveData.levelEntries[5] = list;
        SaveData.levelEntries[6] = other;
        SaveData.updateLevelFlags(5);
        // Layout needs a screen size. Both are set back to 0 in finally.
        GfxUtil.screenWidth = 128;
        GfxUtil.screenHeight = 160;
        try {
            Method menu = SaveData.class.getDeclaredMethod("layoutMenu");
            menu.setAccessible(true);
            menu.invoke(null);
            SaveData.switchScreen(6, false);
            Field saved = SaveData.class.getDeclaredField("savedSelection");
            saved.setAccessible(true);
            ((byte[]) saved.get(null))[5] = 12;
            SaveData.switchScreen(5, false);
            int entered = intField("scrollOffset");
            Method layout = SaveData.class.getDeclaredMethod("layoutLevel", int.class, boolean.class);
            layout.setAccessible(true);
            layout.invoke(null, 5, true);
            assertEquals(12, intField("selected"));
            // Entering from another screen must scroll the same as laying the list out again in
            // place.
            assertEquals(intField("scrollOffset"), entered);
        } finally {
            GfxUtil.screenWidth = 0;
            GfxUtil.screenHeight = 0;
        }
    }

    private static int intField(String name) throws Exception {
        Field f = SaveData.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }
}
