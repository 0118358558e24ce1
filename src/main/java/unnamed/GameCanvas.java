/*
 * Forwards the canvas's size, paint, key and visibility callbacks to static GfxUtil methods, so
 * hiding the canvas pauses the game and showing it resumes the game.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass that wires key events, paint callbacks, and
 * application lifecycle into the GfxUtil engine.
 */
public final class GameCanvas extends FullCanvas {

    public GameCanvas() {
        GfxUtil.setScreenSize(getWidth(), getHeight());
    }

    public final void paint(Graphics g) {
        GfxUtil.paintScreen(g);
    }

    public final void keyPressed(int keyCode) {
        // Key code -10 is dropped here and in keyReleased, so GfxUtil never receives a press or a
        // release for it.
        if (keyCode != -10) {
            GfxUtil.handleKeyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode != -10) {
            GfxUtil.handleKeyReleased(keyCode);
        }
    }

    public final void hideNotify() {
        GfxUtil.pauseGame();
    }

    public final void showNotify() {
        GfxUtil.resumeGame();
    }

    public final void sizeChanged(int w, int h) {
        GfxUtil.setScreenSize(w, h);
    }

}
