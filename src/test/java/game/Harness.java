package game;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import unnamed.GameWorld;
import unnamed.ImageDraw;
import unnamed.TextLabel;
import unnamed.Unit;

/** Starts the MIDlet headless in this JVM (one per test class) and plays keys through GameScreen. */
public final class Harness {

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void start() throws Exception {
		if (GameScreen.instance == null) {
			Thread t = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "game.MainMIDlet"}));
			t.setDaemon(true);
			t.start();
		}
		// the scene's loop is running (its load, which clears the keys, is over)
		waitFor(() -> ImageDraw.current() != null && MenuHarness.running("unnamed.ImageDraw.show", "unnamed.AppUtil.sleep"), 10000);
	}

	/** A key press and release, then time for the game loop to take it. */
	public static void key(int code) throws Exception {
		GameScreen.instance.keyPressed(code);
		GameScreen.instance.keyReleased(code);
		Thread.sleep(120);
	}

	/** Holds a key for ms (the map walks while a direction key is held), then time to end the step. */
	public static void hold(int code, long ms) throws Exception {
		GameScreen.instance.keyPressed(code);
		Thread.sleep(ms);
		GameScreen.instance.keyReleased(code);
		Thread.sleep(300);
	}

	/** New game from the title menu; returns once the map is loaded and shown. */
	public static GameWorld newGame() throws Exception {
		start();
		key(53);
		waitFor(() -> loaded(1), 15000);
		return GameWorld.instance;
	}

	public static boolean loaded(int mapId) {
		return GameWorld.instance != null && GameWorld.instance.map != null && GameWorld.instance.map.mapId == mapId && GameScreen.tip == null;
	}

	/** Puts the leader on tile (x, y) facing dir (0 right, 1 left, 2 down, 3 up). */
	public static void place(int x, int y, int dir) {
		Unit hero = GameWorld.instance.party[0];
		hero.pixelX = x << 4;
		hero.pixelY = y << 4;
		hero.setDirection(dir);
	}

	/** Fire towards the character faced: returns the text of its dialogue box, then closes the box. */
	public static String talk() throws Exception {
		key(53);
		waitFor(() -> dialogue() != null, 3000);
		String text = dialogue();
		key(53);
		waitFor(() -> dialogue() == null, 3000);
		return text;
	}

	/** The text of the dialogue box shown, null when none. */
	public static String dialogue() throws Exception {
		for (Object o : GameWorld.instance.overlays.toArray()) {
			if (!(o instanceof TextLabel)) continue;
			Field caption = TextLabel.class.getDeclaredField("caption");
			caption.setAccessible(true);
			return (String) caption.get(o);
		}
		return null;
	}

	public static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
