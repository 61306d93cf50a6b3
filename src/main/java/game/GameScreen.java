package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AppUtil;
import unnamed.ImageDraw;
import unnamed.MenuScreen;
import unnamed.StartScreen;
import unnamed.TileMap;

/* GameScreen.java - the single shared GameCanvas hosting this game.
 *
 * Painting goes through the shared GameScreen.graphics, which is
 * pushed to the display with flushGraphics().
 */
public final class GameScreen extends GameCanvas implements Runnable {

	public static GameScreen instance = null;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int centerX = 0;
	public static int centerY = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int gameWidth = 0;
	public static int gameHeight = 0;
	/* shared Graphics; flush via flushGraphics() */
	public static Graphics graphics = null;
	private static int lastKey = 0;
	private static int heldKey = 0;
	/* random gameplay tip shown under loading progress */
	public static String tip = null;

	public GameScreen() {
		// Passing false keeps keyPressed and keyReleased events delivered, which the key buffering
		// below depends on.
		super(false);
		// go full screen
		setFullScreenMode(true);
		// shared screen dimensions
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		// center the fixed 176-wide game area, at most 208 high
		gameWidth = 176;
		// The game area is always 176 wide, but its height shrinks to the screen when the screen
		// is under 208; for example a 240x320 screen gives offsetX 32 and offsetY 56.
		gameHeight = Math.min(screenHeight, 208);
		// On a screen narrower than 176 this offset goes negative, so the game area overhangs both
		// edges equally.
		offsetX = (screenWidth - gameWidth) / 2;
		offsetY = (screenHeight - gameHeight) / 2;
		// get shared graphic object
		graphics = super.getGraphics();
		graphics.setFont(AppUtil.defaultFont);
	}

	// runs the menu screen, then the start screen, then exits
	public final void run() {
		new MenuScreen().show();
		new StartScreen().show();

		// game ends
		MainMIDlet.instance.notifyDestroyed();
	}

	public static void fillScreen(Graphics g, int color) {
		fillRect(g, color, 0, 0, screenWidth, screenHeight);
	}
	public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	// clear the whole screen
	public static void clearScreen(Graphics g) {
		fillScreen(g, 0x000000);
	}

	/* Buffers the last pressed key for consumeKey() and tracks the held
	 * key for peekHeldKey().
	 *
	 * Soft keys pass straight through; joystick game actions collapse
	 * to the matching digit key.
	 */
	protected final void keyPressed(int keyCode) {
		// soft keys: pass straight through
		if (keyCode == -6 || keyCode == -7) {
			lastKey = keyCode;
			heldKey = keyCode;
			return;
		}
		// Only the five mapped game actions are rewritten; every other key code passes through
		// unchanged.
		switch (this.getGameAction(keyCode)) {
		case UP:
			keyCode = KEY_NUM2;
			break;
		case DOWN:
			keyCode = KEY_NUM8;
			break;
		case LEFT:
			keyCode = KEY_NUM4;
			break;
		case RIGHT:
			keyCode = KEY_NUM6;
			break;
		case FIRE:
			keyCode = KEY_NUM5;
			break;
		}
		// lastKey and heldKey are set together, so a press stays visible to consumeKey after
		// release, while peekHeldKey reports 0.
		lastKey = keyCode;
		heldKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		// Releasing any key clears the held key, even when a different key is still down.
		heldKey = 0;
	}

	// pull the buffered key (0 if nothing new) and clear it
	public static int consumeKey() {
		final int k = lastKey;
		lastKey = 0;
		return k;
	}

	// drop any buffered key
	public static void clearKeys() {
		lastKey = 0;
		heldKey = 0;
	}

	// peek the currently held key (0 if nothing held)
	public static int peekHeldKey() {
		return heldKey;
	}

	public final void flushGraphics() {
		final ImageDraw cur = ImageDraw.current();
		if (cur != null) {
			// The banners are drawn onto the shared graphics right before every flush, so they
			// always end up above whatever the frame painted.
			AppUtil.drawImage(graphics, cur.topImage, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			AppUtil.drawImage(graphics, cur.bottomImage, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
		super.flushGraphics();
	}

	// pick a random gameplay tip for the loading screen
	public static void loadTips() {
		final String[] tips = AppUtil.readStringArray("/tips.dat");
		if (tips == null) return;
		// An empty tips file would make randomBelow receive 0; only a null array is skipped here.
		tip = tips[AppUtil.randomBelow(tips.length)];
	}

	// paint a background-load progress readout (black panel + tip + %)
	public static void drawProgress(int percent) {
		final Graphics g = GameScreen.graphics;
		GameScreen.clearScreen(g);
		// The percent text is drawn before the tip, so a tip that overlaps it paints over it.
		TileMap.drawOutlinedText(g, 0x000000, 0xffffff, percent + "%", centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		if (tip != null) AppUtil.drawColoredText(g, tip, 0xffffff, 0x000000, 0, 0, screenWidth, screenHeight);
		GameScreen.instance.flushGraphics();
	}

}
