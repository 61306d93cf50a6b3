package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameWorld;
import unnamed.PortalCanvas;

public class PortalScoreTest {

	@Test
	public void theScoreCharacterShowsTheScoreAndItsChoiceOpensThePortal() throws Exception {
		System.setProperty("sns.key1", PortalHarness.standIn());
		GameWorld w = Harness.newGame();
		Harness.place(29, 28, 3);
		// fire talks: the score message (a key ends it), then the choice, whose first option opens the portal
		Harness.key(53);
		Harness.waitFor(() -> {
			Harness.key(53);
			return PortalHarness.display().getCurrent() instanceof PortalCanvas;
		}, 8000);
		Harness.waitFor(PortalHarness::idle, 5000);
		PortalHarness.key(-6);
		Harness.waitFor(() -> PortalHarness.display().getCurrent() == GameScreen.instance, 5000);
		assertTrue(w.map != null && GameWorld.instance == w);
	}
}
