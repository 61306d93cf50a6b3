package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameWorld;
import unnamed.TradeEntry;

public class TalkTest {

	@Test
	public void talkingRunsTheChoiceWhoseArmSetsTheFlagAndGivesMoneyAndAnItem() throws Exception {
		GameWorld w = Harness.newGame();
		Harness.place(26, 22, 3);
		assertEquals("s0", Harness.talk());
		// the choice follows the dialogue; fire (once it is up) takes the first arm
		Harness.waitFor(() -> {
			Harness.key(53);
			return w.tradeEntries.size() == 1;
		}, 3000);
		assertEquals(900, ((TradeEntry) w.tradeEntries.elementAt(0)).weapon.getId());
		assertEquals(1, w.getFlag(1));
		assertEquals(100, w.resourceA);
	}
}
