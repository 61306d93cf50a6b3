package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.Entry;
import unnamed.GameWorld;
import unnamed.Unit;

public class WinRewardsTest {

	@Test
	public void aWinPaysExpGoldPointsAndTheDropAndLevelsTheHeroUp() throws Exception {
		BattleScreen b = BattleHarness.fieldBattle(20, 26, 1, 52);
		GameWorld w = GameWorld.instance;
		Unit hero = w.party[0];
		int gold = w.resourceA, points = w.resourceB;
		BattleHarness.fight();
		// State 1 is checked as the end of a won fight.
		assertEquals(1, b.state);
		// two foes of exp 40, gold 50, points 20: halved without the shop's boosts, gold and points
		// scaled down by 20% for each level the hero is above them after exp 40 took him to level 3
		assertEquals(3, hero.level);
		// Exp: 2 × 40 = 80, halved to 40. Reaching level 3 leaves 10 of it.
		assertEquals(10, hero.exp);
		// Gold: 2 × 50 = 100, halved to 50, then less 20% for each of two levels, which gives 30.
		assertEquals(gold + 30, w.resourceA);
		// Points: 2 × 20 = 40, halved to 20, then less 40%, which gives 12.
		assertEquals(points + 12, w.resourceB);
		// each foe drops 701 (chance 100)
		int drops = 0;
		for (Object e : w.getUsableItems()) if (((Entry) e).item.getId() == 701) drops = ((Entry) e).count;
		assertEquals(2, drops);
	}
}
