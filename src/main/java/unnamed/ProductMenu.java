/*
 * Builds a product screen from application properties: MG_Impl selects a mode, MG_PRODUCTS names
 * the products, and each name that matches a row of table 300 becomes one entry in productIds.
 * init must run to its end before the other methods are used, since its early returns leave
 * productIds and the line vectors null. On screen 2, onScreenChanged wraps the current product's
 * texts into line vectors, paintLayer draws them with arrows, and moveSelection cycles products.
 * Commands 49 and 50 save the selection and open screen 3, whose entry is rebound so that commands
 * 51 and 52 pass a URI to platformRequest.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProductMenu implements Screen {

    /**
     * Stays 0 unless init recognises MG_Impl: 1 for static, 2 for wap, 3 for wapstatic; only modes
     * 2 and above can offer the buy entry.
     */
    private int mode = 0;
    /**
     * Row indices into table 300, in the order the products were listed, with duplicate names
     * removed.
     */
    private int[] productIds;
    /**
     * Parallel to productIds; left null in static mode, and null for any product whose property is
     * missing.
     */
    private String[] buyUris;
    private String[] catUris;

    private int selectedIndex;
    /**
     * Selection stored when commands 49 or 50 leave screen 2; it is restored and reset to 0 on the
     * next entry to screen 2.
     */
    private int savedIndex;
    private Vector primaryLines;
    private Vector secondaryLines;
    private Vector pageLines;
    private boolean wapEnabled;
    /**
     * Set when screen 3 is shown, so that the next entry to screen 2 marks the view dirty.
     */
    private boolean needsRefresh;

    public final void init() {
        String impl = SaveData.getAppProperty2("MG_Impl");
        if (impl == null) {
            return;
        }
        // Lowercased so the mode names below match whatever case the property uses.
        impl = impl.toLowerCase();
        String productList = SaveData.getAppProperty2("MG_PRODUCTS");
        if (productList == null) {
            return;
        }
        parseProducts(productList);
        if (productIds == null || productIds.length == 0) {
            return;
        }
        if ("static".equals(impl)) {
            mode = 1;
        } else if ("wap".equals(impl)) {
            mode = 2;
        } else if ("wapstatic".equals(impl)) {
            mode = 3;
        } else {
            return;
        }
        // Static mode never opens URIs, so only the other modes read them.
        if (mode != 1) {
            loadUris();
        }
        wapEnabled = SaveData.isWapAvailable();
        SaveData.insertEntry(0, SaveData.findEntryIndex(0, 25), 278, 6, 2, 0);
        // On screen 2, entry 0 runs command 49 under condition 21 and entry 1 runs command 50
        // under condition 23; these are the numbers that handleCommand and menuCondition answer.
        SaveData.setEntryCommand(2, 0, 49);
        SaveData.setEntryCondition(2, 0, 21);
        SaveData.setEntryExtra(2, 0, selectedIndex);
        SaveData.setEntryCommand(2, 1, 50);
        SaveData.setEntryCondition(2, 1, 23);
        SaveData.setEntryExtra(2, 1, selectedIndex);
        SaveData.setLevelEntry(22, 278, 3, 255, 0);
        SaveData.setLevelEntry(22, 288, 3, 255, 0);
        primaryLines = new Vector();
        secondaryLines = new Vector();
        // pageLines exists only when WAP is available, and the screen 3 code in paintLayer and
        // onScreenChanged relies on it.
        if (wapEnabled) {
            pageLines = new Vector();
        }
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Splits raw at commas (char 44), trims each token and keeps only the first copy of each, in
     * order; for example "a, b,a" gives a and b. A string with no comma yields one token, and an
     * empty string yields one empty token.
     */
    private void parseProducts(String raw) {
        Vector hashes = new Vector();
        String token = null;
        do {
            if (raw.indexOf(44) != -1) {
                token = raw.substring(0, raw.indexOf(44));
                raw = raw.substring(raw.indexOf(44) + 1);
                if (token != null) {
                    token = token.trim();
                    if (!hashes.contains(token)) {
                        hashes.addElement(token);
                    }
                }
            } else {
                token = raw.trim();
                raw = null;
                if (!hashes.contains(token)) {
                    hashes.addElement(token);
                }
            }
        } while (raw != null);

        // Two passes over the same list: the first, with a null array, only counts matching rows
        // so the array can be sized exactly, and the second fills it. With tokens a, x, b and no
        // row for x, count is 2 and productIds holds the rows for a and b.
        int count = collectProductIds(hashes, null);
        if (count > 0) {
            productIds = new int[count];
            collectProductIds(hashes, productIds);
        }
    }

    /**
     * Turns column 0 of each product's row into an alias with idToString and reads MG_BUYURI_ and
     * MG_CATURI_ plus that alias; a missing property leaves the slot null.
     */
    private void loadUris() {
        int len = productIds.length;
        buyUris = new String[len];
        catUris = new String[len];
        for (int i = 0; i < len; i++) {
            int hash = SpriteData.tableValue(300, productIds[i], 0);
            String alias = SpriteData.idToString(hash);
            String key = new StringBuffer().append("MG_BUYURI_").append(alias).toString();
            buyUris[i] = SaveData.getAppProperty2(key);
            key = new StringBuffer().append("MG_CATURI_").append(alias).toString();
            catUris[i] = SaveData.getAppProperty2(key);
        }
    }

    /**
     * Looks up each token's hashName in column 0 of table 300; tokens with no row (findRow below
     * 0) are skipped, so the result can be shorter than the list.
     */
    private static int collectProductIds(Vector hashes, int[] out) {
        int count = 0;
        int size = hashes.size();
        for (int i = 0; i < size; i++) {
            String hash = (String) hashes.elementAt(i);
            int idx = SpriteData.findRow(300, 0, SpriteData.hashName(hash));
            if (idx >= 0) {
                if (out != null) {
                    out[count] = idx;
                }
                count++;
            }
        }
        return count;
    }

    public final int paintLayer(Graphics g, int screenId, int layoutId,
                                 int width) {
        if (screenId == 2) {
            int totalH = 0;
            int lineH = SaveData.getLineHeight(5, screenId);
            int primaryH = primaryLines.size() * lineH;
            int itemCount = 0;
            int footerH = SaveData.getFirstRowWidth(screenId);
            // When the screen has level entries, this reserves footerH for each of them plus two
            // more rows and one pixel; with 3 entries and footerH 20 that is 101. With no entries,
            // totalH stays 0.
            if ((itemCount = SaveData.getLevelCount(screenId)) > 0) {
                totalH += footerH * (itemCount + 2);
                totalH++;
            }
            SaveData.setHeaderExtra(SaveData.getMenuHeight() - (SaveData.getTopY() - SaveData.menuOffset()) - totalH + 2);
            int availH = GfxUtil.screenHeight() - totalH;
            int startY = SaveData.getHeaderY() + 3 + 1;
            // Subtraction binds tighter than the shift, so this is half of the screen width minus
            // width.
            int midX = GfxUtil.screenWidth() - width >> 1;
            int secLineH = SaveData.getLineHeight(2, screenId);
            int secCount = secondaryLines.size();
            int secH = secCount * secLineH;
            int extraGap = lineH;
            // Centres the secondary lines, the primary lines and a one-line gap in the space left
            // above the footer, and never moves them above the header. Example: availH 300,
            // primary 2×20, secondary 1×15 and gap 20 give (300-40-15-20)/2 = 112.
            startY += Math.max(0, (availH - primaryH - secH - extraGap) / 2);

            for (int i = 0; i < secCount; i++) {
                SaveData.drawLocalizedText(g, 2, (String) secondaryLines.elementAt(i), midX, startY, 17, 0);
                startY += secLineH;
            }

            startY += 0;
            // Vertical middle of the primary block, which is where both arrows are drawn.
            int centerY = startY + (primaryH >> 1);
            int primCount = primaryLines.size();
            for (int i = 0; i < primCount; i++) {
                SaveData.drawLocalizedText(g, 5, (String) primaryLines.elementAt(i), midX, startY, 17, 0);
                startY += lineH;
            }

            if (productIds.length > 1) {
                // Edge margin of 4 plus scaleToWidth(fontHeight×64)/256; a result of 2560 gives a
                // margin of 14. The left arrow sits at margin plus arrow width, and the right
                // arrow at screen width minus both.
                int scaleFactor = 4 + (4 * GfxUtil.scaleToWidth(GfxUtil.systemFontHeight() * 64) >> 10);
                int rightX = GfxUtil.screenWidth() - scaleFactor;
                int arrowW = GfxUtil.iconWidth(2);
                int leftX = (scaleFactor + arrowW);
                rightX = rightX - arrowW;
                GfxUtil.drawArrow(g, 2, leftX, centerY, 0);
                GfxUtil.drawArrow(g, 2, rightX, centerY, 1);
            }

            SaveData.markDirty();
        }

        // Centres the wrapped page text between the header and 8 pixels above the menu height,
        // with room for one extra line; with 3 lines of 12, pageH is 48.
        if (screenId == 3) {
            int lines = pageLines.size();
            int lineH = SaveData.getLineHeight(1, screenId);
            int pageH = (lines + 1) * lineH;
            SaveData.setHeaderExtra(pageH);
            int headerH = SaveData.getHeaderY();
            int menuH = headerH + (SaveData.getMenuHeight() - 8 - headerH - pageH) / 2;
            for (int i = 0; i < lines; i++) {
                SaveData.drawLocalizedText(g, 3, (String) pageLines.elementAt(i), GfxUtil.screenWidth() >> 1, menuH, 17, 0);
                menuH += lineH + 0;
            }
        }

        return 0;
    }

    public final int menuCondition(int optionId, int itemIndex) {
        switch (optionId) {
        case 21:
            // Condition 21 shows the entry (1) only in wap or wapstatic mode, with WAP available
            // and a buy URI for this product; otherwise it hides the entry (-1).
            if (mode >= 2 && wapEnabled && buyUris[itemIndex] != null) {
                return 1;
            }
            return -1;
        case 23:
            // Condition 23 is hidden only in pure wap mode when WAP or the catalogue URI is
            // missing; in static and wapstatic modes it is shown, and command 50 falls back to
            // setTitleKeys.
            if (mode == 2 && (!wapEnabled || catUris[itemIndex] == null)) {
                return -1;
            }
            return 1;
        default:
            return 0;
        }
    }

    public final boolean acceptsInput(int screenId) {
        if (screenId == 2) {
            // Left and right input is taken only on screen 2, and only when there is more than one
            // product to cycle through.
            if (productIds.length > 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void moveSelection(int screenId, int direction) {
        if (screenId == 2) {
            SaveData.playEffect(149);
            selectedIndex += direction;
            // Wraps one step past either end: with 3 products, 2+1 becomes 0 and 0-1 becomes 2. A
            // single correction is enough only for steps no larger than the product count.
            int count = productIds.length;
            if (selectedIndex < 0) {
                selectedIndex += count;
            } else if (selectedIndex >= count) {
                selectedIndex -= count;
            }
            SaveData.markDirty();
            SaveData.setSelection(0);
            SaveData.refreshView();
        }
    }

    public final void onScreenChanged(int screenId, int previousId) {
        // Returning to screen 2 from another screen restores the product saved by commands 49 or
        // 50, then clears the saved value.
        if (screenId == 2 && previousId != 2) {
            selectedIndex = savedIndex;
            savedIndex = 0;
        }

        if (screenId == 2) {
            SaveData.playEffect(149);
            // Both entries' extras carry the selected index, so the menu entries refer to the
            // current product.
            SaveData.setEntryExtra(screenId, 0, selectedIndex);
            SaveData.setEntryExtra(screenId, 1, selectedIndex);
            // Columns of the product's row: 4 is the image, 3 the name text, and 1 the subtitle
            // text, or -1 when there is none.
            int productId = productIds[selectedIndex];
            SaveData.setItemImage(screenId, 1, SpriteData.tableValue(300, productId, 4));
            // Keeps 16 pixels plus one arrow icon width out of the text width, so the wrapped
            // lines stay clear of the arrows.
            int textW = SaveData.getTextWidth() - (16 + GfxUtil.iconWidth(2));
            int nameId = SpriteData.tableValue(300, productId, 3);
            primaryLines.removeAllElements();
            SaveData.splitText(primaryLines, 5, SpriteData.text(nameId), textW);
            int subId = SpriteData.tableValue(300, productId, 1);
            secondaryLines.removeAllElements();
            if (subId != -1) {
                SaveData.splitText(secondaryLines, 2, SpriteData.text(subId), textW);
            }
            if (needsRefresh) {
                SaveData.markDirty();
                needsRefresh = false;
            }
            SaveData.markDirty();
        }

        if (screenId == 3) {
            pageLines.removeAllElements();
            // Wraps text 289 at the full text width; needsRefresh then makes the next entry to
            // screen 2 mark the view dirty.
            SaveData.splitText(pageLines, 1, SpriteData.text(289), SaveData.getTextWidth());
            SaveData.markDirty();
            needsRefresh = true;
        }
    }

    public final boolean handleCommand(int actionId, int param) {
        switch (actionId) {
        case 49:
            // openPage binds the screen 3 entry to command 51 or 52, so choosing that entry comes
            // back through handleCommand to platformRequest with the selected product's URI.
            openPage(51);
            savedIndex = selectedIndex;
            return true;
        case 50:
            if (canOpenCatalogue()) {
                openPage(52);
            } else {
                // When the catalogue cannot open, this calls setTitleKeys with 278 and 287 instead
                // of opening screen 3.
                SaveData.setTitleKeys(278, 287, -1, 1);
            }
            savedIndex = selectedIndex;
            return true;
        case 51:
            SaveData.platformRequest(buyUris[selectedIndex]);
            return true;
        case 52:
            SaveData.platformRequest(catUris[selectedIndex]);
            return true;
        default:
            return false;
        }
    }

    /**
     * Sets the command of the screen 3 entry found by key 42 to screenId, then runs
     * processCommand(6, 3).
     */
    private static void openPage(int screenId) {
        SaveData.setEntryCommand(3, SaveData.findEntryIndex(3, 42), screenId);
        SaveData.processCommand(6, 3);
    }

    private boolean canOpenCatalogue() {
        // Same test as condition 21, but for the catalogue URI.
        if (mode >= 2 && wapEnabled && catUris[selectedIndex] != null) {
            return true;
        }
        return false;
    }

    public final void relayout() {
    }

    public final int getFlags(int screenId) {
        // Returns flag 1 only for screen 2, and only when it has no level entries.
        if (screenId == 2 && SaveData.getLevelCount(screenId) == 0) {
            return 1;
        }
        return 0;
    }

}
