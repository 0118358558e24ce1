/*
 * Tests GfxUtil's static key latch, its fixed-point sin, cos and sqrt, wrap and clamp, and its
 * clip stack. Key events go in through handleKeyPressed and handleKeyReleased, and only latchKeys
 * turns them into the frame state that isKeyDown, isKeyPressed and getSoftKeysPressed read. That
 * state is static and shared by every test, so it is cleared before each one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GfxUtilTest {

    /**
     * Resetting and then latching also clears the previous frame's pressed edges, and suppressKeys
     * is turned off so that soft keys can be read.
     */
    @Before
    public void clearKeys() {
        GfxUtil.suppressKeys = false;
        GfxUtil.resetKeys();
        GfxUtil.latchKeys();
    }

    /**
     * The press and the release both land before the next latch, which still counts as one frame
     * of the key.
     */
    private static void tap(int keyCode) {
        GfxUtil.handleKeyPressed(keyCode);
        GfxUtil.handleKeyReleased(keyCode);
    }

    @Test
    public void arrowsAndKeypadDigitsShareTheGameMasks() {
        // Each row holds an arrow key code, the matching keypad digit and the one mask both should
        // set. The digits 7 and 9 have no arrow, so the digit is given twice.
        int[][] pairs = {{-1, '2', 129}, {-4, '6', 2050}, {-2, '8', 8196}, {-3, '4', 520}, {-5, '5', 1040},
            {'7', '7', 4096}, {'9', '9', 16384}};
        int[] masks = {129, 2050, 8196, 520, 1040, 4096, 16384};
        for (int p = 0; p < pairs.length; p++) {
            for (int k = 0; k < 2; k++) {
                // @Before runs only once per test, so the state is cleared by hand for each key.
                clearKeys();
                GfxUtil.handleKeyPressed(pairs[p][k]);
                GfxUtil.latchKeys();
                for (int m = 0; m < masks.length; m++) {
                    assertEquals("key " + pairs[p][k] + " mask " + masks[m], masks[m] == pairs[p][2], GfxUtil.isKeyDown(masks[m]));
                }
            }
        }
        // Two taps in one frame both register, so up and right combine.
        clearKeys();
        tap(-1);
        tap('6');
        GfxUtil.latchKeys();
        assertTrue(GfxUtil.isUpPressed());
        assertTrue(GfxUtil.isRightPressed());
        assertFalse(GfxUtil.isDownPressed());
        assertFalse(GfxUtil.isLeftPressed());
    }

    @Test
    public void pressIsAnEdgeAndHeldLastsUntilRelease() {
        GfxUtil.handleKeyPressed('5');
        GfxUtil.latchKeys();
        assertTrue(GfxUtil.isKeyPressed(1040));
        assertTrue(GfxUtil.isFireHeld());

        // A second latch with no new event drops the pressed edge but keeps the key down.
        GfxUtil.latchKeys();
        assertFalse("pressed only in the first frame", GfxUtil.isKeyPressed(1040));
        assertTrue("still held", GfxUtil.isKeyDown(1040));

        GfxUtil.handleKeyReleased('5');
        GfxUtil.latchKeys();
        assertFalse(GfxUtil.isKeyDown(1040));
        assertFalse(GfxUtil.isKeyPressed(1040));
    }

    @Test
    public void aTapBetweenFramesCountsForOneFrame() {
        tap(-5);
        GfxUtil.latchKeys();
        assertTrue(GfxUtil.isKeyPressed(1040));
        assertTrue(GfxUtil.isKeyDown(1040));
        GfxUtil.latchKeys();
        assertFalse(GfxUtil.isKeyDown(1040));
    }

    @Test
    public void resetKeysForgetsAKeyStillHeld() {
        GfxUtil.handleKeyPressed(-3);
        GfxUtil.latchKeys();
        // After resetKeys, a key that is still held stays up until a fresh press event arrives.
        GfxUtil.resetKeys();
        assertFalse(GfxUtil.isKeyDown(520));
        GfxUtil.latchKeys();
        assertFalse("held, but not pressed anew", GfxUtil.isKeyDown(520));
        GfxUtil.handleKeyPressed(-3);
        GfxUtil.latchKeys();
        assertTrue(GfxUtil.isLeftPressed());
    }

    @Test
    public void softKeysPressedHoldOnlySoftKeysAndAreSuppressible() {
        tap(-1);
        tap('5');
        GfxUtil.latchKeys();
        assertEquals(0, GfxUtil.getSoftKeysPressed());

        tap(-6);
        GfxUtil.latchKeys();
        assertEquals(0x20000, GfxUtil.getSoftKeysPressed());
        GfxUtil.latchKeys();
        assertEquals("an edge, once", 0, GfxUtil.getSoftKeysPressed());

        tap(-7);
        GfxUtil.latchKeys();
        assertEquals(0x40000, GfxUtil.getSoftKeysPressed());

        tap(-6);
        GfxUtil.latchKeys();
        // Suppression is set after the latch and still hides the soft key, so it takes effect when
        // the value is read.
        GfxUtil.suppressKeys = true;
        assertEquals(0, GfxUtil.getSoftKeysPressed());
    }

    @Test
    public void sinAndCosTakeAQuarterTurnAs256() {
        // 1024 units make a full turn, and results are scaled so that 1024 means 1.0.
        assertEquals(0, GfxUtil.sin(0));
        assertEquals(1024, GfxUtil.sin(256));
        assertEquals(0, GfxUtil.sin(512));
        assertEquals(-1024, GfxUtil.sin(768));
        assertEquals(-1024, GfxUtil.sin(-256));
        assertEquals(1024, GfxUtil.cos(0));
        assertEquals(-1024, GfxUtil.cos(512));
        assertEquals(GfxUtil.sin(100), GfxUtil.sin(100 + 1024));
        assertEquals(724, GfxUtil.sin(128)); // 1024 / sqrt(2)
        for (int a = 0; a < 1024; a += 37) {
            int s = GfxUtil.sin(a);
            int c = GfxUtil.cos(a);
            // The tolerance of 3000 on 1048576 is about 0.3% of rounding error in the table.
            assertEquals(1024 * 1024, s * s + c * c, 3000);
            assertEquals(-s, GfxUtil.sin(-a));
        }
    }

    @Test
    public void sqrtIsFixedPoint() {
        int[] ds = {1024, 2048, 3000, 12345, 46000};
        for (int i = 0; i < ds.length; i++) {
            int d = ds[i];
            // Values carry 10 fractional bits, so d * d >> 10 is d squared at the same scale. For
            // example, d = 2048 gives 4096 and a root of 2048. The largest d, 46000, still squares
            // below 2^31.
            assertEquals(d, GfxUtil.sqrt(d * d >> 10));
        }
        assertEquals(2048, GfxUtil.sqrt(4096)); // sqrt(4.0) = 2.0
        assertEquals(0, GfxUtil.sqrt(0));
        // Negative input yields 0 rather than failing.
        assertEquals(0, GfxUtil.sqrt(-5));
    }

    @Test
    public void wrapExcludesItsUpperBound() {
        assertEquals(7, GfxUtil.wrap(-1, 0, 8));
        assertEquals(0, GfxUtil.wrap(8, 0, 8));
        assertEquals(7, GfxUtil.wrap(7, 0, 8));
        assertEquals(1023, GfxUtil.wrap(-1, 0, 1024));
        int i = -1;
        int[] ring = new int[4];
        for (int n = 0; n < 4; n++) {
            // Wrapping past the exclusive bound 3 returns to 0, which makes a ring counter.
            ring[n] = i = GfxUtil.wrap(++i, 0, 3);
        }
        assertEquals("0 1 2 0", ring[0] + " " + ring[1] + " " + ring[2] + " " + ring[3]);
        // 2 is lifted by the span of 5 to 12, and 10 stays 10, so the sum minus 10 is 12.
        assertEquals(12, GfxUtil.wrap(2, 10, 15) + GfxUtil.wrap(10, 10, 15) - 10);
    }

    @Test
    public void clampKeepsWithinBothBounds() {
        assertEquals(0, GfxUtil.clamp(-5, 0, 1024));
        assertEquals(1024, GfxUtil.clamp(5000, 0, 1024));
        assertEquals(37, GfxUtil.clamp(37, 0, 1024));
        assertEquals(-192, GfxUtil.clamp(-300, -192, 128));
    }

    private static String clip(Graphics g) {
        return g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight();
    }

    @Test
    public void clipStackNestsAndEachClipStartsFromTheSavedOne() {
        TestHost.start();
        // Creating an image needs the host that TestHost.start sets up.
        Graphics g = Image.createImage(100, 100).getGraphics();

        GfxUtil.pushClip(g);
        assertTrue(GfxUtil.clipRect(g, 10, 10, 50, 50));
        assertEquals("10,10,50,50", clip(g));

        GfxUtil.pushClip(g);
        assertTrue(GfxUtil.clipRect(g, 40, 40, 50, 50));
        // The clip 40..90 meets the saved clip 10..60 in 40..60, a width of 20.
        assertEquals("40,40,20,20", clip(g));
        // a second clip in a row starts from the saved clip, not from the one above
        assertTrue(GfxUtil.clipRect(g, 0, 0, 20, 20));
        assertEquals("10,10,10,10", clip(g));
        // The range 70..80 misses the saved clip 10..60, so the clip is empty and false is
        // returned.
        assertFalse(GfxUtil.clipRect(g, 70, 0, 10, 10));

        GfxUtil.popClip(g);
        assertEquals("10,10,50,50", clip(g));
        GfxUtil.popClip(g);
        assertEquals("0,0,100,100", clip(g));
    }

    @Test
    public void clipStackSurvivesATranslateAndTakesRects() {
        TestHost.start();
        Graphics g = Image.createImage(100, 100).getGraphics();
        GfxUtil.pushClip(g);
        GfxUtil.applyClip(g, new int[] {20, 30, 60, 50});
        assertEquals("20,30,40,20", clip(g));

        GfxUtil.pushClip(g);
        // After this translate, the saved device clip 20..60 by 30..50 reads as 40..80 by 60..80,
        // and clipping it to 50..150 gives 50,60,30,20.
        g.translate(-20, -30);
        GfxUtil.pushClip(g);
        assertTrue(GfxUtil.clipRect(g, 50, 50, 100, 100));
        assertEquals("50,60,30,20", clip(g));
        GfxUtil.popClip(g);
        assertEquals("40,60,40,20", clip(g));
        // The translation is undone before the last two pops, which restore first the rectangle
        // clip and then the full image.
        g.translate(20, 30);
        GfxUtil.popClip(g);
        GfxUtil.popClip(g);
        assertEquals("0,0,100,100", clip(g));
    }
}
