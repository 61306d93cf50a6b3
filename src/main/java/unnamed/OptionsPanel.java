package unnamed;

import javax.microedition.lcdui.Graphics;

/* OptionsPanel - the system tab: save the game (156) and, inside the
 * in-game menu only, load the saved game (102). A load in a script's dialog
 * would run inside the script, so it is offered only where the menu can
 * reload the map afterwards (GameWorld.pendingReload).
 */
public final class OptionsPanel extends Panel {

	private Selector list = new Selector();

	public OptionsPanel() {
		super(AppUtil.loadImage("/m_option.png"));
	}

	public void layout() {
	}

	public void loadImages() {
		// Rebuilt on each show, so the load row appears once a save exists.
		build();
	}

	public void releaseImages() {
	}

	private void build() {
		list = new Selector();
		list.left = 3;
		list.top = 3;
		list.width = width - 6;
		list.height = height - 6;
		list.addOption(Strings.get(156), null);
		// Loading is offered only inside the in-game menu, and only when a save can be read.
		if (bounds instanceof MenuManager && SaveState.load() != null) list.addOption(Strings.get(102), null);
	}

	public void paint(Graphics g, int x, int y) {
		list.paint(g, x + list.left, y + list.top);
		paintOverlay(g, x, y);
	}

	public boolean handleKey(int key, int held) {
		if (key == 50) list.moveUp();
		else if (key == 56) list.moveDown();
		else if (key == 53 && list.getSelectedIndex() == 0) {
			GameWorld.instance.saveState().save();
			new MessageBox(Strings.get(157), 2000L).show();
			// Rebuilt after saving, so a first save adds the load row at once.
			build();
		} else if (key == 53) {
			final SaveState s = SaveState.load();
			// The save is read again at load time; if none can be read, nothing changes.
			if (s == null) return false;
			GameWorld.instance.restoreState(s);
			GameWorld.instance.pendingReload = true;
			// True closes the menu so the map can be reloaded through pendingReload.
			return true;
		}
		return false;
	}
}
