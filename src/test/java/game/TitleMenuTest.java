package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ImageDraw;
import unnamed.MenuScreen;

public class TitleMenuTest {

	@Test
	public void titleMenuShowsAndExitEndsTheProgram() throws Exception {
		Harness.start();
		assertTrue(ImageDraw.current() instanceof MenuScreen);
		// no save in a fresh record store: new game, exit
		Harness.key(56);
		Harness.key(53);
		// The program has ended when no screen is current and the emulator no longer runs this
		// MIDlet.
		Harness.waitFor(() -> ImageDraw.current() == null && org.microemu.MIDletBridge.getCurrentMIDlet() != MainMIDlet.instance, 5000);
	}
}
