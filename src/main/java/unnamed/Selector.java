/*
 * Keeps the text rows, the selected index and the first visible row. Moves wrap at both ends, and
 * paint, the only place the scroll position changes, first moves the visible window so the
 * selected row is on screen, then draws the visible rows clipped to the box and restores the
 * caller's clip.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A list of text rows, one font line each, with a wrapping selection scrolled into view. */
public class Selector extends Widget {

    private Vector texts = new Vector();

    private int selected = 0;

    private int first = 0;

    // every caller passes a null icon; the rows are text only
    public void addOption(String text, Image icon) {
        this.texts.addElement(text);
    }

    public int getSelectedIndex() {
        // -1 when the list is empty, which callers check before indexing.
        return this.texts.size() == 0 ? -1 : this.selected;
    }

    public void moveUp() {
        if (this.texts.size() > 0) {
            // Adding the size before the modulo wraps from the top to the bottom: with 3 rows, 0
            // becomes 2.
            this.selected = (this.selected - 1 + this.texts.size()) % this.texts.size();
        }
    }

    public void moveDown() {
        if (this.texts.size() > 0) {
            this.selected = (this.selected + 1) % this.texts.size();
        }
    }

    public void paint(Graphics g, int x, int y) {
        // At least one row, even when the box is shorter than one font line.
        int rows = Math.max(1, this.height / AppUtil.fontHeight);
        if (this.selected < this.first) {
            this.first = this.selected;
        } else if (this.selected >= this.first + rows) {
            // With 3 visible rows, first 0 and selected 4, first becomes 2 and rows 2 to 4 are
            // shown.
            this.first = this.selected - rows + 1;
        }
        // The clip is saved and restored so that the narrower clip does not reach later drawing.
        int[] clip = AppUtil.saveClip(g);
        g.clipRect(x, y, this.width, this.height);
        for (int i = this.first; i < this.texts.size() && i < this.first + rows; i++) {
            int rowY = y + (i - this.first) * AppUtil.fontHeight;
            if (i == this.selected) {
                g.setColor(0x804000);
                g.fillRect(x, rowY, this.width, AppUtil.fontHeight);
            }
            g.setColor(i == this.selected ? 0xFFFF00 : 0x501000);
            g.drawString((String) this.texts.elementAt(i), x + 2, rowY, Graphics.TOP | Graphics.LEFT);
        }
        AppUtil.restoreClip(g, clip);
    }
}
