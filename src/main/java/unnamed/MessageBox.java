/*
 * Sizes and centres itself at construction from the screen width and the wrapped line count, then
 * show runs its own frame loop instead of Widget.show, so handleKey is never consulted and the
 * first key of any value ends the box.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * A centred text box shown modally. It ends on any key, or after duration milliseconds when the
 * duration is not negative (-1 waits for a key).
 */
public class MessageBox extends Widget {

    private String text;

    private long duration;

    public MessageBox(String text, long duration) {
        this.text = text;
        this.duration = duration;
        this.width = GameScreen.screenWidth * 3 / 4;
        // Six pixels of padding top and bottom: 3 lines at a 14-pixel font give 3 * 14 + 12 = 54.
        this.height = AppUtil.countLines(text, this.width - 12) * AppUtil.fontHeight + 12;
        this.left = (GameScreen.screenWidth - this.width) / 2;
        this.top = (GameScreen.screenHeight - this.height) / 2;
    }

    public void show() {
        long start = AppUtil.now();
        open();
        // A negative duration skips the time test, so only a key ends the loop; with 2000 and no
        // key it ends after about two seconds.
        while (GameScreen.consumeKey() == 0 && (this.duration < 0L || AppUtil.now() - start < this.duration)) {
            long frameStart = AppUtil.now();
            paint(GameScreen.graphics);
            GameScreen.instance.flushGraphics();
            // Pads each frame to about 33 ms, sleeping at least 5 ms.
            AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
        }
        // Pending keys are cleared before returning to the caller.
        GameScreen.clearKeys();
    }

    public void paint(Graphics g, int x, int y) {
        drawBackground(g);
        AppUtil.drawColoredText(g, this.text, 0, y + 6, x + 6, y + 6, this.width - 12, this.height - 12);
        drawForeground(g);
    }
}
