package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.Monster;
import unnamed.Unit;

public class TurnOrderTest {

	@Test
	public void theGaugeOfTheFasterUnitFillsFirst() throws Exception {
		BattleScreen b = BattleHarness.fieldBattle(20, 26, 1, 52);
		Unit hero = GameWorld.instance.party[0];
		Monster[] foes = (Monster[]) BattleHarness.field(b, "monsters");
		// all gauges start at 0 (rolls fixed); speeds: hero 65, foes 60, the second hasted for a turn
		foes[1].statusValues[2] = 1;
		// With haste, foe 1's gauge overtakes the others and it acts first.
		foes[1].statusBonus = 2500;
		BattleHarness.awaitTurn(hero);
		// the hasted foe has hit the hero; the slower one waits for its turn after him
		assertTrue(hero.hp < hero.maxHp);
		// Foe 0 has not yet reached 2500 and is still ahead of foe 1, whose gauge is lower after
		// its turn.
		assertTrue(foes[0].cooldown < 2500 && foes[0].cooldown > foes[1].cooldown);
	}
}
