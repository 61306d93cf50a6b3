package unnamed;

/* Limits.java - caps and bounds of stats and rewards. The values are
 * placeholders: the code names these limits but never gives their values.
 */
public final class Limits {

	// unit level and base stats
	public static final int levelCap = 99;
	public static final int attackCap = 999;
	public static final int defenseCap = 999;
	public static final int agilityCap = 999;
	public static final int magicCap = 999;
	public static final int hpCap = 9999;
	public static final int spCap = 999;
	// experience needed for the next level
	public static final int expToNextCap = 999999;

	// damage of one hit or drain
	public static final int damageMin = 1;
	/**
	 * With damageMin this bounds one hit to 1..9999, so a clamped hit never does 0.
	 */
	public static final int damageMax = 9999;

	// percent chances: party evasion, monster evasion
	public static final int evadeMin = 5;
	/**
	 * Both chance pairs span 5..95, so a value kept inside them is never 0 or 100 percent.
	 */
	public static final int evadeMax = 95;
	public static final int chanceMin = 5;
	public static final int chanceMax = 95;

	// monster stats
	public static final int maxAttack = 9999;
	public static final int maxDefense = 9999;
	public static final int maxMagic = 9999;
	public static final int maxEvasion = 9999;
	/**
	 * Monster hit points go up to about a hundred times the party's hpCap.
	 */
	public static final int maxHp = 999999;

	// battle rewards
	public static final int minExp = 0;
	public static final int maxExp = 99999;
	public static final int maxGold = 99999;
	public static final int maxPoints = 99999;

	// wallet caps
	public static final int resourceAMax = 999999;
	/**
	 * Both wallets share the same six-digit cap.
	 */
	public static final int resourceBMax = 999999;
}
