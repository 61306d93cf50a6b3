/*
 * Builds its rows once, at construction, from the world's usable item entries, each labelled with
 * its name and count. layout places the rows with InfoPanel's helpers, and each 2/8 move refreshes
 * the description box. After key 5 ends the panel, the caller reads the choice with getSelected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* ItemList - the battle item picker: the usable items of the bag with
 * their counts; 5 picks one and closes.
 */
public final class ItemList extends Panel {

	private Vector entries;
	private Selector list = new Selector();
	private InfoBox box = new InfoBox();
	private Enchantment selected = null;

	public ItemList(BattleScreen battle) {
		super("");
		entries = GameWorld.instance.getUsableItems();
		for (int i = 0; i < entries.size(); i++) {
			final Entry e = (Entry) entries.elementAt(i);
			list.addOption(e.item.getName() + " " + e.count, null);
		}
	}

	public void layout() {
		InfoPanel.place(this, list, box, 3, AppUtil.fontHeight * 5 / 2);
		showInfo();
	}

	public void loadImages() {
	}

	public void releaseImages() {
	}

	public void paint(Graphics g, int x, int y) {
		InfoPanel.paintList(this, g, x, y, list, box);
	}

	public boolean handleKey(int key, int held) {
		final int i = list.getSelectedIndex();
		// The i >= 0 check makes 5 do nothing on an empty list; every entry's item must be an
		// Enchantment or this cast throws.
		if (key == 53 && i >= 0) {
			selected = (Enchantment) ((Entry) entries.elementAt(i)).item;
			return true;
		}
		if (key == 50) list.moveUp();
		else if (key == 56) list.moveDown();
		else return false;
		showInfo();
		return false;
	}

	/* the chosen item, null if the list was cancelled */
	public Enchantment getSelected() {
		return selected;
	}

	private void showInfo() {
		final int i = list.getSelectedIndex();
		// An empty list shows a blank description instead of reading a row.
		box.setText(i < 0 ? "" : ((Entry) entries.elementAt(i)).item.describe());
	}
}
