package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A description box inside a panel. Text longer than the box scrolls up a line about once a
 * second and starts again from the top.
 */
public class InfoBox extends Widget {

    // visible lines at most; 0 = as many as the height holds
    public int lines;

    private String text = null;

    private int scroll = 0;

    private long lastScroll = 0L;

    public void setText(String text) {
        this.text = text;
        this.scroll = 0;
        this.lastScroll = AppUtil.now();
    }

    // hidden until the next setText
    public void hide() {
        this.text = null;
    }

    public void paint(Graphics g, int x, int y) {
        if (this.text == null) {
            return;
        }
        // A box shorter than one line still counts one line.
        int page = Math.max(1, this.height / AppUtil.fontHeight);
        if (this.lines > 0 && this.lines < page) {
            page = this.lines;
        }
        int total = AppUtil.countLines(this.text, this.width - 4);
        if (total > page && AppUtil.now() - this.lastScroll >= 1000L) {
            // Cycles through the first-line values 0 to total - page. With 5 lines and a page of
            // 3, it goes 0, 1, 2, 0.
            this.scroll = (this.scroll + 1) % (total - page + 1);
            this.lastScroll = AppUtil.now();
        }
        // The clip is exactly page lines tall, so the lines after the page are not drawn.
        AppUtil.drawColoredText(g, this.text, 0xFFFFFF, y + 2 - this.scroll * AppUtil.fontHeight, x + 2, y + 2, this.width - 4, page * AppUtil.fontHeight);
    }
}
