package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Actor;
import unnamed.AnimSource;
import unnamed.GameContext;
import unnamed.Limits;
import unnamed.Monster;
import unnamed.Unit;

public class BattleRulesTest {

	static Unit hero;
	static Monster weak, strong;

	@BeforeClass
	public static void units() throws Exception {
		Harness.start();
		// The units are built directly, with no battle running.
		hero = GameContext.createObjects()[0];
		Monster[] m = GameContext.buildBattleGroup(new int[] {2, 3});
		weak = m[0];
		strong = m[1];
	}

	@Test
	public void damageStaysWithinTheLimits() throws Exception {
		// A roll of 0 lets every roll succeed.
		BattleHarness.fixRandom(0);
		// no attack at all still deals damageMin; a huge one is cut to damageMax
		assertEquals(Limits.damageMin, new Monster().calcDamage(hero, false));
		strong.statusValues[0] = 1;
		// A huge bonus pushes the raw damage far past damageMax.
		strong.statusBonus = 1000000;
		assertEquals(Limits.damageMax, strong.calcDamage(hero, false));
		int hit = hero.calcDamage(weak, false);
		assertTrue(hit > Limits.damageMin && hit < Limits.damageMax);
	}

	@Test
	public void hitAndCriticalChancesStopAtTheirBounds() throws Exception {
		// the hero against a foe far slower (chance over evadeMax) and one far faster (under evadeMin)
		BattleHarness.fixRandom(Limits.evadeMax - 1);
		// A hit needs a roll below the chance, which is capped at evadeMax; evadeMax - 1 hits and
		// evadeMax misses.
		assertTrue(hero.rollHit(new Monster()));
		BattleHarness.fixRandom(Limits.evadeMax);
		assertFalse(hero.rollHit(new Monster()));
		BattleHarness.fixRandom(Limits.evadeMin - 1);
		// Against the faster foe the chance is raised to evadeMin.
		assertTrue(hero.rollHit(strong));
		BattleHarness.fixRandom(Limits.evadeMin);
		assertFalse(hero.rollHit(strong));
		// the strong foe's chance against the hero is over chanceMax
		BattleHarness.fixRandom(Limits.chanceMax - 1);
		assertTrue(strong.rollHit(hero));
		BattleHarness.fixRandom(Limits.chanceMax);
		assertFalse(strong.rollHit(hero));
		// a foe's critical chance is 5%; the hero's is his luck, 0 without gear that adds it
		BattleHarness.fixRandom(4);
		assertTrue(strong.rollCritical());
		BattleHarness.fixRandom(5);
		assertFalse(strong.rollCritical());
		BattleHarness.fixRandom(0);
		assertFalse(hero.rollCritical());
	}

	@Test
	public void aQueuedStepPlaysEvenWhenItRepeatsTheAnimationJustPlayed() {
		Actor spark = new Actor(AnimSource.find("r514"));
		spark.setAnimation(0, 0);
		while (!spark.isReady()) spark.advance();
		// Queues the animation that just ended; one advance must start it again.
		spark.setAnimationStep(0, 0);
		spark.advance();
		assertFalse(spark.isReady());
	}

	@Test
	public void statusEffectsTickOffTurnByTurn() {
		// poison (1) for 2 turns drains maxHp / 20 + 50 on each turn, then wears off
		hero.hp = hero.maxHp = 1000;
		hero.setStatus(1, 2);
		hero.statusValues[2] = 2;
		for (int turn = 0; turn < 2; turn++) {
			assertEquals(100, hero.drainByStatus());
			// hp goes 900 and then 800.
			assertEquals(900 - 100 * turn, hero.hp);
			hero.decayStatuses();
			hero.tickStatus();
		}
		// After two turns the status is gone and stops draining.
		assertEquals(0, hero.status);
		assertEquals(0, hero.drainByStatus());
		assertEquals(0, hero.statusValues[2]);
	}
}
