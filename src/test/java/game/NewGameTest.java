/*
 * A new game puts the hero on tile (26,24) of map 1 with a sprite, and the view is scrolled to
 * him.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.GameWorld;
import unnamed.Unit;

public class NewGameTest {

	@Test
	public void newGameShowsMap1WithTheHero() throws Exception {
		GameWorld w = Harness.newGame();
		Unit hero = w.party[0];
		assertEquals(26, hero.getTileX());
		assertEquals(24, hero.getTileY());
		// a sprite to draw, and the view centred on it
		assertNotNull(hero.currentAnim());
		// With pixelY 24 << 4 = 384, scrollY must be 376 - centerY.
		assertEquals(hero.pixelY - 8 - GameScreen.centerY, w.map.scrollY);
	}
}
