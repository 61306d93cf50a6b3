import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the formats the game's readers take
 * (ActionNode, TileMap, Enemy, Unit, Monster, Enchantment, ItemStats, Pak, AnimSource). Run from the
 * project root:
 *
 *     java tools/DataGen.java
 *
 * All text is placeholders ("t0".."t277", "s0", "n1", ...); every image is one flat colour, so a
 * sprite shows as a box. Each part of the game gets its data in a method of its own (see world()).
 */
public class DataGen {

	static final Path OUT = Path.of("src/main/resources");
	// resource path -> bytes, written at the end
	static final Map<String, byte[]> files = new TreeMap<>();
	// records of /abilities.dat, /units.dat, /monsters.dat
	static final List<byte[]> abilities = new ArrayList<>(), units = new ArrayList<>(), monsters = new ArrayList<>();
	/**
	 * Sizes are written as single bytes in build(), so neither side may exceed 255 cells.
	 */
	static final GameMap map1 = new GameMap(1, 32, 32), map2 = new GameMap(2, 20, 20);

	public static void main(String[] args) throws IOException {
		// Order matters: menu() copies the r0s/r0t animation files that base() creates and
		// replaces base()'s /tips.dat, so base() must run before it.
		base();
		world();
		portal();
		battles();
		menu();
		services();
		// These run after every section method, since each table holds only the records added so
		// far; records keep the order of the calls that added them.
		files.put("/abilities.dat", table(abilities));
		files.put("/units.dat", table(units));
		files.put("/monsters.dat", table(monsters));
		files.put("/map/1.m2", map1.build());
		files.put("/map/2.m2", map2.build());
		// files is a TreeMap, so files are written in path order and a rerun gives the same bytes.
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			// Drops the leading slash: resolving an absolute path would replace OUT rather than
			// nest under it.
			Path p = OUT.resolve(f.getKey().substring(1));
			Files.createDirectories(p.getParent());
			Files.write(p, f.getValue());
		}
		System.out.println(files.size() + " files written to " + OUT);
	}

	// ---------------------------------------------------------------- what every game needs

	static void base() {
		// Indices 0..277 exist, so 277 is the highest text a node may name.
		String[] text = new String[278];
		for (int i = 0; i < text.length; i++) text[i] = "t" + i;
		// kind 48 opens the portal when the chosen option (text 158) equals text 277
		text[277] = text[158];
		// the battle menu's icons 3 and 6 (texts 111, 113) reach the info and wait commands (215, 217)
		text[215] = text[111];
		text[217] = text[113];
		files.put("/text.dat", strings(text));
		// Overwritten by menu(), which runs later.
		files.put("/tips.dat", strings("p0"));

		// the hero: unit 0 with the slot-0 armour 1, the battle gear 602 and skill 601
		abilities.add(itemStats(1, 1, "i1", 0, 100, 50, 1)); // upgrades to 100 for 50 points at level 1
		// Equipment 602 and skill 601 are records added in battles().
		units.add(unit(0, "u0", "u0", 10, 5, 5, 5, 100, 20, 10, new int[] {1, 602, -1, -1}, 601));
		monsters.add(monster(1, "e1", 1, 30));

		// images: flat placeholders in the sizes the screens draw them at
		png("/jiao.png", 8, 8, 0xF8A808);
		for (String m : new String[] {"status", "equip", "item", "char", "help", "option", "quest"}) png("/m_" + m + ".png", 20, 20, 0x806040);
		png("/arrow.png", 8, 8, 0xF8A808);
		for (String d : new String[] {"digits", "numbers", "damage"}) png("/" + d + ".png", 65, 7, 0xFFFFFF);
		png("/unit0.png", 90, 110, 0x6080C0);
		png("/map/t.png", 16, 16, 0x4A6B3A);
		png("/ani/blank.png", 32, 32, 0xF0E0A0);
		png("/sns_logo.png", 40, 20, 0x3060A0);
		png("/sns_pb.png", 20, 20, 0x3060A0);

		// A TreeMap, so the pak lists its entries sorted by name.
		Map<String, byte[]> battle = new TreeMap<>();
		for (int i = 0; i < 8; i++) {
			battle.put("a" + i + ".png", png(24, 24, 0xC09040));
			battle.put("z" + i + ".png", png(8, 8, 0x40A0C0));
		}
		battle.put("pointer.png", png(8, 8, 0xF8A808));
		for (String r : new String[] {"r0", "r5", "r6"}) battle.put(r + ".png", png(16, 16, 0x6080C0));
		files.put("/battle.pak", pak(battle));
		Map<String, byte[]> icons = new TreeMap<>();
		for (String n : new String[] {"equ0", "equ1", "equ2", "equ3", "equ4", "atk", "bone", "def", "hit", "agi", "crit", "hpp", "mpp",
				"level", "exp2", "hp", "mp", "elm_0", "elm_1", "elm_2", "elm_3", "elm_4"}) icons.put(n + ".png", png(10, 10, 0xC09040));
		files.put("/i.pak", pak(icons));

		// animation sets, all on the blank sheet; a frame is {cell, ticks, flags (1 = hit)}
		int[][] one = {{0, 3, 0}}, hit = {{0, 3, 0}, {0, 3, 1}, {0, 3, 0}}, walk = {{0, 4, 0}, {0, 4, 0}};
		for (String e : new String[] {"die", "return", "r514", "r128", "r502"}) ani(e, 16, 16, hit);
		for (int tier = 0; tier < 3; tier++) {
			for (String form : new String[] {"s", "t"}) {
				// Makes six sets, r0s0..r0s2 and r0t0..r0t2, of seven animations each.
				ani("r0" + form + tier, 24, 32, new int[][] {{0, 8, 0}}, hit, walk, one, new int[][] {{0, 4, 0}, {0, 4, 0}}, one, walk);
			}
		}
		ani("r1", 32, 32, one, hit, one, one, one);
		// field sets: 0-2 standing (right/left, down, up), 3-5 walking
		for (String f : new String[] {"u0", "npc"}) ani(f, 14, 20, one, one, one, walk, walk, walk);
		ani("cursor", 8, 8, one, one);
		ani("m_face", 12, 12, one, one, one, one);

		// Inclusive rectangles: map 1 walks on x and y 18..30, map 2 on 2..17; every actor placed
		// later sits inside these or on a cell opened for it.
		map1.floor(18, 16, 30, 30);
		map2.floor(2, 2, 17, 17);
	}

	// ---------------------------------------------------------------- the world: talk, choice, flag, rewards, doors

	static void world() {
		// trade good the first character gives
		abilities.add(weapon(900, "w900"));
		// 1: talks, then a choice; its first arm sets flag 1, gives 100 money and item 900
		map1.add(new Actor(1, "n1", "npc", 26, 21), seq(
				say(1, "s0"),
				choice(arm("c0", setFlag(1, 1), stock(-1, 0, 100), give(900, 0)),
						arm("c1"),
						// scripted battles against foe 2 (won) and foe 3 (lost)
						arm("c2", duel(2)),
						arm("c3", duel(3)))));
		// 2: says s2 once flag 1 is set, s1 before
		map1.add(new Actor(2, "n2", "npc", 22, 22), seq(
				ifFlag(1, 0, 0, say(2, "s2")),
				ifFlag(1, 1, 0, say(2, "s1"))));
		// doors: stepping on (31,24) of map 1 leads to map 2 and (1,10) of map 2 back
		map1.floor(31, 24, 31, 24);
		// Arrival is map 2's (2,10), the floor cell beside its door at (1,10), not the door
		// itself.
		map1.add(door(3, "d3", 31, 24), teleport(2, 2, 10));
		map2.floor(1, 10, 1, 10);
		// Likewise lands on (30,24), next to map 1's door at (31,24).
		map2.add(door(1, "d1", 1, 10), teleport(1, 30, 24));
	}

	// ---------------------------------------------------------------- scripted services, paid gate and chest

	static void services() {
		// the upgrade after item 1: 100 -> 101 asks level 9; 850 is the free chest's reward, traded for points
		abilities.add(itemStats(1, 100, "i100", 3, 101, 80, 9));
		abilities.add(itemStats(1, 101, "i101", 6));
		abilities.add(itemStats(2, 850, "i850", 1));
		png("/pic0.png", 60, 40, 0x305080);
		// on row 16, x 18..26, each talked to from below
		map1.add(new Actor(30, "n30", "npc", 18, 16), node(74));
		map1.add(new Actor(31, "n31", "npc", 19, 16), service(850, 100, 101));
		map1.add(new Actor(32, "n32", "npc", 20, 16), picture("s32", "pic0", 0));
		map1.add(new Actor(33, "n33", "npc", 21, 16), picture("s33", "m_face", 1));
		map1.add(new Actor(34, "n34", "npc", 22, 16), chest(850, 2, 0));
		map1.add(new Actor(35, "n35", "npc", 23, 16), chest(-1, 500, 1));
		// the paid gate: flag 30 := 1 when paid, 2 when not
		map1.add(new Actor(36, "n36", "npc", 24, 16), paid("g36", 36, seq(setFlag(30, 1), say(36, "s36p")), seq(setFlag(30, 2), say(36, "s36u"))));
		// Two of item 850, exactly what chest 34 gives, trade for 100 points.
		map1.add(new Actor(37, "n37", "npc", 25, 16), trade(850, 2, -2, 100));
		map1.add(new Actor(38, "n38", "npc", 26, 16), node(70));
	}

	// ---------------------------------------------------------------- the in-game menu, saving and loading

	static void menu() {
		// a heal for one member and a slot-2 piece only the hero (unit 0) can wear
		abilities.add(enchantment(8, 800, "k800", 502, 0, 40, 1, 0, 0));
		abilities.add(itemStats(3, 801, "i801", 2, 0, 10, 0, 5));
		// unit 2 (not 1: a kind-1 actor's speech shows /unit1.png) joins by script (kind 35), so its record's
		// active flag (after id, name, sprite) is cleared; its portrait, and battle sets copied from the hero's
		byte[] second = unit(2, "u2", "u0", 8, 4, 4, 4, 80, 20, 10, new int[] {1, -1, -1, -1}, -1);
		// Offset 10 is the active flag: 2 bytes of id, then 2 + 2 for each two-letter UTF string
		// ("u2", "u0"); a longer name or sprite moves it.
		second[10] = 0;
		units.add(second);
		png("/unit2.png", 90, 110, 0xC06080);
		// Iterates over a copy because the loop adds keys to files; the r2 sets share the r0 sets'
		// byte arrays.
		for (String k : new ArrayList<>(files.keySet())) if (k.startsWith("/ani/r0s") || k.startsWith("/ani/r0t")) files.put(k.replace("r0", "r2"), files.get(k));
		// help text longer than the page, to scroll
		String[] tips = new String[20];
		for (int i = 0; i < tips.length; i++) tips[i] = "p" + i;
		// Replaces the one-line /tips.dat written by base().
		files.put("/tips.dat", strings(tips));
		// on row 16, x 28..30, each talked to from below: 20 gives the items and two memo lines (kind 66),
		// 21 brings unit 2 into the party, 22 leaves the world (kind 46)
		map1.add(new Actor(20, "n20", "npc", 28, 16), seq(say(20, "s20"), memo(say(20, "q0"), say(20, "q1")), stock(800, 0, 3), stock(801, 0, 1)));
		map1.add(new Actor(21, "n21", "npc", 29, 16), seq(say(21, "s21"), join(2)));
		map1.add(new Actor(22, "n22", "npc", 30, 16), seq(say(22, "s22"), node(46)));
	}

	// ---------------------------------------------------------------- battles

	static void battles() {
		// the hero's skill (r514 plays on the target), gear that lets him hit and act quickly,
		// the new game's items 700 (a heal) and 713 (a quick heal, the turn goes on), a drop
		abilities.add(enchantment(9, 601, "k601", 514, 10, 0, 1, 1, 5));
		// the skills the battle's info command lists
		for (int id = 14; id <= 25; id++) abilities.add(enchantment(9, id, "k" + id, 514, 10, 0, 1, 1, 5));
		abilities.add(itemStats(2, 602, "i602", 10, 0, 10, 0, 0, 0, 60, 100));
		abilities.add(enchantment(7, 700, "k700", 502, 0, 30, 1, 0, 0));
		abilities.add(enchantment(7, 701, "k701", 502, 0, 30, 1, 0, 0));
		abilities.add(enchantment(8, 713, "k713", 502, 0, 50, 1, 0, 0));
		// 2: a foe with rewards and drop 701 (always); 3: one that wins at once
		monsters.add(monster(2, "e2", 1, 30, 8, 4, 60, 4, 40, 50, 20, 701, 100));
		monsters.add(monster(3, "e3", 5, 999, 500, 50, 2500, 0, 0, 0, 0, -1, 0));
		for (String r : new String[] {"r2", "r3"}) ani(r, 32, 32, new int[][] {{0, 8, 0}}, new int[][] {{0, 3, 0}, {0, 3, 1}, {0, 3, 0}}, new int[][] {{0, 4, 0}});
		// field encounters (kind 3, variant 2): coming next to one starts its battle; flags
		// bits 0-7 stage, 16-23 music, bit 24 escape allowed, bit 25 defeat allowed
		map1.add(encounter(10, 18, 26, 0x01030000, 2, 2), null);
		// 0x00030000: music 3 with neither escape nor defeat allowed; foe 3 alone.
		map1.add(encounter(11, 21, 30, 0x00030000, 3, -1), null);
	}

	// a scripted battle against one foe, escape and defeat allowed: a win sets flag 10 to 1 and says w10,
	// a loss (or an escape) sets it to 2 and says l10
	static byte[] duel(int foe) {
		// Mode 3 sets bits 0 and 1: escape and defeat both allowed.
		return battle(new int[] {foe, -1, -1, -1}, 3, seq(setFlag(10, 1), say(1, "w10")), seq(setFlag(10, 2), say(1, "l10")));
	}

	static Actor encounter(int index, int x, int y, int flags, int m0, int m1) {
		Actor a = new Actor(index, "n" + index, "npc", x, y);
		a.kind = 3;
		a.variant = 2;
		a.flags = flags;
		a.monsters = new int[] {m0, m1, -1, -1};
		return a;
	}

	// ---------------------------------------------------------------- the score and the community portal

	static void portal() {
		// 50: raises the score by 25 (kind 67), shows it, then offers the portal (kind 48: game name g0, tag "tag")
		map1.add(new Actor(50, "n50", "npc", 29, 27), seq(new byte[] {67, 0, 25}, bytes(d -> {
			d.writeByte(48);
			d.writeShort(0);
			d.writeUTF("g0");
			d.writeUTF("tag");
		})));
	}

	// ---------------------------------------------------------------- records

	static byte[] table(List<byte[]> records) {
		// The count is a short, so a table holds at most 32767 records.
		return bytes(d -> {
			d.writeShort(records.size());
			for (byte[] r : records) d.write(r);
		});
	}

	static byte[] strings(String... s) {
		return bytes(d -> {
			// The count is a short, so at most 32767 strings.
			d.writeShort(s.length);
			for (String t : s) d.writeUTF(t);
		});
	}

	// ItemStats.readFrom after the type byte (1-4 = equipment slot)
	static byte[] itemStats(int type, int id, String name, int attack) {
		// Defaults: no upgrade (next 0), price 10, level 0.
		return itemStats(type, id, name, attack, 0, 10, 0);
	}

	// ... whose upgrade (EquipScreen) leads to item next (0 none) for price points at the given level
	// (more: defense, hit, speed, dodge bonuses)
	static byte[] itemStats(int type, int id, String name, int attack, int next, int price, int level, int... more) {
		return bytes(d -> {
			d.writeByte(type);
			d.writeShort(id);
			d.writeUTF(name);
			d.writeUTF("");
			d.write(new byte[3]); // tier, element, subtype
			d.writeByte(level); // rarity: the upgrade's required level
			d.writeShort(price); // power: the upgrade's price
			d.writeShort(next); // set bonus: the item it upgrades to
			d.writeShort(attack);
			// Missing bonuses are written as 0, and any past the fourth are dropped.
			for (int k = 0; k < 4; k++) d.writeShort(k < more.length ? more[k] : 0); // def, hit, speed, dodge
			d.write(new byte[2]); // crit, effect type
			d.writeShort(0); // effect value
		});
	}

	// type 12: a trade good (Weapon), base fields only
	static byte[] weapon(int id, String name) {
		return bytes(d -> {
			d.writeByte(12);
			d.writeShort(id);
			d.writeUTF(name);
			d.writeUTF("");
		});
	}

	// Unit.load: stances and growths kept plain; expToNext >= 1
	static byte[] unit(int id, String name, String sprite, int atk, int def, int agi, int mobility, int hp, int sp, int expToNext, int[] equip, int skill) {
		return bytes(d -> {
			d.writeShort(id);
			d.writeUTF(name);
			d.writeUTF(sprite);
			d.writeBoolean(true); // active
			d.write(new byte[] {1, 1, 1, 1, 1, 1}); // stances: hits an attack is split into (per tier, then transformed)
			d.writeByte(1); // start level
			// Each stat byte is followed by a growth of 1; writeByte keeps only the low 8 bits, so
			// these stats must fit 0..255.
			for (int v : new int[] {atk, 1, def, 1, agi, 1, mobility, 1}) d.writeByte(v);
			d.writeShort(hp);
			d.writeByte(10);
			d.writeShort(sp);
			d.writeByte(2);
			d.writeShort(expToNext);
			d.writeShort(expToNext);
			// The record carries no count, so every caller passes exactly four slots; another
			// length would shift the skill and everything after it in the table.
			for (int e : equip) d.writeShort(e);
			d.writeShort(skill);
		});
	}

	// Monster.load: sprite "r" + id; no skills; stats: attack, defense, speed, evasion, exp, gold, points, drop id, drop %
	static byte[] monster(int id, String name, int level, int hp, int... stats) {
		// Explicit stats need all nine values, or s[8] throws.
		int[] s = stats.length > 0 ? stats : new int[] {8, 4, 4, 4, 0, 0, 0, -1, 0};
		return bytes(d -> {
			d.writeShort(id);
			d.writeUTF(name);
			// A 32x32 size, the cell size of the r1, r2 and r3 sets these foes use.
			d.writeShort(32);
			d.writeShort(32);
			d.writeShort(id); // sprite number
			d.writeBoolean(false); // boss
			d.writeByte(1); // hit count
			d.writeByte(0); // alignment
			d.writeByte(0); // skill code
			d.writeByte(level);
			d.writeInt(hp);
			for (int k = 0; k < 8; k++) d.writeShort(s[k]);
			// The drop chance goes out as one byte, so values above 255 wrap.
			d.writeByte(s[8]);
			d.writeShort(0); // boss hp threshold
			d.writeShort(-1); // boss skill
			d.writeByte(0);
			d.writeByte(0); // no skills
		});
	}

	// Enchantment.load (a skill, type 9, or a usable item): anim "r" + anim; damage base chance, heal bonus,
	// target count and side (1 = the foes), SP cost; no status effect
	static byte[] enchantment(int type, int id, String name, int anim, int chance, int bonus, int targets, int side, int cost) {
		return bytes(d -> {
			d.writeByte(type);
			d.writeShort(id);
			d.writeUTF(name);
			d.writeUTF("");
			d.writeShort(anim);
			d.write(new byte[] {1, 0}); // rank (hits the damage is shown in), skipped byte
			d.writeShort(100); // power
			d.write(new byte[3]); // speed, range
			d.writeShort(chance);
			d.writeShort(bonus);
			d.write(new byte[] {0, (byte) targets, (byte) side}); // instant, target count, side
			d.writeShort(cost);
			d.write(new byte[8]); // status kind, turns, odds, four stat modifiers, drain
		});
	}

	// ---------------------------------------------------------------- script nodes (ActionNode.read)

	// kind 1: a dialogue box spoken by actor (or unit) speaker, named after it
	static byte[] say(int speaker, String text) {
		return bytes(d -> {
			d.writeByte(1);
			d.writeUTF(text);
			d.writeByte(speaker);
			d.write(new byte[3]); // no label, no portrait; box flags, mode
		});
	}

	// kind 2: a choice among kind-3 arms
	static byte[] choice(byte[]... arms) {
		return bytes(d -> {
			d.writeByte(2);
			d.writeByte(arms.length);
			for (byte[] a : arms) d.write(a);
		});
	}

	// kind 3: one arm of a choice, run when chosen
	static byte[] arm(String label, byte[]... nodes) {
		return bytes(d -> {
			d.writeByte(3);
			d.writeUTF(label);
			d.writeShort(nodes.length);
			for (byte[] n : nodes) d.write(n);
		});
	}

	// kind 4: run the nodes in order
	static byte[] seq(byte[]... nodes) {
		return bytes(d -> {
			d.writeByte(4);
			// This count is an int, unlike the short of kinds 3, 16 and 66 and the byte of kind 2.
			d.writeInt(nodes.length);
			for (byte[] n : nodes) d.write(n);
		});
	}

	// kind 9: move the party to tile (x, y) of map
	static byte[] teleport(int map, int x, int y) {
		return bytes(d -> {
			d.writeByte(9);
			d.writeShort(map);
			d.writeByte(0);
			d.writeShort(x);
			d.writeShort(y);
		});
	}

	// kind 12: flag := value
	static byte[] setFlag(int flag, int value) {
		return bytes(d -> {
			d.writeByte(12);
			d.writeByte(flag);
			d.writeByte(value);
			d.writeByte(1);
		});
	}

	// kind 16: run the nodes when flag compares (0 >, 1 ==, 2 <) with value
	static byte[] ifFlag(int flag, int cmp, int value, byte[]... nodes) {
		return bytes(d -> {
			d.writeByte(16);
			d.writeByte(0);
			d.writeByte(flag);
			d.writeByte(cmp);
			d.writeShort(value);
			d.writeShort(nodes.length);
			for (byte[] n : nodes) d.write(n);
		});
	}

	// kind 31: a battle with four monster ids (-1 none); mode bit 0 lets the party escape, bit 1 allows
	// defeat; then the kind-19 arm runs after a win, the kind-20 arm otherwise
	static byte[] battle(int[] ids, int mode, byte[] won, byte[] lost) {
		return bytes(d -> {
			d.writeByte(31);
			for (int m : ids) d.writeShort(m);
			// Stage 0 and music 3 here, whatever the mode.
			d.write(new byte[] {0, 0, (byte) mode, 3}); // sub type, stage, mode, music
			// Two arms follow, each a kind byte, a node count of 1 and that one node, so won and
			// lost must each be a single node such as seq(...).
			d.writeShort(2);
			for (int k = 19; k <= 20; k++) {
				d.writeByte(k);
				d.writeShort(1);
				d.write(k == 19 ? won : lost);
			}
		});
	}

	// kind 36: stock of id (-1 money, -2 points) changed by n (mode 0) or set to n (mode 1)
	static byte[] stock(int id, int mode, int n) {
		return bytes(d -> {
			d.writeByte(36);
			d.writeShort(id);
			d.writeByte(mode);
			d.writeShort(n);
		});
	}

	// kind 73: give item id (type 12 to the stock, type 9 to unit)
	static byte[] give(int id, int unit) {
		return bytes(d -> {
			d.writeByte(73);
			d.writeShort(id);
			d.writeByte(0);
			d.writeByte(unit);
		});
	}

	// kind 35: unit joins the party
	static byte[] join(int unit) {
		return new byte[] {35, (byte) unit, 0};
	}

	// kind 66: keep the kind-1 lines as the quest log's memo
	static byte[] memo(byte[]... lines) {
		return bytes(d -> {
			d.writeByte(66);
			d.writeShort(lines.length);
			for (byte[] l : lines) d.write(l);
		});
	}

	// a node of no fields: kind 70 the save point, 74 the equipment upgrade
	static byte[] node(int kind) {
		return new byte[] {(byte) kind};
	}

	// kind 38: open the chest talked to, giving n of id (-1 money, -2 points); paid 1 = only with shop item 3
	static byte[] chest(int id, int n, int paid) {
		return bytes(d -> {
			d.writeByte(38);
			d.writeShort(id);
			d.writeShort(n);
			d.writeByte(paid);
		});
	}

	// kind 40: the service choice (catalogue of the ids, options, leave)
	static byte[] service(int... ids) {
		return bytes(d -> {
			d.writeByte(40);
			d.writeShort(ids.length);
			for (int i : ids) d.writeShort(i);
		});
	}

	// kind 49: buy product id (named name) unless bought, then run the kind-19 (paid) or kind-20 arm
	static byte[] paid(String name, int id, byte[] paidArm, byte[] unpaidArm) {
		return bytes(d -> {
			d.writeByte(49);
			d.writeUTF(name);
			d.writeByte(id);
			d.writeShort(2);
			for (byte[] arm : new byte[][] {paidArm, unpaidArm}) {
				d.writeByte(arm == paidArm ? 19 : 20);
				d.writeShort(1);
				d.write(arm);
			}
		});
	}

	// kind 62: image /label.png (anim 0) or animation set label (anim 1) with a caption
	static byte[] picture(String caption, String label, int anim) {
		return bytes(d -> {
			d.writeByte(62);
			d.writeUTF(caption);
			d.writeUTF(label);
			d.writeByte(anim);
		});
	}

	// kind 69: trade n of id for m of id2 (-1 money, -2 points)
	static byte[] trade(int id, int n, int id2, int m) {
		return bytes(d -> {
			d.writeByte(69);
			for (int v : new int[] {id, n, id2, m}) d.writeShort(v);
		});
	}

	// ---------------------------------------------------------------- maps (TileMap.load, Enemy.load)

	/** A map actor; the defaults make a visible character that blocks and can be talked to (kind 1). */
	static final class Actor {
		int index, kind = 1, x, y, dir = 2, moveMode, rangeX, rangeY, variant = 1, flags;
		String name, sprite;
		boolean visible = true, passable, interactive = true, locked;
		int[] monsters = {-1, -1, -1, -1};

		Actor(int index, String name, String sprite, int x, int y) {
			this.index = index;
			this.name = name;
			this.sprite = sprite;
			this.x = x;
			this.y = y;
		}

		void write(DataOutputStream d) throws IOException {
			d.writeShort(index);
			d.writeUTF(name);
			d.writeUTF(sprite);
			d.writeByte(kind);
			d.writeShort(x);
			d.writeShort(y);
			d.writeByte(0); // group
			for (boolean b : new boolean[] {visible, passable, interactive}) d.writeByte(b ? 1 : 0);
			d.writeByte(moveMode);
			d.writeShort(rangeX);
			d.writeShort(rangeY);
			d.writeByte(dir);
			d.writeBoolean(locked);
			d.writeByte(variant);
			// Only variant 2 carries the encounter flags and four monster ids; other variants end
			// after this byte.
			if (variant == 2) {
				d.writeInt(flags);
				for (int m : monsters) d.writeShort(m);
			}
		}
	}

	// a step-on tile (kind 2): passable, no sprite
	static Actor door(int index, String name, int x, int y) {
		Actor a = new Actor(index, name, "", x, y);
		a.kind = 2;
		a.passable = true;
		return a;
	}

	/** A one-layer map on the flat tile /map/t.png: floor cells walkable, the rest empty and blocked. */
	static final class GameMap {
		final int id, cols, rows;
		final boolean[][] floor;
		final List<Actor> actors = new ArrayList<>();
		// script key (actor index, -1/-2 on load) -> body
		final Map<Integer, byte[]> scripts = new TreeMap<>();

		GameMap(int id, int cols, int rows) {
			this.id = id;
			this.cols = cols;
			this.rows = rows;
			this.floor = new boolean[rows][cols];
		}

		void floor(int x0, int y0, int x1, int y1) {
			for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) floor[y][x] = true;
		}

		void add(Actor a, byte[] script) {
			actors.add(a);
			// The script goes under the actor's index; a second actor with the same index replaces
			// the first one's script while both stay listed.
			if (script != null) scripts.put(a.index, script);
		}

		byte[] build() {
			byte[] block = bytes(d -> {
				// The script count is one byte, so a map holds at most 255 scripts.
				d.writeByte(scripts.size());
				for (Map.Entry<Integer, byte[]> s : scripts.entrySet()) {
					// Keys are written as bytes, so only indices 0..255 come out as given (-1 and
					// -2 come out as 255 and 254).
					d.writeByte(s.getKey());
					d.writeInt(s.getValue().length);
				}
				// Bodies follow the headers in the same key order, so each body's place follows
				// from the lengths before it.
				for (byte[] s : scripts.values()) d.write(s);
			});
			return bytes(d -> {
				d.writeUTF("m" + id);
				d.writeByte(1);
				d.writeInt(block.length);
				d.writeInt(0);
				d.write(block);
				d.writeByte(1); // layers
				d.writeByte(cols);
				d.writeByte(rows);
				d.writeByte(1); // tileset "t": 1 frame of 16x16, no transform, palette or animation
				d.writeUTF("t");
				d.writeByte(1);
				d.writeShort(16);
				d.writeShort(16);
				d.writeByte(0);
				d.writeUTF("");
				d.writeByte(0);
				// One tile per cell, row by row: frame 0 on floor, 255 for no tile.
				for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) d.writeByte(floor[y][x] ? 0 : 255);
				// One bit per cell, row-major, low bit first: cell k = y * cols + x lands in byte
				// k / 8, bit k % 8; 32x32 gives 128 bytes, 20x20 gives 50.
				byte[] blocked = new byte[(rows * cols + 7) / 8];
				for (int k = 0; k < rows * cols; k++) if (!floor[k / cols][k % cols]) blocked[k / 8] |= 1 << (k % 8);
				d.write(blocked);
				d.writeShort(actors.size());
				for (Actor a : actors) a.write(d);
			});
		}
	}

	// ---------------------------------------------------------------- containers and images

	interface Body {
		void write(DataOutputStream d) throws IOException;
	}

	static byte[] bytes(Body body) {
		// writeUTF on text over 65535 encoded bytes is the IOException to expect here; it comes
		// out unchecked, so builders need no throws clause.
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			body.write(new DataOutputStream(b));
			return b.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Pak: short n; n x {UTF name; int length; data}
	static byte[] pak(Map<String, byte[]> entries) {
		return bytes(d -> {
			// Entries come out in the map's iteration order, sorted by name for the TreeMaps
			// passed here.
			d.writeShort(entries.size());
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				d.writeUTF(e.getKey());
				d.writeInt(e.getValue().length);
				d.write(e.getValue());
			}
		});
	}

	// /ani/<name>.ani: UTF sheet; short cellW, cellH; ubyte n; n x {ubyte frames; frames x {cell, ticks, flags}}
	static void ani(String name, int cellW, int cellH, int[][]... anims) {
		// Every set uses the one sheet "blank", i.e. /ani/blank.png from base().
		files.put("/ani/" + name + ".ani", bytes(d -> {
			d.writeUTF("blank");
			d.writeShort(cellW);
			d.writeShort(cellH);
			d.writeByte(anims.length);
			for (int[][] frames : anims) {
				d.writeByte(frames.length);
				for (int[] f : frames) for (int v : f) d.writeByte(v);
			}
		}));
	}

	static void png(String path, int w, int h, int rgb) {
		files.put(path, png(w, h, rgb));
	}

	static byte[] png(int w, int h, int rgb) {
		// No alpha channel, so every box is fully opaque.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}
}
