package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameContext;
import unnamed.GameWorld;
import unnamed.ImageDraw;

public class EncounterTest {

	// the time a switched-on encounter is given to show its battle, and a switched-off one is watched for
	static final long SHOWN = 4000;

	@Test
	public void comingNextToTheEncounterStartsItsBattleUnlessBattlesAreSwitchedOff() throws Exception {
		GameWorld w = Harness.newGame();
		// the encounter stands on (18,26): a step onto (19,26) reaches it
		GameContext.encountersDisabled = true;
		Harness.place(20, 26, 1);
		Harness.hold(52, 100);
		// A battle that does not appear cannot be awaited, so the whole SHOWN time is slept.
		Thread.sleep(SHOWN);
		// Still the world screen with no tip: no battle began.
		assertTrue(ImageDraw.current() == w && GameScreen.tip == null);
		GameContext.encountersDisabled = false;
		Harness.place(20, 27, 1);
		Harness.hold(52, 100);
		// Once switched on, the battle must appear within the same time.
		Harness.waitFor(() -> BattleHarness.battle() != null, SHOWN);
	}
}
