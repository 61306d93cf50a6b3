package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Unit of type 3 loaded from a stream; flying also marks it as a boss.
 */
public final class Monster extends Unit {

    private boolean    flying;
    private short  armor = 0;
    private int attack2 = 0;
    private int evasion2 = 0;
    private int  health = 0;
    public  int    posX = 0, posY = 0;
    public  int    moveRange = 0;
    public  int    sightRange = -1;
    public  int    morale = 0;
    private byte   race = 1;
    private byte   alignment = 1;
    private int    rareness = 0;
    public  Enchantment   spell = null;
    public  byte   spellChance = 0;
    public  Vector  skills = new Vector();
    public  Vector  skillUses = new Vector();


    public Monster() {
        this.type = 3;
    }
    public final void load(DataInputStream f) throws IOException {
        this.index = f.readShort();
        this.name = f.readUTF();
        this.offsetX = f.readShort();
        this.offsetY = f.readShort();
        // Sprite name is "r" followed by the short read here, e.g. 12 gives "r12".
        this.setName(new StringBuffer()
                       .append("r")
                       .append(f.readShort()).toString());
        this.flying = f.readBoolean();
        this.race = f.readByte();
        this.alignment = f.readByte();
        this.skillCode = f.readByte();
        this.level = f.readByte();
        this.hp = f.readInt();
        this.armor = f.readShort();
        this.attack2 = (int) f.readShort();
        this.evasion2 = (int) f.readShort();
        this.health = (int) f.readShort();
        this.posX = f.readShort();
        this.posY = f.readShort();
        this.moveRange = f.readShort();
        this.sightRange = f.readShort();
        this.morale = f.readByte();
        this.rareness = f.readShort();
        this.spell = GameContext.findEnchantment(f.readShort());
        this.spellChance = f.readByte();
        byte amount = f.readByte();
        // Count is a signed byte, so at most 127 entries; zero or negative reads none. Entries
        // with an unknown id or tier 0 are read but not kept.
        if (amount > 0) {
            for (int idx = 0; idx < amount; idx++) {
                short id = f.readShort();
                byte tier = f.readByte();
                addItem(GameContext.findEnchantment(id), tier);
            }
        }
        // Caps are applied after reading; hp is also reset to the capped maximum, so a loaded
        // monster always starts at full health.
        this.armor = (short) Math.min(this.armor, Limits.maxArmor);
        this.attack2 = (short) Math.min(this.attack2, Limits.maxAttack2);
        this.evasion2 = (short) Math.min(this.evasion2, Limits.maxEvasion2);
        this.health = (short) Math.min(this.health, Limits.maxHealth);
        this.maxHp = Math.min(this.hp, Limits.maxHp);
        this.hp = this.maxHp;
    }
    /**
     * skills and skillUses are parallel lists; both grow together or not at all, keeping indexes
     * matched.
     */
    public final void addItem(Enchantment e1, int level) {
        if (e1 != null && level > 0) {
            this.skills.addElement(e1);
            this.skillUses.addElement(new Integer(level));
        }
    }
    public final boolean rollHit(Unit u1) {
        if (u1 == null) {
            return false;
        }
        Monster instance = this;
        // Flying units start at 120 instead of 100; half own evasion2 is added and the other
        // unit's magic subtracted before clamping.
        int chance = this.flying ? 120: 100;
        int evadeSelf = instance.evasion2;
        int evadeOthers = u1.getMagic();
        chance = chance + evadeSelf / 2 - evadeOthers;
        chance = Math.min(chance, Limits.chanceMax);
        chance = Math.max(chance, Limits.chanceMin);
        return AppUtil.randomBelow(100) < chance;
    }

    public final boolean isBoss() {
        return this.flying;
    }

    public final boolean hasBossSkill() {
        Monster instance = this;
        // True only when hp has fallen to rareness or below and a spell with a positive
        // spellChance is set.
        if (instance.hp <= instance.rareness && instance.spell != null) {
            if (instance.spellChance > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    public final int getMagic() {
        return this.evasion2;
    }
    public final int getDefense() {
        return this.attack2;
    }
    public final int getAttack() {
        return this.armor;
    }
    public final int getMobility() {
        Monster instance = this;
        return instance.armor / 2 + instance.health;
    }
    public final int getEvasion() {
        return this.health;
    }
    public final byte getHitCount() {
        return this.race;
    }
    public final boolean rollCritical() {
        if (AppUtil.randomBelow(100) < 5) {
            return true;
        }
        return false;
    }
    public final boolean isHostile() {
        Monster instance = this;
        if (instance.alignment == 2) {
            return true;
        }
        return false;
    }
}
