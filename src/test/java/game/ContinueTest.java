package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

import unnamed.GameWorld;
import unnamed.ImageDraw;
import unnamed.MenuScreen;
import unnamed.Selector;

public class ContinueTest {

	@Test
	public void kind46EndsTheProgramAndAfterARestartContinueRestoresTheSave() throws Exception {
		Harness.start();
		// a fresh record store: new game and exit only
		assertEquals(2, titleRows());
		GameWorld w = Harness.newGame();
		w.resourceA = 321;
		Harness.place(30, 17, 3);
		// The save is made before kind 46 ends the program.
		w.saveState().save();
		// character 22 says s22, then leaves the world (kind 46): the program ends
		assertEquals("s22", Harness.talk());
		// The program has ended once the current MIDlet is no longer this one.
		Harness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MainMIDlet.instance, 5000);

		// start it again as the emulator's launcher does; the game's classes stay loaded, so the
		// statics a fresh start would find empty are cleared first
		MainMIDlet.instance = null;
		GameWorld.instance = null;
		((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Harness.waitFor(() -> ImageDraw.current() instanceof MenuScreen, 10000);
		assertEquals(3, titleRows());
		// 8 then 5 picks the second row, continue.
		Harness.key(56);
		Harness.key(53);
		Harness.waitFor(() -> Harness.loaded(1), 15000);
		assertEquals(321, GameWorld.instance.resourceA);
		// The saved tile comes back with the record.
		assertEquals(30, GameWorld.instance.party[0].getTileX());
		assertEquals(17, GameWorld.instance.party[0].getTileY());
	}

	static int titleRows() throws Exception {
		Field list = MenuScreen.class.getDeclaredField("list");
		Field texts = Selector.class.getDeclaredField("texts");
		list.setAccessible(true);
		texts.setAccessible(true);
		// laid out once all rows are added
		Harness.waitFor(() -> ((Selector) list.get(ImageDraw.current())).width > 0, 3000);
		return ((Vector<?>) texts.get(list.get(ImageDraw.current()))).size();
	}
}
