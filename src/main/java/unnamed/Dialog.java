package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hosts one Panel modally in the rectangle (x, y, w, h): a 20-pixel title band, then the body.
 * -7 closes it; so does the panel when its handleKey returns true.
 */
public class Dialog extends Widget {

    private Panel content;

    public Dialog(Panel content, int x, int y, int w, int h) {
        this.content = content;
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        content.bounds = this;
        content.width = w;
        // The panel gets the body below the 20-pixel title band, and its bounds point back at this
        // dialog.
        content.height = h - 20;
    }

    public void open() {
        super.open();
        this.content.layout();
        this.content.loadImages();
    }

    /**
     * Closing only drops the panel's images. open lays the panel out and loads its images again.
     */
    public void close() {
        this.content.releaseImages();
    }

    public boolean handleKey(int key, int held) {
        return key == -7 || this.content.handleKey(key, held);
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0xECC564);
        g.fillRect(x, y + 20, this.width, this.height - 20);
        this.content.paint(g, x, y + 20);
    }
}
