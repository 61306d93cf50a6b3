package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* CharPanel - the character tab of the in-game menu: the member's card
 * (resource B and treasure), its skills read-only with their description;
 * 4/6 switch member, 5 picks the treasure the member carries.
 */
public final class CharPanel extends Panel {

	private int member = 0;
	private Image face = null;
	private Vector skills = new Vector();
	private Selector list = new Selector();
	private InfoBox box = new InfoBox();

	public CharPanel() {
		super(AppUtil.loadImage("/m_char.png"));
	}

	public void layout() {
		showMember();
	}

	public void loadImages() {
		showMember();
		face = GameWorld.instance.party[member].createIcon(50, 50);
	}

	public void releaseImages() {
		face = null;
	}

	public void paint(Graphics g, int x, int y) {
		GameWorld.instance.party[member].drawStatusCard(g, x + 3, y + 3, face, 50);
		InfoPanel.paintList(this, g, x, y, list, box);
	}

	public boolean handleKey(int key, int held) {
		final Unit[] party = GameWorld.instance.party;
		switch (key) {
		case 52:
		case 54:
			if (party.length > 1) {
				// Adding length - 1 steps back one place without a negative operand. With 3
				// members, key 52 from member 0 gives (0 + 2) % 3 = 2.
				member = (member + (key == 54 ? 1 : party.length - 1)) % party.length;
				// This rebuilds the skill list and the face for the new member.
				loadImages();
			}
			break;
		case 50:
			list.moveUp();
			showSkill();
			break;
		case 56:
			list.moveDown();
			showSkill();
			break;
		case 53:
			chooseTreasure(party[member]);
			break;
		}
		// The panel never closes itself here. The hosting Dialog closes on -7.
		return false;
	}

	/* list the skills of the current member below its card */
	private void showMember() {
		skills = GameWorld.instance.party[member].getItems();
		list = new Selector();
		for (int i = 0; i < skills.size(); i++) list.addOption(((Enchantment) skills.elementAt(i)).getName(), null);
		InfoPanel.place(this, list, box, 56, AppUtil.fontHeight * 5 / 2);
		showSkill();
	}

	private void showSkill() {
		final int i = list.getSelectedIndex();
		// With an empty skill list the index is below 0 and the description is empty.
		box.setText(i < 0 ? "" : ((Enchantment) skills.elementAt(i)).describe());
	}

	/* a treasure is carried by one member at a time; the last row (117) takes it off */
	private void chooseTreasure(Unit u) {
		final Vector trade = GameWorld.instance.tradeEntries;
		final String[] names = new String[trade.size() + 1];
		for (int i = 0; i < trade.size(); i++) names[i] = ((TradeEntry) trade.elementAt(i)).weapon.getName();
		names[trade.size()] = Strings.get(117);
		final Menu menu = new Menu(names, 4, 1, true);
		menu.show();
		// Any result other than 0 cancels without a change.
		if (menu.getResult() != 0) return;
		final int i = menu.getSelectedIndex();
		final Weapon w = i < trade.size() ? ((TradeEntry) trade.elementAt(i)).weapon : null;
		final Unit[] party = GameWorld.instance.party;
		// The weapon is first taken from every other member, so it stays on one member only. The
		// last row sets null and takes nothing from the others.
		for (int k = 0; w != null && k < party.length; k++) if (party[k] != u && party[k].getWeapon() == w) party[k].setWeapon(null);
		u.setWeapon(w);
	}
}
