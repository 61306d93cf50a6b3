package game;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameContext;
import unnamed.GameWorld;
import unnamed.ImageDraw;

public class EncounterTest {

	@Test
	public void comingNextToTheEncounterStartsItsBattleUnlessBattlesAreSwitchedOff() throws Exception {
		GameWorld w = Harness.newGame();
		// the encounter stands on (18,26): a step onto (19,26) reaches it
		GameContext.encountersDisabled = true;
		Harness.place(20, 26, 1);
		Harness.hold(52, 100);
		assertNull(BattleHarness.battle());
		assertTrue(ImageDraw.current() == w);
		GameContext.encountersDisabled = false;
		Harness.place(20, 27, 1);
		Harness.hold(52, 100);
		Harness.waitFor(() -> BattleHarness.battle() != null, 8000);
	}
}
