package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.GameWorld;
import unnamed.ImageDraw;
import unnamed.PortalCanvas;

public class PortalScoreTest {

	// talks to the score character: its message (a key ends it), then the choice, whose first option
	// opens the portal; answers the score the portal sends
	static Object talkAndOpen() throws Exception {
		Harness.key(53);
		Play.at("MessageBox.show", 53);
		Play.at("Widget.show", 53);
		Harness.waitFor(() -> PortalHarness.display().getCurrent() instanceof PortalCanvas && PortalHarness.idle(), 8000);
		Field score = PortalCanvas.class.getDeclaredField("juliDianChuan");
		score.setAccessible(true);
		return score.get(PortalHarness.display().getCurrent());
	}

	@Test
	public void eachTalkRaisesTheScoreAndThePortalOpensWithItAndTheIniPages() throws Exception {
		System.setProperty("sns.key1", PortalHarness.standIn());
		GameWorld w = Harness.newGame();
		Harness.place(29, 28, 3);
		Object sent = talkAndOpen();
		int step = w.stateCode;
		assertTrue(step > 0);
		assertEquals(String.valueOf(step), sent);
		// the ini's pages, ${G} replaced by the game name "g0"; the left soft key's label
		String screen = PortalHarness.screen();
		assertTrue(screen, screen.contains("id：") && screen.contains("g0P1") && screen.contains("g0P2") && screen.contains("L8"));
		// the left soft key returns to the game; a second talk sends twice the step
		PortalHarness.key(-6);
		Harness.waitFor(() -> PortalHarness.display().getCurrent() == GameScreen.instance, 5000);
		assertSame(w, ImageDraw.current());
		assertEquals(String.valueOf(2 * step), talkAndOpen());
	}
}
