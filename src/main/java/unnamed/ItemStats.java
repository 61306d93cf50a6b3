/*
 * Holds one item's stat block. It is filled from a binary stream and turned into display text
 * built from Strings.get entries with inline colour markup. readFrom first lets Ability read the
 * shared base part and then reads this class's fields in a fixed order. describe builds a
 * comma-separated summary of element, nonzero bonuses, special effect and set data. computeDiffs
 * and describeChanges compare this item with another, as numbers or as old-to-new text lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemStats extends Ability {

    /**
     * Starts at -1, so getTier reports -1 until readFrom has replaced it with the stream value.
     */
    private byte tier = -1;
    /**
     * Zero means no element in both describe and describeChanges. describe names a negative value
     * by its magnitude, so -3 and 3 show the same name there.
     */
    private byte element;
    private byte subtype;
    private byte requiredLevel;
    private short price;
    /**
     * In the shown code this is only tested against zero: a nonzero value makes describe append
     * the set block.
     */
    private short upgradeId;
    private short attackBonus;
    private short defenseBonus;
    private short hitBonus;
    private short speedBonus;
    private short dodgeBonus;
    private byte critBonus;
    /**
     * Selects the effect clause in describeEffect and describe; describe prints no effect line
     * when it is 0.
     */
    private byte effectType;
    private short effectValue;

    /**
     * Passes the category to Ability; every stat field keeps its default (tier -1, the rest 0)
     * until readFrom runs.
     */
    public ItemStats(byte category) {
        super(category);
    }

    /**
     * The read order must match the producer's layout exactly. After the base part come 4 bytes, 7
     * shorts, 2 bytes and 1 short: 22 bytes, with shorts big-endian as DataInputStream defines. If
     * the stream ends early, an EOFException leaves the fields read so far already updated.
     */
    public final void readFrom(DataInputStream di) throws IOException {
        super.readBase(di);

        this.tier = di.readByte();
        this.element = di.readByte();
        this.subtype = di.readByte();
        this.requiredLevel = di.readByte();
        this.price = di.readShort();
        this.upgradeId = di.readShort();
        this.attackBonus = di.readShort();
        this.defenseBonus = di.readShort();
        this.hitBonus = di.readShort();
        this.speedBonus = di.readShort();
        this.dodgeBonus = di.readShort();
        this.critBonus = di.readByte();
        this.effectType = di.readByte();
        this.effectValue = di.readShort();
    }

    /**
     * Writes only the inherited type byte and id short, 3 bytes in all, and none of the stats.
     * What it writes cannot be read back with readFrom.
     */
    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeByte(type);
        dos.writeShort(id);
    }

    /**
     * Returns -1 on an instance that readFrom has not filled yet.
     */
    public final byte getTier() {
        return tier;
    }

    public final byte getElement() {
        return element;
    }

    public final byte getSubtype() {
        return subtype;
    }

    public final byte getRequiredLevel() {
        return requiredLevel;
    }

    public final short getPrice() {
        return price;
    }

    public final short getUpgradeId() {
        return upgradeId;
    }

    public final short getAttackBonus() {
        return attackBonus;
    }

    public final short getDefenseBonus() {
        return defenseBonus;
    }

    public final short getHitBonus() {
        return hitBonus;
    }

    public final short getSpeedBonus() {
        return speedBonus;
    }

    public final short getDodgeBonus() {
        return dodgeBonus;
    }

    public final byte getCritBonus() {
        return critBonus;
    }

    public final byte getEffectType() {
        return effectType;
    }

    public final short getEffectValue() {
        return effectValue;
    }

    // Text of the special effect alone; effect type 0 has its own text without a separator.
    private String describeEffect() {
        StringBuffer s = new StringBuffer();
        // Each case writes a label, usually the value with a "+" or "%", and a trailing comma. For
        // example, type 1 with value 5 gives text 63 then "+5,". Case 12 ignores effectValue. Any
        // type above 13 or below 0 falls to the default label.
        switch (effectType) {
            case 0:
                s.append(Strings.get(95));
                break;
            case 1:
                s.append(Strings.get(63));
                s.append("+").append(effectValue);
                s.append(",");
                break;
            case 2:
                s.append(Strings.get(64));
                s.append(effectValue);
                s.append(",");
                break;
            case 3:
                s.append(Strings.get(65));
                s.append(effectValue).append("%");
                s.append(Strings.get(78));
                s.append(",");
                break;
            case 4:
                s.append(Strings.get(66));
                s.append("+").append(effectValue);
                s.append(",");
                break;
            case 5:
                s.append(Strings.get(67));
                s.append("+").append(effectValue);
                s.append(",");
                break;
            case 6:
                s.append(Strings.get(68));
                s.append("+").append(effectValue).append("%");
                s.append(",");
                break;
            case 7:
                s.append(Strings.get(69));
                s.append("+").append(effectValue);
                s.append(",");
                break;
            case 8:
                s.append(Strings.get(70));
                s.append(effectValue).append("%");
                s.append(",");
                break;
            case 9:
                s.append(Strings.get(71));
                s.append(effectValue).append("%");
                s.append(",");
                break;
            case 10:
                s.append(Strings.get(72));
                s.append(effectValue).append("%");
                s.append(",");
                break;
            case 11:
                s.append(Strings.get(73));
                s.append("+").append(effectValue);
                s.append(",");
                break;
            case 12:
                s.append(Strings.get(74));
                s.append(",");
                break;
            case 13:
                s.append(Strings.get(77));
                s.append(effectValue).append("%");
                s.append(",");
                break;
            default:
                s.append(Strings.get(75));
                s.append(",");
        }

        // Every non-zero case leaves a trailing comma, so the buffer goes through the shared
        // separator helper before it is returned.
        Ability.trimTrailingSeparator(s);
        return s.toString();
    }

    /**
     * Sections are appended in a fixed order: the element line, then the bonuses, then the effect
     * on a new line, then the set block. Each clause ends with a comma before the final helper
     * call. With attack 12 and crit 3 and nothing else, the buffer holds text 54 "+12," then text
     * 59 "+3%,".
     */
    public final String describe() {
        StringBuffer s = new StringBuffer();
        if (element != 0) {
            s.append(Strings.get(41));
            // The negative value is negated and cast back to byte so elementName always receives
            // the positive code.
            if (this.element < 0)
                s.append(Ability.elementName((byte) -this.element));
            else
                s.append(Ability.elementName(this.element));

            // Only element codes 10 and 8 get no text 42 suffix after the name.
            if ((this.element != 10) && (this.element != 8) && (this.element != 8)) {
                s.append(Strings.get(42));
            }

            // The element clause ends with a line break, so the bonus clauses start on their own
            // line.
            s.append(",\n");
        }

        // Each bonus is printed only when it is nonzero, in the order attack, defense, hit, speed,
        // dodge, crit. Crit alone is shown with a "%".
        if (this.attackBonus != 0) {
            s.append(Strings.get(54));
            s.append("+").append(this.attackBonus);
            s.append(",");
        }
        if (this.defenseBonus != 0) {
            s.append(Strings.get(55));
            s.append("+").append(this.defenseBonus);
            s.append(",");
        }
        if (this.hitBonus != 0) {
            s.append(Strings.get(56));
            s.append("+").append(this.hitBonus);
            s.append(",");
        }
        if (this.speedBonus != 0) {
            s.append(Strings.get(57));
            s.append("+").append(this.speedBonus);
            s.append(",");
        }
        if (this.dodgeBonus != 0) {
            s.append(Strings.get(58));
            s.append("+").append(this.dodgeBonus);
            s.append(",");
        }
        if (this.critBonus != 0) {
            s.append(Strings.get(59));
            s.append("+").append(this.critBonus).append("%");
            s.append(",");
        }

        // The switch follows describeEffect's cases 1 to 13 and its default. Because of this
        // guard, type 0 never reaches it, so describeEffect's type-0 text never appears in
        // describe.
        if (this.effectType != 0) {
            s.append('\n');

            switch (this.effectType) {
                case 1:
                    s.append(Strings.get(63));
                    s.append("+").append(this.effectValue);
                    s.append(",");
                    break;
                case 2:
                    s.append(Strings.get(64));
                    s.append(this.effectValue);
                    s.append(",");
                    break;
                case 3:
                    s.append(Strings.get(65));
                    s.append(this.effectValue).append("%");
                    s.append(Strings.get(78));
                    s.append(",");
                    break;
                case 4:
                    s.append(Strings.get(66));
                    s.append("+").append(this.effectValue);
                    s.append(",");
                    break;
                case 5:
                    s.append(Strings.get(67));
                    s.append("+").append(this.effectValue);
                    s.append(",");
                    break;
                case 6:
                    s.append(Strings.get(68));
                    s.append("+").append(this.effectValue).append("%");
                    s.append(",");
                    break;
                case 7:
                    s.append(Strings.get(69));
                    s.append("+").append(this.effectValue);
                    s.append(",");
                    break;
                case 8:
                    s.append(Strings.get(70));
                    s.append(this.effectValue).append("%");
                    s.append(",");
                    break;
                case 9:
                    s.append(Strings.get(71));
                    s.append(this.effectValue).append("%");
                    s.append(",");
                    break;
                case 10:
                    s.append(Strings.get(72));
                    s.append(this.effectValue).append("%");
                    s.append(",");
                    break;
                case 11:
                    s.append(Strings.get(73));
                    s.append("+").append(this.effectValue);
                    s.append(",");
                    break;
                case 12:
                    s.append(Strings.get(74));
                    s.append(",");
                    break;
                case 13:
                    s.append(Strings.get(77));
                    s.append(this.effectValue).append("%");
                    s.append(",");
                    break;
                default:
                    s.append(Strings.get(75));
                    s.append(",");
            }
        }

        // The set block is printed only when upgradeId is nonzero. It reads setName from the base
        // class and shows requiredLevel and price in red with the "#CC0000" ... "#" colour markup.
        if (this.upgradeId != 0) {
            String set = setName;
            // The set block always starts on a new line, after any bonus or effect text.
            s.append("\n").append("#CC0000");
            s.append(set);
            s.append("#");
            s.append(Strings.get(43));
            s.append(",");
            s.append(Strings.get(51));
            s.append(Strings.get(52));
            s.append("#CC0000");
            s.append(this.requiredLevel);
            s.append("#");
            s.append(",");
            s.append(Strings.get(53));
            s.append("#CC0000");
            s.append(this.price);
            s.append("#");
            s.append(Strings.get(39));
            s.append(",");
        }

        // The last clause appended still ends with a comma, whichever sections were present.
        Ability.trimTrailingSeparator(s);

        return s.toString();
    }

    /**
     * Index order is attack, defense, speed, hit, dodge, crit; this differs from the field order,
     * and callers must use the same mapping. The subtraction happens in int, so even 32767 minus
     * -32768 = 65535 does not overflow.
     */
    public final int[] computeDiffs(ItemStats other) {
        int[] diffs = new int[6];
        // With no comparable item (null, or a different inherited type), the raw values of this
        // item are returned, as if compared with all zeros.
        if ((other == null) || (other.type != type)) {
            diffs[0] = this.attackBonus;
            diffs[1] = this.defenseBonus;
            diffs[2] = this.speedBonus;
            diffs[3] = this.hitBonus;
            diffs[4] = this.dodgeBonus;
            diffs[5] = this.critBonus;
        } else {
            // Each slot is this item minus the other; attack 20 against 15 gives diffs[0] = 5.
            diffs[0] = (this.attackBonus - other.attackBonus);
            diffs[1] = (this.defenseBonus - other.defenseBonus);
            diffs[2] = (this.speedBonus - other.speedBonus);
            diffs[3] = (this.hitBonus - other.hitBonus);
            diffs[4] = (this.dodgeBonus - other.dodgeBonus);
            diffs[5] = (this.critBonus - other.critBonus);
        }
        return diffs;
    }

    /**
     * Returns null when AppUtil.isPaused() is true or other is null. Unlike computeDiffs, it does
     * not check type. Each output line has the form label:old->new and ends with "\n", and nothing
     * is trimmed.
     */
    public final String describeChanges(ItemStats other) {
        StringBuffer s = null;

        if (AppUtil.isPaused()) {
            return null;
        }
        if (other == null) {
            return null;
        }
        s = new StringBuffer();

        // Bonus lines appear only for changed values. The new value is wrapped in "#ff0000" ...
        // "#" so it shows in red. The order matches computeDiffs: attack, defense, speed, hit,
        // dodge, crit.
        if (this.attackBonus != other.attackBonus) {
            s.append(Strings.get(54));
            s.append(":").append(this.attackBonus).append("->");
            s.append("#ff0000").append(other.attackBonus).append("#");
            s.append("\n");
        }

        if (this.defenseBonus != other.defenseBonus) {
            s.append(Strings.get(55));
            s.append(":").append(this.defenseBonus).append("->");
            s.append("#ff0000").append(other.defenseBonus).append("#");
            s.append("\n");
        }

        if (this.speedBonus != other.speedBonus) {
            s.append(Strings.get(57));
            s.append(":").append(this.speedBonus).append("->");
            s.append("#ff0000").append(other.speedBonus).append("#");
            s.append("\n");
        }

        if (this.hitBonus != other.hitBonus) {
            s.append(Strings.get(56));
            s.append(":").append(this.hitBonus).append("->");
            s.append("#ff0000").append(other.hitBonus).append("#");
            s.append("\n");
        }

        if (this.dodgeBonus != other.dodgeBonus) {
            s.append(Strings.get(58));
            s.append(":").append(this.dodgeBonus).append("->");
            s.append("#ff0000").append(other.dodgeBonus).append("#");
            s.append("\n");
        }

        if (this.critBonus != other.critBonus) {
            s.append(Strings.get(59));
            s.append(":").append(this.critBonus).append("->");
            s.append("#ff0000").append(other.critBonus).append("#");
            s.append("\n");
        }
        // An element line is always produced. Zero prints text 166 instead of a name, and the raw
        // value goes to elementName, with no change of sign here. Only when the two elements
        // differ is the new value coloured.
        if (this.element != other.element) {
            s.append(Strings.get(265));
            s.append(":");
            if (element == 0) {
                s.append(Strings.get(166));
            } else {
                s.append(Ability.elementName(this.element));
            }
            s.append("->");
            s.append("#ff0000");
            if (other.element == 0) {
                s.append(Strings.get(166));
            } else {
                s.append(Ability.elementName(other.element));
            }
            s.append("#");
            s.append("\n");
        } else {
            s.append(Strings.get(265));
            s.append(":");
            if (element == 0) {
                s.append(Strings.get(166));
            } else {
                s.append(Ability.elementName(this.element));
            }
            s.append("->");
            if (other.element == 0) {
                s.append(Strings.get(166));
            } else {
                s.append(Ability.elementName(other.element));
            }
            s.append("\n");
        }

        // An effect line is always produced, using describeEffect on each side, so an effect type
        // of 0 shows text 95 here. The new side is coloured only when the types differ. An equal
        // type with a different effectValue still prints uncoloured.
        if (this.effectType != other.effectType) {
            s.append(Strings.get(62)).append(":");
            s.append(describeEffect()).append("->");
            s.append("#ff0000");
            s.append(other.describeEffect()).append("#");
            s.append("\n");
        } else {
            s.append(Strings.get(62)).append(":");
            s.append(describeEffect()).append("->");
            s.append(other.describeEffect());
            s.append("\n");
        }

        // The text returned for a non-null other always holds at least the element and effect
        // lines.
        return s.toString();
    }
}
