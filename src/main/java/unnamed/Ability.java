package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/* Ability.java - base of every item record: a type byte, an id and two
 * names. Types 1-4 are equipment, 9 a skill, 12 a weapon (trade item).
 */
public class Ability {

	public byte type;
	public short id;
	public String name = "", setName = "";

	public Ability(byte type) {
		this.type = type;
	}

	public final short getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}

	// base fields shared by every record: id, name and the upgrade name
	public final void readBase(DataInputStream dis) throws IOException {
		// The read order must match the record layout: a short id, then two UTF strings.
		this.id = dis.readShort();
		this.name = dis.readUTF();
		this.setName = dis.readUTF();
	}

	public String describe() {
		return "";
	}

	public final boolean isEquipment() {
		return this.type >= 1 && this.type <= 4;
	}

	public final boolean isUsable() {
		// Usable means anything that is not equipment (1-4), a skill (9) or a weapon (12).
		return !this.isEquipment() && this.type != 9 && this.type != 12;
	}

	// name of a status or result code
	public static String nameOf(int code) {
		return String.valueOf(code);
	}

	public static String elementName(byte element) {
		return String.valueOf(element);
	}

	// drop one trailing ',' left by the last section of a description
	public static void trimTrailingSeparator(StringBuffer buff) {
		final int n = buff.length();
		// Only one trailing comma is removed. An empty buffer is left as it is.
		if (n > 0 && buff.charAt(n - 1) == ',') buff.setLength(n - 1);
	}

}
