package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* ItemListPanel - the bag tab of the in-game menu: every held item with
 * its count and the selected one's description; 5 offers use (usable
 * items only), details and back.
 */
public final class ItemListPanel extends Panel {

	private Vector entries = new Vector();
	private Selector list = new Selector();
	private InfoBox box = new InfoBox();

	public ItemListPanel() {
		super(AppUtil.loadImage("/m_item.png"));
	}

	public void layout() {
		refresh(0);
	}

	/* the bag may have changed while another tab was shown */
	public void loadImages() {
		// The list is rebuilt on each show at the old row, so the counts reflect items spent
		// elsewhere.
		refresh(list.getSelectedIndex());
	}

	public void releaseImages() {
	}

	public void paint(Graphics g, int x, int y) {
		InfoPanel.paintList(this, g, x, y, list, box);
	}

	public boolean handleKey(int key, int held) {
		final int i = list.getSelectedIndex();
		if (key == 53 && i >= 0) choose((Entry) entries.elementAt(i));
		else if (key == 50) list.moveUp();
		else if (key == 56) list.moveDown();
		else return false;
		showInfo();
		return false;
	}

	/* rebuild the rows from the bag, keeping the selection on row `row` if it still exists */
	private void refresh(int row) {
		entries.removeAllElements();
		// A new Selector starts on row 0; the loop below moves it back to the kept row.
		list = new Selector();
		final Entry[] bag = GameWorld.instance.inventory;
		for (int i = 0; i < bag.length; i++) {
			// Empty bag slots are skipped, keeping entries and list rows at the same indexes.
			if (bag[i] == null) continue;
			entries.addElement(bag[i]);
			list.addOption(bag[i].item.getName() + " " + bag[i].count, null);
		}
		// Clamped to the last row. Row 4 with 3 items makes 2 moves, ending on row 2; an empty bag
		// makes none.
		for (int i = Math.min(row, entries.size() - 1); i > 0; i--) list.moveDown();
		InfoPanel.place(this, list, box, 3, AppUtil.fontHeight * 5 / 2);
		showInfo();
	}

	private void showInfo() {
		final int i = list.getSelectedIndex();
		box.setText(i < 0 ? "" : ((Entry) entries.elementAt(i)).item.describe());
	}

	private void choose(Entry entry) {
		final boolean usable = entry.item.isUsable();
		final Menu menu = new Menu(usable ? new String[] { Strings.get(104), Strings.get(119), Strings.get(105) }
				: new String[] { Strings.get(119), Strings.get(105) }, 4, 1, true);
		menu.show();
		// A cancel (result -1) leaves the bag unchanged.
		if (menu.getResult() != 0) return;
		// 0 use, 1 details, 2 back
		final int action = menu.getSelectedIndex() + (usable ? 0 : 1);
		if (action == 0) {
			use((Enchantment) entry.item);
		} else if (action == 1) {
			// The dialog is three quarters of the screen tall and starts an eighth down, so it is
			// centred vertically.
			new Dialog(new DialogText(entry.item.getName(), entry.item.describe()), 0, GameScreen.screenHeight / 8, GameScreen.screenWidth, GameScreen.screenHeight * 3 / 4).show();
		}
	}

	/* apply the item to the whole party (target count 127) or to one chosen member, then spend one */
	private void use(Enchantment item) {
		final Unit[] party = GameWorld.instance.party;
		Unit[] targets = party;
		// A target count of 127 means the whole party, with no member to pick.
		if (item.getTargetCount() != 127) {
			final String[] names = new String[party.length];
			for (int i = 0; i < party.length; i++) names[i] = party[i].name;
			final Menu menu = new Menu(names, 4, 1, true);
			menu.show();
			// Cancelling the member choice spends nothing.
			if (menu.getResult() != 0) return;
			targets = new Unit[] { party[menu.getSelectedIndex()] };
		}
		for (int i = 0; i < targets.length; i++) item.applyEffect(targets[i], targets[i]);
		// Only one item is spent, even when it is applied to every party member.
		GameWorld.instance.removeItemStack(item, 1);
		// The count may drop or the stack may vanish, so the rows are rebuilt at the same index.
		refresh(list.getSelectedIndex());
	}
}
