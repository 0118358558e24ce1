package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A view that SaveData drives beside its data-driven menus (SaveData.views): the game scene and the
 * product menu. SaveData asks every view in array order; screen ids are levelData rows. Views are
 * asked before init() during startup (screen 26), so these must work uninitialised.
 */
public interface Screen {

    /** Startup phase 5, once the resources are loaded. */
    void init();

    /** True blocks menu navigation for this frame. */
    boolean isBusy();

    /** True if left/right on this screen go to moveSelection; the first view saying so wins. */
    boolean acceptsInput(int screen);

    /** Left (-1) or right (1) on a screen this view accepts input for. */
    void moveSelection(int screen, int direction);

    /** A command SaveData does not handle itself; true if this view handled it. */
    boolean handleCommand(int command, int arg);

    /**
     * Paints this view's part of a menu screen, before the title and list. Returns flags: bit 0
     * skips the list, bit 1 skips the title.
     */
    int paintLayer(Graphics g, int screen, int selected, int xOffset);

    /** The screen size changed. */
    void relayout();

    /** Called while SaveData switches screens, before the row conditions are recomputed. */
    void onScreenChanged(int to, int from);

    /**
     * Row condition check: -1 disables the row, 1 enables it, 0 leaves it to the other views
     * (enabled if all say 0).
     */
    int menuCondition(int condition, int value);

    /** Soft-key veto for a screen: bit 0 drops the left soft key, bit 1 the right one. */
    int getFlags(int screen);
}
