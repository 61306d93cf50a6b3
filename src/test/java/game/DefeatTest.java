package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.ImageDraw;

public class DefeatTest {

	@Test
	public void aLossWhereNoDefeatIsAllowedOffersThePaidReviveAndUnpaidTheGameEnds() throws Exception {
		// the strong foe on (21,30), reached from (21,29), acts first and wins at once
		BattleScreen b = BattleHarness.fieldBattle(21, 28, 2, 56);
		// 5 closes the revive offer and confirms it; the billing stand-in answers unpaid
		Harness.waitFor(() -> {
			// Pressed on every poll, since the prompts each need 5 in turn.
			Harness.key(53);
			return ImageDraw.current() == null && org.microemu.MIDletBridge.getCurrentMIDlet() != MainMIDlet.instance;
		}, 20000);
		// The battle is left in state 2.
		assertEquals(2, b.state);
	}
}
