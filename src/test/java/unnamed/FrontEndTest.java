/*
 * Each test clears the stores, launches the game and reaches the main menu through toMainMenu,
 * then steers it with key codes (-1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7
 * right soft). It reads or calls the game's static members by class and member name through
 * TestHost.Game. Screens are matched by id with waitScreen timeouts. pick addresses menu rows by
 * index: it presses down until SaveData.selected matches the row. Tests that set emulator or
 * system properties clear them in finally, so later launches start unforced, and every test closes
 * its game there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Front-end tests (menus, options, text pages and hints, persistence, the catalogue, screen
 * size, sound), each from the program's start through App and the data in src/main/resources.
 */
public class FrontEndTest {

    /** Starts on fresh stores, picks language row lang and answers the sound question. */
    private static TestHost.Game toMainMenu(int lang, boolean sound) throws Exception {
        // With cleared stores this is a first start, so the language question comes first; a
        // relaunch on kept stores skips it.
        TestHost.clearStores();
        TestHost.Game game = TestHost.launch();
        try {
            assertTrue("language question", game.waitScreen(26, 5000));
            // The language row chooses the language; row 1 gives the German strings checked later.
            pick(game, lang);
            assertTrue("sound question", game.waitScreen(25, 20000));
            // Row 0 turns sound on and row 1 turns it off; option 0 holds the choice.
            pick(game, sound ? 0 : 1);
            // One more fire after the sound answer before the main menu appears, as in
            // AppStartTest.
            game.key(-5);
            assertTrue("main menu", game.waitScreen(0, 20000));
            return game;
        } catch (Throwable t) {
            game.close();
            throw t;
        }
    }

    /** Moves the menu cursor down to row and selects it (fire). */
    private static void pick(TestHost.Game game, int row) throws Exception {
        // Only presses down and relies on wrap-around; for example, from row 0 to row 2 takes two
        // presses. The cap of 30 turns a row that is never reached into an assertion failure
        // instead of an endless loop.
        for (int i = 0; i < 30 && selected(game) != row; i++) {
            game.key(-2);
        }
        assertEquals(row, selected(game));
        game.key(-5);
    }

    private static int selected(TestHost.Game game) throws Exception {
        // SaveData.selected is the cursor row of the menu currently shown.
        return game.getInt("SaveData", "selected");
    }

    private static String text(TestHost.Game game, int id) throws Exception {
        // SpriteData.text gives the string for an id in the current language, so labels that
        // change with options can be compared.
        return (String) game.call("SpriteData", "text", id);
    }

    private static int option(TestHost.Game game, int index) throws Exception {
        // In these tests index 0 is the sound option (1 on, 0 off) and index 4 the language row.
        return ((int[]) game.get("SaveData", "options"))[index];
    }

    private static int field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    @Test
    public void menusMoveSelectAndGoBackAndTheExitConfirmationQuits() throws Exception {
        TestHost.Game game = toMainMenu(0, false);
        try {
            // Down from row 0 goes to row 1; two ups from row 1 pass row 0 and wrap to the last
            // row, 4.
            game.key(-2);
            assertEquals(1, selected(game));
            game.key(-1);
            game.key(-1);
            assertEquals("up from the first row wraps to Exit", 4, selected(game));
            pick(game, 2);
            assertTrue("options", game.waitScreen(10, 3000));
            // The right soft key acts as back.
            game.key(-7);
            assertTrue("back soft key", game.waitScreen(0, 3000));
            // Back on the main menu does not leave; it opens the exit confirmation (screen 24).
            game.key(-7);
            assertTrue("back from the main menu asks", game.waitScreen(24, 3000));
            assertEquals("No is preselected", 1, selected(game));
            // Fire on the preselected No returns to the main menu.
            game.key(-5);
            assertTrue(game.waitScreen(0, 3000));
            // Up from row 0 wraps to Exit, and the left soft key selects it as fire would.
            game.key(-1);
            game.key(-6);
            assertTrue("Exit row with the left soft key", game.waitScreen(24, 3000));
            // Up moves from No (row 1) to Yes (row 0).
            game.key(-1);
            game.key(-5);
            // Polls up to 30 × 100 ms = 3 s for the MIDlet context to become null, which the next
            // assertion treats as the MIDlet having ended.
            for (int i = 0; i < 30 && MIDletBridge.getMIDletContext(game.midlet) != null; i++) {
                Thread.sleep(100);
            }
            assertTrue("Yes ends the MIDlet", MIDletBridge.getMIDletContext(game.midlet) == null);
        } finally {
            game.close();
        }
    }

    @Test
    public void optionsToggleSoundChangeLanguageShowControlsAndResetAllData() throws Exception {
        // Sound starts on, so the first toggle turns it off.
        TestHost.Game game = toMainMenu(0, true);
        try {
            pick(game, 2);
            assertTrue(game.waitScreen(10, 3000));
            // Text 2 is the sound row's label and follows option 0.
            assertEquals("Sound: on", text(game, 2));
            pick(game, 0);
            assertEquals(0, option(game, 0));
            assertEquals("Sound: off", text(game, 2));
            pick(game, 2);
            // Options row 2 shows the control scheme (screen 4); the left soft key continues back
            // to options.
            assertTrue("control scheme", game.waitScreen(4, 3000));
            game.key(-6);
            assertTrue("continue leads back", game.waitScreen(10, 3000));
            // Options row 1 opens the same language list as the first start; picking row 1 there
            // sets option 4 to 1 and switches text 400 to German.
            pick(game, 1);
            assertTrue("language list", game.waitScreen(26, 3000));
            pick(game, 1);
            assertTrue(game.waitScreen(10, 3000));
            assertEquals(1, option(game, 4));
            assertEquals("Optionen", text(game, 400));
            // Sets progress bit 3 of set 46 so the reset has something to delete.
            game.call("SaveData", "setBitFlag", 46, 3, 1);
            // Row 3 asks for confirmation (screen 28), where row 0 confirms.
            pick(game, 3);
            assertTrue("reset confirmation", game.waitScreen(28, 3000));
            pick(game, 0);
            assertTrue(game.waitScreen(10, 3000));
            assertFalse("progress deleted", (Boolean) game.call("SaveData", "isBitSet", 46, 3));
            // The reset clears progress but keeps options 0-5, so the language stays at row 1.
            assertEquals("options 0-5 kept", 1, option(game, 4));
        } finally {
            game.close();
        }
    }

    @Test
    public void textPagesWrapAndPageAndHintsStep() throws Exception {
        // A forced 128 × 128 screen makes the help text wrap onto several lines.
        TestHost.setProperty("FORCEDSCREENWIDTH", "128");
        TestHost.setProperty("FORCEDSCREENHEIGHT", "128");
        TestHost.Game game = null;
        try {
            game = toMainMenu(0, false);
            pick(game, 3);
            assertTrue("help", game.waitScreen(1, 3000));
            pick(game, 0);
            assertTrue("how to play", game.waitScreen(17, 3000));
            // popupRows holds one entry per wrapped line. Each line is measured with
            // GfxUtil.stringWidth at font 5, loaded through the game's class loader, against the
            // text width.
            int lines = ((byte[][]) game.get("SaveData", "popupRows")).length;
            int width = (Integer) game.call("SaveData", "getTextWidth");
            Method stringWidth = game.loader.loadClass("unnamed.GfxUtil").getMethod("stringWidth", String.class, int.class);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines; i++) {
                String line = (String) game.call("SpriteData", "getLabel", i);
                assertTrue(line, (Integer) stringWidth.invoke(null, line, 5) <= width);
                joined.append(i > 0 ? " " : "").append(line);
            }
            assertTrue(lines > 1);
            // Joining the lines with single spaces must give back text 420, so wrapping breaks
            // only at spaces and loses no words.
            assertEquals("wrapped without losing words", text(game, 420), joined.toString());
            game.key(-2);
            // Down pages the text, which shows as a negative scrollOffset.
            assertTrue("down pages", game.getInt("SaveData", "scrollOffset") < 0);
            game.key(-7);
            assertTrue(game.waitScreen(1, 3000));
            pick(game, 4);
            assertTrue("hints", game.waitScreen(29, 3000));
            // Rows of table 155 are the hints, with column 0 holding a hint's text id. Text 235
            // shows the current hint and text 18 the counter. Right steps forward and left steps
            // back.
            int count = (Integer) game.call("SpriteData", "count", 155);
            String first = text(game, (Integer) game.call("SpriteData", "tableValue", 155, 0, 0));
            String second = text(game, (Integer) game.call("SpriteData", "tableValue", 155, 1, 0));
            assertEquals(first, text(game, 235));
            assertEquals("Hint 1 of " + count, text(game, 18));
            game.key(-4);
            assertEquals(second, text(game, 235));
            assertEquals("Hint 2 of " + count, text(game, 18));
            game.key(-3);
            assertEquals(first, text(game, 235));
        } finally {
            TestHost.setProperty("FORCEDSCREENWIDTH", null);
            TestHost.setProperty("FORCEDSCREENHEIGHT", null);
            if (game != null) {
                game.close();
            }
        }
    }

    @Test
    public void optionsProgressAndHighScoresComeBackAtTheNextStart() throws Exception {
        // Sets language row 1, sound on, a progress bit and a level 2 high score, then closes; the
        // relaunch keeps the stores.
        TestHost.Game game = toMainMenu(1, true);
        try {
            game.call("SaveData", "setBitFlag", 46, 3, 1);
            game.call("SaveData", "saveOptions");
            // Looked up with explicit parameter types so that null can be passed for the byte[]
            // argument.
            Method record = game.loader.loadClass("unnamed.SaveData").getMethod("recordScore", int.class, int.class, byte[].class, int.class);
            assertTrue((Boolean) record.invoke(null, 2, 4321, null, 1));
            // recordScore must return true; insertScore then stores the score that the relaunch
            // finds in highScores row 2.
            game.call("SaveData", "insertScore");
        } finally {
            game.close();
        }
        game = TestHost.launch();
        try {
            // Stored options exist, so the next start goes straight to the sound question (screen
            // 25).
            assertTrue("no language question at the next start", game.waitScreen(25, 20000));
            assertEquals(1, option(game, 4));
            assertEquals("Spielen", text(game, 299));
            assertEquals("sound on", 1, option(game, 0));
            assertTrue("progress", (Boolean) game.call("SaveData", "isBitSet", 46, 3));
            assertEquals("high score", 4321, ((int[][]) game.get("SaveData", "highScores"))[2][0]);
        } finally {
            game.close();
        }
    }

    @Test
    public void catalogueOpensItsLinksThroughPlatformRequest() throws Exception {
        // Key/value pairs set as application properties: one product, abc, with a buy link and a
        // catalogue link.
        String[] props = {"MG_Impl", "wap", "MG_PRODUCTS", "abc", "MG_BUYURI_abc", "http://localhost/buy/abc",
            "MG_CATURI_abc", "http://localhost/catalogue"};
        for (int i = 0; i < props.length; i += 2) {
            TestHost.setProperty(props[i], props[i + 1]);
        }
        // A MIDP 2 phone says so; ProductMenu opens links only then.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        TestHost.Game game = null;
        try {
            game = toMainMenu(0, false);
            // With a product configured, main-menu row 4 holds entry 278 and Exit moves below it.
            assertEquals("more games before Exit", 278, game.call("SaveData", "getEntryId", 0, 4));
            pick(game, 4);
            assertTrue("product page", game.waitScreen(2, 3000));
            // Painting lays out the product page; a scrollMax of 0 means both rows fit without
            // scrolling.
            game.paint();
            assertEquals("both rows fit under the product", 0, game.getInt("SaveData", "scrollMax"));
            pick(game, 0);
            assertTrue("connect page", game.waitScreen(3, 3000));
            // Fire on the connect page opens the link; the one-second sleep gives the request time
            // to reach TestHost.lastRequest.
            pick(game, 0);
            Thread.sleep(1000);
            assertEquals("http://localhost/buy/abc", TestHost.lastRequest);
            // Back to the product page, where row 1 leads through the connect page to the
            // catalogue link.
            game.key(-7);
            assertTrue(game.waitScreen(2, 3000));
            pick(game, 1);
            assertTrue(game.waitScreen(3, 3000));
            pick(game, 0);
            Thread.sleep(1000);
            assertEquals("http://localhost/catalogue", TestHost.lastRequest);
        } finally {
            for (int i = 0; i < props.length; i += 2) {
                TestHost.setProperty(props[i], null);
            }
            System.clearProperty("microedition.profiles");
            if (game != null) {
                game.close();
            }
        }
    }

    @Test
    public void forcedScreenSizeAndSizeChangedRelayout() throws Exception {
        // At 128 × 160, rightEdge is 8 px in from the width (120). After sizeChanged to 160 × 200
        // it becomes 152, and listBottom moves by the 40 px height gain.
        TestHost.setProperty("FORCEDSCREENWIDTH", "128");
        TestHost.setProperty("FORCEDSCREENHEIGHT", "160");
        TestHost.Game game = null;
        try {
            game = toMainMenu(0, false);
            assertEquals(128, game.getInt("GfxUtil", "screenWidth"));
            assertEquals(160, game.getInt("GfxUtil", "screenHeight"));
            assertEquals(120, game.getInt("SaveData", "rightEdge"));
            int bottom = game.getInt("SaveData", "listBottom");
            // sizeChanged is called reflectively, and waitFor polls because the new layout is not
            // asserted to be in place at once.
            game.canvas().getClass().getMethod("sizeChanged", int.class, int.class).invoke(game.canvas(), 160, 200);
            assertTrue("relayout", game.waitFor("SaveData", "rightEdge", 152, 2000));
            assertEquals(bottom + 40, game.getInt("SaveData", "listBottom"));
        } finally {
            TestHost.setProperty("FORCEDSCREENWIDTH", null);
            TestHost.setProperty("FORCEDSCREENHEIGHT", null);
            if (game != null) {
                game.close();
            }
        }
    }

    @Test
    public void soundFollowsTheSoundOption() throws Exception {
        TestHost.Game game = toMainMenu(0, true);
        try {
            // The object in SaveData.scroller is the one whose musicVolume and effectVolume fields
            // are read here.
            Object player = game.get("SaveData", "scroller");
            assertEquals(50, field(player, "musicVolume"));
            assertEquals(50, field(player, "effectVolume"));
            assertTrue("menu music asked for", (Boolean) game.get("SaveData", "musicOn"));
            pick(game, 2);
            assertTrue(game.waitScreen(10, 3000));
            // The first toggle sets both volumes to 0; the second toggle restores music to 50.
            pick(game, 0);
            assertEquals("sound off silences music and effects", 0, field(player, "musicVolume"));
            assertEquals(0, field(player, "effectVolume"));
            pick(game, 0);
            assertEquals(50, field(player, "musicVolume"));
        } finally {
            game.close();
        }
    }
}
