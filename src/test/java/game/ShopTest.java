/*
 * Runs each paid feature while billing answers unpaid and checks that nothing is granted. buy
 * chooses a row and confirms it, and the shop stays open, so callers in one session move a row at
 * a time. One world is shared by all tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppUtil;
import unnamed.Enemy;
import unnamed.GameContext;
import unnamed.GameWorld;
import unnamed.ShopMenu;

/** The paid shop, the paid switch, the paid gate and the paid chest, with the billing stand-in answering unpaid. */
public class ShopTest {

	/**
	 * The world all tests share.
	 */
	static GameWorld w;

	@BeforeClass
	public static void newGame() throws Exception {
		w = Harness.newGame();
	}

	/** Chooses the shop's row (0 = top) and confirms the purchase; the shop stays open. */
	static void buy(int row) throws Exception {
		// Each 56 moves one row down from the current selection, not from the top.
		for (int i = 0; i < row; i++) Harness.key(56);
		Harness.key(53);
		Play.at("MessageBox.show", 53);
		Play.at("Menu.confirm", 53);
		// buy returns only after ShopMenu.buy has ended, so the next key reaches the shop again.
		Harness.waitFor(() -> !Play.in("ShopMenu.buy"), 5000);
	}

	@Test
	public void everyProductOfTheShopIsRefusedAndNothingIsGranted() throws Exception {
		int money = w.resourceA, points = w.resourceB, level = w.party[0].getLevel();
		Harness.key(-7);
		// seven products: 11, 2, 7, 4 (levels), 1 (money), 0 (points), 9
		Play.at("Widget.show");
		// The first buy takes row 0, and each later one moves one row down from where the last one
		// left off, so all seven rows are reached.
		for (int row = 0; row < 7; row++) buy(row == 0 ? 0 : 1);
		Harness.key(-7);
		Play.idle();
		assertEquals(money, w.resourceA);
		assertEquals(points, w.resourceB);
		assertEquals(level, w.party[0].getLevel());
		// None of the one-time flags is set.
		assertFalse(ShopMenu.hasItem11 || ShopMenu.hasItem2 || ShopMenu.hasItem7 || ShopMenu.hasItem9);
		// Without payment no fsj_pl record is written.
		assertNull(AppUtil.loadRecord("fsj_pl"));
	}

	@Test
	public void holding0OffersThePaidSwitchOfRandomBattlesWhichIsRefused() throws Exception {
		// Holds key 0 (code 48) for 200 ms to bring up the switch offer.
		Harness.hold(48, 200);
		Play.at("MessageBox.show", 53);
		Play.at("Menu.confirm", 53);
		Play.idle();
		assertFalse(GameContext.encountersDisabled);
	}

	@Test
	public void thePaidGateRunsItsUnpaidArm() throws Exception {
		Play.talk(24);
		Play.at("MessageBox.show", 53);
		Play.at("Menu.confirm", 53);
		// s36u is what the gate's unpaid arm says; that arm sets flag 30 to 2.
		Harness.waitFor(() -> "s36u".equals(Harness.dialogue()), 5000);
		assertEquals(2, w.getFlag(30));
		Harness.key(53);
		Play.idle();
		assertFalse(ShopMenu.isPurchased(36));
	}

	@Test
	public void thePaidChestStaysShut() throws Exception {
		// The money is taken before the talk, since the chest must leave it unchanged.
		int money = w.resourceA;
		Play.talk(23);
		Play.at("MessageBox.show", 53);
		Play.at("Menu.confirm", 53);
		Play.idle();
		assertEquals(money, w.resourceA);
		// The chest is the actor with id 35; it stays stationary when it is not opened.
		Enemy chest = w.map.findActorById(35);
		assertTrue(chest.stationary);
	}
}
