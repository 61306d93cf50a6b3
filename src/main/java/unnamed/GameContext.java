package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/* GameContext.java - state shared by the screens (shared images, camera
 * mode, music) and the definition tables: abilities, party units and
 * monsters, each a resource of "short count" followed by its records.
 */
public final class GameContext {

	// page arrow of the menus
	public static Image arrowImage = null;
	// digit strips: 0-9, two signs and '/' in 13 equal cells
	public static Image digitImages = null;
	public static Image numberImage = null;
	public static Image damageDigits = null;
	// indicator shown above a speaking unit
	public static Actor cursor = new Actor("cursor");
	// camera mode: 1 follows selectedUnit, 2 is moved by scripts
	public static int mode = 0;
	public static Unit selectedUnit = null;
	// map drawn black while set
	public static boolean blank = false;
	// no random battles while set
	public static boolean encountersDisabled = false;
	public static int mapMusic = 0;
	public static int battleMusic = 0;

	// abilities sorted by id, read on first use
	private static short[] abilityIds = null;
	private static Ability[] abilities = null;

	static {
		arrowImage = AppUtil.loadImage("/arrow.png");
		digitImages = AppUtil.loadImage("/digits.png");
		numberImage = AppUtil.loadImage("/numbers.png");
		damageDigits = AppUtil.loadImage("/damage.png");
		// These load on the first use of GameContext, so the images exist before any screen reads
		// them.
		cursor.loadAnimation();
	}

	// only records the track; the game ships no music
	public static void setMusic(int track, int loops, int arg) {
		mapMusic = track;
	}

	// the definition with this id, the same object on every call; null if unknown
	public static Ability findAbility(int id) {
		// loadAbilities sets empty arrays before it reads. A missing or broken file is therefore
		// not read again, and every lookup then finds nothing.
		if (abilities == null) loadAbilities();
		// This relies on abilityIds being sorted in ascending order.
		int i = AppUtil.binarySearch(abilityIds, id);
		if (i < 0) return null;
		return abilities[i];
	}

	public static Enchantment findEnchantment(int id) {
		Ability a = findAbility(id);
		if (a instanceof Enchantment) return (Enchantment) a;
		return null;
	}

	public static Weapon findWeapon(int id) {
		Ability a = findAbility(id);
		if (a instanceof Weapon) return (Weapon) a;
		return null;
	}

	/* read /abilities.dat: per record a type byte, then the record of its
	 * class (1-4 ItemStats, 12 Weapon, any other Enchantment, which keeps
	 * the type read); no table when it is missing or unreadable
	 */
	private static void loadAbilities() {
		abilityIds = new short[0];
		abilities = new Ability[0];
		DataInputStream in = openTable("/abilities.dat");
		if (in == null) return;
		try {
			// A negative count makes the array creation throw. The catch then leaves the empty
			// table in place.
			int count = in.readShort();
			short[] ids = new short[count];
			Ability[] list = new Ability[count];
			for (int n = 0; n < count; n++) {
				byte type = in.readByte();
				Ability a;
				if (type >= 1 && type <= 4) {
					ItemStats item = new ItemStats(type);
					item.readFrom(in);
					a = item;
				} else if (type == 12) {
					a = new Weapon();
					a.readBase(in);
				} else {
					Enchantment e = new Enchantment();
					e.load(in);
					e.type = type;
					a = e;
				}
				// insert in id order for binarySearch
				int i = n;
				// Only strictly greater ids shift, so duplicate ids keep their file order. For
				// example, ids arriving as 5, 2, 7 end as 2, 5, 7.
				for (; i > 0 && ids[i - 1] > a.getId(); i--) {
					ids[i] = ids[i - 1];
					list[i] = list[i - 1];
				}
				ids[i] = a.getId();
				list[i] = a;
			}
			// The tables are set only after a complete read, so a failure midway leaves them
			// empty.
			abilityIds = ids;
			abilities = list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppUtil.closeStream(in);
		}
	}

	// all party characters of /units.dat, in file order
	public static Unit[] createObjects() {
		DataInputStream in = openTable("/units.dat");
		if (in == null) return new Unit[0];
		try {
			Unit[] units = new Unit[in.readShort()];
			for (int i = 0; i < units.length; i++) {
				units[i] = new Unit();
				units[i].load(in);
			}
			return units;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly read file gives no units at all rather than some of them.
			return new Unit[0];
		} finally {
			AppUtil.closeStream(in);
		}
	}

	// the active characters, in order
	public static Unit[] buildParty(Unit[] objects) {
		Unit[] found = new Unit[objects.length];
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].isActive()) found[count++] = objects[i];
		}
		return firstUnits(found, count);
	}

	// the battle team: the selectable members (at most 3), the same objects
	public static Unit[] copyUnits(Unit[] party) {
		// The battle team holds at most 3 members. Later selectable members are left out.
		Unit[] found = new Unit[3];
		int count = 0;
		for (int i = 0; i < party.length && count < 3; i++) {
			if (party[i].isSelectable()) found[count++] = party[i];
		}
		return firstUnits(found, count);
	}

	private static Unit[] firstUnits(Unit[] units, int count) {
		Unit[] first = new Unit[count];
		System.arraycopy(units, 0, first, 0, count);
		return first;
	}

	/* a fresh monster from /monsters.dat for every id >= 0 (ids < 0 are
	 * empty slots); null when none is found
	 */
	public static Monster[] buildBattleGroup(int[] ids) {
		Monster[] found = new Monster[ids.length];
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] < 0) continue;
			// The file is reopened and scanned again for each id. Duplicate ids give separate
			// Monster objects, and an id that is not found is skipped.
			DataInputStream in = openTable("/monsters.dat");
			if (in == null) return null;
			try {
				for (int n = in.readShort(); n > 0; n--) {
					Monster m = new Monster();
					m.load(in);
					if (m.index == ids[i]) {
						found[count++] = m;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				AppUtil.closeStream(in);
			}
		}
		if (count == 0) return null;
		Monster[] group = new Monster[count];
		System.arraycopy(found, 0, group, 0, count);
		return group;
	}

	// full art of a party character; null for -1 (no unit) or a missing image
	public static Image loadUnitImage(int id) {
		if (id < 0) return null;
		return AppUtil.loadImage("/unit" + id + ".png");
	}

	// the script save point
	public static void resetWorld(GameWorld w) {
		w.saveState().save();
	}

	private static DataInputStream openTable(String path) {
		byte[] data = AppUtil.readResource(path);
		if (data == null) return null;
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
