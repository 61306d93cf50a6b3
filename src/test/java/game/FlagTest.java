package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameWorld;

public class FlagTest {

	@Test
	public void theFlagChangesWhatTheSecondCharacterSays() throws Exception {
		GameWorld w = Harness.newGame();
		Harness.place(22, 23, 3);
		assertEquals("s1", Harness.talk());
		// flag 1 is what the first character's choice sets
		w.setFlag(1, (byte) 1);
		assertEquals("s2", Harness.talk());
	}
}
