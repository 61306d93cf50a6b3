package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.Monster;
import unnamed.Unit;

public class SkillTest {

	@Test
	public void aSkillFromTheListSpendsItsSpAndHitsTheFoe() throws Exception {
		BattleScreen b = BattleHarness.fieldBattle(20, 26, 1, 52);
		Unit hero = GameWorld.instance.party[0];
		// The battle's own monsters array, so the wait below sees the hp change live.
		Monster[] foes = (Monster[]) BattleHarness.field(b, "monsters");
		int sp = hero.sp;
		BattleHarness.awaitTurn(hero);
		// Command 1 opens the skill list.
		BattleHarness.command(1);
		// the skill list: 5 takes the first skill (601, 5 SP), then 5 aims it at the first foe
		Harness.key(53);
		Harness.key(53);
		// Wait on the foe's damage, then check the SP spent.
		Harness.waitFor(() -> foes[0].hp < foes[0].maxHp, 5000);
		assertEquals(sp - 5, hero.sp);
	}
}
