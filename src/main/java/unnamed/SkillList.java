package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* SkillList - the battle skill picker: the hero's skills with their SP
 * cost; 5 picks one and closes. SP is not checked here (nor by the caller).
 */
public final class SkillList extends Panel {

	private Vector skills;
	private Selector list = new Selector();
	private InfoBox box = new InfoBox();
	private Enchantment selected = null;

	public SkillList(BattleScreen battle, Unit hero) {
		super("");
		// The rows follow this vector's order and keys index it directly, so it must not change
		// while the list is open.
		skills = hero.getItems();
		for (int i = 0; i < skills.size(); i++) {
			final Enchantment e = (Enchantment) skills.elementAt(i);
			list.addOption(e.getName() + " " + e.getCost(), null);
		}
	}

	public void layout() {
		// The text box is two and a half lines high.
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
		// On an empty list i is -1, so 5 does nothing here and ends up returning false below.
		if (key == 53 && i >= 0) {
			selected = (Enchantment) skills.elementAt(i);
			// True ends the Widget.show loop.
			return true;
		}
		if (key == 50) list.moveUp();
		else if (key == 56) list.moveDown();
		else return false;
		showInfo();
		return false;
	}

	/* the chosen skill, null if the list was cancelled */
	public Enchantment getSelected() {
		return selected;
	}

	private void showInfo() {
		final int i = list.getSelectedIndex();
		box.setText(i < 0 ? "" : ((Enchantment) skills.elementAt(i)).describe());
	}
}
