/*
 * Keeps one selection index over an icon grid four columns wide and moves it with wrapping
 * arithmetic: left and right stay inside the current row, while up and down step by four through
 * the whole list. paint lays the grid out from the first icon's size and draws the mark only in
 * the first half of a 20-tick cycle, so update must be called each frame for the mark to blink.
 * labels must be indexed like icons, since getSelected reads labels with the same index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle command grid: icons in rows of four, a 6-pixel margin and 3-pixel gaps. The
 * selected icon is marked by a blinking frame; getSelected gives its label.
 */
public class MenuPanel extends Widget {

    private Image[] icons;

    private String[] labels;

    private int selected = 0;

    private int blinkTick = 0;

    public MenuPanel(int x, int y, int w, int h, Image[] icons, String[] labels) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.icons = icons;
        this.labels = labels;
    }

    public void reset() {
        this.selected = 0;
    }

    public void moveLeft() {
        // Row start (selected / 4 * 4) plus the column moved one left with wrap: selected 4 gives
        // 4 + 7 % 4 = 7, the last column of the same row.
        this.selected = this.selected / 4 * 4 + (this.selected + 3) % 4;
    }

    public void moveRight() {
        this.selected = this.selected / 4 * 4 + (this.selected + 1) % 4;
    }

    public void moveUp() {
        // Adding the length before the modulo keeps the value non-negative: with 6 icons, selected
        // 1 gives (1 - 4 + 6) % 6 = 3.
        this.selected = (this.selected - 4 + this.icons.length) % this.icons.length;
    }

    public void moveDown() {
        // Wraps over the total count: with 6 icons, selected 5 gives 9 % 6 = 3.
        this.selected = (this.selected + 4) % this.icons.length;
    }

    public String getSelected() {
        return this.labels[this.selected];
    }

    // per-frame tick for the blinking mark; the arguments are not used
    public void update(int a, int b) {
        // Runs 0 to 19; paint shows the mark while it is below 10.
        this.blinkTick = (this.blinkTick + 1) % 20;
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0x501000);
        g.fillRect(x, y, this.width, this.height);
        drawFrame(g, x, y, this.width, this.height);
        // Every icon is placed as if sized like icons[0], so the array needs at least one icon.
        int iconW = this.icons[0].getWidth();
        int iconH = this.icons[0].getHeight();
        for (int i = 0; i < this.icons.length; i++) {
            // Column i % 4, row i / 4; with 16-pixel icons, i = 5 sits at x + 6 + 19, y + 6 + 19.
            int iconX = x + 6 + i % 4 * (iconW + 3);
            int iconY = y + 6 + i / 4 * (iconH + 3);
            AppUtil.drawImage(g, this.icons[i], 0, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            if (i == this.selected && this.blinkTick < 10) {
                g.setColor(0xFFFF00);
                // The mark is drawn one pixel outside the icon on each side.
                g.drawRect(iconX - 1, iconY - 1, iconW + 1, iconH + 1);
            }
        }
    }
}
