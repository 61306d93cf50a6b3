package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* MainMIDlet.java - the MIDlet: creates the shared GameScreen on the first
 * start and runs its loop on a thread of its own.
 */
public final class MainMIDlet extends MIDlet {

	public static MainMIDlet instance = null;

	protected void startApp() {
		// Only the first start builds the screen and starts its loop thread. A later call after
		// pauseApp shows the same screen again.
		if (instance == null) {
			instance = this;
			GameScreen.instance = new GameScreen();
			Display.getDisplay(this).setCurrent(GameScreen.instance);
			new Thread(GameScreen.instance).start();
			return;
		}
		// resumed after pauseApp
		Display.getDisplay(this).setCurrent(GameScreen.instance);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
