/*
 * The tests share one world built once before the class, so each test starts from what the earlier
 * tests left in it. addItem answers 0 when the item is added, -2 when the stack is already at 99
 * and -3 when the bag has no free slot; adjustStock answers 0 for a change it only tries. The last
 * test checks that equipment lists are filtered by slot and by party member.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Entry;
import unnamed.GameContext;
import unnamed.GameWorld;
import unnamed.Unit;

public class BagRulesTest {

	static GameWorld w;

	@BeforeClass
	public static void start() throws Exception {
		w = MenuHarness.newGameWithItemsAndTwoMembers();
	}

	@Test
	public void aStackHoldsAt99() throws Exception {
		// Tops the 800 stack up to exactly 99: a count of 5 adds 94.
		assertEquals(0, w.addItem(800, 99 - MenuHarness.entry(w, 800).count));
		// One more is refused with -2 and the count stays at 99.
		assertEquals(-2, w.addItem(800, 1));
		assertEquals(99, MenuHarness.entry(w, 800).count);
	}

	@Test
	public void theBagHas100Slots() throws Exception {
		// the new game's 700 and 713 taken out, every free slot but one filled (armour 1)
		w.removeStack(MenuHarness.entry(w, 700));
		w.removeStack(MenuHarness.entry(w, 713));
		int free = 0;
		for (Entry e : w.inventory) if (e == null) free++;
		// i walks the slots from 0, filling empty ones until a single free slot remains.
		for (int i = 0; free > 1; i++) {
			if (w.inventory[i] == null) {
				w.inventory[i] = new Entry(GameContext.findAbility(1), 1);
				free--;
			}
		}
		// 713 takes the last free slot, so the bag is then full and 700 is refused with -3.
		assertEquals(0, w.addItem(713, 1));
		assertTrue(w.isInventoryFull());
		assertEquals(-3, w.addItem(700, 1));
	}

	@Test
	public void aStockCheckLeavesTheBagAsItWas() throws Exception {
		// taking a whole stack of 99, and giving trade good 900, are only tried
		w.setStock(800, 1, 99);
		// Answers 0, yet the stack still holds 99 afterwards.
		assertEquals(0, w.adjustStock(800, -99));
		assertEquals(99, MenuHarness.entry(w, 800).count);
		assertEquals(0, w.adjustStock(900, 1));
		// Giving trade good 900 adds no trade entry.
		assertEquals(0, w.tradeEntries.size());
	}

	@Test
	public void equipmentIsOfferedForItsSlotAndItsMemberOnly() throws Exception {
		// 801 is a slot-2 piece (type 3) for unit 0
		assertTrue(ids(w.getItemsOfType(Unit.slotIds[0])).indexOf(801) < 0);
		// filterItems keeps 801 for member 0 and drops it for member 1.
		assertTrue(ids(w.party[0].filterItems(w.getItemsOfType(Unit.slotIds[2]))).indexOf(801) >= 0);
		assertTrue(ids(w.party[1].filterItems(w.getItemsOfType(Unit.slotIds[2]))).indexOf(801) < 0);
	}

	static Vector<Integer> ids(Vector<?> entries) {
		Vector<Integer> ids = new Vector<>();
		// The cast makes the boxed values Integers, so indexOf(801) can match them.
		for (Object e : entries) ids.add((int) ((Entry) e).item.getId());
		return ids;
	}
}
