package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;

/* MenuScreen - the title menu: new game (100), continue the saved game
 * (102, only when a save exists) and exit (105). It prepares
 * GameWorld.instance for StartScreen; exit leaves no world.
 */
public final class MenuScreen extends ImageDraw {

	private SaveState save = null;
	private Selector list = new Selector();

	public MenuScreen() {
		super(0);
	}

	public void load() {
		super.load();
		// the paid flags are read as soon as units are built, so they are restored first
		ShopMenu.loadState();
		save = SaveState.load();
		list.addOption(Strings.get(100), null);
		// The continue row exists only with a save, so without one row 1 is exit.
		if (save != null) list.addOption(Strings.get(102) + " " + save.mapName + " " + save.savedAt, null);
		list.addOption(Strings.get(105), null);
		list.width = GameScreen.screenWidth * 3 / 4;
		// The height holds one line per row: 3 with a save, 2 without.
		list.height = (save != null ? 3 : 2) * AppUtil.fontHeight;
		list.left = (GameScreen.screenWidth - list.width) / 2;
		list.top = (GameScreen.screenHeight - list.height) / 2;
	}

	public boolean update() {
		switch (GameScreen.consumeKey()) {
		case 50:
			list.moveUp();
			break;
		case 56:
			list.moveDown();
			break;
		case 53:
			final int i = list.getSelectedIndex();
			// Only new game and continue build a world; exit, whichever row it is on, leaves
			// GameWorld.instance unset.
			if (i == 0) {
				new GameWorld(1, 26, 24).resetState(new SaveState());
			} else if (i == 1 && save != null) {
				new GameWorld(1, save.tileX, save.tileY).restoreState(save);
			}
			// Any choice with 5 ends the title scene.
			return true;
		}
		// Repainted every frame until a choice ends the scene.
		paint(GameScreen.graphics);
		GameScreen.instance.flushGraphics();
		return false;
	}

	public void paint(Graphics g, int x, int y) {
		GameScreen.clearScreen(g);
		g.setColor(0xECC564);
		g.fillRect(list.left - 3, list.top - 3, list.width + 6, list.height + 6);
		drawFrame(g, list.left - 3, list.top - 3, list.width + 6, list.height + 6);
		list.paint(g, list.left, list.top);
	}
}
