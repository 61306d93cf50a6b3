package unnamed;

import javax.microedition.lcdui.Graphics;

/* QuestPanel - the quest tab: the speech nodes kept by script kind 66
 * (GameWorld.triggers), listed by title (label, else the speaker's name),
 * with the selected text in the box below. The nodes are not run.
 */
public final class QuestPanel extends Panel {

	private Selector list = new Selector();
	private InfoBox box = new InfoBox();

	public QuestPanel() {
		super(AppUtil.loadImage("/m_quest.png"));
	}

	public void layout() {
	}

	public void loadImages() {
		final ActionNode[] nodes = GameWorld.instance.triggers;
		// Rebuilt on each load so the rows follow the current triggers, with the selection back on
		// the first.
		list = new Selector();
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			String title = nodes[i].label;
			if (title == null) {
				final Unit speaker = GameWorld.instance.map.findActorOrPlayer(nodes[i].index);
				title = speaker == null ? "" : speaker.name;
			}
			list.addOption(title, null);
		}
		// The list gets half the height left after 6; a height of 200 gives 97.
		InfoPanel.place(this, list, box, 3, (height - 6) / 2);
		showInfo();
	}

	public void releaseImages() {
	}

	public void paint(Graphics g, int x, int y) {
		InfoPanel.paintList(this, g, x, y, list, box);
	}

	public boolean handleKey(int key, int held) {
		if (key == 50) list.moveUp();
		else if (key == 56) list.moveDown();
		else return false;
		showInfo();
		// Keys never close this panel.
		return false;
	}

	private void showInfo() {
		final int i = list.getSelectedIndex();
		// Row i is trigger i, since the list is built in that order; the triggers must not change
		// between loads.
		box.setText(i < 0 ? "" : GameWorld.instance.triggers[i].name);
	}
}
