package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameWorld;

public class ScriptedBattleTest {

	@Test
	public void theChoiceStartsABattleThenItsWinArmOrItsLossArmRuns() throws Exception {
		GameWorld w = Harness.newGame();
		// Fixed rolls, so the win and the loss below happen the same way on every run.
		BattleHarness.fixRandom(0);
		// option 2: a foe the hero beats; the win arm sets flag 10 to 1 and says w10
		startBattle(2);
		BattleHarness.fight();
		Harness.waitFor(() -> "w10".equals(Harness.dialogue()), 8000);
		assertEquals(1, w.getFlag(10));
		Harness.key(53);
		// option 3: a foe that beats him (defeat allowed: the loss arm follows the unpaid revive offer)
		startBattle(3);
		BattleHarness.fight();
		Harness.waitFor(() -> "l10".equals(Harness.dialogue()), 8000);
		// The loss arm overwrites the win arm's 1 with 2. The hero is left at 1 hp after the
		// revive offer.
		assertEquals(2, w.getFlag(10));
		assertEquals(1, w.party[0].hp);
	}

	// talk to the first character and take an option of its choice
	private static void startBattle(int option) throws Exception {
		// Wait until the previous dialogue has closed before talking again.
		Harness.waitFor(() -> Harness.dialogue() == null, 3000);
		Harness.place(26, 22, 3);
		Harness.talk();
		// Gives the choice time to come up before the keys that move through it.
		Thread.sleep(500);
		for (int i = 0; i < option; i++) Harness.key(56);
		Harness.key(53);
		Harness.waitFor(() -> BattleHarness.battle() != null, 8000);
	}
}
