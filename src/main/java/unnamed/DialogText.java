/*
 * Shows a titled page of coloured text; paint records whether the text fits, and handleKey uses
 * that record to limit scrolling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A titled page of text with #rrggbb colour runs; 2 and 8 scroll it a line, 5 closes it. */
public class DialogText extends Panel {

    private String text;

    private int scroll = 0;

    private boolean textFits = true;

    public DialogText(String title, String text) {
        super(title);
        this.text = text;
    }

    public void layout() {
    }

    public void loadImages() {
    }

    public void releaseImages() {
    }

    public void paint(Graphics g, int x, int y) {
        // The result of drawColoredText is kept so that key 8 scrolls further only while the text
        // does not fit.
        this.textFits = AppUtil.drawColoredText(g, this.text, 0, y + 4 - this.scroll, x + 4, y + 4, this.width - 8, this.height - 8);
        paintOverlay(g, x, y);
    }

    public boolean handleKey(int key, int held) {
        // The scroll is kept in pixels, one font line per key press, so key 2 stops once it is
        // back at 0.
        if (key == 50 && this.scroll > 0) {
            this.scroll -= AppUtil.fontHeight;
        } else if (key == 56 && !this.textFits) {
            this.scroll += AppUtil.fontHeight;
        }
        return key == 53;
    }
}
