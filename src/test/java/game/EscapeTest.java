/*
 * The hero escapes a field battle with rolls at 0, so the escape succeeds. The test then checks
 * the battle state and that the hero is back on map 1 and drawn.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.ImageDraw;
import unnamed.Unit;

public class EscapeTest {

	@Test
	public void escapingEndsTheBattleWithThePartyBackOnTheMapVisible() throws Exception {
		BattleScreen b = BattleHarness.fieldBattle(20, 26, 1, 52);
		Unit hero = GameWorld.instance.party[0];
		BattleHarness.awaitTurn(hero);
		BattleHarness.command(7);
		Harness.waitFor(() -> Harness.loaded(1) && ImageDraw.current() == GameWorld.instance, 10000);
		assertEquals(3, b.state);
		// Tile 19 is the tile the hero stepped onto when the battle began.
		assertEquals(19, hero.getTileX());
		assertTrue(hero.visible && hero.currentAnim() != null && "u0".equals(hero.getName()));
	}
}
