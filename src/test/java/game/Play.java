package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** For tests that play through modal screens: where the game thread is (from its stack), and what it draws. */
final class Play {

	/** Whether the game is now inside the method cls.method (e.g. "Menu.confirm"). */
	static boolean in(String frame) {
		return MenuHarness.running("unnamed." + frame);
	}

	/** Waits until the game is inside frame and its screen takes keys, then presses the keys. */
	static void at(String frame, int... keys) throws Exception {
		Harness.waitFor(() -> in(frame), 5000);
		Thread.sleep(150);
		for (int k : keys) Harness.key(k);
	}

	/** What the screen shows while the keys are played, from the moment the screen at frame is up. */
	static String watch(String frame, int... keys) throws Exception {
		at(frame);
		Graphics screen = GameScreen.graphics;
		Spy spy = new Spy();
		GameScreen.graphics = spy;
		for (int k : keys) Harness.key(k);
		Thread.sleep(300);
		GameScreen.graphics = screen;
		return spy.seen.toString();
	}

	/** Fire at the character at (x, 16), from the tile below it. */
	static void talk(int x) throws Exception {
		Harness.place(x, 17, 3);
		Harness.key(53);
	}

	/** Waits until no script runs and no screen is open: back on the map. */
	static void idle() throws Exception {
		Harness.waitFor(() -> !in("GameWorld.enterLocation") && !in("Widget.show"), 8000);
	}

	/** Stands in for GameScreen.graphics: draws nothing, keeps the text drawn and the sizes of the images. */
	static final class Spy extends Graphics {
		final StringBuffer seen = new StringBuffer();

		public void drawString(String s, int x, int y, int anchor) {
			seen.append('\n').append(s).append('\n');
		}

		public void drawChar(char c, int x, int y, int anchor) {
			seen.append(c);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			if (img != null) seen.append('\n').append(img.getWidth()).append('x').append(img.getHeight()).append('\n');
		}

		public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
			seen.append("\nregion\n");
		}

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void clipRect(int x, int y, int w, int h) {
		}

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 999;
		}

		public int getClipHeight() {
			return 999;
		}
	}
}
