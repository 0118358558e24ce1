/*
 * Draws up to three layers of 8-pixel tiles through an offscreen buffer that acts as a ring of
 * cells. setTileSet and setLayer or setSprite load each layer's tile images and placed blocks,
 * setLayer grows the map bounds, buildRowMarks builds a per-column index into those blocks, and
 * setViewport sizes the buffer. paint works out which tile cell the view offset from setOffset
 * falls in. It redraws only the buffer columns or rows that scrolled into view, using
 * collectVisible, drawCells and drawLayers, then copies the buffer to the screen in four pieces so
 * the ring's wrap point is hidden. buildRowMarks must run before paint or maxBottom, because
 * collectVisible reads rowMarks for every layer that has blocks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   private Image[] images;
   /**
    * One bit set per tile index for each layer, or null; a tile whose bit is clear hides the
    * layers beneath it in drawLayers.
    */
   private int[][] clipMaps;
   private int[] tileCols;
   private int[] layerFlags;
   private int[] layerCounts;
   /**
    * Per layer and per placed block, a width-by-height grid of tile values stored row by row; 0 is
    * empty and any other value is a tile number plus one.
    */
   private short[][][] tileIndices;
   private byte[][] tileW;
   private byte[][] tileH;
   /**
    * Per block, left, top, right and bottom in tile units, widened to the short range on sides
    * that repeat or clamp.
    */
   private short[][][] tileBounds;
   private short[][][] tileOrigins;
   private int bufWidth;
   private int bufHeight;
   private int cols;
   private int rows;
   /**
    * World tile column and row currently held at the buffer's ring origin; -32768 forces a full
    * redraw.
    */
   private int camTileX;
   private int camTileY;
   /**
    * Pixel offset, 0 to 7, inside the first visible tile, used by drawStrip.
    */
   private int subX;
   private int subY;
   private Image buffer;
   private Graphics bufferGraphics;
   private int viewX;
   private int viewY;
   private int[] clipRect = new int[4];
   private int[] mapBounds = new int[4];
   /**
    * Per layer, block indices found by collectVisible, ended by -1.
    */
   private int[][] visibleIdx;
   private int[][] cellCache;
   /**
    * Per layer and per map column, the index of the first block to scan from, built by
    * buildRowMarks.
    */
   private byte[][] rowMarks;

    public TileMap() {
        SpriteData.clearRect(this.mapBounds);
        this.images = new Image[3];
        this.tileCols = new int[3];
        this.layerCounts = new int[3];
        this.clipMaps = new int[3][];
        this.tileIndices = new short[3][][];
        this.tileW = new byte[3][];
        this.tileH = new byte[3][];
        this.tileBounds = new short[3][][];
        this.tileOrigins = new short[3][][];
        this.layerFlags = new int[3];
        this.visibleIdx = new int[3][32];
        this.rowMarks = new byte[3][];
    }

    public final void reset() {
        for (int i = 0; i < 3; ++i) {
            this.images[i] = null;
            this.clipMaps[i] = null;
            this.tileIndices[i] = (short[][]) null;
            this.tileW[i] = null;
            this.tileH[i] = null;
            this.tileBounds[i] = (short[][]) null;
            this.tileOrigins[i] = (short[][]) null;
            this.rowMarks[i] = null;
        }

        SpriteData.clearRect(this.mapBounds);
        this.invalidate();
        System.gc();
    }

    public final void setViewport(int left, int top, int width, int height) {
        SpriteData.setRect(this.clipRect, left, top, width, height);
        // One cell more than the view needs, so a view shifted by up to 7 pixels is still covered;
        // for example, a width of 176 gives 22 + 1 = 23 columns and a 184-pixel buffer.
        this.cols = (width + 7) / 8 + 1;
        this.rows = (height + 7) / 8 + 1;
        int pixW = this.cols * 8;
        int pixH = this.rows * 8;
        if (pixW != this.bufWidth || pixH != this.bufHeight) {
            this.bufWidth = pixW;
            this.bufHeight = pixH;
            this.buffer = SpriteData.createImage(this.bufWidth, this.bufHeight);
            this.bufferGraphics = this.buffer.getGraphics();
            // Sized to the longer side because drawCells fills one whole buffer column (rows
            // cells) or row (cols cells).
            this.cellCache = new int[3][Math.max(this.cols, this.rows)];
        }

        this.invalidate();
    }

    private void invalidate() {
        // A value far from any real tile position, so the next paint sees a jump larger than the
        // buffer and repaints all of it.
        this.camTileX = -32768;
        this.camTileY = -32768;
    }

    public final void setTileSet(int layer, int imageId, int clipMapId) {
        this.images[layer] = SpriteData.getBitDepth(imageId) == 8 ? SpriteData.getDefaultImage() : SpriteData.loadImage(imageId);
        int width = SpriteData.imageWidth(imageId);
        // Number of tiles in one row of the tile image, which drawTile uses to locate a tile
        // number.
        this.tileCols[layer] = width / 8;
        this.clipMaps[layer] = clipMapId >= 0 ? SpriteData.ints(clipMapId) : null;
    }

    public final void setSprite(int layer, int imageId, int x, int y, int flags) {
        this.layerFlags[layer] = flags;
        // The layer becomes one block whose grid is the image's own data; x and y are stored as
        // given, without dividing by 8.
        this.layerCounts[layer] = 1;
        this.tileIndices[layer] = new short[1][];
        this.tileW[layer] = new byte[1];
        this.tileH[layer] = new byte[1];
        this.tileBounds[layer] = new short[1][4];
        this.tileOrigins[layer] = new short[1][2];
        this.tileW[layer][0] = (byte) SpriteData.imageWidth(imageId);
        this.tileH[layer][0] = (byte) SpriteData.count(imageId);
        this.tileIndices[layer][0] = SpriteData.shorts(imageId);
        final short[] bounds = this.tileBounds[layer][0];
        this.tileOrigins[layer][0][0] = (short)x;
        this.tileOrigins[layer][0][1] = (short)y;
        bounds[0] = (short)x;
        bounds[1] = (short)y;
        bounds[2] = (short)(x + SpriteData.imageWidth(imageId));
        bounds[3] = (short)(y + SpriteData.count(imageId));
        // Each pair of flag bits frees one side, the same bits cellValue reads to repeat or clamp
        // the grid past that side.
        if ((flags & 3) != 0) {
            bounds[0] = -32768;
        }

        if ((flags & 12) != 0) {
            bounds[1] = -32768;
        }

        if ((flags & 48) != 0) {
            bounds[2] = 32767;
        }

        if ((flags & 192) != 0) {
            bounds[3] = 32767;
        }

    }

    public final void setLayer(int layer, int tileMapId, int boundFlags, int originFlags) {
        if (tileMapId < 0) {
            return;
        }
        this.layerFlags[layer] = boundFlags;
        int count = SpriteData.count(tileMapId);
        // The first pass only counts the entries that table 89 resolves, so the arrays can be
        // allocated at exactly that size for the second pass.
        int visible = 0;
        for (int k = 0; k < count; k++) {
            int entry;
            if ((entry = SpriteData.tableValue(89, SpriteData.tableValue(tileMapId, k, 0), 0)) >= 0) {
                ++visible;
            }
        }

        this.layerCounts[layer] = visible;
        this.tileIndices[layer] = new short[visible][];
        this.tileW[layer] = new byte[visible];
        this.tileH[layer] = new byte[visible];
        this.tileBounds[layer] = new short[visible][4];
        this.tileOrigins[layer] = new short[visible][2];
        int idx = 0;
        for (int k = 0; k < count; ++k) {
            int entry;
            if ((entry = SpriteData.tableValue(89, SpriteData.tableValue(tileMapId, k, 0), 0)) >= 0) {
                int srcX = SpriteData.tableValue(tileMapId, k, 1);
                int srcY = SpriteData.tableValue(tileMapId, k, 2);
                int width = SpriteData.imageWidth(entry);
                int height = SpriteData.count(entry);
                // With flag 32 the source y is taken as the block's bottom edge, so the block is
                // moved up by its height in pixels.
                if ((originFlags & 32) != 0) {
                    srcY -= height * 8;
                }

                this.tileW[layer][idx] = (byte) width;
                this.tileH[layer][idx] = (byte) height;
                this.tileIndices[layer][idx] = SpriteData.shorts(entry);
                final short[] bounds = this.tileBounds[layer][idx];
                int tx = srcX / 8;
                int ty = srcY / 8;
                this.tileOrigins[layer][idx][0] = (short) tx;
                this.tileOrigins[layer][idx][1] = (short) ty;
                bounds[0] = (short) tx;
                bounds[1] = (short) ty;
                bounds[2] = (short) (tx + width);
                bounds[3] = (short) (ty + height);
                // Grows mapBounds in pixels to cover every placed tile; buildRowMarks and copyRect
                // read it later.
                SpriteData.extendRect(this.mapBounds, tx * 8, ty * 8);
                SpriteData.extendRect(this.mapBounds, (tx + width) * 8, (ty + height) * 8);
                // Setting an edge to the short limit makes the block count as covering everything
                // on that side, for collectVisible and drawCells, matching the repetition
                // cellValue applies.
                if ((boundFlags & 3) != 0) {
                    bounds[0] = -32768;
                }

                if ((boundFlags & 12) != 0) {
                    bounds[1] = -32768;
                }

                if ((boundFlags & 48) != 0) {
                    bounds[2] = 32767;
                }

                if ((boundFlags & 192) != 0) {
                    bounds[3] = 32767;
                }

                ++idx;
            }
        }

    }

    public final void buildRowMarks() {
        // One slot per 8-pixel column of the map bounds; blocks are clipped to columns 0 through
        // rowSize - 1.
        int rowSize = SpriteData.getRectWidth(this.mapBounds) / 8;
        for (int layer = 0; layer < 3; layer++) {
            final byte[] row = this.rowMarks[layer] = new byte[rowSize];
            // A byte of -1 reads as 255 through & 0xFF, so every real block index smaller than 255
            // replaces it.
            SpriteData.fillBytes(row, (byte) -1);
            int count = this.layerCounts[layer];
            short[][] bounds;
            if ((bounds = this.tileBounds[layer]) != null) {
                // lowest tile index covering each column
                for (int k = 0; k < count; k++) {
                    short[] b;
                    short start = (b = bounds[k])[0];
                    int end = b[2];
                    if (start < 0) {
                        start = 0;
                    }
                    if (end > rowSize) {
                        end = rowSize;
                    }
                    for (int x = start; x < end; x++) {
                        if (k < (row[x] & 0xFF)) {
                            row[x] = (byte) (k);
                        }
                    }
                }
                // uncovered columns (still 255) take the next index found to their right
                int x = rowSize;
                // Columns to the right of every covered column get the last block index; others
                // take the nearest covered column to their right.
                int last = count - 1;
                while (0 <= --x) {
                    if (-1 == row[x]) {
                        row[x] = (byte) (last);
                    } else {
                        last = (row[x] & 0xFF);
                    }
                }
            }
        }
    }

    public final void copyRect(int[] rect) {
        SpriteData.copyInts(rect, this.mapBounds);
    }

    public final void setOffset(int x, int y) {
        // Only stored; the buffer is not updated until the next paint.
        this.viewX = x;
        this.viewY = y;
    }

    /**
     * Collects into visibleIdx, for each layer, the blocks that may touch the tile area from
     * column x, row y, of size w by hgt. The scan starts at the rowMarks entry for column x. It
     * stops at the first block whose left edge lies past the area, so blocks after that are never
     * checked. A block's right edge is not tested here; drawCells does that.
     */
    private void collectVisible(int x, int y, int w, int hgt) {
        int right = x + w;
        int bottom = y + hgt;
        for (int layer = 0; layer < 3; layer++) {
            final short[][] bounds = this.tileBounds[layer];
            int[] list = this.visibleIdx[layer];
            int n = 0;
            if (bounds != null) {
                int total = this.layerCounts[layer];
                byte[] row = this.rowMarks[layer];
                int k = row[GfxUtil.clamp(x, 0, row.length - 1)] & 0xFF;
                // The scan stops at 31 entries so that the -1 terminator always fits in the 32-slot
                // array.
                while (k < total && bounds[k][0] <= right && n < list.length - 1) {
                    final short[] b;
                    if ((b = bounds[k])[3] >= y && b[1] <= bottom) {
                        list[n++] = k;
                    }
                    k++;
                }
            }
            // -1 terminates the list
            list[n] = -1;
        }
    }

    public final void paint(Graphics graphics) {
        int px = this.viewX;
        int py = this.viewY;
        // Floor division into tile cell and pixel remainder; for viewX = -3, Java gives -3 / 8 = 0
        // and -3 % 8 = -3, so the remainder becomes 5 and the cell becomes -1.
        int cx = px / 8;
        int cy = py / 8;
        int ox;
        if ((ox = px % 8) < 0) {
            ox += 8;
            cx--;
        }

        int oy;
        if ((oy = py % 8) < 0) {
            oy += 8;
            cy--;
        }

        this.subX = ox;
        this.subY = oy;
        int tileX = this.camTileX;
        int tileY = this.camTileY;
        int cols = this.cols;
        int rows = this.rows;
        int slot;
        int rslot;
        if (cx != tileX || cy != tileY) {
            int dx;
            int adx;
            // A jump wider than the buffer puts the origin exactly one buffer width behind, so
            // scrollRight redraws every column once; setting the row to cy at the same time skips
            // the vertical pass.
            if ((adx = (dx = cx - tileX) < 0 ? -dx : dx) > cols) {
                tileX = cx - cols;
                this.camTileX = tileX;
                tileY = cy;
                this.camTileY = cy;
            }

            int dy;
            int ady;
            if ((ady = (dy = cy - tileY) < 0 ? -dy : dy) > rows) {
                tileY = cy - rows;
                this.camTileY = tileY;
                tileX = cx;
                this.camTileX = cx;
            }

            // World column t sits in buffer column t mod cols, kept non-negative; slot and rslot
            // are the buffer cell of the current origin.
            if ((slot = tileX % cols) < 0) {
                slot += cols;
            }

            if ((rslot = tileY % rows) < 0) {
                rslot += rows;
            }

            int moved;
            if (tileX < cx) {
                moved = this.scrollRight(cx, cy, slot, rslot);
                slot = moved;
            } else if (tileX > cx) {
                moved = this.scrollLeft(cx, cy, slot, rslot);
                slot = moved;
            }

            if (tileY < cy) {
                this.scrollDown(cx, cy, slot, rslot);
            } else if (tileY > cy) {
                this.scrollUp(cx, cy, slot, rslot);
            }
        }

        this.drawTiles(graphics);
    }

    /**
     * Moves the origin left one column at a time, stepping the ring slot back first and drawing
     * the newly exposed world column into it. Blocks are collected once for the whole span of new
     * columns before the loop.
     */
    private int scrollLeft(int cx, int cy, int slot, int rslot) {
        int tileX = this.camTileX;
        int tileY = this.camTileY;
        int rows = this.rows;
        int cols = this.cols;
        this.collectVisible(cx, cy, tileX - cx, rows);
        while (cx < tileX) {
            if (--slot < 0) {
                slot += cols;
            }

            --tileX;
            this.drawCells(tileX, tileY, 0, 1, rows);
            this.drawLayers(slot, rslot, 0, 1, rows);
        }

        this.camTileX = tileX;
        return slot;
    }

    /**
     * Column tileX + cols shares buffer column tileX mod cols with the column that is leaving
     * view, so each new column is drawn into the current slot before the slot moves on. For
     * example, with cols 23 and origin 0, moving to 2 redraws world columns 23 and 24 into buffer
     * columns 0 and 1.
     */
    private int scrollRight(int cx, int cy, int slot, int rslot) {
        int tileX = this.camTileX;
        int tileY = this.camTileY;
        int cols = this.cols;
        int rows = this.rows;
        this.collectVisible(tileX + cols, cy, cx - tileX, rows);
        while (cx > tileX) {
            this.drawCells(tileX + cols, tileY, 0, 1, rows);
            this.drawLayers(slot, rslot, 0, 1, rows);
            if (++slot >= cols) {
                slot -= cols;
            }

            ++tileX;
        }

        this.camTileX = tileX;
        return slot;
    }

    private void scrollUp(int cx, int cy, int slot, int rslot) {
        int tileX = this.camTileX;
        int tileY = this.camTileY;
        int cols = this.cols;
        int rows = this.rows;
        this.collectVisible(cx, cy, cols, tileY - cy);
        while (cy < tileY) {
            if (--rslot < 0) {
                rslot += rows;
            }

            --tileY;
            this.drawCells(tileX, tileY, 1, 0, cols);
            this.drawLayers(slot, rslot, 1, 0, cols);
        }

        this.camTileY = tileY;
    }

    private void scrollDown(int cx, int cy, int slot, int rslot) {
        int tileX = this.camTileX;
        int tileY = this.camTileY;
        int cols = this.cols;
        int rows = this.rows;
        this.collectVisible(cx, tileY + rows, cols, cy - tileY);
        while (cy > tileY) {
            this.drawCells(tileX, tileY + rows, 1, 0, cols);
            this.drawLayers(slot, rslot, 1, 0, cols);
            if (++rslot >= rows) {
                rslot -= rows;
            }

            ++tileY;
        }

        this.camTileY = tileY;
    }

    /**
     * Fills cellCache for each layer with the count cells of one world column (dx 0, dy 1) or row
     * (dx 1, dy 0) starting at col, row. Blocks later in the visible list overwrite earlier ones
     * only where they have a non-zero value. The overlap test includes the right and bottom edge
     * values.
     */
    private void drawCells(int col, int row, int dx, int dy, int count) {
        int stepX = dx == 1 ? count : 1;
        int stepY = dy == 1 ? count : 1;
        int endX = col + stepX;
        int endY = row + stepY;
        for (int layer = 0; layer < 3; layer++) {
            final int[] list = this.visibleIdx[layer];
            final short[][] origins = this.tileOrigins[layer];
            final int[] cells = this.cellCache[layer];
            final short[][] bounds = this.tileBounds[layer];
            int m = count;
            while (0 <= --m) {
                cells[m] = 0;
            }
            int idx;
            for (int p = 0; p < 32 && (idx = list[p]) >= 0; p++) {
                final short[] b;
                if ((b = bounds[idx])[2] >= col && b[0] < endX && b[3] >= row && b[1] < endY) {
                    int sx = col - origins[idx][0];
                    int sy = row - origins[idx][1];
                    for (int q = 0; q < count; q++) {
                        int v;
                        if ((v = this.cellValue(layer, idx, sx, sy)) > 0) {
                            cells[q] = v;
                        }

                        sx += dx;
                        sy += dy;
                    }
                }
            }
        }

    }

    /**
     * Maps a cell position relative to the block's origin to its stored value, applying the layer
     * flags first. Bits 2, 32, 8 and 128 repeat the grid past the left, right, top and bottom
     * edges. Bits 1, 16, 4 and 64 clamp to the first or last cell on those sides. For w = 4 and
     * flag 2, cx = -1 gives -1 % 4 = -1, then +4 = 3. Anything still outside the grid returns 0.
     */
    private int cellValue(final int layer, final int tile, int cx, int cy) {
        int flags = this.layerFlags[layer];
        int w = this.tileW[layer][tile];
        int hh = this.tileH[layer][tile];
        if (flags != 0) {
            if (cx >= 0) {
                if ((flags & 32) != 0) {
                    cx %= w;
                } else if ((flags & 16) != 0 && cx >= w) {
                    cx = w - 1;
                }
            } else if ((flags & 2) != 0) {
                if ((cx %= w) < 0) {
                    cx += w;
                }
            } else if ((flags & 1) != 0) {
                cx = 0;
            }

            if (cy >= 0) {
                if ((flags & 128) != 0) {
                    cy %= hh;
                } else if ((flags & 64) != 0 && cy >= hh) {
                    cy = hh - 1;
                }
            } else if ((flags & 8) != 0) {
                if ((cy %= hh) < 0) {
                    cy += hh;
                }
            } else if ((flags & 4) != 0) {
                cy = 0;
            }
        }

        // & 0xFFFF reads the stored short as unsigned.
        return cx >= 0 && cx < w && cy >= 0 && cy < hh ? this.tileIndices[layer][tile][cx + cy * w] & '\uffff' : 0;
    }

    /**
     * Draws count cached cells into the ring starting at buffer cell col, row, stepping by dx, dy
     * and wrapping at the buffer edges.
     */
    private void drawLayers(int col, int row, int dx, int dy, int count) {
        int[][] cells = this.cellCache;
        int[][] maps = this.clipMaps;
        for (int m = 0; m < count; m++) {
            int layer;
            int value;
            // topmost layer whose tile is not marked in its map; draw from there upwards
            for (layer = 2; layer >= 0 && ((value = cells[layer][m]) <= 0 || !isTileFree(maps[layer], value - 1)); layer--);
            if (layer < 0) {
                // nothing opaque here: the recycled cell is cleared and every layer drawn over it
                this.bufferGraphics.setClip(col * 8, row * 8, 8, 8);
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(col * 8, row * 8, 8, 8);
                layer = 0;
            }
            for (int l = layer; l <= 2; l++) {
                int tile;
                if ((tile = cells[l][m]) > 0) {
                    this.drawTile(l, col, row, tile - 1);
                }
            }

            if ((col += dx) >= this.cols) {
                col -= this.cols;
            }

            if ((row += dy) >= this.rows) {
                row -= this.rows;
            }
        }

    }

    /**
     * Tests bit index & 31 of word index >> 5; index 37 reads word 1, bit 5.
     */
    private static boolean isTileFree(final int[] map, final int index) {
        if (map == null) {
            return true;
        }
        if ((map[index >> 5] & (1 << (index & 31))) == 0) {
            return true;
        }
        return false;
    }

    private void drawTile(int layer, int x, int y, int tile) {
        int px = x * 8;
        int py = y * 8;
        Image image = this.images[layer];
        int tileCount = this.tileCols[layer];
        // A tile number counts across rows of the tile image; with 10 tiles per row, tile 13 is
        // row 1, column 3, so its source is at x 24, y 8.
        int tileRow = tile / tileCount;
        int tileCol;
        int sx = (tileCol = tile - tileRow * tileCount) * 8;
        int sy = tileRow * 8;
        this.bufferGraphics.setClip(px, py, 8, 8);
        // The clip limits drawing to one 8-by-8 cell, and the whole image is shifted so the chosen
        // tile lands in it; 20 is Graphics.TOP | Graphics.LEFT.
        this.bufferGraphics.drawImage(image, px - sx, py - sy, 20);
    }

    /**
     * ox and oy are the buffer cell holding the origin; right and bottom are the cells from there
     * to the buffer's end. The four strips place buffer parts [ox, cols) and [0, ox) side by side
     * on screen, and the same for rows. For example, with cols 5 and camTileX 7, ox is 2, so
     * buffer columns 2 to 4 fill screen columns 0 to 2 and buffer columns 0 and 1 fill screen
     * columns 3 and 4.
     */
    private void drawTiles(Graphics graphics) {
        int ox;
        if ((ox = this.camTileX % this.cols) < 0) {
            ox += this.cols;
        }

        int right = this.cols - ox;
        int oy;
        if ((oy = this.camTileY % this.rows) < 0) {
            oy += this.rows;
        }

        int bottom = this.rows - oy;
        // The outer push and pop keep the caller's clip; the inner pair restores the viewport clip
        // that drawStrip narrows.
        GfxUtil.pushClip(graphics);
        GfxUtil.applyClip(graphics, this.clipRect);
        GfxUtil.pushClip(graphics);
        this.drawStrip(graphics, ox, oy, 0, 0, right, bottom);
        this.drawStrip(graphics, ox, 0, 0, bottom, right, oy);
        this.drawStrip(graphics, 0, 0, right, bottom, ox, oy);
        this.drawStrip(graphics, 0, oy, right, 0, ox, bottom);
        GfxUtil.popClip(graphics);
        GfxUtil.popClip(graphics);
    }

    private void drawStrip(Graphics graphics, int ox, int oy, int cx, int cy, int w, int hgt) {
        // Zero-size strips, which occur when the origin sits at buffer cell 0 on an axis, are
        // skipped.
        if (w != 0 && hgt != 0) {
            // Screen position of the strip, moved left and up by the pixel offset inside the first
            // tile and placed relative to the viewport's corner.
            int dx = cx * 8 - this.subX + this.clipRect[0];
            int dy = cy * 8 - this.subY + this.clipRect[1];
            int sw = w * 8;
            int sh = hgt * 8;
            int sx = ox * 8;
            int sy = oy * 8;
            if (GfxUtil.clipRect(graphics, dx, dy, sw, sh)) {
                graphics.drawImage(this.buffer, dx - sx, dy - sy, 20);
            }
        }
    }

    /**
     * Returns, in pixels, the largest bottom edge among the layer-1 blocks found across the map
     * column containing pixel x. The search spans rows 0 to 32767, so a block lying wholly above
     * row 0 is not counted. The search uses the same 32-slot list as painting.
     */
    public final int maxBottom(int x) {
        this.collectVisible(x / 8, 0, 1, 32767);
        int[] list = this.visibleIdx[1];
        short[][] bounds = this.tileBounds[1];
        int best = Integer.MIN_VALUE;
        for (int p = 0; p < 32; p++) {
            int idx;
            if ((idx = list[p]) < 0) {
                break;
            }
            final short[] b;
            short r;
            if ((r = (b = bounds[idx])[3]) > best) {
                best = r;
            }
        }
        return best * 8;
    }
}
