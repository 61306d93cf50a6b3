/*
 * Creates the portal directly with device soft key codes -21 and -22. It checks that number key 1
 * leaves the portal open and that -21 returns to the game screen.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PortalCanvas;

public class PortalSoftKeysTest {

	@Test
	public void theDevicesSoftKeysAreTakenAndTheNumberKeysAreNone() throws Exception {
		Harness.start();
		// a device whose soft keys send -21 and -22
		new Thread(() -> PortalCanvas.create(MainMIDlet.instance, GameScreen.instance, "tag", "G", "0", 0, 0, -21, -22)).start();
		Harness.waitFor(() -> PortalHarness.display().getCurrent() instanceof PortalCanvas && PortalHarness.idle(), 5000);
		PortalHarness.key(49); // 1, game action A here
		assertTrue(PortalHarness.display().getCurrent() instanceof PortalCanvas);
		// -21 is the first soft key code given to create, so it closes the portal.
		PortalHarness.key(-21);
		Harness.waitFor(() -> PortalHarness.display().getCurrent() == GameScreen.instance, 5000);
	}
}
