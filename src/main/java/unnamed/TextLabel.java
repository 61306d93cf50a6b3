/*
 * Draws a text box across the bottom of the screen, with an optional icon in a lower corner and an
 * optional tab label just above the box. The constructor sizes the box from the font height. Each
 * paint draws the body string at textY and stores the draw call's result in textFits. handleKey
 * uses that flag and the textY/targetTextY pair: it eases toward a pending scroll, starts a scroll
 * one line further, or returns true.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel extends Widget {

    private String text = null;

    private Image icon;

    /**
     * Bit 4 puts the icon at the bottom left and the tab label at the right. Bit 8 stops the body
     * text from being shifted right by the icon width.
     */
    private int flags;

    private int textY;

    /**
     * Scroll destination; while it differs from textY, each handleKey call moves textY one step
     * toward it.
     */
    private int targetTextY;

    /**
     * Tab label width is the string width plus 15 pixels, e.g. 75 for a 60-pixel string; it stays
     * 0 when no label is given.
     */
    private int textWidth;

    private static int rowCount = 4;

    /**
     * Tab label height, e.g. 26 with a 16-pixel font.
     */
    private static int textHeight = AppUtil.fontHeight + 10;

    private boolean textFits;

    private String caption;

    public TextLabel(String text, String caption, Image image, int flags) {
        this.icon = null;
        this.flags = 0;
        this.textY = 0;
        this.targetTextY = 0;
        this.textWidth = 0;
        this.caption = null;
        this.textFits = false;
        if (text != null) {
            this.text = text;
            this.textWidth = AppUtil.defaultFont.stringWidth(text) + 15;
        }
        this.caption = caption;
        this.icon = image;
        this.flags = flags;
        // The box holds rowCount text rows plus 3 pixels of padding on each side and sits against
        // the bottom edge. With fontHeight 16, height is 70 and top is screenHeight - 70.
        this.top = GameScreen.screenHeight - 6 - AppUtil.fontHeight * rowCount;
        // Scrolling starts with the first line at the inner top edge. textY is the y of the text,
        // so lowering it scrolls upward.
        this.targetTextY = (this.textY = this.top + 3);
        this.width = GameScreen.screenWidth;
        this.height = AppUtil.fontHeight * rowCount + 6;
    }

    public final boolean handleKey(int key, int held) {
        // While a scroll is still easing, each call only moves textY one step and consumes the
        // key.
        if (this.targetTextY != this.textY) {
            this.textY = AppUtil.easeToward(this.textY, this.targetTextY);
            return false;
        }
        // only '5', '0' and '8' advance the text
        if (key != 53 && held != 48 && key != 56) {
            return false;
        }
        if (this.textFits) {
            return true;
        }
        // scroll one line further
        this.targetTextY = this.textY - AppUtil.fontHeight;
        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        // The body is clipped to the box. Restoring the clip afterwards lets the icon and the tab
        // label, which sits textHeight above top, draw outside that clip.
        int[] clip = AppUtil.saveClip(g);
        g.clipRect(this.left, this.top, this.width, this.height);
        drawBackground(g);
        int textLeft = this.left + 3;
        if ((this.flags & 8) == 0) {
            textLeft = this.left + 3 + (this.icon == null ? 0 : this.icon.getWidth());
        }
        int innerWidth = this.width - 6;
        int iconWidth = this.icon == null ? 0 : this.icon.getWidth();
        // The available width is reduced by the icon width even when bit 8 keeps the text at the
        // left edge.
        this.textFits =AppUtil.drawColoredText(g, this.caption, 0, this.textY, textLeft, this.top + 3, innerWidth - iconWidth, this.height - 6);
        drawForeground(g);
        AppUtil.restoreClip(g, clip);
        if (this.icon != null) {
            if ((this.flags & 4) != 0) {
                AppUtil.drawImage(g, this.icon, 2, this.left + 3, this.top + this.height - 3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(this.icon, this.left + this.width - 3, this.top + this.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (this.text != null) {
            if ((this.flags & 4) != 0) {
                drawCaption(g, this.left + this.width - this.textWidth, this.top - textHeight);
            } else {
                drawCaption(g, this.left, this.top - textHeight);
            }
        }

    }

    private void drawCaption(Graphics g, int x, int y) {
        int boxWidth = this.textWidth;
        int boxHeight = textHeight;
        g.setColor(5246976);
        g.fillRect(x, y, boxWidth, boxHeight);
        g.setColor(frameColors[0]);
        g.drawRect(x, y, boxWidth, boxHeight);
        g.setColor(textColor);
        // Centers the label in its box: with boxHeight 26 and fontHeight 16, the top of the string
        // is at y + 5.
        g.drawString(this.text, x + boxWidth / 2, y + boxHeight / 2 - AppUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
        drawFrame(g, frameImage, x, y, boxWidth, boxHeight);
    }

    public final void close() {
        super.close();
        this.icon = null;
    }

    public final void open() {
        super.open();
        GameScreen.clearKeys();
    }
}
