package unnamed;

/* Weapon.java - a trade item (type 12); its id picks a fixed effect. */
public final class Weapon extends Ability {

	public Weapon() {
		// Every Weapon passes type 12 to Ability.
		super((byte) 12);
	}

}
