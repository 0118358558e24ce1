package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The data class (static): resources by id, texts, menus, images, record stores, and helpers on
 * rects (int[4]: left, top, right, bottom), arrays and bitsets. Data files are UTF-8 text under
 * src/main/resources; in tables, texts and menus, blank lines and lines starting with # are
 * skipped.
 *
 * Resource N (a table, image, sprite sheet or tile map) is /d/N.txt; a missing file is an empty
 * table. A table line is a row of decimal ints split by spaces or tabs; a cell 'abc is
 * hashName("abc"). count is the row count, imageWidth the longest row; a short row reads 0 past
 * its end. An image starts with the line "image W H" or "image W H D" (bit depth D, 16 by
 * default) and is drawn as a blank box; a sprite sheet's further rows are its frames, "x y w h
 * dx dy" (the frame in the image, and where its top left goes from the point it is drawn at). A
 * tile map holds tile numbers: 1 is the tileset's first 8x8 cell (counted row by
 * row), 0 is empty.
 *
 * Texts: /t/langs.txt lists the language codes; /t/C.txt has lines "ID TEXT" (\n in the text is
 * a line break, {0} to {9} are parameters). Menus: /m/N.txt has lines "screen ID TITLE TYPE LEFT
 * RIGHT", "row TEXT COMMAND ARG CONDITION" (a row of the last screen) and "item ID TEXT B2
 * COMMAND". A record store keeps its data in record 1.
 */
public final class SpriteData {

    private SpriteData() {
    }

    /** The current language index (option 4 keeps it). */
    public static int languageIndex;

    /**
     * Resources 0 to 511 are read up front; any other id is read on its first use through res.
     */
    private static final int LOAD_COUNT = 512;

    private static Hashtable resources = new Hashtable();

    private static int loadState;
    private static int loadedCount;

    private static final class Res {
        int[][] rows;
        /** Cells in the longest row. */
        int cols;
        /** imageWidth and count: the image size, or the column and row counts of a table. */
        int width;
        int height;
        int depth;
    }

    //
    // Loading
    //

    /** Reads resources 0 to 511 in a thread, telling SaveData the progress. */
    public static void startLoad() {
        SaveData.setLoadTotal(LOAD_COUNT);
        // Set before the thread starts, so getLoadState is non-zero as soon as startLoad returns.
        loadState = LOAD_COUNT;
        new Thread(new Runnable() {
            public void run() {
                for (int id = 0; id < LOAD_COUNT; id++) {
                    res(id);
                    // Counted after res returns, so progress only covers resources already cached.
                    loadedCount = id + 1;
                    SaveData.setLoadProgress(loadedCount);
                }
                // Called once, after the last of the 512 resources.
                SaveData.advanceTick();
            }
        }).start();
    }

    /** 0 before startLoad, then the number of load steps. */
    public static int getLoadState() {
        return loadState;
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    //
    // Tables
    //

    private static Res res(int id) {
        Integer key = new Integer(id);
        Res r = (Res) resources.get(key);
        if (r == null) {
            // A missing file parses to an empty Res and is cached, so it is not looked up again.
            r = parse(readLines(path("/d/", String.valueOf(id))));
            resources.put(key, r);
        }
        return r;
    }

    private static Res parse(Vector lines) {
        Res r = new Res();
        Vector rows = new Vector();
        // A negative height marks that no image header has been seen.
        r.height = -1;
        r.depth = 16;
        for (int i = 0; lines != null && i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector words = split(line);
            // The header is taken only as the first content line. An "image" line anywhere else is
            // parsed as numbers and throws NumberFormatException.
            if (rows.size() == 0 && r.height < 0 && "image".equals(words.elementAt(0))) {
                r.width = Integer.parseInt((String) words.elementAt(1));
                r.height = Integer.parseInt((String) words.elementAt(2));
                if (words.size() > 3) {
                    r.depth = Integer.parseInt((String) words.elementAt(3));
                }
                continue;
            }
            int[] row = new int[words.size()];
            for (int c = 0; c < row.length; c++) {
                String w = (String) words.elementAt(c);
                // Any other cell must be a decimal int, or parseInt throws.
                row[c] = w.charAt(0) == '\'' ? hashName(w.substring(1)) : Integer.parseInt(w);
            }
            r.cols = Math.max(r.cols, row.length);
            rows.addElement(row);
        }
        r.rows = new int[rows.size()][];
        rows.copyInto(r.rows);
        // Without a header, width and height become the column and row counts. With one, count
        // gives H and not the number of frame rows.
        if (r.height < 0) {
            r.width = r.cols;
            r.height = r.rows.length;
        }
        return r;
    }

    private static Vector split(String line) {
        Vector words = new Vector();
        int start = -1;
        // Running to i == length closes the last word of the line.
        for (int i = 0; i <= line.length(); i++) {
            boolean blank = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (blank && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!blank && start < 0) {
                start = i;
            }
        }
        return words;
    }

    private static String path(String dir, String name) {
        return new StringBuffer(dir).append(name).append(".txt").toString();
    }

    /** The lines of a UTF-8 resource file, or null if there is none. */
    private static Vector readLines(String path) {
        InputStream in = SpriteData.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) >= 0) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (IOException e) {
            // a broken file keeps the lines read so far
        }
        // A file ending in '\n' adds a trailing empty line here, which the parsers skip.
        lines.addElement(line.toString());
        return lines;
    }

    /** The cell at row, col of table t (0 past the end of a short row). */
    public static int tableValue(int t, int row, int col) {
        // A row out of range throws; only a column past the end of a short row reads 0.
        int[] r = res(t).rows[row];
        return col < r.length ? r[col] : 0;
    }

    /** Row count of table t; for an image, its height. */
    public static int count(int t) {
        return res(t).height;
    }

    /** Column count of table t; for an image, its width. */
    public static int imageWidth(int t) {
        return res(t).width;
    }

    /** All rows of table t, row-major, each padded to the longest row. */
    public static int[] ints(int t) {
        Res r = res(t);
        // Rows {1, 2, 3} and {4} give cols 3 and the result {1, 2, 3, 4, 0, 0}.
        int[] out = new int[r.rows.length * r.cols];
        for (int i = 0; i < r.rows.length; i++) {
            System.arraycopy(r.rows[i], 0, out, i * r.cols, r.rows[i].length);
        }
        return out;
    }

    public static short[] shorts(int t) {
        int[] v = ints(t);
        short[] out = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            // Only the low 16 bits are kept: 70000 becomes 4464.
            out[i] = (short) v[i];
        }
        return out;
    }

    public static byte[] bytes(int t) {
        int[] v = ints(t);
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Only the low 8 bits are kept: 200 becomes -56.
            out[i] = (byte) v[i];
        }
        return out;
    }

    /** The first row of table t whose column col holds key, or -1. */
    public static int findRow(int t, int col, int key) {
        int n = res(t).rows.length;
        for (int i = 0; i < n; i++) {
            // Cells past a short row read 0, so key 0 also matches a row too short to reach col.
            if (tableValue(t, i, col) == key) {
                return i;
            }
        }
        return -1;
    }

    /** Column col of the row findRow(t, keyCol, key), or -1 without one. */
    public static int lookup(int t, int keyCol, int key, int col) {
        int row = findRow(t, keyCol, key);
        return row < 0 ? -1 : tableValue(t, row, col);
    }

    //
    // Texts and languages
    //

    private static Hashtable texts = new Hashtable();
    /** Texts set at run time by id; they win over the language's. */
    private static Hashtable setTexts = new Hashtable();
    private static Hashtable params = new Hashtable();
    private static String[] codes;

    /** The text with id in the current language, its parameters filled in. */
    public static String text(int id) {
        Integer key = new Integer(id);
        String s = (String) setTexts.get(key);
        if (s == null && (s = (String) texts.get(key)) == null) {
            return "";
        }
        String[] args = (String[]) params.get(key);
        if (args == null) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int n;
            // Only a single digit in braces below args.length is replaced. With one argument,
            // "{1}" and "{x}" stay as written.
            if (c == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}'
                    && (n = s.charAt(i + 1) - '0') >= 0 && n < args.length) {
                out.append(args[n]);
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Replaces text id with s until the next setText of that id. */
    public static void setText(int id, String s) {
        setTexts.put(new Integer(id), s);
    }

    public static void setParam(int id, String s) {
        // Each setParam call replaces any parameters set before for that id.
        params.put(new Integer(id), new String[] {s});
    }

    public static void setParamPair(int id, String a, String b) {
        params.put(new Integer(id), new String[] {a, b});
    }

    public static void setParams(int id, String[] args) {
        String[] copy = new String[args.length];
        // The copy keeps later changes to the caller's array out of the text.
        System.arraycopy(args, 0, copy, 0, args.length);
        params.put(new Integer(id), copy);
    }

    /** Seconds as m:ss. */
    public static String formatDuration(int seconds) {
        int s = seconds % 60;
        // For seconds 125 this gives "2:05".
        return new StringBuffer().append(seconds / 60).append(s < 10 ? ":0" : ":").append(s).toString();
    }

    /** The language codes, in language index order. */
    public static String[] getLanguageCodes() {
        // Read once; later calls return the same array.
        if (codes == null) {
            Vector lines = readLines("/t/langs.txt");
            Vector found = new Vector();
            for (int i = 0; lines != null && i < lines.size(); i++) {
                String code = ((String) lines.elementAt(i)).trim();
                if (code.length() > 0) {
                    found.addElement(code);
                }
            }
            codes = new String[found.size()];
            found.copyInto(codes);
        }
        return codes;
    }

    /** Switches to language index (its texts are read from /t/CODE.txt). */
    public static void setLanguage(int index) {
        Hashtable read = new Hashtable();
        Vector lines = readLines(path("/t/", getLanguageCodes()[index]));
        for (int i = 0; lines != null && i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // The charAt(0) test is on the untrimmed line, so '#' marks a comment only in the
            // first column.
            if (line.trim().length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            // A line without a space yields an id with an empty text.
            String id = space < 0 ? line : line.substring(0, space);
            StringBuffer s = new StringBuffer();
            for (int c = space + 1; space >= 0 && c < line.length(); c++) {
                // Only a backslash followed by n is an escape; every other backslash is kept.
                if (line.charAt(c) == '\\' && c + 1 < line.length() && line.charAt(c + 1) == 'n') {
                    s.append('\n');
                    c++;
                } else {
                    s.append(line.charAt(c));
                }
            }
            // The id must be a decimal int, or parseInt throws. A later line with the same id
            // overwrites an earlier one.
            read.put(new Integer(Integer.parseInt(id.trim())), s.toString());
        }
        // The whole table is swapped after parsing, so text() never sees a half-read language.
        texts = read;
        languageIndex = index;
    }

    /** The characters of packed names; 0 ends a name. */
    private static final String NAME_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";

    /**
     * Packs a name of up to 5 characters of a-z, A-Z, 0-9 and _ into an int, 6 bits a character,
     * first character lowest (idToString unpacks it); other characters pack as _.
     */
    public static int hashName(String name) {
        int hash = 0;
        // Walking from the last character down leaves the first one in the lowest 6 bits. "ab"
        // gives 2 << 6 | 1 = 129. Five characters fill 30 bits, so the result is never negative.
        for (int i = Math.min(name.length(), 5) - 1; i >= 0; i--) {
            int c = NAME_CHARS.indexOf(name.charAt(i));
            // An unknown character gets code 63, the same code '_' gets, so it unpacks as '_'.
            hash = hash << 6 | (c < 0 ? NAME_CHARS.length() : c + 1);
        }
        return hash;
    }

    public static String idToString(int hash) {
        StringBuffer name = new StringBuffer();
        // The unsigned shift ends the loop once no bits are left. A name of "" packs to 0 and
        // unpacks to "".
        for (; hash != 0; hash >>>= 6) {
            name.append(NAME_CHARS.charAt((hash & 63) - 1));
        }
        return name.toString();
    }

    //
    // String pool (wrapped text lines) and fitted labels
    //

    private static Vector pool = new Vector();
    private static String[] names = new String[0];

    /** Empties the pool, which is about to take count strings. */
    public static void clearLabels(int count) {
        // Label indexes restart at 0 after this call.
        pool = new Vector(Math.max(count, 1));
    }

    /** The number of hints: the rows of table 155. */
    public static int getHintCount() {
        return count(155);
    }

    /** Adds s to the pool; returns its index for getLabel. */
    public static int addLabel(String s) {
        pool.addElement(s);
        return pool.size() - 1;
    }

    public static String getLabel(int index) {
        return (String) pool.elementAt(index);
    }

    /** Hint index: the text of table 155 row index. */
    public static String getHint(int index) {
        return text(tableValue(155, index, 0));
    }

    /** Keeps label as slot's name (getName), cut to end in "..." if wider than maxWidth. */
    public static void fitName(String label, int slot, int maxWidth, int font) {
        if (slot >= names.length) {
            // Slots skipped by the growth stay null until fitName fills them.
            String[] grown = new String[slot + 1];
            System.arraycopy(names, 0, grown, 0, names.length);
            names = grown;
        }
        String fitted = label;
        // One character is dropped per step, so "Champion" can become "Champi...". If even "..."
        // is too wide, "..." is kept anyway.
        for (int n = label.length(); n > 0 && GfxUtil.stringWidth(fitted, font) > maxWidth; n--) {
            fitted = new StringBuffer(label.substring(0, n - 1)).append("...").toString();
        }
        names[slot] = fitted;
    }

    public static String getName(int slot) {
        return names[slot];
    }

    //
    // Menus
    //

    /** Reads menu set n (/m/n.txt) into SaveData.levelData, levelEntries and GfxUtil.itemData. */
    public static void loadMenus(int n) {
        Hashtable screens = new Hashtable();
        Hashtable screenRows = new Hashtable();
        Hashtable items = new Hashtable();
        Vector rows = null;
        int screenCount = 0;
        int itemCount = 0;
        Vector lines = readLines(path("/m/", String.valueOf(n)));
        for (int i = 0; lines != null && i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector words = split(line);
            String kind = (String) words.elementAt(0);
            int[] v = new int[words.size() - 1];
            for (int c = 0; c < v.length; c++) {
                // Every word after the kind must be a decimal int, or parseInt throws.
                v[c] = Integer.parseInt((String) words.elementAt(c + 1));
            }
            if (kind.equals("screen")) {
                Integer id = new Integer(v[0]);
                // TITLE is stored as two bytes (high, low) to allow 16-bit ids; readShort reads
                // them back signed. TYPE, LEFT and RIGHT each keep only their low byte.
                screens.put(id, new byte[] {(byte) (v[1] >> 8), (byte) v[1], (byte) v[2], (byte) v[3], (byte) v[4]});
                screenRows.put(id, rows = new Vector());
                // The screen count is the highest id + 1, and ids that are not listed get the
                // placeholder below with no rows.
                screenCount = Math.max(screenCount, v[0] + 1);
            } else if (kind.equals("row")) {
                // A "row" line needs an earlier "screen" line, because rows is null until one is
                // read.
                rows.addElement(new byte[] {(byte) (v[0] >> 8), (byte) v[0], (byte) v[1], (byte) v[2], 1, (byte) v[3]});
            } else if (kind.equals("item")) {
                // TEXT is stored as two bytes, then B2 and COMMAND as one byte each.
                items.put(new Integer(v[0]), new byte[] {(byte) (v[1] >> 8), (byte) v[1], (byte) v[2], (byte) v[3]});
                itemCount = Math.max(itemCount, v[0] + 1);
            }
        }
        byte[][] data = new byte[screenCount][];
        byte[][][] entries = new byte[screenCount][][];
        for (int s = 0; s < screenCount; s++) {
            Integer id = new Integer(s);
            data[s] = screens.containsKey(id) ? (byte[]) screens.get(id) : new byte[] {-1, -1, 0, -1, -1};
            rows = (Vector) screenRows.get(id);
            entries[s] = new byte[rows == null ? 0 : rows.size()][];
            if (rows != null) {
                rows.copyInto(entries[s]);
            }
        }
        byte[][] itemData = new byte[itemCount][];
        for (int k = 0; k < itemCount; k++) {
            Integer id = new Integer(k);
            itemData[k] = items.containsKey(id) ? (byte[]) items.get(id) : new byte[4];
        }
        // The arrays are assigned only once fully built, so readers never see a partly loaded menu
        // set.
        SaveData.levelData = data;
        SaveData.levelEntries = entries;
        GfxUtil.itemData = itemData;
    }

    //
    // Images
    //

    private static Hashtable images = new Hashtable();
    private static Image defaultImage;

    /** Image id as a placeholder box of its size (null for no size), kept until freed. */
    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        // An image of zero size returns null and is not cached.
        if (image == null && imageWidth(id) > 0 && count(id) > 0) {
            image = createImage(imageWidth(id), count(id));
            Graphics g = image.getGraphics();
            g.setColor(0x808080);
            g.fillRect(0, 0, imageWidth(id), count(id));
            g.setColor(0x404040);
            // The - 1 keeps the outline inside the image.
            g.drawRect(0, 0, imageWidth(id) - 1, count(id) - 1);
            images.put(key, image);
        }
        return image;
    }

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /** The shared 8x8 image that stands for images of bit depth 8. */
    public static Image getDefaultImage() {
        if (defaultImage == null) {
            defaultImage = createImage(8, 8);
            Graphics g = defaultImage.getGraphics();
            g.setColor(0x808080);
            g.fillRect(0, 0, 8, 8);
        }
        return defaultImage;
    }

    public static int getBitDepth(int id) {
        return res(id).depth;
    }

    public static boolean isLoaded(int id) {
        return images.containsKey(new Integer(id));
    }

    /** Frees image id. */
    public static void freeImage(int id) {
        images.remove(new Integer(id));
    }

    /** Frees every loaded image. */
    public static void clearSprites() {
        images.clear();
        defaultImage = null;
    }

    /** Vibrates the device for value ms; kind is not read. */
    public static void trigger(int kind, int value) {
        Display.getDisplay((javax.microedition.midlet.MIDlet) App.midlet).vibrate(value);
    }

    //
    // Record stores
    //

    private static String[] storeNames;
    private static RecordStore[] stores;
    /** Bytes written but not yet saved, by slot. */
    private static byte[][] pending;
    private static int saveState;

    /** Opens (creates) record store names[i] as slot i. */
    public static void openStores(String[] names) {
        storeNames = names;
        stores = new RecordStore[names.length];
        pending = new byte[names.length][];
        saveState = 0;
        for (int i = 0; i < names.length; i++) {
            open(i);
        }
    }

    private static RecordStore open(int slot) {
        try {
            if (stores[slot] == null) {
                stores[slot] = RecordStore.openRecordStore(storeNames[slot], true);
            }
        } catch (Exception e) {
            // A failed open leaves the slot null.
            saveState = 1;
        }
        return stores[slot];
    }

    /** 1 when the last store access failed, else 0. */
    public static int getSaveState() {
        return saveState;
    }

    /** The record of slot, or null without one; the store is closed unless keepOpen. */
    public static byte[] readRecord(int slot, boolean keepOpen) {
        byte[] data = null;
        // Reset first so the state reflects this access alone.
        saveState = 0;
        try {
            RecordStore store = open(slot);
            if (store != null && store.getNumRecords() > 0) {
                // In a new store, the first record added gets id 1.
                data = store.getRecord(1);
            }
        } catch (Exception e) {
            saveState = 1;
        }
        if (!keepOpen) {
            closeStore(slot);
        }
        return data;
    }

    /** The record of slot as big-endian ints, or null without one. */
    public static int[] readIntArray(int slot) {
        byte[] data = readRecord(slot, false);
        if (data == null) {
            return null;
        }
        // Trailing bytes beyond a multiple of 4 are ignored.
        int[] values = new int[data.length / 4];
        DataInputStream in = openInput(data);
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
        } catch (IOException e) {
            saveState = 1;
        }
        closeStream(in);
        return values;
    }

    /** Keeps data as slot's record until saveRecord. */
    public static void writeRecord(int slot, byte[] data) {
        // The array itself is kept, so changes made to it before saveRecord are what gets saved.
        pending[slot] = data;
    }

    public static void writeInts(int slot, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        writeRecord(slot, bytes.toByteArray());
    }

    /** Writes slot's pending record to its store and closes the store. */
    public static void saveRecord(int slot) {
        byte[] data = pending[slot];
        if (data == null) {
            return;
        }
        try {
            // If the open failed, store is null and the call throws. The exception is caught, and
            // pending stays set so a later saveRecord tries again.
            RecordStore store = open(slot);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                // In an empty store this record becomes record 1.
                store.addRecord(data, 0, data.length);
            }
            // Cleared only after the write has gone through.
            pending[slot] = null;
            saveState = 0;
        } catch (Exception e) {
            saveState = 1;
        }
        closeStore(slot);
    }

    public static void closeStore(int slot) {
        try {
            if (stores[slot] != null) {
                stores[slot].closeRecordStore();
            }
        } catch (Exception e) {
            // closed already
        }
        stores[slot] = null;
    }

    public static void deleteStore(int slot) {
        // A record store must be closed before deleteRecordStore can remove it.
        closeStore(slot);
        pending[slot] = null;
        try {
            RecordStore.deleteRecordStore(storeNames[slot]);
        } catch (Exception e) {
            // there was none
        }
    }

    public static void clearAll() {
        for (int i = 0; i < storeNames.length; i++) {
            deleteStore(i);
        }
    }

    public static DataInputStream openInput(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void closeStream(Object stream) {
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }

    public static int readShort(byte[] b, int off) {
        // The first byte is the sign byte: 0xFF, 0xFE gives -2.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    //
    // Rects (left, top, right, bottom), arrays and bitsets
    //

    public static void clearRect(int[] r) {
        r[0] = r[1] = r[2] = r[3] = 0;
    }

    public static boolean isRectEmpty(int[] r) {
        // A rect with zero or negative width or height is empty.
        return r[2] <= r[0] || r[3] <= r[1];
    }

    public static void setRect(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
    }

    /** Grows r to take in the box at x, y of size w x h. */
    public static void mergeRect(int[] r, int x, int y, int w, int h) {
        r[0] = Math.min(r[0], x);
        r[1] = Math.min(r[1], y);
        r[2] = Math.max(r[2], x + w);
        r[3] = Math.max(r[3], y + h);
    }

    public static void extendRect(int[] r, int x, int y) {
        r[0] = Math.min(r[0], x);
        r[1] = Math.min(r[1], y);
        r[2] = Math.max(r[2], x);
        r[3] = Math.max(r[3], y);
    }

    /** The width of r. */
    public static int getRectWidth(int[] r) {
        return r[2] - r[0];
    }

    /** Shifts r inside bounds; if r is larger, it starts at the left or top bound. */
    public static void clampRect(int[] r, int[] bounds) {
        // Pass a = 0 handles left and right, and a = 1 handles top and bottom. For r {90, 0, 110,
        // 10} in bounds {0, 0, 100, 100}, the shift is -10, giving {80, 0, 100, 10}.
        for (int a = 0; a < 2; a++) {
            int shift = 0;
            if (r[a + 2] > bounds[a + 2]) {
                shift = bounds[a + 2] - r[a + 2];
            }
            // The left or top bound is checked last, so it wins when r is larger than bounds.
            if (r[a] + shift < bounds[a]) {
                shift = bounds[a] - r[a];
            }
            r[a] += shift;
            r[a + 2] += shift;
        }
    }

    public static boolean overlaps(int[] r, int x, int y, int w, int h) {
        // The comparisons are strict, so boxes that only touch at an edge do not overlap.
        return x < r[2] && x + w > r[0] && y < r[3] && y + h > r[1];
    }

    public static boolean clipIntersects(int[] clip, int[] src) {
        return overlaps(clip, src[0], src[1], src[2] - src[0], src[3] - src[1]);
    }

    public static void fillBytes(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fillArray(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void copyInts(int[] dst, int[] src) {
        // dst must be at least as long as src.
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** A bitset of at least bits bits, 32 to an int, all set if on. */
    public static int[] newFlags(int bits, boolean on) {
        // Rounds up to whole ints, so 33 bits take 2 ints. With on, the padding bits are set too.
        int[] flags = new int[(bits + 31) >> 5];
        fillArray(flags, on ? -1 : 0);
        return flags;
    }

    public static boolean isSet(int[] flags, int i) {
        return (flags[i >> 5] & (1 << (i & 31))) != 0;
    }

    public static void setFlag(int[] flags, int i, boolean on) {
        if (on) {
            flags[i >> 5] |= 1 << (i & 31);
        } else {
            flags[i >> 5] &= ~(1 << (i & 31));
        }
    }
}
