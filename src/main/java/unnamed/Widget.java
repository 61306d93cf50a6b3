package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every box drawn over the game: a rectangle, key handling and a blocking modal loop.
 * handleKey returns true when the widget is finished.
 */
public class Widget {

    /**
     * left and top are where paint(Graphics) draws the widget.
     */
    public int left;

    public int top;

    public int width;

    public int height;

    // border art; no image is loaded, so the colour lines of frameColors are drawn
    public static Image frameImage = null;

    public static Image panelImage = null;

    // border line colours, outer to inner
    public static int[] frameColors = {0xF8A808, 0x802008};

    public static int textColor = 0xFFFDB0;

    /**
     * Subclasses override the three-argument form; this one draws at the widget's own place.
     */
    public final void paint(Graphics g) {
        paint(g, this.left, this.top);
    }

    public void paint(Graphics g, int x, int y) {
    }

    public boolean handleKey(int key, int held) {
        return false;
    }

    public void open() {
        // Clears the key queue so a press made before the widget opened is not taken as its first
        // key.
        GameScreen.clearKeys();
    }

    public void close() {
    }

    // Modal: draws over the frozen last frame at about 30 fps until handleKey reports true.
    public void show() {
        open();
        while (true) {
            long start = AppUtil.now();
            int key = GameScreen.consumeKey();
            // 0 means no key, so handleKey sees only real presses; PictureScreen instead feeds its
            // label every frame.
            if (key != 0 && handleKey(key, GameScreen.peekHeldKey())) {
                break;
            }
            paint(GameScreen.graphics);
            GameScreen.instance.flushGraphics();
            // Aims at 33 ms per frame with at least 5 ms of sleep; a 40 ms frame still sleeps 5.
            AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - start)));
        }
        close();
    }

    public void drawBackground(Graphics g) {
        g.setColor(0xECC564);
        g.fillRect(this.left, this.top, this.width, this.height);
    }

    public void drawForeground(Graphics g) {
        drawFrame(g, frameImage, this.left, this.top, this.width, this.height);
    }

    public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h) {
        for (int i = 0; i < frameColors.length; i++) {
            g.setColor(frameColors[i]);
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        if (img != null) {
            // corner pieces in the transforms of the selection corners: 0, 2 (mirror), 7, 1
            int iw = img.getWidth();
            int ih = img.getHeight();
            AppUtil.drawImage(g, img, 0, x, y, Graphics.TOP | Graphics.LEFT);
            // The right-hand corners start at x + w - iw so the image stays inside the box.
            AppUtil.drawImage(g, img, 2, x + w - iw, y, Graphics.TOP | Graphics.LEFT);
            AppUtil.drawImage(g, img, 7, x + w - iw, y + h - ih, Graphics.TOP | Graphics.LEFT);
            AppUtil.drawImage(g, img, 1, x, y + h - ih, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, frameImage, x, y, w, h);
    }
}
