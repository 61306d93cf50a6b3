package game;

import java.lang.reflect.Field;
import java.util.Random;

import unnamed.AppUtil;
import unnamed.BattleScreen;
import unnamed.GameWorld;
import unnamed.ImageDraw;
import unnamed.Unit;

/** Steps of the battle tests: start a battle, wait for the hero's turn, give commands. */
final class BattleHarness {

	/** Every roll of the game's random gives value (below its bound): 0 makes each hit, critical, escape and drop succeed. */
	static void fixRandom(int value) throws Exception {
		// Swaps the private static random by reflection.
		Field f = AppUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, new Random() {
			// Only nextInt() is overridden, so only rolls drawn from it are fixed.
			public int nextInt() {
				return value;
			}
		});
	}

	/** The battle shown once it has loaded (the hero has his gauge icon), else null. */
	static BattleScreen battle() {
		ImageDraw d = ImageDraw.current();
		// The battle counts as loaded only when it is the current screen, the hero's portrait is
		// set and no tip is shown.
		return d instanceof BattleScreen && GameWorld.instance.party[0].smallPortrait != null && GameScreen.tip == null ? (BattleScreen) d : null;
	}

	/** New game, rolls fixed at 0, then one step from tile (x, y) with key (the way dir faces): returns the battle started. */
	static BattleScreen fieldBattle(int x, int y, int dir, int key) throws Exception {
		Harness.newGame();
		fixRandom(0);
		Harness.place(x, y, dir);
		Harness.hold(key, 100);
		// Allows up to 8 s for the battle to load.
		Harness.waitFor(() -> battle() != null, 8000);
		return battle();
	}

	/** The private field name of the battle (monsters, labels). */
	static Object field(BattleScreen b, String name) throws Exception {
		// Reflection reads the battle's private field.
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(b);
	}

	/** Waits until the hero's command menu is up. */
	static void awaitTurn(Unit hero) throws Exception {
		Harness.waitFor(() -> hero.highlighted, 20000);
		// the menu clears the keys as it opens
		Thread.sleep(200);
	}

	/** Picks icon i of the 4x2 command menu: 0 attack, 1 skill, 2 item, 3 info, 4 transform, 5 revert, 6 wait, 7 escape. */
	static void command(int i) throws Exception {
		// Icons 4 to 7 are on the second row. 8 moves down, 6 moves right i % 4 times, and 5 picks
		// the icon; 6 presses 8, 6, 6, 5.
		if (i >= 4) Harness.key(56);
		for (int k = 0; k < i % 4; k++) Harness.key(54);
		Harness.key(53);
	}

	/** Fire until the battle has ended: attacks the first foe on each turn and closes each message. */
	static void fight() throws Exception {
		while (ImageDraw.current() instanceof BattleScreen) Harness.key(53);
		// a last press must not reach the map
		GameScreen.clearKeys();
	}
}
