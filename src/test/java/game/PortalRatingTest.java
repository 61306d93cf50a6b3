/*
 * Opens the rating page with kept credentials and checks that the shown count starts at 0. It then
 * picks the 5 option and checks that the count becomes 1.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalRatingTest {

	@Test
	public void ratingIsShownAndCanBeRated() throws Exception {
		PortalHarness.open("ann", "pw");
		PortalHarness.key(-2);
		PortalHarness.key(-2);
		PortalHarness.key(-5); // the rating page, not yet rated: score 0
		String screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("L11：") && screen.contains("（0L34L11）") && screen.contains("5L4"));
		// One down moves from the score line to the 5 option.
		PortalHarness.key(-2);
		PortalHarness.key(-5); // 5
		screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("（1L34L11）") && screen.contains("L26"));
	}
}
