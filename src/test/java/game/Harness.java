package game;

import org.microemu.app.Headless;

import unnamed.ImageDraw;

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
		waitFor(() -> ImageDraw.current() != null, 10000);
	}

	/** A key press and release, then time for the game loop to take it. */
	public static void key(int code) throws Exception {
		GameScreen.instance.keyPressed(code);
		GameScreen.instance.keyReleased(code);
		Thread.sleep(120);
	}

	public static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
