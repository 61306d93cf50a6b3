package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActionNode;
import unnamed.Enemy;
import unnamed.GameWorld;
import unnamed.Limits;
import unnamed.SaveState;
import unnamed.TileMap;

/** The rules the map's scripts rest on: branching, flags, money and stock limits, map loading. */
public class ScriptRulesTest {

	static GameWorld w;

	@BeforeClass
	public static void newWorld() throws Exception {
		Harness.start();
		w = new GameWorld(1, 26, 24);
		// A fresh world from an empty SaveState, not one started from the menu.
		w.resetState(new SaveState());
	}

	// runs a script in ActionNode.read's layout to its end
	static void run(int... script) {
		byte[] b = new byte[script.length];
		// Each int is narrowed to a byte, so -1 is stored as 0xFF. The check on flag 6 rests on
		// this.
		for (int i = 0; i < b.length; i++) b[i] = (byte) script[i];
		ActionNode node = ActionNode.read(new DataInputStream(new ByteArrayInputStream(b)), null);
		// The static world is set before the nodes are updated, since they act on it.
		ActionNode.world = w;
		while (!node.isDone()) node.update(0);
	}

	@Test
	public void anIfRunsItsNodesOnlyWhenItsComparisonHolds() {
		w.setFlag(1, (byte) 1);
		// kind 4 of three kind-16 tests of flag 1 against 1 (>, ==, <), each setting its own flag 2, 3, 4 (kind 12)
		run(4, 0, 0, 0, 3,
				16, 0, 1, 0, 0, 1, 0, 1, 12, 2, 1, 1,
				16, 0, 1, 1, 0, 1, 0, 1, 12, 3, 1, 1,
				16, 0, 1, 2, 0, 1, 0, 1, 12, 4, 1, 1);
		assertEquals(0, w.getFlag(2));
		assertEquals(1, w.getFlag(3));
		assertEquals(0, w.getFlag(4));
	}

	@Test
	public void flagsReadUnsignedAndAddingStopsAt127() {
		// kind 4 of: flag 5 := 100, flag 5 += 100, flag 6 := -1
		run(4, 0, 0, 0, 3, 12, 5, 100, 1, 12, 5, 100, 2, 12, 6, -1, 1);
		assertEquals(127, w.getFlag(5));
		// 100 + 100 would be 200 but stops at 127, and the byte -1 reads back unsigned as 255.
		assertEquals(255, w.getFlag(6));
		// An index past the flags reads 0 instead of throwing.
		assertEquals(0, w.getFlag(256));
	}

	@Test
	public void moneyAndStocksStayWithinTheirLimits() {
		w.setStock(-1, 0, -50);
		assertEquals(0, w.resourceA);
		assertEquals(-10, w.adjustStock(-1, -1));
		w.setStock(-1, 0, Limits.resourceAMax + 1);
		assertEquals(Limits.resourceAMax, w.resourceA);
		// An item id that is not defined answers -1.
		assertEquals(-1, w.addItem(12345, 1));
	}

	@Test
	public void aStatScriptAddsToTheLevel() {
		int level = w.findUnit(0).getLevel();
		// kind 15 twice: unit 0, stat 0 (level), value 1, mode 0 (add)
		run(4, 0, 0, 0, 2, 15, 0, 0, 0, 0, 1, 0, 15, 0, 0, 0, 0, 1, 0);
		assertEquals(level + 2, w.findUnit(0).getLevel());
	}

	@Test
	public void aMapsSavedActorsComeBackByTheirIndex() {
		TileMap map = new TileMap(1);
		map.load();
		Enemy gone = map.actors[0], kept = map.actors[1];
		// an index above 127 on this map, and a saved actor that is no longer on it
		kept.index = 200;
		// 5 << 4 = 80 pixels.
		kept.pixelX = 5 << 4;
		byte[] saved = map.serializeActors();
		// After serializing, gone no longer carries its saved index, so restoring must skip that
		// entry rather than fail.
		gone.index = 300;
		// Cleared so that the check proves restoreActors wrote the saved 80 back.
		kept.pixelX = 0;
		map.restoreActors(saved);
		assertEquals(5 << 4, kept.pixelX);
	}

	@Test
	public void aMissingMapLoadsNothing() {
		TileMap map = new TileMap(99);
		map.load();
		assertNull(map.mapName);
		assertNull(map.actors);
		assertNull(map.loadScript(1, w));
	}
}
