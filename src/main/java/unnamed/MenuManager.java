package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu: one Panel per tab, a 20-pixel band of tab icons above the page. -6 shows the
 * next tab, -7 closes the menu; other keys go to the page, which closes the menu by returning true.
 */
public class MenuManager extends Widget {

    private MenuModel model;

    public MenuManager(MenuModel model, int x, int y, int w, int h) {
        this.model = model;
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
    }

    public void addPanel(Panel panel) {
        panel.bounds = this;
        panel.width = this.width;
        // The page gets the host height minus the 20-pixel tab band.
        panel.height = this.height - 20;
        panel.layout();
        this.model.panels.addElement(panel);
    }

    private Panel currentPanel() {
        return (Panel) this.model.panels.elementAt(this.model.current);
    }

    public void open() {
        super.open();
        currentPanel().loadImages();
    }

    public void close() {
        // Only the page shown has loaded its images, so only that page releases them.
        currentPanel().releaseImages();
    }

    public boolean handleKey(int key, int held) {
        if (key == -7) {
            return true;
        }
        if (key == -6) {
            // The old page releases before the next one loads, so only one page's images are held
            // at a time.
            currentPanel().releaseImages();
            // Moving past the last tab wraps back to the first.
            this.model.current = (this.model.current + 1) % this.model.panels.size();
            currentPanel().loadImages();
            return false;
        }
        // A true from the page closes the whole menu.
        return currentPanel().handleKey(key, held);
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0xECC564);
        // The page background starts below the tab band.
        g.fillRect(x, y + 20, this.width, this.height - 20);
        currentPanel().paint(g, x, y + 20);
        // the tab band is drawn over the page's own title band
        int count = this.model.panels.size();
        // Tab width uses integer division. With a width of 176 and 3 pages, each tab is 58 pixels
        // and the 2 leftover pixels at the right get no icon.
        int tabWidth = this.width / count;
        g.setColor(0x501000);
        g.fillRect(x, y, this.width, 20);
        for (int i = 0; i < count; i++) {
            Panel panel = (Panel) this.model.panels.elementAt(i);
            AppUtil.drawImage(g, panel.titleImage, 0, x + i * tabWidth + tabWidth / 2, y + 10, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The frame marks the tab of the current page.
        drawFrame(g, x + this.model.current * tabWidth, y, tabWidth, 20);
    }
}
