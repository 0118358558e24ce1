package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameCanvas, reads the MIDlet's properties into SaveData and starts the
 * scenes and the engine thread. The player quits through command 41 (exit confirmed on screen 24).
 */
public final class App extends MIDlet {

    /**
     * Set on the first startApp only, so a later startApp that finds this MIDlet here is a resume
     * and must not build a second canvas or start the scenes and engine thread again.
     */
    public static Object midlet;

    protected void startApp() {
        // A resumed MIDlet keeps its canvas and thread, and the game goes on where pauseApp
        // stopped it.
        if (midlet == this) {
            GfxUtil.resumeGame();
        } else {
            midlet = this;
            GameCanvas canvas = new GameCanvas();
            GfxUtil.canvas = canvas;
            Display.getDisplay(this).setCurrent(canvas);
            SaveData.loadAppInfo();
            SaveData.init();
        }
    }

    protected void pauseApp() {
        GfxUtil.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The options are saved whether or not the destroy is unconditional.
        SaveData.saveOptions();
    }

    /**
     * Ends the MIDlet after the exit confirmation.
     */
    static void quit() {
        App app = (App) midlet;
        // The platform does not call destroyApp after notifyDestroyed, so the options are saved
        // here first.
        app.destroyApp(true);
        app.notifyDestroyed();
    }
}
