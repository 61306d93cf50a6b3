/*
 * Drives a field battle with simulated keys: it waits for the hero's turn, chooses command 0,
 * moves the pointer to the second foe and attacks. It then waits for a damage label, checks that
 * only the second foe lost HP, and waits for the foes to hurt the hero, with each wait failing
 * after 5 or 10 seconds.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.Label;
import unnamed.Monster;
import unnamed.Unit;

public class AttackTest {

	@Test
	public void theHeroHitsTheFoeThePointerChoosesAndTheFoesHitBack() throws Exception {
		BattleScreen b = BattleHarness.fieldBattle(20, 26, 1, 52);
		Unit hero = GameWorld.instance.party[0];
		Monster[] foes = (Monster[]) BattleHarness.field(b, "monsters");
		Vector labels = (Vector) BattleHarness.field(b, "labels");
		BattleHarness.awaitTurn(hero);
		BattleHarness.command(0);
		// 8 moves the pointer to the second foe, 5 attacks it
		Harness.key(56);
		Harness.key(53);
		// its damage floats up as a number (a type-5 label)
		Harness.waitFor(() -> {
			// Iterates over a toArray copy of the label list.
			for (Object l : labels.toArray()) if (((Label) l).type == 5) return true;
			return false;
		}, 5000);
		Harness.waitFor(() -> foes[1].hp < foes[1].maxHp, 5000);
		// The first foe is untouched, so the pointer chose the target.
		assertEquals(foes[0].maxHp, foes[0].hp);
		Harness.waitFor(() -> hero.hp < hero.maxHp, 10000);
	}
}
