/*
 * A single field battle serves every test here, so each one leans on the battle still running when
 * it starts. The class sets it up once, and before each test it waits for the hero's turn. Each
 * test picks a command icon and checks stats, hp or the text drawn. backInMenu then waits until
 * the command menu is taking keys again.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.Monster;
import unnamed.Unit;

/** The battle menu's icons that keep or pass the hero's turn: info (3), transform (4), revert (5), wait (6). */
public class BattleMenuTest {

	static BattleScreen b;
	static Unit hero;
	static Monster[] foes;

	@BeforeClass
	public static void battle() throws Exception {
		// Rolls fixed at 0, the hero is placed on (20,26) facing left, and key 52 steps him next
		// to the encounter.
		b = BattleHarness.fieldBattle(20, 26, 1, 52);
		hero = GameWorld.instance.party[0];
		// The live monster array, read by reflection, so later hp checks see the battle's own
		// values.
		foes = (Monster[]) BattleHarness.field(b, "monsters");
	}

	// the hero's command menu, back on its first icon
	@Before
	public void menu() throws Exception {
		BattleHarness.awaitTurn(hero);
		Harness.key(-7);
	}

	@Test
	public void theInfoIconListsTheSkillsAndClosesBackToTheMenu() throws Exception {
		BattleHarness.command(3);
		// With no keys given, watch records the text drawn for 300 ms once the info list is up.
		assertTrue(Play.watch("Widget.show").contains("\nk14\n"));
		Harness.key(-7);
		backInMenu(() -> hero.highlighted);
	}

	@Test
	public void theWaitIconEndsTheTurnAndTheFoesAct() throws Exception {
		int hp = hero.hp, sp = hero.sp;
		BattleHarness.command(6);
		// The hero's hp falls only when a foe attacks, and a roll of 0 makes each attack hit.
		Harness.waitFor(() -> hero.hp < hp, 10000);
		assertEquals(sp, hero.sp);
		// The hero passed his turn, so every foe is still at full hp.
		for (Monster m : foes) assertEquals(m.maxHp, m.hp);
	}

	@Test
	public void transformRaisesTheStatsByHalfAndRevertBringsThemBack() throws Exception {
		int attack = hero.getAttack(), defense = hero.getDefense();
		BattleHarness.command(4);
		backInMenu(() -> hero.isTransformed());
		// Integer maths: an attack of 15 gives 45 / 2 = 22.
		assertEquals(attack * 3 / 2, hero.getAttack());
		assertEquals(defense * 3 / 2, hero.getDefense());
		// Brings the cursor back to icon 0, since command counts its presses from there.
		Harness.key(-7);
		BattleHarness.command(5);
		backInMenu(() -> !hero.isTransformed());
		assertEquals(attack, hero.getAttack());
		assertEquals(defense, hero.getDefense());
	}

	@Test
	public void aStatusWhoseIconIsMissingShowsItsNumber() throws Exception {
		Image[] icons = (Image[]) BattleHarness.field(b, "statusIcons");
		Image icon = icons[hero.status];
		icons[hero.status] = null;
		// the HUD is drawn anew as the info list closes
		BattleHarness.command(3);
		// The icon is put back before the assert, so a failure can't leave it null for the tests
		// that follow.
		String shown = Play.watch("Widget.show", -7);
		icons[hero.status] = icon;
		assertTrue(shown.contains("\n" + hero.status + "\n"));
		backInMenu(() -> hero.highlighted);
	}

	// the command has been carried out and the hero's menu takes keys again
	static void backInMenu(Harness.Condition done) throws Exception {
		// Waits until the menu loop sleeps inside runCommandMenu, so that keys pressed later are
		// not lost.
		Harness.waitFor(() -> done.holds() && MenuHarness.running("unnamed.BattleScreen.runCommandMenu", "unnamed.AppUtil.sleep"), 8000);
	}
}
