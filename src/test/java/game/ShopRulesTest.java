package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppUtil;
import unnamed.ConfigFlags;
import unnamed.GameWorld;
import unnamed.ShopMenu;

/** What the shop keeps: a bought flag, only when paid (the test switch), in the record "fsj_pl". */
public class ShopRulesTest {

	static GameWorld w;

	@BeforeClass
	public static void newGame() throws Exception {
		w = Harness.newGame();
	}

	@After
	public void unpaid() {
		// testPaid is static, so it is reset after each test to keep a paid run from reaching
		// later tests.
		ConfigFlags.testPaid = false;
	}

	// buys the shop's second product (2, one-time) and reloads the record as a restart does
	static void buyAndRestart() throws Exception {
		Harness.key(-7);
		Play.at("Widget.show");
		ShopTest.buy(1);
		Harness.key(-7);
		Play.idle();
		// The flag is cleared before reloading, so only the stored record can set it again.
		ShopMenu.hasItem2 = false;
		ShopMenu.loadState();
	}

	@Test
	public void aPurchaseFlagSurvivesARestartOnlyWhenPaid() throws Exception {
		buyAndRestart();
		// An unpaid purchase leaves nothing for the reload to find.
		assertFalse(ShopMenu.hasItem2);
		ConfigFlags.testPaid = true;
		buyAndRestart();
		assertTrue(ShopMenu.hasItem2);
	}

	@Test
	public void theShopRecordIsWrittenAndReadBack() throws Exception {
		ConfigFlags.testPaid = true;
		Play.talk(24);
		Play.at("MessageBox.show", 53);
		Play.at("Menu.confirm", 53);
		// after the purchase's message (2 s), the gate's paid arm
		Harness.waitFor(() -> "s36p".equals(Harness.dialogue()), 5000);
		Harness.key(53);
		Play.idle();
		// seven flags (9, 2, 7, 5, 3, 8, 11), the count, the ids bought in scripts
		byte[] record = AppUtil.loadRecord("fsj_pl");
		// After the seven flag bytes come the count 1 and then the id 36.
		assertArrayEquals(new byte[] {1, 36}, Arrays.copyOfRange(record, 7, 9));
		Field bought = ShopMenu.class.getDeclaredField("purchased");
		bought.setAccessible(true);
		// The private list is emptied by reflection, so isPurchased(36) can only come from the
		// record.
		bought.set(null, new Vector<>());
		ShopMenu.loadState();
		assertTrue(ShopMenu.isPurchased(36));
		// The paid arm sets flag 30 to 1; the unpaid arm in ShopTest sets it to 2.
		assertEquals(1, w.getFlag(30));
	}
}
