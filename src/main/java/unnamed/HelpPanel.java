package unnamed;

import javax.microedition.lcdui.Graphics;

/* HelpPanel - the help tab of the in-game menu: the text of /tips.dat,
 * scrolled a line with 2/8, with a scroll bar at the right.
 */
public final class HelpPanel extends Panel {

	private String text = null;
	private int firstLine = 0;

	public HelpPanel() {
		super(AppUtil.loadImage("/m_help.png"));
	}

	public void layout() {
	}

	public void loadImages() {
		text = AppUtil.readTextResource("/tips.dat");
	}

	public void releaseImages() {
		text = null;
	}

	public void paint(Graphics g, int x, int y) {
		// The text column is width - 15 wide: a 4-pixel margin at the left, and the scroll bar
		// drawn from x + width - 10 at the right.
		final int total = AppUtil.countLines(text, width - 15);
		// Scrolling moves the text origin up firstLine rows; the clip of height - 8 from y + 4
		// hides the rows outside the page.
		AppUtil.drawColoredText(g, text, 0, y + 4 - firstLine * AppUtil.fontHeight, x + 4, y + 4, width - 15, height - 8);
		// drawProgressBar divides by the line count, so no bar without text
		if (total > 0) AppUtil.drawProgressBar(g, total, firstLine, Math.min(total, (height - 8) / AppUtil.fontHeight), x + width - 10, y + 4, height - 8);
		paintOverlay(g, x, y);
	}

	public boolean handleKey(int key, int held) {
		if (key == 50 && firstLine > 0) firstLine--;
		// stop once the last line is in view
		if (key == 56 && firstLine < AppUtil.countLines(text, width - 15) - (height - 8) / AppUtil.fontHeight) firstLine++;
		return false;
	}
}
