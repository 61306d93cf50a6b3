package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page hosted by a Dialog or a MenuManager. The host sets bounds, width and height (its height
 * less the 20-pixel title band), calls layout() once, loadImages() before painting and
 * releaseImages() when the page is hidden, and paints the body 20 pixels below its own top.
 */
public abstract class Panel extends Widget {

    public String title = null;

    public Image titleImage = null;

    /**
     * The hosting Dialog or MenuManager; OptionsPanel checks its type.
     */
    public Widget bounds = null;

    // the 2-pixel divider above the bottom info box; its top is set by setDividerTop
    public Widget divider = new Widget();

    private Vector parts = new Vector();

    public Panel(String title) {
        this.title = title;
        // Both constructors give the divider the same 2-pixel height.
        this.divider.height = 2;
    }

    public Panel(Image titleImage) {
        this.titleImage = titleImage;
        this.divider.height = 2;
    }

    public abstract void layout();

    public abstract void loadImages();

    public abstract void releaseImages();

    public abstract boolean handleKey(int key, int held);

    public void paint(Graphics g, int x, int y) {
        drawChildren(g, x, y);
        paintOverlay(g, x, y);
    }

    public void addPart(Widget part) {
        this.parts.addElement(part);
    }

    public void setDividerTop(int y) {
        this.divider.top = y;
    }

    // parts are placed relative to the panel
    public void drawChildren(Graphics g, int x, int y) {
        for (int i = 0; i < this.parts.size(); i++) {
            Widget part = (Widget) this.parts.elementAt(i);
            // Part positions are relative to the panel, so they follow the body origin passed in.
            part.paint(g, x + part.left, y + part.top);
        }
    }

    // frame, divider and the title band above the body
    public void paintOverlay(Graphics g, int x, int y) {
        drawFrame(g, x, y, this.width, this.height);
        // The divider is drawn only after setDividerTop, so panels that never call it show none.
        if (this.divider.top > 0) {
            g.setColor(frameColors[0]);
            g.fillRect(x + 3, y + this.divider.top, this.width - 6, this.divider.height);
        }
        g.setColor(0x501000);
        // The title band lies 20 pixels above the body origin, so callers pass the body's top, not
        // the panel's.
        g.fillRect(x, y - 20, this.width, 20);
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, x + this.width / 2, y - 10, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.title != null) {
            g.setColor(textColor);
            // The text is centred in the band: its top is half a font height above the band's
            // middle.
            g.drawString(this.title, x + this.width / 2, y - 10 - AppUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
        // The band gets its own frame, separate from the body's.
        drawFrame(g, x, y - 20, this.width, 20);
    }
}
