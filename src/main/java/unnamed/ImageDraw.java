package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen scene (the map, a battle, the title menu). show() makes it the current scene and
 * runs update() once a frame until it reports the end; the previous scene is current again after.
 */
public abstract class ImageDraw extends Widget {

    private static ImageDraw currentScene = null;

    private ImageDraw previous = null;

    public int drawMode;

    public int drawLayer;

    // soft-key banners drawn by GameScreen.flushGraphics; nothing sets them
    public Image topImage = null;

    public Image bottomImage = null;

    public ImageDraw(int mode) {
        this.drawMode = mode;
    }

    public static ImageDraw current() {
        return currentScene;
    }

    public abstract void paint(Graphics g, int x, int y);

    // one frame; true ends the scene
    public abstract boolean update();

    public void load() {
        // Each scene remembers the one it replaces, so nested show() calls form a stack that
        // unload() unwinds in reverse order.
        this.previous = currentScene;
        currentScene = this;
        GameScreen.clearKeys();
    }

    /**
     * This restores the scene that was current when load() ran, so scenes must unload in the
     * reverse order they loaded.
     */
    public void unload() {
        currentScene = this.previous;
    }

    public void show() {
        load();
        while (true) {
            long start = AppUtil.now();
            if (update()) {
                break;
            }
            // Each frame aims at 33 ms. An update taking 20 ms sleeps 13 ms, and one that overruns
            // still sleeps 5 ms.
            AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - start)));
        }
        unload();
    }

    public void setTransitionContent() {
        this.topImage = null;
        this.bottomImage = null;
    }
}
