package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.Entry;
import unnamed.GameWorld;
import unnamed.Monster;
import unnamed.Unit;

public class ItemTest {

	@Test
	public void anItemFromTheListHealsTheHeroAndIsUsedUp() throws Exception {
		BattleScreen b = BattleHarness.fieldBattle(20, 26, 1, 52);
		Unit hero = GameWorld.instance.party[0];
		// the foes wait, the hero is hurt
		for (Monster m : (Monster[]) BattleHarness.field(b, "monsters")) m.cooldown = -100000;
		hero.hp = 50;
		Entry potions = (Entry) GameWorld.instance.getUsableItems().elementAt(1);
		assertEquals(700, potions.item.getId());
		BattleHarness.awaitTurn(hero);
		BattleHarness.command(2);
		// the item list shows 713, then 700 (a heal of 30); 5 uses it on the hero
		Harness.key(56);
		Harness.key(53);
		Harness.key(53);
		Harness.waitFor(() -> hero.hp == 80, 5000);
		assertEquals(29, potions.count);
	}
}
