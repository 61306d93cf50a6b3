package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameWorld;
import unnamed.Unit;

public class WalkTest {

	@Test
	public void arrowKeysWalkAndTheCameraFollows() throws Exception {
		GameWorld w = Harness.newGame();
		Unit hero = w.party[0];
		// left: the first frame turns, the next ones walk while the key is held
		Harness.hold(52, 700);
		assertTrue(hero.getTileX() < 26);
		// The wait lasts until the hero stops on a 16-pixel tile boundary and the scroll puts the
		// hero's middle (pixelX + 8) at centerX.
		Harness.waitFor(() -> hero.pixelX % 16 == 0 && w.map.scrollX == hero.pixelX + 8 - GameScreen.centerX, 2000);
	}
}
