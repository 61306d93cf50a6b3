package unnamed;

/* Entry.java - one inventory slot: an item and how many are held. */
public final class Entry {

	public Ability item;
	/**
	 * The count is stored as given and is not checked here.
	 */
	public int count;

	public Entry(Ability item, int count) {
		this.item = item;
		this.count = count;
	}

}
