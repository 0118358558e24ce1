package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine (static): screen size, main loop, keys, time, fixed-point maths, fonts, the clip
 * stack and images and sprite sheets by id. One instance is the Runnable SaveData.init starts.
 * Keys are bits: 0 up, 1 right, 2 down, 3 left, 4 fire, 5-14 digits 0-9, 15 '*', 16 '#', 17-19
 * left, right and middle soft keys. The masks the game tests pair an arrow with its digit (129
 * up/2, 2050 right/6, 8196 down/8, 520 left/4, 1040 fire/5). No key here sets bit 19.
 */
public final class GfxUtil implements Runnable {

    /** The game canvas; App sets it before SaveData.init. */
    public static Canvas canvas;

    /** Screen size in pixels: the canvas size, or FORCEDSCREENWIDTH/HEIGHT. */
    public static int screenWidth;
    public static int screenHeight;

    /** Set when the canvas is hidden; SaveData restarts the music after it and clears it. */
    public static volatile boolean wasHidden;

    /** While set, soft-key presses are not reported. */
    public static boolean suppressKeys;

    /** Soft-key items, 4 bytes each: text id (big-endian short), a spare byte, the command. */
    public static byte[][] itemData;

    /** One frame of the main loop, in ms. */
    private static final int TICK = 50;

    /**
     * Each mask pairs an arrow bit with its digit, for example 129 = 1 (up) | 128 (digit 2).
     */
    private static final int UP = 129;
    static final int DOWN = 8196;
    static final int LEFT = 520;
    static final int RIGHT = 2050;
    static final int FIRE = 1040;
    /**
     * Bits 17 to 19, the three soft keys.
     */
    private static final int SOFT_KEYS = 0xE0000;

    /**
     * Guards the key state and keeps pauseGame and resumeGame from running in the middle of a
     * frame update.
     */
    private static final Object lock = new Object();
    /** Keys down now, keys pressed since the last frame, and the two as the frame sees them. */
    private static int keysDown;
    private static int keysLatched;
    private static int frameDown;
    private static int framePressed;
    private static int leftItem = -1;
    private static int rightItem = -1;

    private static volatile boolean paused;
    private static volatile boolean layoutPending;
    /**
     * Counts only unpaused frames.
     */
    private static int ticks;

    /** sin of 0..256 (a quarter turn), scaled by 1024. */
    private static final int[] SINES = new int[257];
    private static final Random random = new Random();

    /** Per font id: face, style, size, colour. */
    private static final int[] FONT_SPECS = {
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF,              // 0 debug
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFD200,        // 1 titles
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF,        // 2 rows
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFF9A00,         // 3 selected row
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x8C8C8C,        // 4 disabled row
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF,        // 5 pages, HUD banners
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x000000,        // 6 splash text
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF,         // 7 HUD
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x8C8C8C,        // 8 locked level
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF,        // 9
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF          // 10 overlay
    };
    private static Font[] fonts;
    private static final int BUTTON_FONT = 2;
    private static final int BUTTON_BAR = 0x000000;

    /** The frames (x, y, w, h each) of the sheets read so far, by id. */
    private static final Hashtable sheets = new Hashtable();

    /** The clip stack: x, y, w, h per level, untranslated. */
    private static final int[][] clips = new int[16][4];
    private static int depth;

    static {
        for (int i = 0; i <= 256; i++) {
            // Rounded to the nearest integer; SINES[256] is 1024.
            SINES[i] = (int) Math.floor(Math.sin(i * Math.PI / 512) * 1024 + 0.5);
        }
    }

    public GfxUtil() {
    }

    //
    // Screen and main loop
    //

    public static void setScreenSize(int w, int h) {
        // Only a real change of size asks for a relayout.
        if (w != screenWidth || h != screenHeight) {
            screenWidth = w;
            screenHeight = h;
            requestLayout();
        }
    }

    public static int screenWidth() {
        return screenWidth;
    }

    public static int screenHeight() {
        return screenHeight;
    }

    /** The bottom of the content area, above the soft-key labels. */
    public static int contentBottom() {
        return screenHeight - fontHeight(BUTTON_FONT) - 2;
    }

    /** The main loop, a frame per tick: keys, a pending relayout, SaveData.updateFrame, repaint. */
    public void run() {
        while (true) {
            long start = getTime();
            if (!paused) {
                latchKeys();
                synchronized (lock) {
                    // The flag stays set until SaveData can play, so an early resize is not lost.
                    if (layoutPending && SaveData.canPlay()) {
                        layoutPending = false;
                        SaveData.refreshLayout();
                    }
                    SaveData.updateFrame();
                }
                ticks++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Sleeps what is left of the 50 ms, and at least 1 ms so a slow frame still gives the
            // other threads a turn. A paused loop still wakes every 50 ms.
            long wait = TICK - (getTime() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // the next frame starts early
            }
        }
    }

    /** SaveData paints the screen, then the soft-key labels go below it (in play with no bar). */
    public static void paintScreen(Graphics g) {
        // Reset each paint, so a push without a pop in one frame does not carry into the next.
        depth = 0;
        SaveData.paint(g);
        if (leftItem >= 0 || rightItem >= 0) {
            int top = contentBottom();
            g.setClip(0, 0, screenWidth, screenHeight);
            // Mode 2 draws the labels over the picture with no bar behind them.
            if (SaveData.getMode() != 2) {
                g.setColor(BUTTON_BAR);
                g.fillRect(0, top, screenWidth, screenHeight - top);
            }
            if (leftItem >= 0) {
                drawString(g, BUTTON_FONT, itemText(leftItem), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightItem >= 0) {
                drawString(g, BUTTON_FONT, itemText(rightItem), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    private static String itemText(int item) {
        byte[] data = itemData[item];
        // The id is big-endian with the low byte masked to unsigned; bytes 1 and 44 give id 300.
        return SpriteData.text((data[0] << 8) | (data[1] & 0xFF));
    }

    public static void requestRepaint() {
        canvas.repaint();
    }

    /** The next frame re-runs SaveData.refreshLayout (from the time SaveData can play). */
    public static void requestLayout() {
        layoutPending = true;
    }

    /** Canvas hidden or MIDlet paused: the loop stops and SaveData.onHide runs. */
    public static void pauseGame() {
        // paused is set before onHide, so the loop stops updating. onHide runs under the lock so
        // it never runs in the middle of a frame.
        paused = true;
        wasHidden = true;
        synchronized (lock) {
            SaveData.onHide();
        }
    }

    /** Canvas shown again: the loop goes on, SaveData redraws and restarts its idle countdown. */
    public static void resumeGame() {
        synchronized (lock) {
            SaveData.resetIdle();
        }
        // Cleared only after resetIdle, so the first frame after a resume sees the reset idle
        // countdown.
        paused = false;
    }

    public static boolean isDebugFlag(int flag) {
        return false;
    }

    /** The optional feature of splash 12 and the condition-6 menu rows; this host has none. */
    public static boolean isAvailable() {
        return false;
    }

    //
    // Keys
    //

    /** The key bit of a MIDP key code, 0 for keys the game does not use. */
    private static int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // Digits map to bits 5 to 14; '7' gives 1 << 12.
            return 1 << (5 + keyCode - '0');
        }
        switch (keyCode) {
            // Only these negative codes map to bits; any other code reports 0 and is ignored.
            case -1:
                return 1;
            case -4:
                return 1 << 1;
            case -2:
                return 1 << 2;
            case -3:
                return 1 << 3;
            case -5:
                return 1 << 4;
            case '*':
                return 1 << 15;
            case '#':
                return 1 << 16;
            case -6:
                return 0x20000;
            case -7:
                return 0x40000;
        }
        return 0;
    }

    public static void handleKeyPressed(int keyCode) {
        synchronized (lock) {
            keysDown |= keyBit(keyCode);
            // Latched as well, so a press released before the next frame is still seen by it.
            keysLatched |= keyBit(keyCode);
        }
    }

    public static void handleKeyReleased(int keyCode) {
        synchronized (lock) {
            // A release clears only the held bit; a latched press still reaches the next frame.
            keysDown &= ~keyBit(keyCode);
        }
    }

    /** Starts a frame's view of the keys; a tap shorter than a frame still counts once. */
    static void latchKeys() {
        synchronized (lock) {
            framePressed = keysLatched;
            // Latched presses count as down too, so a quick tap is both pressed and down for one
            // frame.
            frameDown = keysDown | keysLatched;
            keysLatched = 0;
        }
    }

    /** Forgets every key; a key still held counts again only when pressed anew. */
    public static void resetKeys() {
        synchronized (lock) {
            keysDown = 0;
            keysLatched = 0;
            frameDown = 0;
            framePressed = 0;
        }
    }

    public static boolean isKeyDown(int mask) {
        return (frameDown & mask) != 0;
    }

    /** True if a key of mask was pressed since the last frame. */
    public static boolean isKeyPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    public static boolean isUpPressed() {
        return isKeyPressed(UP);
    }

    public static boolean isDownPressed() {
        return isKeyPressed(DOWN);
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(LEFT);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(RIGHT);
    }

    public static boolean isFireHeld() {
        return isKeyDown(FIRE);
    }

    /** The soft keys pressed since the last frame. */
    public static int getSoftKeysPressed() {
        // Only the soft-key bits; suppressKeys hides them without clearing them.
        return suppressKeys ? 0 : framePressed & SOFT_KEYS;
    }

    /** The soft-key items (itemData rows) on the left and right soft keys, -1 for none. */
    public static void setButtons(int left, int right) {
        leftItem = left;
        rightItem = right;
    }

    /** The item on the left soft key, or -1. */
    public static int getLeftItem() {
        return leftItem;
    }

    /** The item on the right soft key, or -1. */
    public static int getRightItem() {
        return rightItem;
    }

    //
    // Time
    //

    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static int animTick() {
        return ticks;
    }

    public static int minutesOf(int ms) {
        return ms / 60000;
    }

    public static int secondsOf(int ms) {
        // 125432 ms gives minutes 2, seconds 5 and millis 432.
        return ms / 1000 % 60;
    }

    public static int millisOf(int ms) {
        return ms % 1000;
    }

    //
    // Maths (10-bit fixed point: 1024 = 1.0; angles 1024 to a turn)
    //

    public static int sin(int a) {
        // The mask wraps any angle, negatives included: -256 becomes 768, and sin gives -1024.
        a &= 1023;
        if (a < 256) {
            return SINES[a];
        }
        if (a < 512) {
            // The second quarter mirrors the first.
            return SINES[512 - a];
        }
        if (a < 768) {
            return -SINES[a - 512];
        }
        return -SINES[1024 - a];
    }

    public static int cos(int a) {
        return sin(a + 256);
    }

    /** (sin(a) + 1024) / 2: 0 to 1024 and back once per turn. */
    public static int wave(int a) {
        return sin(a) + 1024 >> 1;
    }

    /** Square root of a 10-bit fixed-point value, rounded; 0 for v <= 0. */
    public static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        // Shifting by 10 before the root keeps the result 10-bit: v = 4096 (4.0) gives 2048 (2.0).
        long n = (long) v << 10;
        long r = (long) Math.sqrt(n);
        // Corrects any rounding in the double root, so r is the exact integer root.
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        // Rounds to the nearest: n > r*r + r means n lies past (r + 0.5)^2.
        if (n - r * r > r) {
            r++;
        }
        return (int) r;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** v wrapped into lo..hi-1, e.g. wrap(-1, 0, 8) == 7. */
    public static int wrap(int v, int lo, int hi) {
        // Java's % can be negative, hence the correction below. hi must be greater than lo.
        int r = (v - lo) % (hi - lo);
        if (r < 0) {
            r += hi - lo;
        }
        return lo + r;
    }

    public static int atLeast(int lo, int v) {
        return v < lo ? lo : v;
    }

    /** A random int in lo..hi, both included. */
    public static int randomRange(int lo, int hi) {
        // hi below lo makes the bound zero or negative, which nextInt rejects.
        return lo + random.nextInt(hi - lo + 1);
    }

    /** A velocity (11-bit fixed point per tick) in 1/64 px per tick. */
    public static int toUnits(int v) {
        // 2048 (1 px a tick) gives 64.
        return v >> 5;
    }

    /** Scales a length of the 128-pixel-wide layout to this screen's width. */
    public static int scaleToWidth(int v) {
        // On a 176-pixel screen 64 becomes 88. The product is taken in long.
        return (int) ((long) v * screenWidth / 128);
    }

    public static int systemFontHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }

    //
    // Text
    //

    private static Font font(int id) {
        // Built once on first use; font ids index the 4-int rows of FONT_SPECS.
        if (fonts == null) {
            Font[] all = new Font[FONT_SPECS.length / 4];
            for (int i = 0; i < all.length; i++) {
                all[i] = Font.getFont(FONT_SPECS[i * 4], FONT_SPECS[i * 4 + 1], FONT_SPECS[i * 4 + 2]);
            }
            fonts = all;
        }
        return fonts[id];
    }

    public static int fontHeight(int font) {
        return font(font).getHeight();
    }

    public static int stringWidth(String s, int font) {
        return font(font).stringWidth(s);
    }

    public static int charWidth(char c, int font) {
        return font(font).charWidth(c);
    }

    public static int measureText(String s, int start, int len, int font) {
        return font(font).substringWidth(s, start, len);
    }

    public static int measureTextId(int id, int font) {
        return stringWidth(SpriteData.text(id), font);
    }

    public static boolean isLarge(int font) {
        return font(font).getSize() == Font.SIZE_LARGE;
    }

    /** Draws s in font and its colour; VCENTER becomes TOP half a line higher. */
    public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        Font f = font(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP's drawString does not accept VCENTER, so it is replaced by TOP moved up half a
            // line.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= f.getHeight() >> 1;
        }
        g.setFont(f);
        g.setColor(FONT_SPECS[font * 4 + 3]);
        g.drawString(s, x, y, anchor);
    }

    //
    // Clip stack
    //

    public static void pushClip(Graphics g) {
        // Saved untranslated, so a pop under another translate gives back the same screen area.
        // There are 16 levels at most.
        int[] c = clips[depth++];
        c[0] = g.getClipX() + g.getTranslateX();
        c[1] = g.getClipY() + g.getTranslateY();
        c[2] = g.getClipWidth();
        c[3] = g.getClipHeight();
    }

    /** Gives g back the clip saved by the matching pushClip. */
    public static void popClip(Graphics g) {
        int[] c = clips[--depth];
        g.setClip(c[0] - g.getTranslateX(), c[1] - g.getTranslateY(), c[2], c[3]);
    }

    /** Clips g to the rectangle within the last saved clip; false when nothing is left. */
    public static boolean clipRect(Graphics g, int x, int y, int w, int h) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int left = x + tx;
        int top = y + ty;
        int right = left + w;
        int bottom = top + h;
        // Intersects with the last pushed clip, not with the clip g holds now.
        if (depth > 0) {
            int[] c = clips[depth - 1];
            left = Math.max(left, c[0]);
            top = Math.max(top, c[1]);
            right = Math.min(right, c[0] + c[2]);
            bottom = Math.min(bottom, c[1] + c[3]);
        }
        if (right <= left || bottom <= top) {
            // An empty clip, so drawing until the next clip change shows nothing.
            g.setClip(left - tx, top - ty, 0, 0);
            return false;
        }
        g.setClip(left - tx, top - ty, right - left, bottom - top);
        return true;
    }

    /** clipRect with a rect of int[4] left, top, right, bottom. */
    public static void applyClip(Graphics g, int[] rect) {
        // The rect 10, 20, 50, 60 clips to 40 by 40 at 10, 20.
        clipRect(g, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    //
    // Images and sprite sheets by id
    //

    public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
        g.drawImage(SpriteData.loadImage(id), x, y, anchor);
    }

    /**
     * The frames of sheet id (x, y, w, h, then dx, dy: where the top left goes from the point it
     * is drawn at); an image without frame rows is one frame.
     */
    private static int[] frames(int id) {
        // Each sheet's frames are read once and kept for as long as the app runs.
        Integer key = new Integer(id);
        int[] f = (int[]) sheets.get(key);
        if (f == null) {
            f = SpriteData.ints(id);
            // Fewer than 6 ints is not one full frame row. The whole image is then one frame, with
            // the height SpriteData.count gives for it.
            if (f.length < 6) {
                f = new int[] {0, 0, SpriteData.imageWidth(id), SpriteData.count(id), 0, 0};
            }
            sheets.put(key, f);
        }
        return f;
    }

    public static int frameCount(int id) {
        return frames(id).length / 6;
    }

    public static int iconWidth(int id) {
        return frames(id)[2];
    }

    public static int iconHeight(int id) {
        return frames(id)[3];
    }

    public static int spriteOffset(int id) {
        return frames(id)[0];
    }

    /** The step from one frame of sheet id to the next (its width if one frame). */
    public static int frameSpacing(int id) {
        int[] f = frames(id);
        // With two or more frames, the step is the second frame's x minus the first's.
        return f.length >= 12 ? f[6] - f[0] : f[2];
    }

    public static void drawFrame(Graphics g, int id, int x, int y, int frame) {
        drawFrame(g, id, x, y, frame, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawFrame(Graphics g, int id, int x, int y, int frame, int anchor) {
        int[] f = frames(id);
        int i = frame * 6;
        // The frame's dx, dy are added to the point it is drawn at before the anchor applies.
        g.drawRegion(SpriteData.loadImage(id), f[i], f[i + 1], f[i + 2], f[i + 3], Sprite.TRANS_NONE, x + f[i + 4], y + f[i + 5], anchor);
    }

    /** Frame of sheet id centred across x, its top at y. */
    public static void drawMark(Graphics g, int id, int x, int y, int frame) {
        drawFrame(g, id, x, y, frame, Graphics.TOP | Graphics.HCENTER);
    }

    /** Frame of sheet id centred on x, y. */
    public static void drawArrow(Graphics g, int id, int x, int y, int frame) {
        drawFrame(g, id, x, y, frame, Graphics.VCENTER | Graphics.HCENTER);
    }
}
