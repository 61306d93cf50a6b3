package unnamed;

/* Strings.java - the game's text table, /text.dat in the
 * AppUtil.readStringArray format (short count, then that many UTF strings).
 */
public final class Strings {

	// null when /text.dat is missing or unreadable
	private static final String[] table = AppUtil.readStringArray("/text.dat");

	// text i of the table; "" when the table or the entry is missing
	public static String get(int i) {
		// Checked on every call: the table is read once, at class set-up, and may be null.
		if (table == null || i < 0 || i >= table.length) return "";
		return table[i];
	}
}
