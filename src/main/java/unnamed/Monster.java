package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Unit of type 3 loaded from a stream; the boss flag marks it as a boss.
 */
public final class Monster extends Unit {

    private boolean    boss;
    private short  attack = 0;
    private int defense = 0;
    private int magic = 0;
    private int  evasion = 0;
    public  int    expReward = 0, goldReward = 0;
    public  int    pointReward = 0;
    public  int    dropId = -1;
    public  int    dropChance = 0;
    private byte   hitCount = 1;
    private byte   alignment = 1;
    private int    spellHpThreshold = 0;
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
        this.boss = f.readBoolean();
        this.hitCount = f.readByte();
        this.alignment = f.readByte();
        this.skillCode = f.readByte();
        this.level = f.readByte();
        this.hp = f.readInt();
        this.attack = f.readShort();
        this.defense = f.readShort();
        this.magic = f.readShort();
        this.evasion = f.readShort();
        this.expReward = f.readShort();
        this.goldReward = f.readShort();
        this.pointReward = f.readShort();
        this.dropId = f.readShort();
        this.dropChance = f.readByte();
        this.spellHpThreshold = f.readShort();
        this.spell = GameContext.findEnchantment(f.readShort());
        this.spellChance = f.readByte();
        byte amount = f.readByte();
        // Count is a signed byte, so at most 127 entries; zero or negative reads none. Entries
        // with an unknown id or uses 0 are read but not kept.
        if (amount > 0) {
            for (int idx = 0; idx < amount; idx++) {
                short id = f.readShort();
                byte uses = f.readByte();
                addItem(GameContext.findEnchantment(id), uses);
            }
        }
        // Caps are applied after reading; hp is also reset to the capped maximum, so a loaded
        // monster always starts at full health.
        this.attack = (short) Math.min(this.attack, Limits.maxAttack);
        this.defense = (short) Math.min(this.defense, Limits.maxDefense);
        this.magic = (short) Math.min(this.magic, Limits.maxMagic);
        this.evasion = (short) Math.min(this.evasion, Limits.maxEvasion);
        this.maxHp = Math.min(this.hp, Limits.maxHp);
        this.hp = this.maxHp;
    }
    /**
     * skills and skillUses are parallel lists; both grow together or not at all, keeping indexes
     * matched.
     */
    public final void addItem(Enchantment enchantment, int uses) {
        if (enchantment != null && uses > 0) {
            this.skills.addElement(enchantment);
            this.skillUses.addElement(new Integer(uses));
        }
    }
    public final boolean rollHit(Unit attacker) {
        if (attacker == null) {
            return false;
        }
        // Bosses start at 120 instead of 100; half own magic is added and the other
        // unit's magic subtracted before clamping.
        int chance = this.boss ? 120: 100;
        int ownMagic = this.magic;
        int attackerMagic = attacker.getMagic();
        chance = chance + ownMagic / 2 - attackerMagic;
        chance = Math.min(chance, Limits.chanceMax);
        chance = Math.max(chance, Limits.chanceMin);
        return AppUtil.randomBelow(100) < chance;
    }

    public final boolean isBoss() {
        return this.boss;
    }

    public final boolean hasBossSkill() {
        // True only when hp has fallen to spellHpThreshold or below and a spell with a positive
        // spellChance is set.
        if (this.hp <= this.spellHpThreshold && this.spell != null) {
            if (this.spellChance > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    public final int getMagic() {
        return this.magic;
    }
    public final int getDefense() {
        return this.defense;
    }
    public final int getAttack() {
        return this.attack;
    }
    public final int getMobility() {
        return this.attack / 2 + this.evasion;
    }
    public final int getEvasion() {
        return this.evasion;
    }
    public final byte getHitCount() {
        return this.hitCount;
    }
    public final boolean rollCritical() {
        if (AppUtil.randomBelow(100) < 5) {
            return true;
        }
        return false;
    }
    public final boolean isHostile() {
        if (this.alignment == 2) {
            return true;
        }
        return false;
    }
}
