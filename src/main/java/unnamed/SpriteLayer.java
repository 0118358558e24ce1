/*
 * Draws sprites described by a resource table, either at a fixed offset or rotated about a centre
 * with a direction-dependent frame. load builds a 4-short record per sprite alongside the
 * resource's own 5-short records, whose columns 1, 3 and 4 give the frame and the x and y offsets.
 * setGraphics must come before drawing: it pushes a clip and caches the clip rectangle used for
 * culling, and release pops that clip. Each draw pushes a clip, narrows it to the sprite box and
 * pops it afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {

    private Graphics graphics;

    private short[] spriteInfo;
    /**
     * Four shorts per sprite: width, height, outline slot or -1, and offset.
     */
    private short[] spriteSizes;
    private short[][] outlines;
    private int[] clipRect;

    public final void load(int resId) {
        int count = SpriteData.count(resId);
        spriteInfo = SpriteData.shorts(resId);
        clipRect = new int[4];
        spriteSizes = new short[(count * 4)];
        short[] sizes = spriteSizes;
        // This first pass counts the type 1 sprites that have an outline, so that outlines can be
        // sized before the second pass fills it.
        int outlineCount = 0;
        for (int i = 0; i < count; i++) {
            int type = SpriteData.tableValue(resId, i, 0);
            if (type == 1) {
                int sub = SpriteData.tableValue(resId, i, 2);
                if (sub >= 0) {
                    outlineCount++;
                }
            }
        }

        outlines = new short[outlineCount][];
        int outlineIndex = 0;
        int sizeIndex = 0;
        for (int i = 0; i < count; i++) {
            int type = SpriteData.tableValue(resId, i, 0);
            int imageId = SpriteData.tableValue(resId, i, 1);
            int w = 0, h = 0, offset = 0, outlineId = -1;
            switch (type) {
            case 1:
                // Type 1 frames are square, with the image width as their side; a non-negative
                // column 2 is replaced by the next slot in outlines.
                w = h = SpriteData.imageWidth(imageId);
                outlineId = SpriteData.tableValue(resId, i, 2);
                if (outlineId >= 0) {
                    outlines[outlineIndex] = SpriteData.shorts(outlineId);
                    outlineId = outlineIndex++;
                }
                break;
            case 0:
                w = SpriteData.imageWidth(imageId);
                // Type 0 takes its height from the count of the image resource.
                h = SpriteData.count(imageId);
                break;
            case 2:
                w = GfxUtil.iconWidth(imageId);
                h = GfxUtil.iconHeight(imageId);
                offset = GfxUtil.spriteOffset(imageId);
                outlineId = SpriteData.tableValue(resId, i, 2);
                break;
            }

            sizes[0 + sizeIndex] = (short) w;
            sizes[1 + sizeIndex] = (short) h;
            sizes[2 + sizeIndex] = (short) outlineId;
            sizes[3 + sizeIndex] = (short) offset;
            sizeIndex += 4;
        }

    }

    public final void setGraphics(Graphics g) {
        graphics = g;
        GfxUtil.pushClip(g);
        updateClip();
    }

    public final void drawSprite(int spriteId, Point pos) {
        if (spriteId < 0) {
            return;
        }
        // spriteInfo holds 5 shorts per sprite and spriteSizes holds 4, hence the two strides.
        int infoIndex = spriteId * 5;
        int sizeIndex = spriteId * 4;
        short[] info = spriteInfo;
        short[] sizes = spriteSizes;

        short dx = info[3 + infoIndex];
        short dy = info[4 + infoIndex];
        int x = pos.x + dx;
        int y = pos.y + dy;
        short frame = info[1 + infoIndex];
        short w = sizes[0 + sizeIndex];
        short h = sizes[1 + sizeIndex];

        Graphics g = graphics;
        GfxUtil.pushClip(g);
        // Draws only when clipRect returns true; the pushed clip is popped either way.
        if (GfxUtil.clipRect(g, x, y, w, h)) {
            GfxUtil.drawSprite(g, frame, x, y, 20);
        }
        GfxUtil.popClip(g);
    }

    public final void drawSpriteRotated(int spriteId, Point angle,
                                        Point center) {
        drawSpriteRotatedCached(spriteId, angle, center, null, 0);
    }

    public final void drawSpriteRotatedCached(int spriteId, Point angle,
            Point center, byte[] cache, int cacheIndex) {
        if (spriteId < 0) {
            return;
        }
        short[] info = spriteInfo;
        short[] sizes = spriteSizes;

        int infoIndex = spriteId * 5;
        int sizeIndex = spriteId * 4;
        short dx = info[3 + infoIndex];
        short dy = info[4 + infoIndex];

        int cos = angle.x;
        int sin = angle.y;
        if (cos == 0 && sin == 0) {
            return;
        }

        // angle holds the cosine and sine scaled by 1024, so the shift by 10 brings the rotated
        // offset back to pixels. With offset (10, 0), cos 0 and sin 1024, the sprite lands 10
        // pixels below the centre.
        int x = (dx * cos - dy * sin >> 10) + center.x;
        int y = (dx * sin + dy * cos >> 10) + center.y;

        int size = sizes[0 + sizeIndex];
        // Culls against the cached clip, using a square of side width centred on the point, before
        // any outline search runs.
        if (!isVisible(size, x, y)) {
            return;
        }
        short frame = info[1 + infoIndex];
        int outlineId = sizes[2 + sizeIndex];
        int bestDir = 0;

        if (outlineId >= 0) {
            short[] outline = outlines[outlineId];
            int pointCount = outline.length >> 1;
            int idx = 0;

            // Starting from the cached index lets the search begin at the previous call's answer.
            if (cache != null) {
                idx = cache[cacheIndex];
            }

            int idx2 = idx << 1;
            int bestDot = outline[idx2] * cos + outline[idx2 + 1] * sin;

            int step = 1;
            if (++idx >= pointCount) {
                idx = 0;
            }
            idx2 = idx << 1;

            int nextDot = outline[idx2] * cos + outline[idx2 + 1] * sin;
            // If the next point scores lower, the walk goes backwards instead, taking the starting
            // point as its first candidate.
            if (nextDot < bestDot) {
                step = -1;
                nextDot = bestDot;
                idx--;
            }

            if (idx < 0) {
                idx = pointCount - 1;
            }

            // Find the point on the outline that best matches the facing direction.
            // Starting at the previously cached best point, step in the direction
            // indicated by the initial probe and record the index with the highest dot product.
            while (nextDot >= bestDot) {
                bestDot = nextDot;
                bestDir = idx;
                idx += step;
                if (idx < 0) {
                    idx = pointCount - 1;
                }
                if (idx >= pointCount) {
                    idx = 0;
                }
                idx2 = idx << 1;
                nextDot = outline[idx2] * cos + outline[idx2 + 1] * sin;
            }

            if (cache != null) {
                cache[cacheIndex] = (byte) bestDir;
            }
        }

        // Center the sprite frame on the computed position
        int half = size >> 1;
        int px = x - half;
        int py = y - half;
        // Frames are stacked vertically, size pixels apart, so shifting the image up by
        // size×bestDir leaves only frame bestDir inside the size×size clip. With size 16 and
        // bestDir 3, the image is drawn 48 pixels higher.
        int srcY = size * bestDir;

        Graphics g = graphics;
        GfxUtil.pushClip(g);
        if (GfxUtil.clipRect(g, px, py, size, size)) {
            GfxUtil.drawSprite(g, frame, px, py - srcY, 20);
        }
        GfxUtil.popClip(g);

    }

    /**
     * True when the size×size square centred on (x, y) overlaps the cached clip rectangle.
     */
    private boolean isVisible(int size, int x, int y) {
        int half = size >> 1;
        return SpriteData.overlaps(clipRect, x - half, y - half, size,
                            size);
    }

    /**
     * Pops the clip pushed by setGraphics, so each setGraphics needs exactly one release.
     */
    public final void release() {
        GfxUtil.popClip(graphics);
        graphics = null;
    }

    /**
     * Applies the clip rectangle cached at setGraphics to the stored Graphics.
     */
    public final void flushClip() {
        GfxUtil.applyClip(graphics, clipRect);
    }

    private void updateClip() {
        Graphics g = graphics;
        SpriteData.setRect(clipRect, g.getClipX(), g.getClipY(), g.getClipWidth(),
                          g.getClipHeight());
    }

    public final boolean intersectsClip(int[] src) {
        return SpriteData.clipIntersects(clipRect, src);
    }

}
