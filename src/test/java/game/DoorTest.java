/*
 * A door round trip: from (30,24) facing right, holding key 54 loads map 2 at tile (2,10), and a
 * step left returns to map 1 at (30,24).
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameWorld;
import unnamed.Unit;

public class DoorTest {

	@Test
	public void steppingOnTheDoorTileChangesTheMapAndBack() throws Exception {
		GameWorld w = Harness.newGame();
		Unit hero = w.party[0];
		Harness.place(30, 24, 0);
		Harness.hold(54, 300);
		// loaded also waits until no tip is shown.
		Harness.waitFor(() -> Harness.loaded(2), 8000);
		assertEquals(2, hero.getTileX());
		assertEquals(10, hero.getTileY());
		// turn, then one step left onto map 2's door
		Harness.hold(52, 300);
		Harness.waitFor(() -> Harness.loaded(1), 8000);
		assertEquals(30, hero.getTileX());
		assertEquals(24, hero.getTileY());
	}
}
