/*
 * Talks to each service on map 1's top row and checks what it shows and what it changes. One game
 * is shared by all tests, so points, stocks and the save record carry over between them. Each test
 * therefore sets or reads first what it asserts. held and armour read the inventory and the hero's
 * slot 0. upgrade runs the whole upgrade dialogue and closes its menus.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Entry;
import unnamed.GameContext;
import unnamed.GameWorld;
import unnamed.ItemStats;
import unnamed.SaveState;

/** The scripted services of map 1's top row: upgrade (18), catalogue and options (19), pictures (20, 21),
 * free chest (22), trade (25), save point (26). */
public class ServicesTest {

	/**
	 * The world every test shares.
	 */
	static GameWorld w;

	@BeforeClass
	public static void newGame() throws Exception {
		w = Harness.newGame();
	}

	static int held(int id) {
		// This is the count of the first stack with the id, or 0 when none is held; counts are not
		// summed.
		for (Entry e : w.inventory) if (e != null && e.item.getId() == id) return e.count;
		return 0;
	}

	static int armour() {
		// Slot 0 holds the armour the upgrade tests set and read back.
		return w.party[0].getEquipmentAt((byte) 0).getId();
	}

	// the upgrade of the hero's armour (item id) with the points given, answered yes; what it showed
	static String upgrade(int id, int points) throws Exception {
		// Each call starts from a known item and known points, whatever earlier tests left.
		w.party[0].setEquipment((ItemStats) GameContext.findAbility(id), (byte) 0);
		w.resourceB = points;
		Play.talk(18);
		Play.at("Widget.show", 53);
		// upgrade: the changes; any key: the summary; any key: the question; yes: the answer
		String seen = Play.watch("EquipScreen.handleKey", 53, 53, 53);
		seen += Play.watch("Menu.confirm", 53);
		// The confirmation must end before the closing keys; the short pause comes after it.
		Harness.waitFor(() -> !Play.in("EquipScreen.confirmEquip"), 5000);
		Thread.sleep(150);
		// a refused upgrade leaves the menu open
		if (Play.in("EquipScreen.handleKey")) Harness.key(-7);
		// -7 closes the service menu so that the next talk starts from the map.
		Harness.key(-7);
		Play.idle();
		return seen;
	}

	@Test
	public void theUpgradeShowsTheNextItemsChangesAndWithEnoughPointsUpgradesAndCharges() throws Exception {
		// 100 points cover the price of 50, so 50 remain and item 1 becomes item 100.
		String seen = upgrade(1, 100);
		// attack 0 -> 3; points, price 50, level 1
		assertTrue(seen.contains("t54:0->3"));
		assertTrue(seen.contains("t253100t25450t2551"));
		assertEquals(100, armour());
		assertEquals(50, w.resourceB);
	}

	@Test
	public void theUpgradeIsRefusedForWantOfPointsOrOfLevel() throws Exception {
		// 49 is one below the price of 50, so the upgrade is refused and neither the armour nor
		// the points change.
		assertTrue(upgrade(1, 49).contains("t126"));
		assertEquals(1, armour());
		assertEquals(49, w.resourceB);
		// 100 -> 101 asks level 9
		assertTrue(upgrade(100, 1000).contains("t127"));
		// 1000 points are plenty, so only the level check keeps the armour at 100.
		assertEquals(100, armour());
		assertEquals(1000, w.resourceB);
	}

	@Test
	public void theCatalogueListsTheScriptsItemsWithTheirDescriptions() throws Exception {
		Play.talk(19);
		String seen = Play.watch("Widget.show", 53);
		Harness.key(-7);
		Play.idle();
		// Each catalogue item is drawn as i and its id on a line of its own.
		assertTrue(seen.contains("\ni850\n") && seen.contains("\ni100\n") && seen.contains("\ni101\n"));
		// The text shown must include the description that describe() builds for item 850.
		assertTrue(seen.contains(GameContext.findAbility(850).describe()));
	}

	@Test
	public void theOptionsOfAScriptSaveAndOfferNoLoad() throws Exception {
		Play.talk(19);
		Play.at("Widget.show", 56, 53);
		String seen = Play.watch("Widget.show", 53, 53);
		Harness.key(-7);
		Play.idle();
		// tileX 19 matches the service talked to, just as the save point's 26 does below.
		assertEquals(19, SaveState.load().tileX);
		assertTrue(seen.contains("\nt156\n"));
		// Because no t102 was shown, the options offered no load row.
		assertFalse(seen.contains("\nt102\n"));
	}

	@Test
	public void aPictureShowsItsImageOrAnimationWithItsCaptionAndCloses() throws Exception {
		Play.talk(20);
		String image = Play.watch("PictureScreen.show");
		Harness.key(53);
		Play.idle();
		Play.talk(21);
		String animation = Play.watch("PictureScreen.show");
		Harness.key(53);
		Play.idle();
		assertTrue(image.contains("s32") && image.contains("\n60x40\n"));
		assertTrue(animation.contains("s33") && animation.contains("\nregion\n"));
	}

	@Test
	public void theFreeChestGivesItsRewardOnce() throws Exception {
		// The count is taken before the talk, because earlier tests may change the stock of 850.
		int before = held(850);
		Play.talk(22);
		Play.at("MessageBox.show", 53);
		Play.idle();
		assertEquals(before + 2, held(850));
		// The second talk shows no message, so no key is pressed before idle and the count must
		// stay the same.
		Play.talk(22);
		Play.idle();
		assertEquals(before + 2, held(850));
	}

	@Test
	public void theTradeSwapsWhenThePartyHoldsEnoughAndRefusesOtherwise() throws Exception {
		// After setStock(850, 1, 2) the trade takes all of item 850 and adds 100 points.
		w.setStock(850, 1, 2);
		int points = w.resourceB;
		Play.talk(25);
		Play.idle();
		assertEquals(0, held(850));
		assertEquals(points + 100, w.resourceB);
		// With no 850 held, the trade shows a message and the points stay the same.
		Play.talk(25);
		Play.at("MessageBox.show", 53);
		Play.idle();
		assertEquals(points + 100, w.resourceB);
	}

	@Test
	public void theSavePointSaves() throws Exception {
		Play.talk(26);
		Play.at("Widget.show", 53);
		Play.at("MessageBox.show", 53);
		Play.idle();
		// The save point stores the hero at tile x 26.
		assertEquals(26, SaveState.load().tileX);
	}
}
