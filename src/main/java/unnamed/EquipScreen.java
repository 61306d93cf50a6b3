/*
 * Shows one party member's equipment slots next to their portrait, the stat bonuses of the item in
 * the selected slot, and that item's description in a bottom info box. Two cursors drive the
 * screen: entryIndex picks the party member and slotIndex picks the slot, and every key that moves
 * either one calls updateInfo so the info box follows the selection. Pressing select on a filled
 * slot opens a modal menu that can swap the item for the one its upgrade id points to, paid from
 * GameWorld.instance.resourceB. loadImages must run before paint, because the stat and select
 * icons are drawn without null checks.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipScreen extends Panel {
   private Image portrait = null;
   /**
    * Slot row height: it starts at the font height and loadImages raises it to the slot icon
    * height when the icon is taller.
    */
   private int rowHeight;
   private Image[] equipIcons = null;
   private int listHeight;
   private int infoHeight;
   /**
    * Index into GameWorld.instance.party of the unit being shown.
    */
   private int entryIndex;
   /**
    * Index into Unit.primaryIds; it is also passed as the slot number to setEquipment.
    */
   private int slotIndex;
   private Image atkIcon;
   private Image defIcon;
   private Image agiIcon;
   private Image boneIcon;
   private Image hitIcon;
   private Image critIcon;
   private Image selectIcon;
   private InfoBox infoBox;
   /**
    * Counts frames from 0 to 19 to time the arrow blink in paint.
    */
   private int blinkTick;
   private static String[] menuOptions;

   /**
    * The constructor reads GameWorld.instance through updateTitle, so the world must already exist
    * when this screen is built.
    */
   public EquipScreen() {
      super("");
      this.rowHeight = AppUtil.fontHeight;
      this.listHeight = 0;
      this.infoHeight = 0;
      this.entryIndex = 0;
      this.slotIndex = 0;
      this.atkIcon = null;
      this.defIcon = null;
      this.agiIcon = null;
      this.boneIcon = null;
      this.hitIcon = null;
      this.critIcon = null;
      this.selectIcon = null;
      this.infoBox = new InfoBox();
      this.blinkTick = 0;
      String[] labels = new String[]{Strings.get(169), Strings.get(170)};
      this.updateTitle();
   }

   public final void layout() {
      this.listHeight = this.width - 6 - 10;
      this.infoHeight = AppUtil.fontHeight * 3 / 2;
      // Children start 2 px below the top edge of the bottom info area, which is infoHeight tall
      // (one and a half font lines).
      this.setDividerTop(this.height - this.infoHeight + 2);
      // The info box is added as a child here, and updateInfo fills it at once so it matches the
      // current selection before the first paint.
      this.infoBox.lines = 3;
      this.infoBox.top = this.height - this.infoHeight + 4;
      this.infoBox.width = this.width - 6;
      this.infoBox.height = this.infoHeight;
      this.addPart(this.infoBox);
      this.updateInfo();
   }

   public final void paint(Graphics g, int x, int y) {
      Unit unit;
      // Nothing is drawn, children and overlay included, while the selected party entry is null.
      if ((unit = GameWorld.instance.party[this.entryIndex]) == null) {
         return;
      }

      if (this.portrait != null) {
         g.drawImage(this.portrait, x, y, 20);
         if (GameWorld.instance.party.length > 1) {
            // blinking arrows show that another party member can be picked
            this.blinkTick = (this.blinkTick + 1) % 20;
            // For ten frames each arrow moves 5 px inward, and for the next ten it sits at the
            // outer position, so the arrows pulse while the party has more than one member.
            int shift = this.blinkTick < 10 ? 5 : 0;
            int arrowY = y + 110 - AppUtil.fontHeight - 2;
            g.drawImage(GameContext.arrowImage, x + 3 + shift, arrowY, 36);
            AppUtil.drawImage(g, GameContext.arrowImage, 2, x + 90 + 3 - shift, arrowY, 40);
         }
      }

      // equipment slots to the right of the portrait
      int slotX = x + 90 + 1;
      // Spreads the slot rows over about 107 px; for example, four slots of 16 px give (107 - 64)
      // / 6 = 7 under integer division, minus 3, so 4 px between rows.
      int gap = (107 - Unit.primaryIds.length * this.rowHeight) / (Unit.primaryIds.length + 2) - 3;
      int slotWidth = this.width - 90 - 2 - 3;
      int slotY = y + gap + 3;
      // Both the equipment array and equipIcons are indexed by row, so each needs at least
      // Unit.primaryIds.length entries.
      ItemStats[] equipment = unit.getEquipment();

      for(int i = 0; i < Unit.primaryIds.length; ++i) {
         Panel.drawFrame(g, slotX, slotY, slotWidth, this.rowHeight);
         // The selected row gets a lighter fill and has selectIcon drawn in all four corners; for
         // an empty slot the left corners move right by the slot icon's width so they don't cover
         // it.
         if (this.slotIndex == i) {
            g.setColor(7487744);
            g.fillRect(slotX, slotY, slotWidth, this.rowHeight);
            g.setColor(15715959);
            if (equipment[i] != null) {
               g.drawImage(this.selectIcon, slotX, slotY, 20);
               AppUtil.drawImageRegion(g, this.selectIcon, 0, 0, this.selectIcon.getWidth(), this.selectIcon.getHeight(), 2, slotX + slotWidth - this.selectIcon.getWidth(), slotY, 20);
               AppUtil.drawImageRegion(g, this.selectIcon, 0, 0, this.selectIcon.getWidth(), this.selectIcon.getHeight(), 7, slotX + slotWidth - this.selectIcon.getWidth(), slotY + this.rowHeight - this.selectIcon.getHeight(), 20);
               AppUtil.drawImageRegion(g, this.selectIcon, 0, 0, this.selectIcon.getWidth(), this.selectIcon.getHeight(), 1, slotX, slotY + this.rowHeight - this.selectIcon.getHeight(), 20);
            } else {
               g.drawImage(this.selectIcon, slotX + this.equipIcons[i].getWidth(), slotY, 20);
               AppUtil.drawImageRegion(g, this.selectIcon, 0, 0, this.selectIcon.getWidth(), this.selectIcon.getHeight(), 2, slotX + slotWidth - this.selectIcon.getWidth(), slotY, 20);
               AppUtil.drawImageRegion(g, this.selectIcon, 0, 0, this.selectIcon.getWidth(), this.selectIcon.getHeight(), 7, slotX + slotWidth - this.selectIcon.getWidth(), slotY + this.rowHeight - this.selectIcon.getHeight(), 20);
               AppUtil.drawImageRegion(g, this.selectIcon, 0, 0, this.selectIcon.getWidth(), this.selectIcon.getHeight(), 1, slotX + this.equipIcons[i].getWidth(), slotY + this.rowHeight - this.selectIcon.getHeight(), 20);
            }
         } else {
            g.setColor(7476224);
            g.fillRect(slotX, slotY, slotWidth, this.rowHeight);
            g.setColor(16777215);
         }

         if (equipment[i] != null) {
            // The item name is centred in the row: its left edge is the row's midpoint minus half
            // the string width.
            g.drawString(equipment[i].getName(), slotX + slotWidth / 2 - AppUtil.defaultFont.stringWidth(equipment[i].getName()) / 2, slotY, 20);
         } else if (this.equipIcons != null && this.equipIcons[i] != null) {
            g.drawImage(this.equipIcons[i], slotX, slotY, 20);
         }

         slotY += this.rowHeight + gap;
      }

      // stats of the selected item below the portrait
      ItemStats selected = this.getSelectedItem();
      int statX = x + 4;
      int statY = y + 114 - AppUtil.fontHeight - 2;
      int statWidth = this.width - 8;
      Panel.drawFrame(g, statX, statY, statWidth, 57);
      int rowY = statY + 1;
      g.drawImage(this.atkIcon, statX, rowY, 20);
      if (selected != null) {
         // Anchor 6 is VCENTER | LEFT, so each number is centred on the middle of its icon's
         // height.
         AppUtil.drawNumber(g, GameContext.numberImage, selected.getAttackBonus(), statX + this.atkIcon.getWidth(), rowY + this.atkIcon.getHeight() / 2, 6);
      }

      int colX = statX + statWidth / 2;
      g.drawImage(this.defIcon, colX, rowY, 20);
      if (selected != null) {
         AppUtil.drawNumber(g, GameContext.numberImage, selected.getDefenseBonus(), colX + this.defIcon.getWidth(), rowY + this.defIcon.getHeight() / 2, 6);
      }

      rowY += 20;
      g.drawImage(this.agiIcon, statX, rowY, 20);
      if (selected != null) {
         AppUtil.drawNumber(g, GameContext.numberImage, selected.getSpeedBonus(), statX + this.agiIcon.getWidth(), rowY + this.agiIcon.getHeight() / 2, 6);
      }

      colX = statX + statWidth / 2;
      g.drawImage(this.boneIcon, colX, rowY, 20);
      if (selected != null) {
         AppUtil.drawNumber(g, GameContext.numberImage, selected.getDodgeBonus(), colX + this.boneIcon.getWidth(), rowY + this.boneIcon.getHeight() / 2, 6);
      }

      rowY += this.agiIcon.getHeight() + 5;
      g.drawImage(this.hitIcon, statX, rowY, 20);
      if (selected != null) {
         AppUtil.drawNumber(g, GameContext.numberImage, selected.getHitBonus(), statX + this.hitIcon.getWidth(), rowY + this.hitIcon.getHeight() / 2, 6);
      }

      colX = statX + statWidth / 2;
      g.drawImage(this.critIcon, colX, rowY, 20);
      if (selected != null) {
         AppUtil.drawNumber(g, GameContext.numberImage, selected.getCritBonus(), colX + this.critIcon.getWidth(), rowY + this.critIcon.getHeight() / 2, 6);
      }

      g.setColor(8396808);
      // Fills the info area inset by 3 px on each side, then paints the children, including
      // infoBox, on top of it.
      g.fillRect(x + 3, y + this.height - this.infoHeight + 3, this.width - 6, this.infoHeight - 6);
      this.drawChildren(g, x, y);
      this.paintOverlay(g, x, y);
   }

   /**
    * Key codes 50, 52, 53, 54 and 56 are the keypad keys 2, 4, 5, 6 and 8: 2 and 8 move between
    * slots, 4 and 6 switch party member, and 5 opens the item menu; the method returns false for
    * every key.
    */
   public final boolean handleKey(int key, int held) {
      switch(key) {
         case 50:
            // Adding the length before the modulo keeps the result non-negative; for example, from
            // slot 0 with five slots, (0 - 1 + 5) % 5 = 4.
            this.slotIndex = (this.slotIndex - 1 + Unit.primaryIds.length) % Unit.primaryIds.length;
            this.updateInfo();
            break;
         case 52:
            if (GameWorld.instance.party.length > 1) {
               this.entryIndex = (this.entryIndex - 1 + GameWorld.instance.party.length) % GameWorld.instance.party.length;
               this.loadPortrait(this.entryIndex);
               this.updateInfo();
            }
            break;
         case 53:
            ItemStats selected;
            if ((selected = this.getSelectedItem()) != null) {
               Menu menu = new Menu(menuOptions, 4, 1, true);
               menu.open();
               Graphics screen = GameScreen.graphics;

               // A blocking loop that owns the screen: it polls keys, repaints only the menu and
               // flushes about every 30 ms until it exits.
               menuLoop:
               while(true) {
                  int action;
                  switch(action = GameScreen.consumeKey()) {
                     // Key code -7 leaves the menu without acting.
                     case -7:
                        break menuLoop;
                     case 53:
                        String option = menu.getChoice();
                        if (option.equals(Strings.get(247))) {
                           // The menu stays open after a failed or cancelled equip and closes only
                           // when confirmEquip reports success.
                           if (this.confirmEquip(selected)) {
                              break menuLoop;
                           }
                           break;
                        }

                        // Showing the description leaves the menu open afterwards; any other
                        // option, such as the third entry, closes it.
                        if (option.equals(Strings.get(119))) {
                           DialogText text = new DialogText(selected.getName(), selected.describe());
                           Dialog dialog = new Dialog(text, 0, GameScreen.screenHeight / 8, GameScreen.screenWidth, GameScreen.screenHeight * 3 / 4);
                           dialog.show();
                           break;
                        }

                        break menuLoop;
                     default:
                        menu.handleKey(action, action);
                  }

                  menu.paint(screen);
                  GameScreen.instance.flushGraphics();
                  AppUtil.sleep(30L);
               }

               menu.close();
            }
            break;
         case 54:
            if (GameWorld.instance.party.length > 1) {
               this.entryIndex = (this.entryIndex + 1 + GameWorld.instance.party.length) % GameWorld.instance.party.length;
               this.loadPortrait(this.entryIndex);
               this.updateInfo();
            }
            break;
         case 56:
            this.slotIndex = (this.slotIndex + 1 + Unit.primaryIds.length) % Unit.primaryIds.length;
            this.updateInfo();
      }

      return false;
   }

   // Shows the item comparison, asks for confirmation and equips the item if the unit qualifies.
   private boolean confirmEquip(ItemStats item) {
      byte requiredLevel = item.getRequiredLevel();
      short price = item.getPrice();
      String comparison = item.describeChanges((ItemStats) GameContext.findAbility(item.getUpgradeId()));
      Graphics screen = GameScreen.graphics;
      DialogText text = new DialogText(Strings.get(262), comparison);
      Dialog dialog = new Dialog(text, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
      Widget window = dialog;
      dialog.open();
      // The prompt has the current resource, the price, the required level and a closing line,
      // each wrapped in a # tag with a six-digit hex code and ending with #.
      StringBuffer buffer = new StringBuffer();
      buffer.append(Strings.get(253));
      buffer.append("#55e140");
      buffer.append(GameWorld.instance.resourceB);
      buffer.append("#\n");
      buffer.append(Strings.get(254));
      buffer.append("#55b9ff");
      buffer.append(price);
      buffer.append("#\n");
      buffer.append(Strings.get(255));
      buffer.append("#ff2d05");
      buffer.append(requiredLevel);
      buffer.append("#\n");
      buffer.append("#ffe105");
      buffer.append(Strings.get(256));
      buffer.append("#");

      while(true) {
         long start = AppUtil.now();
         if (GameScreen.consumeKey() != 0) {
            new MessageBox(buffer.toString(), -1L).show();
            // Declining here also falls through to close the window and return false.
            if (Menu.confirm(true)) {
               Unit unit = GameWorld.instance.party[this.entryIndex];
               if (item.getUpgradeId() == 0) {
                  new MessageBox(Strings.get(251), 2000L).show();
                  window.close();
                  return false;
               } else if (unit.getLevel() < requiredLevel) {
                  new MessageBox(Strings.get(127), 2000L).show();
                  window.close();
                  return false;
               } else if (GameWorld.instance.resourceB < price) {
                  new MessageBox(Strings.get(126), 2000L).show();
                  window.close();
                  return false;
               } else {
                  // The price is paid before the slot is replaced; then recalcStats, updateInfo
                  // and updateTitle bring stats, info box and title up to date.
                  GameWorld.instance.resourceB -= price;
                  unit.setEquipment((ItemStats) GameContext.findAbility(item.getUpgradeId()), (byte) this.slotIndex);
                  unit.recalcStats();
                  this.updateInfo();
                  this.updateTitle();
                  window.close();
                  return true;
               }
            }

            window.close();
            return false;
         }

         window.paint(screen);
         GameScreen.instance.flushGraphics();
         // keep roughly 30 frames per second
         AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - start)));
      }
   }

   private void updateTitle() {
      // Called at construction and after each purchase, so the title shows the resource balance.
      this.title = Strings.get(253) + " " + GameWorld.instance.resourceB;
   }

   private void loadPortrait(int index) {
      // Indexes outside the party are ignored and the previous portrait stays.
      if (index < 0 || index >= GameWorld.instance.party.length) {
         return;
      }

      this.portrait = GameContext.loadUnitImage(GameWorld.instance.party[index].index);
   }

   public final void loadImages() {
      this.loadPortrait(this.entryIndex);
      Pak pak = Pak.open("/i.pak");
      // There are five slot icons, equ0.png to equ4.png. paint indexes this array by slot, so
      // primaryIds must not have more than five entries.
      this.equipIcons = new Image[5];

      for(int i = 0; i < this.equipIcons.length; ++i) {
         this.equipIcons[i] = pak.getImage("equ" + i + ".png");
      }

      // For example, a 20 px icon with a 16 px font gives 20 px rows; if equ0.png cannot be
      // loaded, the font height is used.
      this.rowHeight = this.equipIcons[0] == null ? AppUtil.fontHeight : Math.max(this.equipIcons[0].getHeight(), AppUtil.fontHeight);
      this.atkIcon = pak.getImage("atk.png");
      this.defIcon = pak.getImage("def.png");
      this.boneIcon = pak.getImage("bone.png");
      this.hitIcon = pak.getImage("hit.png");
      this.agiIcon = pak.getImage("agi.png");
      this.critIcon = pak.getImage("crit.png");
      pak.getImage("hpp.png");
      pak.getImage("mpp.png");
      // Unlike the other icons, the selection corner image is loaded from its own path rather than
      // from the pak.
      this.selectIcon = AppUtil.loadImage("/jiao.png");
   }

   /**
    * After this call, paint must not run until loadImages has reloaded the icons; the stat
    * icons are used without null checks.
    */
   public final void releaseImages() {
      this.portrait = null;
      this.equipIcons = null;
      this.atkIcon = null;
      this.defIcon = null;
      this.agiIcon = null;
      this.boneIcon = null;
      this.hitIcon = null;
      this.critIcon = null;
      this.selectIcon = null;
   }

   /**
    * The info box is cleared whenever there is no selected item, for example on an empty slot or
    * while paused.
    */
   private void updateInfo() {
      Ability selected = this.getSelectedItem();
      if (selected != null) {
         this.infoBox.setText(selected.describe());
         return;
      }

      this.infoBox.setText("");
   }

   private ItemStats getSelectedItem() {
      // While the app is paused no item counts as selected, so stat numbers, the info text and the
      // select menu are all suppressed.
      if (AppUtil.isPaused()) {
         return null;
      }

      // Looks the item up by the slot's id in Unit.primaryIds, while paint reads getEquipment() by
      // row position.
      return GameWorld.instance.party[this.entryIndex].getEquipmentAt(Unit.primaryIds[this.slotIndex]);
   }

   static {
      // handleKey tells the options apart by comparing text with Strings.get(247) and
      // Strings.get(119), so these labels must stay distinct.
      menuOptions = new String[]{Strings.get(247), Strings.get(119), Strings.get(105)};
   }
}
