/*
 * Walks the portal by its keys to post a comment, open it and reply to it. After each step it
 * checks the texts the portal draws, so labels and typed texts are matched alike.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalCommentsTest {

	@Test
	public void commentsAreListedReadPostedAndRepliedTo() throws Exception {
		PortalHarness.open(null, null);
		// Four downs (-2) bring the selection to the row that opens the comments page.
		for (int i = 0; i < 4; i++) {
			PortalHarness.key(-2);
		}
		PortalHarness.key(-5); // the comments page
		PortalHarness.key(-2);
		PortalHarness.key(-5); // post
		PortalHarness.type("first");
		String screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("first") && screen.contains("[L3]"));
		// Up (-1) goes back from the post row to the new comment, so fire opens it.
		PortalHarness.key(-1);
		PortalHarness.key(-5); // read it
		screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("L21L15") && screen.contains("L35：first") && screen.contains("L20"));
		PortalHarness.key(-5); // reply
		PortalHarness.type("re");
		PortalHarness.key(-1);
		PortalHarness.key(-5);
		screen = PortalHarness.screen();
		// The reply shows under the comment with its own [#1] mark, and the first text is still
		// drawn.
		assertTrue(screen, screen.contains("L35：first") && screen.contains("[#1]L35：re"));
	}
}
