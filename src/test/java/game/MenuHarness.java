package game;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Entry;
import unnamed.GameWorld;

/** The in-game menu played through keys; what the game thread runs and what the screen shows. */
final class MenuHarness {

	/** New game; then character 20 gives items 800 x3, 801 and two memo lines, and 21 brings unit 2 into the party. */
	static GameWorld newGameWithItemsAndTwoMembers() throws Exception {
		GameWorld w = Harness.newGame();
		Harness.place(28, 17, 3);
		Harness.talk();
		// the rest of the script runs on after the dialogue (and takes keys) until it ends
		Harness.waitFor(() -> !running("unnamed.GameWorld.enterLocation"), 3000);
		Harness.place(29, 17, 3);
		Harness.talk();
		Harness.waitFor(() -> !running("unnamed.GameWorld.enterLocation"), 3000);
		return w;
	}

	/** The bag's stack of item id, null when none. */
	static Entry entry(GameWorld w, int id) {
		for (Entry e : w.inventory) if (e != null && e.item.getId() == id) return e;
		return null;
	}

	/** Opens the menu with the left soft key and moves on to tab n (0 status ... 6 quest). */
	static void open(int tab) throws Exception {
		Harness.key(-6);
		Harness.waitFor(() -> running("unnamed.GameWorld.update", "unnamed.Widget.show"), 5000);
		for (int i = 0; i < tab; i++) Harness.key(-6);
	}

	static void close() throws Exception {
		Harness.key(-7);
		Harness.waitFor(() -> !running("unnamed.GameWorld.update", "unnamed.Widget.show"), 3000);
	}

	/** Presses a key, then waits until the game thread shows a modal box from method. */
	static void popup(int key, String method) throws Exception {
		Harness.key(key);
		Harness.waitFor(() -> running(method, "unnamed.Widget.show"), 3000);
		Thread.sleep(100);
	}

	/** True while the game thread runs caller, and in it method when one is given ("package.Class.method"). */
	static boolean running(String caller, String... method) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (name(stack[i]).equals(caller) && (method.length == 0 || i > 0 && name(stack[i - 1]).equals(method[0]))) return true;
			}
		}
		return false;
	}

	private static String name(StackTraceElement f) {
		return f.getClassName() + "." + f.getMethodName();
	}

	/** The RGB of the screen's pixels in a rectangle, read once the frame is steady. */
	static int[] screen(int x, int y, int w, int h) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		Image img = (Image) f.get(GameScreen.instance);
		int[] last = null;
		while (true) {
			int[] rgb = new int[w * h];
			img.getRGB(rgb, 0, w, x, y, w, h);
			for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
			if (Arrays.equals(rgb, last)) return rgb;
			last = rgb;
			Thread.sleep(50);
		}
	}

	static int pixel(int x, int y) throws Exception {
		return screen(x, y, 1, 1)[0];
	}
}
