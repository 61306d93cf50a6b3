/*
 * Logs in with a kept name and password, then walks the players, played games and hot games lists
 * by down and fire. It ends by opening one game's detail popup.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalListsTest {

	@Test
	public void playersAndGameListsShowWithADetailPopup() throws Exception {
		PortalHarness.open("ann", "pw");
		for (int i = 0; i < 4; i++) {
			PortalHarness.key(-2);
		}
		PortalHarness.key(-5); // players
		assertTrue(PortalHarness.screen(), PortalHarness.screen().contains("ann"));
		PortalHarness.key(-2);
		PortalHarness.key(-2);
		PortalHarness.key(-5); // played games
		PortalHarness.key(-2);
		PortalHarness.key(-2);
		PortalHarness.key(-5); // hot games
		// The game name "tag" is the one the harness passes at launch, drawn on the line after P6.
		assertTrue(PortalHarness.screen(), PortalHarness.screen().contains("P6\ntag\n"));
		PortalHarness.key(-2);
		PortalHarness.key(-5); // its detail
		String screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("L22") && screen.contains("L8"));
	}
}
