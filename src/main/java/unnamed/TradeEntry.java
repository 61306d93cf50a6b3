package unnamed;

/* TradeEntry.java - a weapon held in the world's trade list. */
public final class TradeEntry {

	public Weapon weapon;

	public TradeEntry(Weapon weapon) {
		// SaveState keeps only this weapon's id and rebuilds the entry from it.
		this.weapon = weapon;
	}

}
