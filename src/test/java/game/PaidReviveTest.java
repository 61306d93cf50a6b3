package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.ConfigFlags;
import unnamed.GameWorld;
import unnamed.ImageDraw;
import unnamed.Monster;
import unnamed.Unit;

public class PaidReviveTest {

	@After
	public void unpaid() {
		ConfigFlags.testPaid = false;
	}

	@Test
	public void aPaidReviveStandsThePartyUpWithFullHpAndSpAndTheBattleGoesOn() throws Exception {
		// the strong foe on (21,30) wins at once; the revive is offered
		BattleScreen b = BattleHarness.fieldBattle(21, 28, 2, 56);
		Unit hero = GameWorld.instance.party[0];
		Monster foe = ((Monster[]) BattleHarness.field(b, "monsters"))[0];
		Harness.waitFor(() -> Play.in("ShopMenu.buy"), 20000);
		// paid; the foe waits, so the hero acts next
		ConfigFlags.testPaid = true;
		foe.cooldown = -100000;
		// 5 closes the offer, confirms it and closes the thanks
		Harness.waitFor(() -> {
			Harness.key(53);
			return !Play.in("ShopMenu.buy");
		}, 10000);
		BattleHarness.awaitTurn(hero);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(hero.getMaxSp(), hero.sp);
		assertEquals(foe.maxHp - foe.maxHp / 2, foe.hp);
		assertSame(b, ImageDraw.current());
	}
}
