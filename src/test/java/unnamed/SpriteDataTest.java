/*
 * Exercises SpriteData's static API: table parsing and lookups, image headers and caching,
 * language texts with parameters, packed names, menu loading, record stores, fitted labels,
 * rectangles and bit flags. Tables come from numbered test resources; images, fonts and record
 * stores need the headless emulator, so those tests call TestHost.start or TestHost.clearStores
 * first. SpriteData's state is static and shared across tests, so the text test ends by restoring
 * language 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Parsing, lookups, texts, packed names, menus, record stores and rect/bitset rules of SpriteData. */
public class SpriteDataTest {

    @Test
    public void tableSkipsCommentsPadsShortRowsAndPacksNames() {
        // /d/900.txt (test resources): rows "1 2 3", "4 -5", "7 'en 9 300"
        assertEquals(3, SpriteData.count(900));
        // For a plain table imageWidth gives the widest row, four values, and every row is padded
        // to it, so ints holds 3 × 4 = 12 entries.
        assertEquals(4, SpriteData.imageWidth(900));
        assertEquals(-5, SpriteData.tableValue(900, 1, 1));
        // Column 3 of row 1 lies past "4 -5" and reads the zero padding.
        assertEquals(0, SpriteData.tableValue(900, 1, 3));
        assertEquals(SpriteData.hashName("en"), SpriteData.tableValue(900, 2, 1));
        assertArrayEquals(new int[] {1, 2, 3, 0, 4, -5, 0, 0, 7, SpriteData.hashName("en"), 9, 300},
                SpriteData.ints(900));
        // bytes narrows each value to a signed byte (300 becomes 300 - 256 = 44), while shorts
        // keeps 300.
        assertEquals(300 - 256, SpriteData.bytes(900)[11]);
        assertEquals(300, SpriteData.shorts(900)[11]);
        // findRow matches only the given column: 2 appears in column 1, not column 0, so it gives
        // -1.
        assertEquals(2, SpriteData.findRow(900, 0, 7));
        assertEquals(-1, SpriteData.findRow(900, 0, 2));
        // Row 2 has 7 in column 0, and its column 3 holds 300; column 2 has no 42, so lookup
        // returns -1.
        assertEquals(300, SpriteData.lookup(900, 0, 7, 3));
        assertEquals(-1, SpriteData.lookup(900, 2, 42, 0));
        // a missing resource is an empty table
        assertEquals(0, SpriteData.count(899));
        assertEquals(0, SpriteData.ints(899).length);
    }

    @Test
    public void imageHeaderGivesSizeDepthAndFrames() {
        TestHost.start();
        // /d/901.txt: "image 20 10 8" and two frame rows
        assertEquals(20, SpriteData.imageWidth(901));
        // With an "image" header, imageWidth and count give width 20 and height 10, and
        // getBitDepth gives the header's 8; a headerless table reports 16.
        assertEquals(10, SpriteData.count(901));
        assertEquals(8, SpriteData.getBitDepth(901));
        assertEquals(16, SpriteData.getBitDepth(900));
        assertArrayEquals(new int[] {0, 0, 10, 10, 10, 0, 10, 10}, SpriteData.ints(901));
        Image image = SpriteData.loadImage(901);
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
        assertTrue(SpriteData.isLoaded(901));
        // A second load returns the cached instance; freeImage and clearSprites both drop it, and
        // a missing resource loads as null.
        assertTrue(image == SpriteData.loadImage(901));
        SpriteData.freeImage(901);
        assertFalse(SpriteData.isLoaded(901));
        SpriteData.loadImage(901);
        SpriteData.clearSprites();
        assertFalse(SpriteData.isLoaded(901));
        assertNull(SpriteData.loadImage(899));
    }

    @Test
    public void textsFillParametersAndFollowTheLanguage() {
        String[] codes = SpriteData.getLanguageCodes();
        // At least two languages are required because the test switches to index 1.
        assertTrue(codes.length >= 2);
        SpriteData.setLanguage(0);
        assertEquals(0, SpriteData.languageIndex);
        SpriteData.setParamPair(18, "3", "7");
        String hint = SpriteData.text(18);
        // Both parameters replace their placeholders in order, leaving no brace behind.
        assertTrue(hint.indexOf('3') >= 0 && hint.indexOf('7') > hint.indexOf('3'));
        assertTrue(hint.indexOf('{') < 0);
        String[] args = {"NAME", "1.0"};
        SpriteData.setParams(0, args);
        // Changing the caller's array afterwards leaves text 0 unchanged, so setParams does not
        // read from that array later.
        args[0] = "changed";
        assertTrue(SpriteData.text(0).startsWith("NAME\n"));
        assertTrue(SpriteData.text(0).endsWith("1.0"));

        SpriteData.setLanguage(1);
        assertEquals(1, SpriteData.languageIndex);
        assertNotEquals(hint, SpriteData.text(18));
        // Parameters set before the language switch still fill the other language's text.
        assertTrue(SpriteData.text(18).indexOf('7') >= 0);
        // the language's table 303 row is found by its packed code
        assertEquals(1, SpriteData.findRow(303, 0, SpriteData.hashName(codes[1])));

        // setText installs a text under a free id, filled like any other; an id never set reads as
        // "".
        SpriteData.setText(31998, "set {0}");
        SpriteData.setParam(31998, "x");
        assertEquals("set x", SpriteData.text(31998));
        assertEquals("", SpriteData.text(31999));
        // The value is taken as seconds: 75 gives 1:15, and seconds are zero-padded, so 5 gives
        // 0:05.
        assertEquals("1:15", SpriteData.formatDuration(75));
        assertEquals("0:05", SpriteData.formatDuration(5));
        SpriteData.setLanguage(0);
    }

    @Test
    public void namesPackReversibly() {
        String[] names = {"abc", "en", "Zz9_", "pt_BR", "a"};
        for (int i = 0; i < names.length; i++) {
            // Case, digits and underscores survive the round trip, each packed value is positive,
            // and both letter order and case change it.
            assertEquals(names[i], SpriteData.idToString(SpriteData.hashName(names[i])));
            assertTrue(SpriteData.hashName(names[i]) > 0);
        }
        assertNotEquals(SpriteData.hashName("ab"), SpriteData.hashName("ba"));
        assertNotEquals(SpriteData.hashName("abc"), SpriteData.hashName("Abc"));
    }

    @Test
    public void menuSetFillsScreensRowsAndItems() {
        SpriteData.loadMenus(9);
        assertEquals(4, SaveData.levelData.length);
        // Shorts are read big-endian from two bytes: 1 and 44 give 256 + 44 = 300.
        assertEquals(300, SpriteData.readShort(SaveData.levelData[1], 0));
        assertArrayEquals(new byte[] {1, 44, 2, 0, -1}, SaveData.levelData[1]);
        assertArrayEquals(new byte[] {-1, -1, 0, -1, -1}, SaveData.levelData[0]);
        assertArrayEquals(new byte[] {-1, -1, 4, -1, 2}, SaveData.levelData[3]);
        assertEquals(2, SaveData.levelEntries[1].length);
        assertArrayEquals(new byte[] {1, 45, 6, 2, 1, -1}, SaveData.levelEntries[1][0]);
        assertEquals(-1, SpriteData.readShort(SaveData.levelEntries[1][1], 0));
        assertEquals(0, SaveData.levelEntries[2].length);
        assertEquals(3, GfxUtil.itemData.length);
        assertArrayEquals(new byte[] {1, 44, 7, 4}, GfxUtil.itemData[2]);
        assertArrayEquals(new byte[4], GfxUtil.itemData[0]);
    }

    @Test
    public void recordStoresRoundTripAfterSaveRecord() {
        // The emulator's memory stores persist within the JVM, so they are emptied before the
        // first openStores.
        TestHost.clearStores();
        String[] names = {"SDT_opt", "SDT_his"};
        SpriteData.openStores(names);
        assertNull(SpriteData.readIntArray(0));
        assertEquals(0, SpriteData.getSaveState());
        SpriteData.writeInts(0, new int[] {1, -2, 0x12345678});
        // writeInts only stages data; the store stays empty until saveRecord, and a later write
        // replaces the saved value.
        assertNull(SpriteData.readIntArray(0));
        SpriteData.saveRecord(0);
        SpriteData.writeRecord(1, new byte[] {9, 8});
        SpriteData.saveRecord(1);
        SpriteData.writeInts(0, new int[] {5});
        SpriteData.saveRecord(0);

        SpriteData.openStores(names);
        assertArrayEquals(new int[] {5}, SpriteData.readIntArray(0));
        assertArrayEquals(new byte[] {9, 8}, SpriteData.readRecord(1, false));
        assertEquals(0, SpriteData.getSaveState());
        // deleteStore removes only store 0, while clearAll removes every store.
        SpriteData.deleteStore(0);
        assertNull(SpriteData.readIntArray(0));
        assertArrayEquals(new byte[] {9, 8}, SpriteData.readRecord(1, false));
        SpriteData.clearAll();
        assertNull(SpriteData.readRecord(1, false));
    }

    @Test
    public void poolAndFittedLabels() {
        TestHost.start();
        SpriteData.clearLabels(2);
        int a = SpriteData.addLabel("one");
        int b = SpriteData.addLabel("two");
        assertEquals("two", SpriteData.getLabel(b));
        assertEquals("one", SpriteData.getLabel(a));

        String longLabel = "a label far too wide for the row";
        // The budget is exactly "a label" plus "...", so fitName keeps a prefix of the label
        // ending in "..." that fits, while a name that already fits is stored unchanged.
        int width = GfxUtil.stringWidth("a label", 2) + GfxUtil.stringWidth("...", 2);
        SpriteData.fitName(longLabel, 30, width, 2);
        SpriteData.fitName("short", 1, 1000, 2);
        assertTrue(SpriteData.getName(30).endsWith("..."));
        assertTrue(GfxUtil.stringWidth(SpriteData.getName(30), 2) <= width);
        assertTrue(longLabel.startsWith(SpriteData.getName(30).substring(0, SpriteData.getName(30).length() - 3)));
        assertEquals("short", SpriteData.getName(1));
    }

    @Test
    public void rectsAndBitsets() {
        int[] r = new int[4];
        SpriteData.clearRect(r);
        assertTrue(SpriteData.isRectEmpty(r));
        SpriteData.extendRect(r, 16, 24);
        SpriteData.extendRect(r, 40, 8);
        // Rects are {left, top, right, bottom}; extendRect grows from the origin to cover (16,24)
        // and (40,8).
        assertArrayEquals(new int[] {0, 0, 40, 24}, r);
        assertEquals(40, SpriteData.getRectWidth(r));
        SpriteData.setRect(r, 10, 10, 5, 5);
        // mergeRect takes x, y, width, height: {10,10,15,15} joined with 0..2 × 12..32 gives
        // {0,10,15,32}.
        SpriteData.mergeRect(r, 0, 12, 2, 20);
        assertArrayEquals(new int[] {0, 10, 15, 32}, r);
        assertTrue(SpriteData.overlaps(r, 14, 31, 5, 5));
        // Right and bottom edges are exclusive: x 15 meets the right edge and y 32 the bottom, so
        // neither overlaps.
        assertFalse(SpriteData.overlaps(r, 15, 10, 5, 5));
        assertFalse(SpriteData.clipIntersects(r, new int[] {0, 32, 4, 40}));

        // camera clamp: a viewport past the right bound shifts left; the top bound is open
        int[] bounds = {0, Integer.MIN_VALUE, 100, 50};
        int[] view = {90, -200, 130, -180};
        // A 40-wide view at 90..130 shifts left to 60..100; the MIN_VALUE top leaves y alone.
        SpriteData.clampRect(view, bounds);
        assertArrayEquals(new int[] {60, -200, 100, -180}, view);
        view = new int[] {-10, 40, 30, 60};
        // Left -10 shifts to 0..40, and bottom 60 exceeds 50, so y shifts up to 30..50.
        SpriteData.clampRect(view, bounds);
        assertArrayEquals(new int[] {0, 30, 40, 50}, view);

        int[] flags = SpriteData.newFlags(40, false);
        // Flags pack 32 per int, so 40 flags need 2 ints and flag 33 sits in the second.
        assertEquals(2, flags.length);
        SpriteData.setFlag(flags, 33, true);
        assertTrue(SpriteData.isSet(flags, 33));
        assertFalse(SpriteData.isSet(flags, 1));
        int[] all = SpriteData.newFlags(40, true);
        // A filled set keeps neighbours 30 and 39 when flag 31 is cleared.
        SpriteData.setFlag(all, 31, false);
        assertFalse(SpriteData.isSet(all, 31));
        assertTrue(SpriteData.isSet(all, 30) && SpriteData.isSet(all, 39));
    }
}
