/*
 * Enchantment is an Ability that reads its numbers from a stream, applies their effects to a
 * target unit in combat, and turns them into display text. Call load before anything else; until
 * then every field keeps the default set here. applyEffect runs four steps on the target in a
 * fixed order: chance damage, then status, then bonus heal, then cooldown drain. It returns a
 * five-slot array whose first three slots report what happened. describe and diff read the same
 * fields to build a summary and a comparison with another enchantment, using Strings keys and
 * #colour markers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every field is filled only by load; there are no setters, so an instance is read-only apart from
 * the public rank field.
 */
public final class Enchantment extends Ability {

    /**
     * Read from the stream but exposed only through getLevel, which hides it while the clock is
     * paused.
     */
    private short  level   = 0;
    public byte    rank    = 1;
    /**
     * Any nonzero value makes describe add the red set-name section with speed and range;
     * applyEffect never reads power.
     */
    private short  power   = 0;
    private byte   speed   = 0;
    private short  range   = 0;
    /**
     * Base value for the damage step; zero or negative skips that step in applyEffect, while
     * describe shows any nonzero value.
     */
    private short  chance  = 0;
    /**
     * A positive value heals the target after clamping to the damage limits.
     */
    private short  bonus   = 0;
    private boolean    instant = false;
    private byte   targetCount    = 0;
    private byte   targetSide = 0;
    private short  cost    = 0;
    /**
     * Zero means stat modifiers. -7 to -1 remove the matching status. 1 to 7 inflict a status on
     * an odds roll. 8, 9 and 99 have their own effects, and any other value reports 100.
     */
    private byte   kind    = 0;
    /**
     * Duration or size passed to setStatusValue or setStatus, and shown in describe and diff.
     */
    private byte   amount  = 0;
    /**
     * Percent roll threshold for kinds 1 to 7; diff lists it only when targetSide is 1.
     */
    private byte   odds    = 0;
    /**
     * When kind is 0, applyEffect applies only the first nonzero value among attackMod,
     * defenseMod, speedMod and magicMod, in that order.
     */
    private byte   attackMod = 0;
    private byte   defenseMod = 0;
    private byte   speedMod = 0;
    private byte   magicMod = 0;
    /**
     * Percentage of 2500 removed from the target's cooldown; a negative value adds instead.
     */
    private byte   drain   = 0;


    public Enchantment() {
        // Passes 9 to the Ability constructor.
        super((byte) 9);
    }
    public final void load(DataInputStream f) throws IOException {
        // The base fields must be read first, and each read below must keep this exact order and
        // width. After readBase the record is 26 bytes.
        readBase(f);
        this.level = f.readShort();
        this.rank = f.readByte();
        // Reads and discards one byte to stay aligned with the layout; without it every later
        // field would shift by a byte.
        f.readByte();
        this.power = f.readShort();
        this.speed = f.readByte();
        this.range = f.readShort();
        this.chance = f.readShort();
        this.bonus = f.readShort();
        this.instant = f.readBoolean();
        this.targetCount = f.readByte();
        this.targetSide = f.readByte();
        this.cost = f.readShort();
        this.kind = f.readByte();
        this.amount = f.readByte();
        this.odds = f.readByte();
        this.attackMod = f.readByte();
        this.defenseMod = f.readByte();
        this.speedMod = f.readByte();
        this.magicMod = f.readByte();
        this.drain = f.readByte();
    }
    /**
     * Writes just type and id, three bytes in all; while the clock is paused nothing
     * is written, so a reader cannot count on those bytes being there.
     */
    public final void save(DataOutputStream f) throws IOException {
        if (AppUtil.isPaused()) {
            return;
        }
        f.writeByte(type);
        f.writeShort(id);
    }
    public final short getLevel() {
        // A paused clock makes the level read as 0, which callers cannot tell apart from a real
        // level of 0.
        if (AppUtil.isPaused()) {
            return 0;
        }
        return this.level;
    }
    public final short getPower() {
        return this.power;
    }
    public final byte getSpeed() {
        return this.speed;
    }
    public final short getRange() {
        return this.range;
    }
    public final short getChance() {
        return this.chance;
    }
    public final byte getTargetCount() {
        return this.targetCount;
    }
    public final byte getTargetSide() {
        return this.targetSide;
    }
    public final short getCost() {
        return this.cost;
    }
    /**
     * True only for kind -7, one of the values applyEffect handles as a status removal.
     */
    public final boolean targetsDead() {
        if (this.kind == -7) {
            return true;
        }
        return false;
    }
    /**
     * True only when status and kind cancel out, e.g. status 3 with kind -3; negative kinds therefore
     * only act on the matching positive status.
     */
    public static boolean canApply(Unit unit, byte kind) {
        if ((unit.status + kind) == 0)  {
            return true;
        }
        return false;
    }

    public final int[] applyEffect(Unit attacker, Unit target) {
        // This gives null rather than an array, so callers must check before indexing the result.
        if (AppUtil.isPaused()) {
            return null;
        }
        // Slot 0 gets the status code, slot 1 the hp change and slot 2 the raw drain; slots 3 and
        // 4 stay zero in this method.
        int[] result = {
                    0, 0, 0, 0, 0
                };
        // A null target or attacker gives the all-zero array and changes no unit.
        if (target == null) {
            return result;
        }
        if (attacker == null ) {
            return result;
        }
        if (this.chance > 0) {
            int chance = this.chance;
            int damage = 0;
            // Status slot 5 above zero or skill code 9 leaves damage at 0, but addHp(-0) still
            // runs and result[1] is written.
            if (target.statusValues[5] > 0 || target.getSkillCode() == 9) {
                damage = 0;
            } else {
                int mobility = attacker.getMobility();
                int evasion = target.getEvasion();
                // When the attacker's status slot 3 is above zero, its shared statusBonus is added
                // to mobility before evasion reduces it.
                if (attacker.statusValues[3] > 0) {
                    mobility += attacker.statusBonus;
                }
                // Evasion cuts mobility with diminishing effect: mobility 100 and evasion 50 give
                // 100 - (100*50/2)/(100+25) = 100 - 20 = 80.
                int reduced = mobility - (mobility * evasion / 2) / (100 + evasion / 2);
                int calc = chance + reduced;
                int variance = AppUtil.randomRange(98, 102);
                // With chance 20 and reduced 80, calc is 100 and the result is 98 to 102.
                damage = calc * variance / 100;
                // A type 2 attacker whose slot-0 equipment has effect type 11 gets a percentage
                // added: damage 100 with effect value 20 becomes 120.
                if (attacker.type == 2 && attacker.getEquipmentAt((byte) 0).getEffectType() == 11) {
                    damage += damage * attacker.getEquipmentAt((byte) 0).getEffectValue() / 100;
                }
                // The 1.5 times boost uses integer math, so 120 becomes 180 and 25 becomes 37.
                if (attacker.getWeapon() != null && attacker.getWeapon().getId() == 910 && attacker.getHpPercent() < 25) {
                    damage = damage * 3 / 2;
                }
                // Target status 4 gives one 1.5 times boost and is then cleared, so the next hit
                // does not get it.
                if (target.status == 4) {
                    damage = damage * 3 / 2;
                    target.clearStatus();
                }
                // Clamped after every multiplier, so no bonus can push damage past
                // Limits.damageMax or below Limits.damageMin.
                damage = Math.min(Limits.damageMax, damage);
                damage = Math.max(Limits.damageMin, damage);
            }
            // Damage is passed negated, so addHp lowers hp.
            target.addHp(-damage);
            result[1] = damage;
        }
        // The status step runs when kind or any of the four modifiers is nonzero.
        if (kind != 0 || attackMod != 0 || defenseMod != 0 || speedMod != 0 || magicMod != 0) {
            byte status;
            // These checks go in order and the first match wins. Weapon 908, a boss, skill code 10
            // or a skill code equal to kind reports status 20 and changes nothing.
            if (target.getWeapon() != null && target.getWeapon().getId() == 908) {
                status = 20;
            } else if (target.isBoss() || target.getSkillCode() == 10) {
                status = 20;
            } else if (target.getSkillCode() == 9) {
                status = 9;
            } else if (target.getSkillCode() == this.kind) {
                status = 20;
            } else if (this.kind == 0) {
                if (this.attackMod != 0) {
                    // statusBonus is one shared field, so this overwrites any bonus from an
                    // earlier modifier. With attackMod 10 and amount 3, the bonus becomes 10, slot
                    // 0 becomes 3, and a non-type-3 target reports 11.
                    target.statusBonus = this.attackMod;
                    target.setStatusValue(0, this.amount);
                    // Type 3 targets still take the modifier but report status 0.
                    status = target.type == 3 ? (byte) 0 : (byte) 11;
                } else if (this.defenseMod != 0) {
                    target.statusBonus = this.defenseMod;
                    target.setStatusValue(1, this.amount);
                    status = target.type == 3 ? (byte) 0 : (byte) 12;
                } else if (this.speedMod != 0) {
                    target.statusBonus = this.speedMod;
                    target.setStatusValue(2, this.amount);
                    status = target.type == 3 ? (byte) 0 : (byte) 13;
                } else if (this.magicMod != 0) {
                    target.statusBonus = this.magicMod;
                    target.setStatusValue(3, this.amount);
                    status = target.type == 3 ? (byte) 0 : (byte) 14;
                } else {
                    status = 21;
                }
            } else {
                switch (this.kind) {
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        // A target with no status reports 0. A status that cancels kind is cleared
                        // and kind is reported; any other status is left alone and reports 21.
                        if (target.status == 0) {
                            status = 0;
                        } else if (canApply(target, this.kind)) {
                            target.clearStatus();
                            status = this.kind;
                        } else {
                            status = 21;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // The roll succeeds when it is at most odds; a hit sets kind as the status
                        // for amount turns.
                        if (AppUtil.randomBelow(100) <= this.odds) {
                            target.setStatus(this.kind, this.amount);
                            status = this.kind;
                        } else {
                            status = 21;
                        }
                        break;
                    case 8:
                        // Kind 8 writes status slots 4 and 5; slot 5 above zero is what makes the
                        // chance step deal zero damage on later hits.
                        target.setStatusValue(4, this.amount);
                        target.setStatusValue(5, this.amount);
                        status = this.kind;
                        break;
                    case 9:
                        target.setStatusValue(5, this.amount);
                        status = this.kind;
                        break;
                    case 99:
                        // Kind 99 clears any status with no roll or match check.
                        target.clearStatus();
                        status = 99;
                        break;
                    default:
                        // Any kind value not listed reports 100 and leaves the target unchanged.
                        status = 100;
                        break;
                }
            }
            // When this step is skipped, slot 0 stays 0, just as for a type 3 target taking a
            // modifier.
            result[0] = status;
        }
        // Overwrites any damage stored in result[1] by the chance step, so when both are set only the
        // heal is reported, though both hit hp.
        if (this.bonus > 0) {
            int bonus = this.bonus;
            // Clamped with the same limits as damage, so damageMin also sets the smallest heal.
            bonus = Math.min(Limits.damageMax, bonus);
            bonus = Math.max(Limits.damageMin, bonus);
            result[1] = bonus;
            target.addHp(bonus);
        }
        if (this.drain != 0) {
            result[2] = this.drain;
            // Drain 40 removes 2500*40/100 = 1000 from cooldown, then the value is held to 0
            // through 2500; drain -40 adds 1000 instead.
            target.cooldown -= 2500 * this.drain / 100;
            target.cooldown = Math.max(0, target.cooldown);
            target.cooldown = Math.min(2500, target.cooldown);
        }
        return result;
    }
    /**
     * Builds a comma-separated description; headerWritten ensures the targetSide and targetCount header is written
     * once, by the first section that is present.
     */
    public final String describe() {
        boolean headerWritten = false;
        StringBuffer buff = new StringBuffer();
        // A nonzero kind always opens with key 5 and the side and count header, so it sets
        // headerWritten before any later section checks it.
        if (this.kind != 0) {
            headerWritten = true;
            buff.append(Strings.get(5));
            buff.append(formatTargetSide(this.targetSide));
            buff.append(formatTargetCount(this.targetCount));
            buff.append(Ability.nameOf(this.kind));
            buff.append(",");
            if (this.amount != 0) {
                buff.append(Strings.get(19));
                buff.append(this.amount);
                buff.append(Strings.get(20));
                buff.append(",");
            }
        }
        if (this.chance != 0) {
            // Ids 761 to 770 use a percent format that has no header and leaves headerWritten
            // unset, so a later section may still write the header.
            if (this.id >= 761 && this.id <= 770) {
                buff.append(Strings.get(25));
                buff.append(this.chance);
                buff.append("%");
                buff.append(Strings.get(26));
                buff.append(",");
            } else {
                buff.append(Strings.get(6));
                if (!headerWritten) {
                    buff.append(formatTargetSide(this.targetSide));
                    buff.append(formatTargetCount(this.targetCount));
                    headerWritten = true;
                }
                buff.append(this.chance);
                buff.append(Strings.get(39));
                buff.append(Strings.get(40));
                buff.append(Strings.get(78));
                buff.append(",");
            }
        }
        // The bonus section writes the header without key 5, unlike the kind and modifier
        // sections.
        if (this.bonus != 0) {
            buff.append(Strings.get(35));
            if (!headerWritten) {
                buff.append(formatTargetSide(this.targetSide));
                buff.append(formatTargetCount(this.targetCount));
                headerWritten = true;
            }
            buff.append(Strings.get(37));
            buff.append(this.bonus);
            buff.append(Strings.get(39));
            buff.append(",");
        }
        // Each modifier gets a "+" only when positive; negative values already print their own
        // minus sign.
        if (this.attackMod != 0) {
            if (!headerWritten) {
                buff.append(Strings.get(5));
                buff.append(formatTargetSide(this.targetSide));
                buff.append(formatTargetCount(this.targetCount));
                headerWritten = true;
            }
            buff.append(Strings.get(54));
            if (this.attackMod > 0) {
                buff.append("+");
            }
            buff.append(this.attackMod);
            buff.append(",");
        }
        if (this.defenseMod != 0) {
            if (!headerWritten) {
                buff.append(Strings.get(5));
                buff.append(formatTargetSide(this.targetSide));
                buff.append(formatTargetCount(this.targetCount));
                headerWritten = true;
            }
            buff.append(Strings.get(55));
            if (this.defenseMod > 0) {
                buff.append("+");
            }
            buff.append(this.defenseMod);
            buff.append(",");
        }
        if (this.speedMod != 0) {
            if (!headerWritten) {
                buff.append(Strings.get(5));
                buff.append(formatTargetSide(this.targetSide));
                buff.append(formatTargetCount(this.targetCount));
                headerWritten = true;
            }
            buff.append(Strings.get(57));
            if (this.speedMod > 0) {
                buff.append("+");
            }
            buff.append(this.speedMod);
            buff.append(",");
        }
        // This section does not set headerWritten, harmless only because it is the last one that checks it.
        if (this.magicMod != 0) {
            if (!headerWritten) {
                buff.append(Strings.get(5));
                buff.append(formatTargetSide(this.targetSide));
                buff.append(formatTargetCount(this.targetCount));
            }
            buff.append(Strings.get(56));
            if (this.magicMod > 0) {
                buff.append("+");
            }
            buff.append(this.magicMod);
            buff.append(",");
        }
        // The drain, instant and power sections come after every header check, so they never write
        // the side and count header.
        if (this.drain != 0) {
            buff.append(Strings.get(76));
            buff.append(this.drain);
            buff.append("%");
            buff.append(",");
        }
        if (this.instant) {
            buff.append(Strings.get(18));
            buff.append(",");
        }
        // #CC0000 opens a coloured span and "#" closes it; the set name, speed and range are each
        // wrapped this way.
        if (this.power != 0) {
            buff.append("#CC0000");
            buff.append(this.setName);
            buff.append("#");
            buff.append(Strings.get(43));
            buff.append(",");
            buff.append(Strings.get(51));
            buff.append(Strings.get(52));
            buff.append("#CC0000");
            buff.append(this.speed);
            buff.append("#");
            buff.append(Strings.get(53));
            buff.append("#CC0000");
            buff.append(this.range);
            buff.append("#");
            buff.append(Strings.get(39));
            buff.append(",");
        }
        Ability.trimTrailingSeparator(buff);
        return buff.toString();
    }

    /**
     * Lists the fields that differ from other, one per line, new values in red; returns null when other
     * is null. The kind line is always written, even when unchanged.
     */
    public final String diff(Enchantment other) {
        if (other == null) return null;
        StringBuffer buff = new StringBuffer();
        // Each changed field becomes one line "label:old->#ff0000new#", so only the new value is
        // coloured.
        if (this.chance != other.chance) {
            buff.append(Strings.get(54)).append(":");
            buff.append(this.chance);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(other.chance);
            buff.append("#");
            buff.append("\n");
        }
        if (this.bonus != other.bonus) {
            buff.append(Strings.get(35));
            buff.append(Strings.get(1));
            buff.append(Strings.get(37));
            buff.append(":");
            buff.append(this.bonus);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(other.bonus);
            buff.append("#");
            buff.append("\n");
        }
        if (this.targetCount != other.targetCount) {
            buff.append(Strings.get(263));
            buff.append(":");
            buff.append(formatTargetCount(this.targetCount));
            buff.append("->");
            buff.append("#ff0000");
            buff.append(formatTargetCount(other.targetCount));
            buff.append("#");
            buff.append("\n");
        }
        if (this.cost != other.cost) {
            buff.append(Strings.get(77));
            buff.append(":");
            buff.append(this.cost);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(other.cost);
            buff.append("#");
            buff.append("\n");
        }
        // When kind changed, the old value shows key 166 if zero, but the new value always goes
        // through Ability.nameOf.
        if (this.kind != other.kind) {
            buff.append(Strings.get(264));
            buff.append(":");
            if (this.kind == 0) {
                buff.append(Strings.get(166));
            } else {
                buff.append(Ability.nameOf(this.kind));
            }
            buff.append("->");
            buff.append("#ff0000");
            buff.append(Ability.nameOf(other.kind));
            buff.append("#");
            buff.append("\n");
        } else {
            // With kind unchanged the line is still written, with no colour markers, and either
            // side shows key 166 when zero.
            buff.append(Strings.get(264));
            buff.append(":");
            if (this.kind == 0) {
                buff.append(Strings.get(166));
            } else {
                buff.append(Ability.nameOf(this.kind));
            }
            buff.append("->");
            if (other.kind == 0) {
                buff.append(Strings.get(166));
            } else {
                buff.append(Ability.nameOf(other.kind));
            }
            buff.append("\n");
        }
        // Odds are shown only when this enchantment's targetSide is 1.
        if (this.odds != other.odds && this.targetSide == 1) {
            buff.append(Strings.get(266));
            buff.append(":");
            buff.append(this.odds);
            buff.append("%");
            buff.append("->");
            buff.append("#ff0000");
            buff.append(other.odds);
            buff.append("%");
            buff.append("#");
            buff.append("\n");
        }
        if (this.amount != other.amount) {
            buff.append(Strings.get(19));
            buff.append(Strings.get(20));
            buff.append(":");
            buff.append(this.amount);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(other.amount);
            buff.append("#");
            buff.append("\n");
        }
        if (this.attackMod != other.attackMod) {
            // The label depends on the sign of this enchantment's modifier only, and both values
            // print as magnitudes: -3 to -6 prints "3->6".
            if (this.attackMod > 0) {
                buff.append(Strings.get(267));
            } else {
                buff.append(Strings.get(268));
            }
            int origin = abs(this.attackMod);
            int mod = abs(other.attackMod);
            buff.append(":");
            buff.append(origin);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(mod);
            buff.append("#");
            buff.append("\n");
        }
        if (this.defenseMod != other.defenseMod) {
            if (this.defenseMod > 0) {
                buff.append(Strings.get(269));
            } else {
                buff.append(Strings.get(270));
            }
            int origin = abs(this.defenseMod);
            int mod = abs(other.defenseMod);
            buff.append(":");
            buff.append(origin);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(mod);
            buff.append("#");
            buff.append("\n");
        }
        if (this.speedMod != other.speedMod) {
            if (this.speedMod > 0) {
                buff.append(Strings.get(271));
            } else {
                buff.append(Strings.get(272));
            }
            int origin = abs(this.speedMod);
            int mod = abs(other.speedMod);
            buff.append(":");
            buff.append(origin);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(mod);
            buff.append("#");
            buff.append("\n");
        }
        if (this.magicMod != other.magicMod) {
            if (this.magicMod > 0) {
                buff.append(Strings.get(273));
            } else {
                buff.append(Strings.get(274));
            }
            int origin = abs(this.magicMod);
            int mod = abs(other.magicMod);
            buff.append(":");
            buff.append(origin);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(mod);
            buff.append("#");
            buff.append("\n");
        }
        if (this.drain != other.drain) {
            buff.append(Strings.get(275));
            buff.append(":");
            buff.append(this.drain);
            buff.append("->");
            buff.append("#ff0000");
            buff.append(other.drain);
            buff.append("#");
            buff.append("\n");
        }
        return buff.toString();
    }

    /**
     * Takes an int, so byte modifiers widen first and even -128 negates to 128 without overflow.
     */
    private static int abs(int mod) {
        return mod >= 0 ? mod : -mod;
    }

    // name of a target side
    private static String formatTargetSide(byte side) {
        // Returns the side number as decimal text, e.g. 1 gives "1".
        return String.valueOf(side);
    }

    // name of a target count, 127 = all
    private static String formatTargetCount(byte count) {
        // Returns the count as decimal text, so 127 prints as "127".
        return String.valueOf(count);
    }
}
