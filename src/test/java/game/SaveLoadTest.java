/*
 * Checks save and load, both through the options menu and through SaveState directly. Both tests
 * share one world built once in start, so one test may see the state the other left. For that
 * reason each test sets the values it asserts before it saves.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Entry;
import unnamed.GameWorld;
import unnamed.SaveState;
import unnamed.TileMap;
import unnamed.TradeEntry;
import unnamed.Unit;
import unnamed.Weapon;

public class SaveLoadTest {

	/**
	 * The world both tests share, with items and two party members.
	 */
	static GameWorld w;

	@BeforeClass
	public static void start() throws Exception {
		w = MenuHarness.newGameWithItemsAndTwoMembers();
	}

	@Test
	public void optionsSaveShowsTheMessageAndLoadBringsTheSavedGameBackOnAReloadedMap() throws Exception {
		// The load must bring the hero back to tile 27,20.
		Harness.place(27, 20, 2);
		w.resourceA = 250;
		MenuHarness.open(5);
		Harness.key(53);
		Harness.waitFor(() -> MenuHarness.running("unnamed.MessageBox.show"), 3000);
		// The record already holds 250 while the message is still up, so the save is written
		// before the message closes.
		assertEquals(250, SaveState.load().resourceA);
		Harness.waitFor(() -> !MenuHarness.running("unnamed.MessageBox.show"), 4000);
		// play on, then load (the second row once a save exists): the menu closes and the map is loaded again
		w.resourceA = 10;
		// The map before the load is kept, so the reload can be seen as a new object.
		TileMap before = w.map;
		Harness.key(56);
		Harness.key(53);
		// The wait is up to 15 s: the load replaces w.map and then waits for loaded(1).
		Harness.waitFor(() -> w.map != before && Harness.loaded(1), 15000);
		assertEquals(250, w.resourceA);
		assertEquals(27, w.party[0].getTileX());
		assertEquals(20, w.party[0].getTileY());
	}

	@Test
	public void aSaveReadBackHoldsTheSameState() throws Exception {
		w.resourceA = 456;
		w.setFlag(20, (byte) 7);
		w.addItem(900, 1);
		Weapon treasure = ((TradeEntry) w.tradeEntries.elementAt(0)).weapon;
		w.party[1].setWeapon(treasure);
		w.party[1].setHp(33);
		// saveState() takes the world's state and save() writes it. load() then reads back a
		// separate object.
		w.saveState().save();
		SaveState s = SaveState.load();
		assertNotNull(s);
		assertEquals(456, s.resourceA);
		assertEquals(w.party[0].getTileX(), s.tileX);
		assertEquals(w.party[0].getTileY(), s.tileY);
		assertEquals(7, s.flags[20]);
		assertEquals(bag(w.inventory), bag(s.inventory));
		assertEquals(900, ((TradeEntry) s.tradeEntries.elementAt(0)).weapon.getId());
		Unit second = null;
		// The second member is found among the saved objects by index. The check that follows
		// makes sure it is a different instance from the live unit.
		for (Unit u : s.objects) if (u.index == w.party[1].index) second = u;
		assertNotSame(w.party[1], second);
		assertEquals(true, second.isActive());
		assertEquals(treasure, second.getWeapon());
		assertEquals(33, second.getHp());
		assertEquals("q0", s.triggers[0].name);
		assertEquals("q1", s.triggers[1].name);
	}

	// the held stacks in order, "id x count"
	static String bag(Entry[] bag) {
		// Null slots are skipped, so equal stacks in equal order give equal strings. For example,
		// item 900 with count 1 gives "900x1 ".
		StringBuilder t = new StringBuilder();
		for (Entry e : bag) if (e != null) t.append(e.item.getId()).append('x').append(e.count).append(' ');
		return t.toString();
	}
}
