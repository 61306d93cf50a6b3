package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* InfoPanel - read-only list of abilities given by id (names), with the
 * description of the selected one in the info box below the list.
 */
public final class InfoPanel extends Panel {

	private Vector abilities = new Vector();
	private Selector list = new Selector();
	private InfoBox box = new InfoBox();

	public InfoPanel(int[] ids) {
		super("");
		for (int i = 0; i < ids.length; i++) {
			final Ability a = GameContext.findAbility(ids[i]);
			// Unknown ids are skipped in both vectors, so each list row stays at the same index as
			// its ability.
			if (a == null) continue;
			abilities.addElement(a);
			list.addOption(a.getName(), null);
		}
	}

	public void layout() {
		// The info box is two and a half text lines tall.
		place(this, list, box, 3, AppUtil.fontHeight * 5 / 2);
		showInfo();
	}

	public void loadImages() {
	}

	public void releaseImages() {
	}

	public void paint(Graphics g, int x, int y) {
		paintList(this, g, x, y, list, box);
	}

	public boolean handleKey(int key, int held) {
		if (key == 50) list.moveUp();
		else if (key == 56) list.moveDown();
		else return false;
		// The description follows the selection after every move; false keeps the host open.
		showInfo();
		return false;
	}

	private void showInfo() {
		final int i = list.getSelectedIndex();
		// An empty list has no selection, so the box gets empty text instead of an index error.
		box.setText(i < 0 ? "" : ((Ability) abilities.elementAt(i)).describe());
	}

	/* lay out a list from row y down to a divider and an info box of boxHeight
	 * pixels at the bottom of the panel (as ShopMenu lays out its own)
	 */
	static void place(Panel p, Selector list, InfoBox box, int y, int boxHeight) {
		list.left = 3;
		list.top = y;
		list.width = p.width - 6;
		// The list takes what is left above the box and divider. With height 100, y 3, a box of 25
		// and a divider of 2: 100 - 3 - 3 - 25 - 2 = 67.
		list.height = p.height - y - 3 - boxHeight - p.divider.height;
		p.setDividerTop(y + list.height);
		box.left = 3;
		box.top = y + list.height + p.divider.height;
		box.width = p.width - 6;
		box.height = boxHeight;
	}

	/* paint a list placed by place(), its info box and the panel frame */
	static void paintList(Panel p, Graphics g, int x, int y, Selector list, InfoBox box) {
		g.setColor(0x802008);
		// The box background goes down first, so the text is painted over it.
		g.fillRect(x + box.left, y + box.top, box.width, box.height);
		list.paint(g, x + list.left, y + list.top);
		box.paint(g, x + box.left, y + box.top);
		p.paintOverlay(g, x, y);
	}
}
