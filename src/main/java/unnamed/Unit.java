/*
 * Models one playable character as an Actor subclass: base stats with per-level growth, current
 * and maximum hp and sp, experience, four equipment slots, a weapon and a vector of Enchantment
 * entries. load reads a definition record and then levels up to its start level. toBytes writes a
 * save record, and loadState reads its scalar fields back in the same order. recalcStats turns
 * base values, equipment, the awakened flag and the weapon into the derived stats, so it has to
 * run after any of those change. calcDamage, applyDamage, rollHit and rollCritical read those
 * stats during combat. The status fields are shared between attacker and target, and level ups,
 * reset and death clear them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit extends Actor {
   public String name = "";
   /**
    * Set by load, loadState and setActive; isActive reports false whenever AppUtil.isPaused() is
    * true, whatever this holds.
    */
   private boolean active = false;
   private boolean selectable = true;
   /**
    * Hit counts picked by getHitCount from the tier of the item in equipment slot 0, for tiers 0,
    * 1 and 2.
    */
   private byte stanceA = 1;
   private byte stanceB = 1;
   private byte stanceC = 1;
   /**
    * Used by getHitCount in place of the plain stances while awakened is true.
    */
   private byte awakenedStanceA = 1;
   private byte awakenedStanceB = 1;
   private byte awakenedStanceC = 1;
   public byte level = 1;
   /**
    * Growth values that levelUp adds to the matching base stat each level, each capped by its
    * Limits field.
    */
   private byte attackGrowth = 0;
   private byte defenseGrowth = 0;
   private byte agilityGrowth = 0;
   private byte magicGrowth = 0;
   private short baseAttack = 0;
   private short baseDefense = 0;
   private short baseAgility = 0;
   /**
    * baseMobility is kept equal to baseMagic / 10 by loadState, modifyStat and levelUp; load goes
    * the other way and sets baseMagic to ten times the stored byte.
    */
   private short baseMagic = 0;
   private short baseMobility = 0;
   public int hp = 0;
   private byte hpGrowth = 0;
   public int maxHp = 0;
   public short sp = 0;
   private byte spGrowth = 0;
   private short maxSp = 0;
   public int exp = 0;
   /**
    * Added to expToNext on each level up; toBytes and loadState store it as a short.
    */
   private short expToNextGrowth = 0;
   /**
    * Derived stats written only by recalcStats, so they are stale until it runs after a change to
    * base stats, equipment, weapon or the awakened flag.
    */
   private short attack;
   private short defense;
   private short mobility;
   private short evasion;
   private short magic;
   /**
    * resistance receives the summed dodge bonuses and luck the summed crit bonuses plus weapon and
    * gear extras; rollCritical compares luck with a roll out of 100.
    */
   private short resistance;
   private short luck;
   /**
    * -1 unless equipment slot 1 has a nonzero element; applyDamage compares a target's code
    * against 2, 3, 6, 8 and 10 to block or redirect effects.
    */
   protected int skillCode = -1;
   public int cooldown = 0;
   public boolean highlighted = false;
   /**
    * When true, recalcStats multiplies attack, defense, magic, mobility and evasion, and
    * getHitCount uses the awakened stances.
    */
   private boolean awakened = false;
   /**
    * Indices into percents, shared by every Unit because they are static; recalcStats uses them
    * together with a literal 0 for the first entry.
    */
   public static byte slotA = 0;
   public static byte slotB = 1;
   private static byte slotC = 2;
   public static byte slotD = 3;
   public static byte slotE = 4;
   /**
    * Five per-action percentages that recalcStats rebuilds from its defaults on each call;
    * getActionCooldown scales 2500 by the chosen entry.
    */
   private byte[] percents = new byte[]{20, 0, 100, 30, 100};
   /**
    * Position in this array is the equipment slot for an item type code: type 1 maps to slot 0 and
    * type 4 to slot 3.
    */
   public static final byte[] slotIds = new byte[]{1, 2, 3, 4};
   public static final byte[] allIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Set to the same short as index by load and loadState.
    */
   public short kind = -1;
   /**
    * Crop origins indexed by index in createIcon and createPortrait; both tables have five rows,
    * so index must stay between 0 and 4.
    */
   private static int[][] iconOffsets = new int[][]{{24, 15}, {24, 15}, {24, 15}, {24, 15}, {24, 15}};
   private static int[][] portraitOffsets = new int[][]{{24, 28}, {24, 28}, {24, 28}, {24, 28}, {24, 28}};
   /**
    * Assigned in the static initializer; its length sets how many equipment slots each Unit has.
    */
   public static final byte[] primaryIds;
   /**
    * Slot 0 carries the gear whose effect type drives damage and status effects, and slot 1 the
    * element copied into skillCode.
    */
   private ItemStats[] equipment;
   private Weapon weapon;
   public int expToNext;
   /**
    * Single status code with a turn count; a count of 0 means tickStatus never expires it.
    */
   public int status;
   public int statusTurns;
   public int statusBonus;
   /**
    * Six counters decremented by decayStatuses: entry 0 lets the attacker's statusBonus raise
    * attack, entry 1 raises defense, and a positive entry 4 cancels incoming damage in
    * applyDamage.
    */
   public int[] statusValues;
   public Image nameImage;
   public Image smallPortrait;
   /**
    * Holds Enchantment objects only; toBytes, loadState and replaceItem cast each element to
    * Enchantment.
    */
   private Vector items;

   public Unit() {
      // Passes 2 to Actor; calcDamage and applyDamage apply gear effects only when type equals 2.
      super((byte)2);
      // The static initializer has already set primaryIds, so there are four equipment slots, all
      // initially null.
      this.equipment = new ItemStats[primaryIds.length];
      this.weapon = null;
      this.expToNext = 0;
      this.status = 0;
      this.statusTurns = 0;
      this.statusBonus = 0;
      this.statusValues = new int[6];
      this.nameImage = null;
      this.smallPortrait = null;
      this.items = new Vector();
      this.offsetX = 52;
      this.offsetY = 73;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void setSelectable(boolean selectable) {
      this.selectable = selectable;
   }

   public void load(DataInputStream in) throws IOException {
      Object ignored = null;
      // While paused, returns without reading anything, so the stream stays at its current
      // position.
      if (AppUtil.isPaused()) {
         return;
      }

      // The first short becomes both index and kind; index then picks image crops and filters
      // items in filterItems.
      this.kind = this.index = in.readShort();
      this.name = in.readUTF();
      // The second string goes to Actor's setName and stays separate from the public name field.
      this.setName(in.readUTF());
      this.active = in.readBoolean();
      this.stanceA = in.readByte();
      this.stanceB = in.readByte();
      this.stanceC = in.readByte();
      this.awakenedStanceA = in.readByte();
      this.awakenedStanceB = in.readByte();
      this.awakenedStanceC = in.readByte();
      // The start level is only a loop bound; level keeps its default of 1, and levelUp below
      // raises it step by step.
      byte startLevel = in.readByte();
      this.baseAttack = in.readByte();
      this.attackGrowth = in.readByte();
      this.baseDefense = in.readByte();
      this.defenseGrowth = in.readByte();
      this.baseAgility = in.readByte();
      this.agilityGrowth = in.readByte();
      // The stored byte is the mobility base; multiplying by 10 keeps the baseMobility ==
      // baseMagic / 10 relation, so a stored 3 gives baseMagic 30.
      this.baseMobility = in.readByte();
      this.baseMagic = (short)(this.baseMobility * 10);
      this.magicGrowth = in.readByte();
      // hp and sp start full, equal to their maximums.
      this.maxHp = this.hp = in.readShort();
      this.hpGrowth = in.readByte();
      this.maxSp = this.sp = in.readShort();
      this.spGrowth = in.readByte();
      this.expToNext = in.readShort();
      this.expToNextGrowth = in.readShort();

      // One ability id per slot; an id that findAbility cannot resolve leaves the slot null.
      for(int slot = 0; slot < this.equipment.length; ++slot) {
         ItemStats item = (ItemStats)GameContext.findAbility(in.readShort());
         this.equipment[slot] = item == null ? null : item;
      }

      Enchantment enchantment = GameContext.findEnchantment(in.readShort());
      // addItem ignores a null lookup result, so an unknown enchantment id adds nothing.
      this.addItem(enchantment, 0);
      // Derived stats must exist before the level-up loop, which recalculates again after each
      // level.
      this.recalcStats();

      // A start level of 5 calls levelUp four times, adding each growth four times and raising
      // expToNext by four steps of expToNextGrowth, each capped.
      for(int lvl = 1; lvl < startLevel; ++lvl) {
         this.levelUp();
      }

      this.setDirection(2);
   }

   public final byte[] toBytes() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      byte[] data;
      try {
         // index is written rather than kind; loadState assigns the same value to both.
         out.writeShort(this.index);
         out.writeUTF(this.name);
         out.writeUTF(this.getName());
         out.writeBoolean(this.active);
         // selectable is saved here and read back by loadState, but load does not read it.
         out.writeBoolean(this.selectable);
         out.writeByte(this.stanceA);
         out.writeByte(this.stanceB);
         out.writeByte(this.stanceC);
         out.writeByte(this.awakenedStanceA);
         out.writeByte(this.awakenedStanceB);
         out.writeByte(this.awakenedStanceC);
         out.writeByte(this.level);
         // Field widths must match loadState exactly: exp, expToNext, hp and maxHp are ints, while
         // sp and maxSp are shorts.
         out.writeInt(this.exp);
         out.writeInt(this.expToNext);
         out.writeInt(this.hp);
         out.writeShort(this.sp);
         out.writeInt(this.maxHp);
         out.writeShort(this.maxSp);
         out.writeShort(this.baseAttack);
         out.writeShort(this.baseDefense);
         out.writeShort(this.baseAgility);
         // Only baseMagic is saved; loadState derives baseMobility from it as baseMagic / 10.
         out.writeShort(this.baseMagic);
         out.writeShort(this.expToNextGrowth);
         out.writeByte(this.hpGrowth);
         out.writeByte(this.spGrowth);
         out.writeByte(this.attackGrowth);
         out.writeByte(this.defenseGrowth);
         out.writeByte(this.agilityGrowth);
         out.writeByte(this.magicGrowth);
         // A missing weapon is saved as id -1.
         out.writeShort(this.weapon == null ? -1 : this.weapon.getId());

         // Each slot is a presence flag, followed by the item's own writeTo output when the flag
         // is true.
         for(int slot = 0; slot < this.equipment.length; ++slot) {
            if (this.equipment[slot] == null) {
               out.writeBoolean(false);
            } else {
               out.writeBoolean(true);
               this.equipment[slot].writeTo(out);
            }
         }

         // The enchantment count is one byte, followed by each entry's save output.
         if (this.items.size() == 0) {
            out.writeByte(0);
         } else {
            out.writeByte(this.items.size());

            for(int index = 0; index < this.items.size(); ++index) {
               Enchantment enchantment = (Enchantment)this.items.elementAt(index);
               enchantment.save(out);
            }
         }

         data = bytes.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         // Any exception during writing yields null, so callers must handle a null array.
         return null;
      } finally {
         // Both streams are closed whether writing succeeded or failed.
         AppUtil.closeStream(bytes);
         AppUtil.closeStream(out);
      }

      return data;
   }

   public final void loadState(DataInputStream in) {
      // Any exception stops reading at that point; fields already read keep their new values, and
      // recalcStats is skipped.
      try {
         this.kind = this.index = in.readShort();
         this.name = in.readUTF();
         this.setName(in.readUTF());
         this.active = in.readBoolean();
         this.selectable = in.readBoolean();
         this.stanceA = in.readByte();
         this.stanceB = in.readByte();
         this.stanceC = in.readByte();
         this.awakenedStanceA = in.readByte();
         this.awakenedStanceB = in.readByte();
         this.awakenedStanceC = in.readByte();
         this.level = in.readByte();
         this.exp = in.readInt();
         this.expToNext = in.readInt();
         this.hp = in.readInt();
         this.sp = in.readShort();
         this.maxHp = in.readInt();
         this.maxSp = in.readShort();
         this.baseAttack = in.readShort();
         this.baseDefense = in.readShort();
         this.baseAgility = in.readShort();
         this.baseMagic = in.readShort();
         // Restores baseMobility from baseMagic, because toBytes does not store it.
         this.baseMobility = (short)(this.baseMagic / 10);
         this.expToNextGrowth = in.readShort();
         this.hpGrowth = in.readByte();
         this.spGrowth = in.readByte();
         this.attackGrowth = in.readByte();
         this.defenseGrowth = in.readByte();
         this.agilityGrowth = in.readByte();
         this.magicGrowth = in.readByte();
         this.weapon = GameContext.findWeapon(in.readShort());

         for(int slot = 0; slot < this.equipment.length; ++slot) {
            boolean present = in.readBoolean();
            // Slots whose flag is false keep whatever item they already hold.
            if (present) {
               // One byte precedes each saved equipment id and is read only to skip it.
               byte marker = in.readByte();
               ItemStats item = (ItemStats)GameContext.findAbility(in.readShort());
               this.equipment[slot] = item == null ? null : item;
            }
         }

         // The count is a signed byte, so a value that reads as zero or negative adds no
         // enchantments.
         byte count = in.readByte();
         if (count > 0) {
            for(int index = 0; index < count; ++index) {
               in.readByte();
               Enchantment enchantment = GameContext.findEnchantment(in.readShort());
               if (enchantment != null) {
                  // Enchantments are appended to the existing vector, not swapped in for its
                  // contents.
                  this.items.addElement(enchantment);
               }
            }
         }

         this.recalcStats();
      } catch (Exception e) {
      }
   }

   public final int getLevel() {
      return this.level;
   }

   public final int getHpPercent() {
      // Integer percent rounded down, so 45 of 200 gives 22; maxHp must be nonzero, or the
      // division throws ArithmeticException.
      return this.hp * 100 / this.maxHp;
   }

   public final int getSpPercent() {
      // Same rounding as getHpPercent; maxSp must be nonzero.
      return this.sp * 100 / this.maxSp;
   }

   public final void addHp(int amount) {
      // Goes through AppUtil.clampToMax with maxHp as the cap and 0 as the floor; negative amounts
      // deal damage.
      this.hp = AppUtil.clampToMax(amount + this.hp, this.maxHp, 0);
   }

   public final int healHpPercent(int percent) {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         return 0;
      }

      // Returns the nominal amount, not the hp actually gained: maxHp 300 at 25 percent returns 75
      // even when the unit was 10 short of full.
      int amount = this.maxHp * percent / 100;
      this.hp = AppUtil.clampToMax(amount + this.hp, this.maxHp, 0);
      return amount;
   }

   public final int healSpPercent(int percent) {
      // Like healHpPercent, but with no pause check.
      int amount = this.maxSp * percent / 100;
      this.sp = (short)AppUtil.clampToMax(amount + this.sp, this.maxSp, 0);
      return amount;
   }

   public final void addSp(int amount) {
      this.sp = (short)AppUtil.clampToMax(amount + this.sp, this.maxSp, 0);
   }

   public final void setHp(int value) {
      this.hp = AppUtil.clampToMax(value, this.maxHp, 0);
   }

   public final int getExpToNext() {
      return this.expToNext;
   }

   public final boolean isActive() {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         return false;
      }

      // False whenever paused, regardless of the stored flag.
      return this.active;
   }

   public final boolean isSelectable() {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         return false;
      }

      // False whenever paused, regardless of the stored flag.
      return this.selectable;
   }

   public boolean isHostile() {
      // Subclasses may override this; here every Unit reports false.
      return false;
   }

   public void addItem(Enchantment enchantment, int position) {
      // The position argument is not used; non-null enchantments are always appended at the end.
      if (enchantment != null) {
         this.items.addElement(enchantment);
      }
   }

   public final void replaceItem(Enchantment replacement, Enchantment original) {
      // Every element whose id equals original's id is replaced, so duplicates all change; a null
      // replacement leaves the vector untouched.
      if (replacement != null) {
         for(int index = 0; index < this.items.size(); ++index) {
            Enchantment current = (Enchantment)this.items.elementAt(index);
            if (current.getId() == original.getId()) {
               this.items.setElementAt(replacement, index);
            }
         }
      }
   }

   public final int setEquipment(ItemStats item, byte slot) {
      // Returns -1 for a null item and -2 for a slot outside the array. It neither returns the old
      // item to the inventory nor calls recalcStats, so callers must recalculate.
      if (item == null) {
         return -1;
      } else {
         if (slot >= 0 && slot < this.equipment.length) {
            this.equipment[slot] = item;
            return 0;
         }

         return -2;
      }
   }

   public static int keyToDirection(int keyCode) {
      // Maps four key codes to directions 0 to 3; any other key gives 4.
      switch(keyCode) {
      case 50:
         return 3;
      case 52:
         return 1;
      case 54:
         return 0;
      case 56:
         return 2;
      default:
         return 4;
      }
   }

   public final void render(Graphics graphics, int x, int y) {
      // Draws nothing when no animation is attached.
      if (this.animation != null) {
         this.animation.draw(graphics, x, y);
      }

   }

   /**
    * Stat indices are shared with modifyStat.
    */
   public final int getStat(int stat) {
      // Index 12 has no case and returns 0. Index 7 reads baseMobility, while modifyStat's index 7
      // changes baseMagic, so adding 10 to stat 7 raises getStat(7) by 1.
      switch(stat) {
      case 0:
         return this.level;
      case 1:
         return this.baseAttack;
      case 2:
         return this.hp;
      case 3:
         return this.baseDefense;
      case 4:
         return this.sp;
      case 5:
         return this.baseAgility;
      case 6:
         return this.agilityGrowth;
      case 7:
         return this.baseMobility;
      case 8:
         return this.magicGrowth;
      case 9:
         return this.attackGrowth;
      case 10:
         return this.hpGrowth;
      case 11:
         return this.maxHp;
      case 13:
         return this.spGrowth;
      case 14:
         return this.maxSp;
      case 15:
         return this.exp;
      case 16:
         return this.expToNextGrowth;
      case 17:
         return this.defenseGrowth;
      default:
         return 0;
      }
   }

   // mode 0 adds the value to the stat, mode 1 sets it
   public final void modifyStat(int stat, int mode, int value) {
      // In both modes a value of 0 changes nothing, so set mode cannot set a stat to zero.
      switch(mode) {
      case 0:
         if (value != 0) {
            switch(stat) {
            case 0:
               // Changes only the level byte, with no growth and no recalcStats.
               this.level = (byte) AppUtil.clampToMax(this.level + value, Limits.levelCap, 0);
               return;
            case 1:
               this.baseAttack = (short) AppUtil.clampToMax(this.baseAttack + value, Limits.attackCap, 0);
               this.recalcStats();
               return;
            case 2:
               this.addHp(value);
               return;
            case 3:
               this.baseDefense = (short) AppUtil.clampToMax(this.baseDefense + value, Limits.defenseCap, 0);
               this.recalcStats();
               return;
            case 4:
               this.addSp(value);
               return;
            case 5:
               this.baseAgility = (short) AppUtil.clampToMax(this.baseAgility + value, Limits.agilityCap, 0);
               this.recalcStats();
               return;
            case 6:
               this.agilityGrowth = (byte) AppUtil.clampToMax(this.agilityGrowth + value, 127, 0);
               return;
            case 7:
               this.baseMagic = (short) AppUtil.clampToMax(this.baseMagic + value, Limits.magicCap, 0);
               this.baseMobility = (short)(this.baseMagic / 10);
               this.recalcStats();
               return;
            case 8:
               this.magicGrowth = (byte) AppUtil.clampToMax(this.magicGrowth + value, 127, 0);
               return;
            case 9:
               this.attackGrowth = (byte) AppUtil.clampToMax(this.attackGrowth + value, 127, 0);
               return;
            case 10:
               this.hpGrowth = (byte) AppUtil.clampToMax(this.hpGrowth + value, 127, 0);
               return;
            case 11:
               // maxHp is cast to short and hp is not raised with it; recalcStats does not touch
               // hp.
               this.maxHp = (short) AppUtil.clampToMax(this.maxHp + value, Limits.hpCap, 0);
               this.recalcStats();
               return;
            case 13:
               this.spGrowth = (byte) AppUtil.clampToMax(this.spGrowth + value, 127, 0);
               return;
            case 14:
               this.maxSp = (short) AppUtil.clampToMax(this.maxSp + value, Limits.spCap, 0);
               this.recalcStats();
               return;
            case 15:
               // Unclamped addition; applyExp may then level up several times.
               this.exp += value;
               this.applyExp();
               return;
            case 16:
               this.expToNextGrowth = (short) AppUtil.clampToMax(this.expToNextGrowth + value, 32767, 0);
               return;
            case 17:
               this.defenseGrowth = (byte) AppUtil.clampToMax(this.defenseGrowth + value, 127, 0);
               return;
            default:
               return;
            }
         }
         return;
      case 1:
         if (value != 0) {
            switch(stat) {
            case 0:
               this.level = (byte) AppUtil.clampToMax(value, Limits.levelCap, 0);
               return;
            case 1:
               this.baseAttack = (short) AppUtil.clampToMax(value, Limits.attackCap, 0);
               this.recalcStats();
               return;
            case 2:
               this.setHp(value);
               return;
            case 3:
               this.baseDefense = (short) AppUtil.clampToMax(value, Limits.defenseCap, 0);
               this.recalcStats();
               return;
            case 4:
               // Unlike add mode, which goes through addSp, this clamps straight against maxSp.
               this.sp = (short) AppUtil.clampToMax(value, this.maxSp, 0);
               return;
            case 5:
               this.baseAgility = (short) AppUtil.clampToMax(value, Limits.agilityCap, 0);
               this.recalcStats();
               return;
            case 6:
               this.agilityGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            case 7:
               this.baseMagic = (short) AppUtil.clampToMax(value, Limits.magicCap, 0);
               this.baseMobility = (short)(this.baseMagic / 10);
               this.recalcStats();
               return;
            case 8:
               this.magicGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            case 9:
               this.attackGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            case 10:
               this.hpGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            case 11:
               this.maxHp = (short) AppUtil.clampToMax(value, Limits.hpCap, 0);
               this.recalcStats();
               return;
            case 13:
               this.spGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            case 14:
               this.maxSp = (short) AppUtil.clampToMax(value, Limits.spCap, 0);
               this.recalcStats();
               return;
            case 15:
               this.exp = value;
               this.applyExp();
               return;
            case 16:
               // Set mode stores expToNextGrowth as a byte capped at 127, while add mode allows up to
               // 32767.
               this.expToNextGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            case 17:
               this.defenseGrowth = (byte) AppUtil.clampToMax(value, 127, 0);
               return;
            default:
               return;
            }
         }
      default:
      }
   }

   // expToNext holds the experience needed for each level
   private Vector applyExp() {
      // Levels up while exp reaches the threshold in expToNext. The subtraction happens after levelUp
      // has raised expToNext, so it uses the new threshold. For example, exp 150, expToNext 100 and
      // expToNextGrowth 20 give one level, then expToNext 120 and exp 30. The returned vector is always
      // empty.
      Vector gained = new Vector();

      // At levelCap levelUp changes nothing, so the loop only subtracts expToNext until exp drops
      // below it.
      while(this.exp >= this.expToNext) {
         this.levelUp();
         this.exp -= this.expToNext;
      }

      return gained;
   }

   public final int[] applyDamage(Unit target, int damage) {
      // Result slots: 0 is an outcome code, 1 the damage dealt, 2 always 0, and 3 the hp drained
      // back to this unit.
      int[] result = new int[]{0, 0, 0, 0};
      if (target == null) {
         return result;
      } else {
         result[1] = damage;
         ItemStats mainGear = this.equipment[0];
         // Gear status effects apply only when this unit's type is 2 and the target is not a boss.
         if (this.type == 2 && !target.isBoss()) {
            if (mainGear != null && mainGear.getEffectType() == 8) {
               // The effect value acts as a percent chance against AppUtil.randomBelow(100), so 30
               // succeeds on rolls 0 to 29.
               if (AppUtil.randomBelow(100) < mainGear.getEffectValue()) {
                  // A target whose skillCode equals the status being inflicted, or is 10, is not
                  // affected, and the outcome becomes 20.
                  if (target.skillCode != 6) {
                     if (target.skillCode != 10) {
                        target.setStatus(6, 1);
                        result[0] = 6;
                     } else {
                        result[0] = 20;
                     }
                  } else {
                     result[0] = 20;
                  }
               }
            } else if (mainGear != null && mainGear.getEffectType() == 9) {
               if (AppUtil.randomBelow(100) < mainGear.getEffectValue()) {
                  if (target.skillCode != 3) {
                     if (target.skillCode != 10) {
                        target.setStatus(3, 1);
                        result[0] = 3;
                     } else {
                        result[0] = 20;
                     }
                  } else {
                     result[0] = 20;
                  }
               }
            } else if (mainGear != null && mainGear.getEffectType() == 10 && AppUtil.randomBelow(100) < mainGear.getEffectValue()) {
               if (target.skillCode != 2) {
                  if (target.skillCode != 10) {
                     target.setStatus(2, 1);
                     result[0] = 2;
                  } else {
                     result[0] = 20;
                  }
               } else {
                  result[0] = 20;
               }
            }
         }

         // A positive statusValues[4] or skillCode 8 on the target cancels the damage and sets
         // outcome 8, replacing any status outcome; a status already applied stays.
         if (target.statusValues[4] <= 0) {
            if (target.skillCode == 8) {
               result[0] = 8;
               result[1] = 0;
            }
         } else {
            result[0] = 8;
            result[1] = 0;
         }

         // Damage goes through addHp, so target hp stops at 0.
         target.addHp(-result[1]);
         result[2] = 0;
         if (this.weapon != null && this.weapon.getId() == 909) {
            // The drain uses the damage passed in, even if it was cancelled: damage 250 gives 25
            // before clamping to Limits.damageMin and Limits.damageMax.
            int drain = damage / 10;
            drain = Math.min(Limits.damageMax, drain);
            drain = Math.max(Limits.damageMin, drain);
            this.addHp(drain);
            result[3] = drain;
         }

         return result;
      }
   }

   public final int calcDamage(Unit target, boolean critical) {
      if (target == null) {
         return 0;
      } else {
         int attackValue = this.getAttack();
         int defenseValue = target.getDefense();
         // A random factor from 98 to 102 percent gives a small spread around the reduced value.
         int variance = AppUtil.randomRange(98, 102);
         if (this.statusValues[0] > 0) {
            attackValue += this.statusBonus;
         }

         // The target's defense grows by this attacker's statusBonus, not the target's.
         if (target.statusValues[1] > 0) {
            defenseValue += this.statusBonus;
         }

         boolean ignoreDefense = false;
         if (this.type == 2 && this.equipment[0] != null && this.equipment[0].getEffectType() == 12) {
            ignoreDefense = true;
         }

         if (ignoreDefense) {
            defenseValue = 0;
         }

         // Defense reduces damage by the fraction def / (def + 100): attack 200 against defense
         // 100 gives 200 - 100 = 100, and a variance of 98 then gives 98.
         int reduced = attackValue - attackValue * defenseValue / (defenseValue + 100);
         int result = reduced * variance / 100;
         if (critical) {
            // A critical hit doubles the value before the gear and weapon multipliers.
            result <<= 1;
         }

         if (this.type == 2) {
            // Effect 7 scales only critical hits by the effect value as a percent, while effect 3
            // scales every hit.
            if (this.equipment[0] != null && this.equipment[0].getEffectType() == 7 && critical) {
               result = result * this.equipment[0].getEffectValue() / 100;
            } else if (this.equipment[0] != null && this.equipment[0].getEffectType() == 3) {
               result = result * this.equipment[0].getEffectValue() / 100;
            }
         }

         // Weapon 909 drains hp in applyDamage, and weapon 910 multiplies damage by 1.5 while this
         // unit is below 25 percent hp.
         if (this.weapon != null && this.weapon.getId() == 910 && this.getHpPercent() < 25) {
            result = result * 3 / 2;
         }

         if (target.status == 4) {
            // A target in status 4 takes 1.5 times damage and loses the status, so only the first
            // such hit gets the boost.
            result = result * 3 / 2;
            target.clearStatus();
         }

         // The result is capped to at most Limits.damageMax and then raised to at least
         // Limits.damageMin.
         result = Math.min(Limits.damageMax, result);
         result = Math.max(Limits.damageMin, result);
         return result;
      }
   }

   public final ItemStats[] getEquipment() {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         // Returns the internal array itself, so writes by callers change this unit; returns null
         // while paused.
         return null;
      }

      return this.equipment;
   }

   public final ItemStats getEquipmentAt(byte slot) {
      // No range check: a slot outside 0 to 3 throws ArrayIndexOutOfBoundsException.
      return this.equipment[slot];
   }

   /**
    * The equipment slot is the index of the item's typeCode in slotIds, so type 1 goes to slot 0
    * and type 4 to slot 3. Returns -6 for an unusable entry, -99 when no slot matches and -3 when
    * the slot's item can't go back to a full inventory.
    */
   public final int equipItem(Entry entry) {
      if (entry != null && entry.item != null && entry.item.isEquipment()) {
         byte typeCode = entry.item.type;
         int slot = -1;

         // Finds the first slotIds entry equal to the item's type code; types not listed leave
         // slot at -1.
         for(int index = 0; index < slotIds.length; ++index) {
            if (slotIds[index] == typeCode) {
               slot = index;
               break;
            }
         }

         if (slot >= 0 && slot < this.equipment.length) {
            // Any current item is returned to the inventory first. If the inventory is full, it
            // stays in place and the new item is not equipped.
            this.unequip(slot);
            if (this.equipment[slot] != null) return -3;
            // Only after the old item is returned does one copy of the new item leave the
            // inventory stack.
            GameWorld.instance.removeItemStack(entry.item, 1);
            this.equipment[slot] = (ItemStats)entry.item;
            this.recalcStats();
            return 0;
         }

         return -99;
      }

      return -6;
   }

   public final int unequip(int slot) {
      // Always returns 0, even when a full inventory keeps the item in place; callers check the
      // slot itself, as equipItem does.
      if (this.equipment[slot] == null) {
         return 0;
      } else if (GameWorld.instance.isInventoryFull()) {
         (new MessageBox(GameWorld.describeCode(-3), -1L)).show();
         return 0;
      } else {
         // The item goes back to the inventory, the slot is cleared, and stats are recalculated.
         GameWorld.instance.addItemStack(this.equipment[slot], 1);
         this.equipment[slot] = null;
         this.recalcStats();
         return 0;
      }
   }

   private static int weaponBonus(Weapon weapon) {
      if (weapon == null) {
         return 0;
      } else {
         // Weapons 907, 908 and 911 return their own id; recalcStats and isSpecialWeapon compare
         // the result with 907 to detect weapon 907.
         switch(weapon.getId()) {
         case 901:
            return -2;
         case 902:
            return 20;
         case 903:
            return 5;
         case 904:
            return 20;
         case 905:
            return 30;
         case 906:
            return 20;
         case 907:
            return 907;
         case 908:
            return 908;
         case 909:
            return 10;
         case 910:
            return 150;
         case 911:
            return 911;
         default:
            return 0;
         }
      }
   }

   public final void recalcStats() {
      // Starting points: magic comes from baseMobility, and mobility is half of baseAttack plus
      // baseAgility, so baseAttack 40 and baseAgility 15 give 35.
      short atk = this.baseAttack;
      short def = this.baseDefense;
      short mag = this.baseMobility;
      short mob = (short)(this.baseAttack / 2 + this.baseAgility);
      short eva = this.baseAgility;
      short dodge = 0;
      short crit = 0;
      // percents are rebuilt from defaults on every call, so repeated recalculation does not stack
      // bonuses.
      this.percents[0] = 20;
      this.percents[slotB] = 0;
      this.percents[slotC] = 100;
      this.percents[slotD] = 30;
      this.percents[slotE] = 100;
      // A shop flag adds 10 to all five percentages for every unit.
      if (ShopMenu.hasItem8) {
         this.percents[0] += 10;
         this.percents[slotB] += 10;
         this.percents[slotC] += 10;
         this.percents[slotD] += 10;
         this.percents[slotE] += 10;
      }

      for(int slot = 0; slot < this.equipment.length; ++slot) {
         if (this.equipment[slot] != null) {
            ItemStats item = this.equipment[slot];
            atk += item.getAttackBonus();
            def += item.getDefenseBonus();
            mag += item.getSpeedBonus();
            // The hit bonus is added to both mobility and evasion, and the speed bonus to magic.
            mob += item.getHitBonus();
            eva += item.getHitBonus();
            dodge += item.getDodgeBonus();
            crit = (short)(crit + item.getCritBonus());
            // Effects 1 and 2 raise the first percentage, effect 4 the second, and effect 5 all
            // five; other effect types change none.
            switch(item.getEffectType()) {
            case 1:
            case 2:
               this.percents[0] += item.getEffectValue();
               break;
            case 3:
            default:
               break;
            case 4:
               this.percents[slotB] += item.getEffectValue();
               break;
            case 5:
               for(int index = 0; index < this.percents.length; ++index) {
                  this.percents[index] += item.getEffectValue();
               }
            }
         }
      }

      // Awakening doubles the five core stats with weapon 912 and otherwise multiplies them by 3/2
      // rounded down, so 45 becomes 67; luck and resistance are not scaled.
      if (this.awakened) {
         if (this.weapon != null && this.weapon.getId() == 912) {
            atk = (short)(atk << 1);
            def = (short)(def << 1);
            mag = (short)(mag << 1);
            mob = (short)(mob << 1);
            eva = (short)(eva << 1);
         } else {
            atk = (short)(atk * 3 / 2);
            def = (short)(def * 3 / 2);
            mag = (short)(mag * 3 / 2);
            mob = (short)(mob * 3 / 2);
            eva = (short)(eva * 3 / 2);
         }
      }

      this.attack = atk;
      this.defense = def;
      this.magic = mag;
      this.mobility = mob;
      this.evasion = eva;
      this.resistance = dodge;
      this.luck = crit;
      // Weapon 905 and main gear with effect 6 add to luck after the awakened scaling.
      if (this.weapon != null && this.weapon.getId() == 905) {
         this.luck = (short)(this.luck + 20);
      }

      if (this.equipment[0] != null && this.equipment[0].getEffectType() == 6) {
         this.luck = (short)(this.luck + this.equipment[0].getEffectValue());
      }

      if (weaponBonus(this.weapon) == 907) {
         this.magic = (short)(this.magic + 10);
      }

      // skillCode is reset on every recalculation, so removing the slot 1 item clears it.
      this.skillCode = -1;
      if (this.equipment[1] != null && this.equipment[1].getElement() != 0) {
         this.skillCode = this.equipment[1].getElement();
      }

   }

   public final void drawInfoCard(Graphics graphics, int x, int y, Image face, Image expIcon, Image hpIcon, Image spIcon, Image levelIcon) {
      int left = x;
      graphics.setColor(14390294);
      graphics.fillRect(x, y, 170, 50);
      // The face image sits one pixel inside the card's left edge, and the bars start 51 pixels
      // further right.
      ++x;
      if (face != null) {
         graphics.drawImage(face, x, y + 1, 20);
      }

      x += 51;
      Image bar = GameContext.digitImages;
      int rowHeight = bar.getHeight() + StatusPanel.hpColors.length + 3;
      // Three rows share the card's 50 pixel height with four equal gaps: rowHeight 12 gives gap 3
      // and rows at y+3, y+18 and y+33.
      int gap = (50 - rowHeight * 3) / 4;
      int rowY = y + gap;
      // Anchor 6 is Graphics.LEFT | VCENTER, so each icon is centred on its row's middle.
      graphics.drawImage(expIcon, x, rowY + rowHeight / 2, 6);
      // The exp bar is measured against expToNext, the threshold for the next level.
      StatusPanel.drawStatBar(graphics, bar, x + expIcon.getWidth(), rowY, 65, StatusPanel.expColors, this.exp, this.expToNext);
      rowY += gap + rowHeight;
      graphics.drawImage(hpIcon, x, rowY + rowHeight / 2, 6);
      StatusPanel.drawStatBar(graphics, bar, x + hpIcon.getWidth(), rowY, 65, StatusPanel.hpColors, this.hp, this.maxHp);
      rowY += gap + rowHeight;
      graphics.drawImage(spIcon, x, rowY + rowHeight / 2, 6);
      StatusPanel.drawStatBar(graphics, bar, x + spIcon.getWidth(), rowY, 65, StatusPanel.mpColors, this.sp, this.maxSp);
      int right = left + 170;
      // Centres the level column between the end of the bars and the card's right edge, using the
      // hp icon's width as the bar offset.
      int centerX = right - (right - x - 65 - hpIcon.getWidth()) / 2;
      // The level icon and number split the remaining height into three equal gaps.
      int levelGap = (50 - (levelIcon.getHeight() + GameContext.numberImage.getHeight())) / 3;
      int levelY = y + levelGap;
      graphics.drawImage(levelIcon, centerX, levelY, 17);
      levelY += levelGap + levelIcon.getHeight();
      AppUtil.drawNumber(graphics, GameContext.numberImage, this.level, centerX, levelY, 17);
   }

   public static void drawEmptyCard(Graphics graphics, int x, int y, Image face) {
      // Static: shows a fixed string and the world's resourceB counter, nothing from any Unit.
      graphics.setColor(14190592);
      graphics.fillRect(x, y, 170, 50);
      ++x;
      if (face != null) {
         graphics.drawImage(face, x, y + 1, 20);
      }

      x += 51;
      TileMap.drawOutlinedText(graphics, 19056, 13041663, Strings.get(125), x, y + 1, 20);
      AppUtil.drawNumber(graphics, GameContext.numberImage, GameWorld.instance.resourceB, x, y + AppUtil.fontHeight + (50 - AppUtil.fontHeight) / 2, 20);
   }

   public final void drawStatusCard(Graphics graphics, int x, int y, Image face, int cardHeight) {
      graphics.setColor(16306288);
      graphics.fillRect(x, y, 170, cardHeight);
      ++x;
      if (face != null) {
         graphics.drawImage(face, x, y, 20);
      }

      // The face is treated as square, cardHeight wide, with a one pixel gap after it.
      x += cardHeight + 1;
      int numberHeight = GameContext.numberImage.getHeight();
      TileMap.drawOutlinedText(graphics, 19056, 13041663, Strings.get(125), x, y, 20);
      y += 1 + AppUtil.fontHeight;
      AppUtil.drawNumber(graphics, GameContext.numberImage, GameWorld.instance.resourceB, x, y, 20);
      y += 1 + numberHeight;
      TileMap.drawOutlinedText(graphics, 19056, 8978304, Strings.get(116), x, y, 20);
      y += 1 + AppUtil.fontHeight;
      // The last line names the weapon, or shows a fixed string when none is set.
      if (this.weapon == null) {
         TileMap.drawOutlinedText(graphics, 0, 16289976, Strings.get(117), x, y, 20);
      } else {
         TileMap.drawOutlinedText(graphics, 0, 16711680, this.weapon.getName(), x, y, 20);
      }

   }

   public final int getHp() {
      return this.hp;
   }

   public final int getSp() {
      return this.sp;
   }

   public final int getMaxHp() {
      return this.maxHp;
   }

   public final short getMaxSp() {
      return this.maxSp;
   }

   public final int getExp() {
      return this.exp;
   }

   public int getAttack() {
      return this.attack;
   }

   public int getMobility() {
      return this.mobility;
   }

   public int getEvasion() {
      return this.evasion;
   }

   public int getDefense() {
      return this.defense;
   }

   public int getMagic() {
      return this.magic;
   }

   public final int getLuck() {
      return this.luck;
   }

   public final int getResistance() {
      return this.resistance;
   }

   public final Vector filterItems(Vector entries) {
      // Returns null for a null or empty vector; otherwise it removes entries from the vector
      // passed in and returns that same vector.
      if (entries == null) {
         return null;
      } else if (entries != null && entries.size() != 0) {
         Vector rejected = new Vector();

         for(int index = entries.size() - 1; index >= 0; --index) {
            Entry entry = (Entry)entries.elementAt(index);
            ItemStats item = (ItemStats)entry.item;
            // Keeps items whose subtype equals this unit's index or is 127; every entry's item
            // must be an ItemStats or the cast throws.
            if (item.getSubtype() != this.index && item.getSubtype() != 127) {
               rejected.addElement(entry);
            }
         }

         if (!rejected.isEmpty()) {
            // Removal happens in a second pass, so the index-based scan above never sees shifting
            // positions.
            for(int index = rejected.size() - 1; index >= 0; --index) {
               entries.removeElement((Entry)rejected.elementAt(index));
            }
         }

         return entries;
      } else {
         return null;
      }
   }

   public final boolean isDead() {
      // Has side effects: at zero hp it clears statuses and sets status 7 with 0 turns, which
      // tickStatus never expires.
      if (this.hp <= 0) {
         this.clearStatus();
         this.clearStatusValues();
         this.status = 7;
         this.statusTurns = 0;
         return true;
      } else {
         return false;
      }
   }

   public static int averageLevel(Unit[] units) {
      if (units == null) {
         return 1;
      } else {
         int total = 0;
         int count = 0;

         // Every element must be non-null; an empty array leaves count at 0 and returns 1.
         for(int index = units.length - 1; index >= 0; --index) {
            if (units != null) {
               total += units[index].level;
               ++count;
            }
         }

         // Integer mean rounded down: levels 3, 4 and 6 give 13 / 3 = 4.
         return count != 0 && total > 0 ? total / count : 1;
      }
   }

   public boolean rollHit(Unit attacker) {
      if (attacker == null) {
         return false;
      } else {
         int chance = 0;

         for(int slot = 0; slot < this.equipment.length; ++slot) {
            if (this.equipment[slot] != null) {
               chance += this.equipment[slot].getDodgeBonus();
            }
         }

         // Chance is this unit's total dodge bonus plus half its magic minus the attacker's magic:
         // dodge 10, magic 40 and attacker magic 15 give 15, then the result is clamped to the
         // Limits evade range.
         chance += this.getMagic() / 2 - attacker.getMagic();
         chance = Math.min(chance, Limits.evadeMax);
         chance = Math.max(chance, Limits.evadeMin);
         return AppUtil.randomBelow(100) < chance;
      }
   }

   public final Vector getItems() {
      // Returns the internal vector, so changes by callers affect this unit and what toBytes
      // saves.
      return this.items;
   }

   public final Image createIcon(int iconWidth, int iconHeight) {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         return null;
      }

      Image source;
      // Crops from the unit's full image at its iconOffsets row, with no transform; returns null
      // while paused or when no image loads.
      if ((source = GameContext.loadUnitImage(this.index)) != null) {
         return Image.createImage(source, iconOffsets[this.index][0], iconOffsets[this.index][1], iconWidth, iconHeight, 0);
      } else {
         return null;
      }
   }

   public final Image createPortrait() {
      Image source;
      if ((source = GameContext.loadUnitImage(this.index)) != null) {
         // Portraits are always 50 by 48 pixels, taken from the unit's portraitOffsets row.
         return Image.createImage(source, portraitOffsets[this.index][0], portraitOffsets[this.index][1], 50, 48, 0);
      } else {
         return null;
      }
   }

   public final Weapon getWeapon() {
      return this.weapon;
   }

   public final void setWeapon(Weapon weapon) {
      this.weapon = weapon;
      // Recalculates right away, because luck, magic and the awakened multiplier depend on the
      // weapon.
      this.recalcStats();
   }

   public final void setTransformed(boolean awakened) {
      // Does not call recalcStats, so awakened multipliers take effect only at the next
      // recalculation.
      this.awakened = awakened;
   }

   public final boolean isTransformed() {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         return false;
      }

      return this.awakened;
   }

   public byte getHitCount() {
      ItemStats mainGear;
      // No main gear, or a tier other than 0, 1 or 2, gives one hit.
      if ((mainGear = this.equipment[0]) == null) {
         return 1;
      } else {
         if (this.awakened) {
            switch(mainGear.getTier()) {
            case 0:
               return this.awakenedStanceA;
            case 1:
               return this.awakenedStanceB;
            case 2:
               return this.awakenedStanceC;
            }
         } else {
            switch(mainGear.getTier()) {
            case 0:
               return this.stanceA;
            case 1:
               return this.stanceB;
            case 2:
               return this.stanceC;
            }
         }

         return 1;
      }
   }

   public final int getSkillCode() {
      Object ignored = null;
      if (AppUtil.isPaused()) {
         // Returns 0 while paused rather than the stored -1 or element code.
         return 0;
      }

      return this.skillCode;
   }

   public boolean isBoss() {
      // Subclasses may override this; applyDamage skips gear status effects against any unit that
      // reports true.
      return false;
   }

   public final int getActionCooldown(byte index) {
      // Percent of 2500, clamped: 30 gives 750, while 130 would give 3250 and is capped at 2500.
      // The index must be 0 to 4.
      int scaled = this.percents[index] * 2500 / 100;
      int result = Math.max(scaled, 0);
      result = Math.min(result, 2500);
      return result;
   }

   public final void reset() {
      this.cooldown = 0;
      this.highlighted = false;
      // awakened is cleared before recalcStats so the multipliers are dropped in the same call.
      this.awakened = false;
      this.recalcStats();
      this.clearStatus();
      this.clearStatusValues();
      // Cached images are dropped so they are rebuilt on next use.
      this.nameImage = null;
      this.smallPortrait = null;
   }

   public boolean rollCritical() {
      int roll = AppUtil.randomBelow(100);
      // luck serves directly as a percent chance against a roll out of 100.
      if (roll < this.luck) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isSpecialWeapon() {
      return weaponBonus(this.weapon) == 907;
   }

   public final Enchantment levelUp() {
      // At the cap, nothing changes. Every path returns null.
      if (this.level >= Limits.levelCap) {
         return null;
      } else {
         ++this.level;
         this.baseAttack = (short)Math.min(this.baseAttack + this.attackGrowth, Limits.attackCap);
         this.baseDefense = (short)Math.min(this.baseDefense + this.defenseGrowth, Limits.defenseCap);
         this.baseAgility = (short)Math.min(this.baseAgility + this.agilityGrowth, Limits.agilityCap);
         this.baseMagic = (short)Math.min(this.baseMagic + this.magicGrowth, Limits.magicCap);
         this.baseMobility = (short)(this.baseMagic / 10);
         // Raises maxHp and maxSp by their growth, capped, and refills hp and sp to the new
         // maximums.
         this.hp = this.maxHp = (short)Math.min(this.maxHp + this.hpGrowth, Limits.hpCap);
         this.sp = this.maxSp = (short)Math.min(this.maxSp + this.spGrowth, Limits.spCap);
         // expToNext grows by expToNextGrowth each level.
         this.expToNext = Math.min(this.expToNext + this.expToNextGrowth, Limits.expToNextCap);
         this.recalcStats();
         // restoreFull also clears every status, so levelling up removes ailments.
         this.restoreFull();
         return null;
      }
   }

   public final void restoreFull() {
      this.hp = this.maxHp;
      this.sp = this.maxSp;
      this.clearStatus();
      this.clearStatusValues();
   }

   public final void setStatusValue(int index, int value) {
      // Negative values are stored as 0; the index must be 0 to 5.
      this.statusValues[index] = Math.max(0, value);
   }

   public final void decayStatuses() {
      for(int index = 0; index < this.statusValues.length; ++index) {
         // Each counter drops by one and stops at 0, so 3 becomes 2 and 0 stays 0.
         if (this.statusValues[index] > 0 || this.statusValues[index] != 127) {
            this.statusValues[index] = Math.max(0, this.statusValues[index] - 1);
         }
      }

   }

   public final void setStatus(int newStatus, int turns) {
      // Adds first only to test for zero: status 3 with newStatus -3 clears, while status 2 with
      // newStatus 6 stores 6, not 8.
      this.status += newStatus;
      if (this.status == 0) {
         this.clearStatus();
      } else {
         this.status = newStatus;
         this.statusTurns = Math.max(0, turns);
      }
   }

   public final void tickStatus() {
      // Counts down timed statuses and returns status to 0 when the count runs out; a count of 0
      // leaves status as it is.
      if (this.statusTurns > 0) {
         --this.statusTurns;
         if (this.statusTurns == 0) {
            this.status = 0;
         }
      }

   }

   public static boolean hasStatusOne(Unit unit) {
      // Reads the field directly, so a null unit throws NullPointerException.
      if (unit.status == 1) {
         return true;
      } else {
         return false;
      }
   }

   public final int drainByStatus() {
      // Only status 1 with turns left loses hp: maxHp 400 loses 400 / 20 + 50 = 70. Turns are not
      // counted down here; tickStatus does that.
      if (this.statusTurns <= 0) {
         return 0;
      } else {
         switch(this.status) {
         case 1:
            if (this.status != 7) {
               int loss = this.maxHp / 20 + 50;
               this.addHp(-loss);
               return loss;
            }
         default:
            return 0;
         }
      }
   }

   public final boolean isStatusActive() {
      // Statuses 2, 3, 4 and 7 count as active; any other code, including 0 and 1, does not.
      if (this.status != 2 && this.status != 3 && this.status != 4 && this.status != 7) {
         return false;
      } else {
         return true;
      }
   }

   public final void clearStatus() {
      this.status = 0;
      this.statusTurns = 0;
   }

   private void clearStatusValues() {
      for(int index = 0; index < this.statusValues.length; ++index) {
         this.statusValues[index] = 0;
      }

      // statusBonus is cleared along with the counters because calcDamage adds it only while a
      // counter is positive.
      this.statusBonus = 0;
   }

   static {
      int[][] dotOffsets = new int[][]{{19, 47}, {25, 46}, {18, 46}, {30, 43}, {17, 43}};
      // Runs once at class load, before any constructor, and fixes the equipment slot count at
      // four.
      primaryIds = new byte[]{0, 1, 2, 3};
   }
}
