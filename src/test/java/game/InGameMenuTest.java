package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppUtil;
import unnamed.Entry;
import unnamed.GameContext;
import unnamed.GameWorld;
import unnamed.ItemStats;
import unnamed.Unit;

/** The tabs of the in-game menu, each opened from the map with the left soft key (the panels start at y 26). */
public class InGameMenuTest {

	static GameWorld w;

	@BeforeClass
	public static void start() throws Exception {
		w = MenuHarness.newGameWithItemsAndTwoMembers();
	}

	@After
	public void closeMenu() throws Exception {
		MenuHarness.close();
	}

	@Test
	public void statusShowsEachMembersPortraitSwitchedWith4And6() throws Exception {
		MenuHarness.open(0);
		// portraits /unit0.png and /unit2.png
		Harness.waitFor(() -> MenuHarness.pixel(40, 80) == 0x6080C0, 3000);
		Harness.key(54);
		Harness.waitFor(() -> MenuHarness.pixel(40, 80) == 0xC06080, 3000);
		Harness.key(52);
		Harness.waitFor(() -> MenuHarness.pixel(40, 80) == 0x6080C0, 3000);
	}

	@Test
	public void itemsUseAHealOnTheChosenMemberAndTheCountDrops() throws Exception {
		Unit second = w.party[1];
		second.setHp(20);
		Entry heal = MenuHarness.entry(w, 800);
		MenuHarness.open(1);
		for (int i = 0, r = rowOf(heal); i < r; i++) Harness.key(56);
		MenuHarness.popup(53, "unnamed.ItemListPanel.choose");
		// use, then the second member
		MenuHarness.popup(53, "unnamed.ItemListPanel.use");
		Harness.key(56);
		Harness.key(53);
		Harness.waitFor(() -> heal.count == 2, 3000);
		assertEquals(60, second.getHp());
	}

	@Test
	public void characterGivesTheTreasureToOneMemberAtATimeOrNone() throws Exception {
		w.addItem(900, 1);
		MenuHarness.open(2);
		MenuHarness.popup(53, "unnamed.CharPanel.chooseTreasure");
		Harness.key(53);
		Harness.waitFor(() -> w.party[0].getWeapon() != null && w.party[0].getWeapon().getId() == 900, 3000);
		// the second member takes it over, then carries none (the last row)
		Harness.key(54);
		MenuHarness.popup(53, "unnamed.CharPanel.chooseTreasure");
		Harness.key(53);
		Harness.waitFor(() -> w.party[1].getWeapon() != null, 3000);
		assertNull(w.party[0].getWeapon());
		MenuHarness.popup(53, "unnamed.CharPanel.chooseTreasure");
		Harness.key(56);
		Harness.key(53);
		Harness.waitFor(() -> w.party[1].getWeapon() == null, 3000);
	}

	@Test
	public void equipPutsTheSlot2PieceOnTheHeroAndTakesItOff() throws Exception {
		Unit hero = w.party[0];
		int defense = hero.getDefense();
		MenuHarness.open(3);
		Harness.key(56);
		Harness.key(56);
		// equip, then the piece offered for the row
		MenuHarness.popup(53, "unnamed.EquipPanel.handleKey");
		Harness.key(53);
		Harness.key(53);
		Harness.waitFor(() -> hero.getEquipmentAt((byte) 2) != null, 3000);
		assertEquals(801, hero.getEquipmentAt((byte) 2).getId());
		assertNull(MenuHarness.entry(w, 801));
		assertEquals(defense + 5, hero.getDefense());
		// unequip: back in the bag
		MenuHarness.popup(53, "unnamed.EquipPanel.handleKey");
		Harness.key(56);
		Harness.key(53);
		Harness.waitFor(() -> hero.getEquipmentAt((byte) 2) == null, 3000);
		assertEquals(1, MenuHarness.entry(w, 801).count);
		assertEquals(defense, hero.getDefense());
	}

	@Test
	public void equipOverAFullBagKeepsThePieceWornAndTheOneChosen() throws Exception {
		Unit hero = w.party[0];
		ItemStats worn = hero.getEquipmentAt((byte) 0);
		Entry[] bag = w.inventory.clone();
		w.addItem(100, 1);
		for (int i = 0; i < w.inventory.length; i++) if (w.inventory[i] == null) w.inventory[i] = new Entry(GameContext.findAbility(800), 1);
		// equip piece 100 on row 0: the worn piece has no room in the bag, which a message says
		MenuHarness.open(3);
		MenuHarness.popup(53, "unnamed.EquipPanel.handleKey");
		Harness.key(53);
		Harness.key(53);
		Play.at("MessageBox.show", 53);
		assertEquals(worn, hero.getEquipmentAt((byte) 0));
		assertEquals(1, MenuHarness.entry(w, 100).count);
		System.arraycopy(bag, 0, w.inventory, 0, bag.length);
	}

	@Test
	public void helpScrollsTheTipsWith8And2() throws Exception {
		MenuHarness.open(4);
		int[] top = MenuHarness.screen(4, 30, 120, AppUtil.fontHeight);
		Harness.key(56);
		Harness.waitFor(() -> !Arrays.equals(top, MenuHarness.screen(4, 30, 120, AppUtil.fontHeight)), 3000);
		Harness.key(50);
		Harness.waitFor(() -> Arrays.equals(top, MenuHarness.screen(4, 30, 120, AppUtil.fontHeight)), 3000);
	}

	@Test
	public void questLogListsTheMemoLinesOfKind66() throws Exception {
		assertEquals("q0", w.triggers[0].name);
		assertEquals("q1", w.triggers[1].name);
		MenuHarness.open(6);
		// the selected row (highlighted) moves to the second line and the box below shows its text
		int first = selectedRow();
		int[] box = MenuHarness.screen(4, 120, 120, AppUtil.fontHeight + 6);
		Harness.key(56);
		Harness.waitFor(() -> selectedRow() == first + AppUtil.fontHeight, 3000);
		Harness.waitFor(() -> !Arrays.equals(box, MenuHarness.screen(4, 120, 120, AppUtil.fontHeight + 6)), 3000);
	}

	// the item list shows the bag's entries in order
	static int rowOf(Entry entry) {
		int row = 0;
		for (Entry e : w.inventory) {
			if (e == entry) return row;
			if (e != null) row++;
		}
		return -1;
	}

	// the top of the highlighted list row in column 20, -1 when none
	static int selectedRow() throws Exception {
		int[] column = MenuHarness.screen(20, 26, 1, 100);
		for (int y = 0; y < column.length; y++) if (column[y] == 0x804000) return 26 + y;
		return -1;
	}
}
