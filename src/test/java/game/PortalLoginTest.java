package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ConfigFlags;

public class PortalLoginTest {

	@Test
	public void typedNameLogsInAndIsKept() throws Exception {
		PortalHarness.open(null, null);
		PortalHarness.key(-5); // the id field
		PortalHarness.type("Änne");
		PortalHarness.key(-2);
		PortalHarness.key(-5);
		PortalHarness.type("pw");
		PortalHarness.key(-2);
		PortalHarness.key(-5); // the platform's sign-in: the stand-in returns at once
		PortalHarness.key(-2);
		PortalHarness.key(-5); // opening a page sends the typed name and password
		String screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("id：Änne") && screen.contains("L9：******"));
		assertEquals("Änne", ConfigFlags.readConfig(MainMIDlet.instance, "tag")[0]);
	}
}
