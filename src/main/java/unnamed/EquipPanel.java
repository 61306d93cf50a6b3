/*
 * Shows one party member's equipment: a portrait with member-switch arrows, one framed row per
 * equipment slot, a two-column grid of six stats, and a description box in the footer. layout uses
 * width and height to place the InfoBox child, and loadImages must run before painting because
 * paint and paintStats draw the cached icons. handleKey moves memberIndex and rowIndex with
 * wrap-around, then calls refresh, which passes the item in the chosen slot to showInfo so the
 * footer follows the cursor. Confirming a row opens a Menu. Choosing to equip starts a blocking
 * frame loop that polls GameScreen keys and redraws the panel with a Selector of candidate items
 * and their stat differences.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

// 装备栏界面
public final class EquipPanel extends Panel {
	// 立绘
	private Image portrait = null;
	// 行高
	private int rowHeight = AppUtil.fontHeight;
	// 装备槽图标
	private Image[] slotIcons = null;
	// 列表宽度
	private int listHeight = 0;
	// 底部空间
	private int footerHeight = 0;
	// 当前所选角色
	private int memberIndex = 0;
	// 当前所选行
	private int rowIndex = 0;
	// 攻击图标
	private Image attackIcon = null;
	// 防御图标
	private Image defenseIcon = null;
	// 敏捷图标
	private Image agilityIcon = null;
	// 体格图标
	private Image boneIcon = null;
	// 命中图标
	private Image hitIcon = null;
	// 暴击图标
	private Image critIcon = null;
	// 光标图标
	private Image cursorIcon = null;
	// 描述
	private InfoBox infoBox = new InfoBox();
	// 动画帧
	private int animFrame = 0;
	// 装备栏底部菜单
	private static String[] slotMenuItems = {
		Strings.get(260), Strings.get(230), Strings.get(119), Strings.get(105)
	};
	// 第一栏的菜单（不含卸下）
	private static String[] firstSlotMenuItems = {
		Strings.get(260), Strings.get(119), Strings.get(105)
	};

	// 构造函数
	public EquipPanel() {
		// The image passed to the Panel superclass is loaded here; the portrait and icons are
		// loaded separately in loadImages.
		super(AppUtil.loadImage("/m_equip.png"));
	}

	// 布局
	public final void layout() {
		listHeight = width - 6 - 10;
		// The footer is one and a half font heights tall, for example 18 pixels for a 12-pixel
		// font, and the divider uses the same height.
		footerHeight = (AppUtil.fontHeight * 3) / 2;
		setDividerTop(height - (AppUtil.fontHeight * 3) / 2);
		// 描述栏
		infoBox.left = 3;
		// The box starts two pixels below the divider; with a 160-pixel panel and an 18-pixel
		// footer its top is 160 - 18 + 2 = 144.
		infoBox.top = height - footerHeight + 2;
		infoBox.width = width - 6;
		infoBox.height = footerHeight;
		// As a child, the box is painted by drawChildren after paint has filled the footer strip.
		addPart(infoBox);

		// 刷新描述
		refresh();
	}
	
	// 绘制画面
	public final void paint(Graphics g, int left, int top) {
		// 得到当前角色
		Unit unit = GameWorld.instance.party[memberIndex];
		// An empty party slot draws nothing at all, not even the footer.
		if (unit == null) {
			return;
		}

		// 立绘
		paintPortrait(g, left, top);

		// 绘制装备栏
		EquipPanel self = this;
		int rowLeft = left + 90 + 1;
		// The gap divides the 107-pixel slot area left over after the rows by the row count plus
		// two, then subtracts 3; four 16-pixel rows give (107 - 64) / 6 - 3 = 4.
		int rowSpace = (107 - Unit.primaryIds.length * self.rowHeight) / (Unit.primaryIds.length + 2) - 3;
		int rowWidth = self.width - 90 - 2 - 3;
		int rowTop = top + rowSpace + 3;
		// equips is read at every row index, so it must hold at least as many entries as
		// Unit.primaryIds.
		ItemStats[] equips = unit.getEquipment();
		for (int i = 0; i < Unit.primaryIds.length; i++) {
			// 绘制边框
			Panel.drawFrame(g, rowLeft, rowTop, rowWidth, self.rowHeight);
			// The text colour is set after the fill so the name drawn below contrasts with the row
			// background.
			if (self.rowIndex == i) {
				// 绘制高亮
				g.setColor(0x804000);
				g.fillRect(rowLeft, rowTop, rowWidth, self.rowHeight);
				g.setColor(0xffff00);
				if (equips[i] != null)
				{
					// 光标
					g.drawImage(self.cursorIcon, rowLeft, rowTop, Graphics.TOP | Graphics.LEFT);
					// The cursor image is stamped at the top-right, bottom-right and bottom-left
					// corners with differing mode arguments, which frames the row together with
					// the plain copy at top-left.
					AppUtil.drawImageRegion(g, self.cursorIcon, 0, 0, self.cursorIcon.getWidth(),
					    self.cursorIcon.getHeight(), 2, rowLeft + rowWidth - self.cursorIcon.getWidth(),
					    rowTop, Graphics.TOP | Graphics.LEFT);
					AppUtil.drawImageRegion(g, self.cursorIcon, 0, 0, self.cursorIcon.getWidth(),
					    self.cursorIcon.getHeight(), 7, rowLeft + rowWidth - self.cursorIcon.getWidth(),
					    rowTop + self.rowHeight - self.cursorIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
					AppUtil.drawImageRegion(g, self.cursorIcon, 0, 0, self.cursorIcon.getWidth(),
					    self.cursorIcon.getHeight(), 1, rowLeft,
					    rowTop + self.rowHeight - self.cursorIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// For an empty slot the left corners move right by the slot icon's width so
					// the cursor does not cover the icon drawn below.
					g.drawImage(self.cursorIcon, rowLeft + self.slotIcons[i].getWidth(), rowTop, Graphics.TOP | Graphics.LEFT);
					AppUtil.drawImageRegion(g, self.cursorIcon, 0, 0, self.cursorIcon.getWidth(),
					    self.cursorIcon.getHeight(), 2, rowLeft + rowWidth - self.cursorIcon.getWidth(),
					    rowTop, Graphics.TOP | Graphics.LEFT);
					AppUtil.drawImageRegion(g, self.cursorIcon, 0, 0, self.cursorIcon.getWidth(),
					    self.cursorIcon.getHeight(), 7, rowLeft + rowWidth - self.cursorIcon.getWidth(),
					    rowTop + self.rowHeight - self.cursorIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
					AppUtil.drawImageRegion(g, self.cursorIcon, 0, 0, self.cursorIcon.getWidth(),
					    self.cursorIcon.getHeight(), 1, rowLeft + self.slotIcons[i].getWidth(),
					    rowTop + self.rowHeight - self.cursorIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// 绘制非高亮
				g.setColor(0x602008);
				g.fillRect(rowLeft, rowTop, rowWidth, self.rowHeight);
				g.setColor(0xffffff);
			}

			// A filled slot shows its item name centred in the row. An empty slot shows its type
			// icon at the left, but only if the icons are loaded.
			if (equips[i] != null) {
				// 绘制装备名称
				g.drawString(equips[i].getName(), rowLeft + rowWidth / 2 - AppUtil.defaultFont.stringWidth(equips[i].getName()) / 2, rowTop, Graphics.TOP | Graphics.LEFT);
			} else if (self.slotIcons != null && self.slotIcons[i] != null){
				// 绘制装备类型
				g.drawImage(self.slotIcons[i], rowLeft, rowTop, Graphics.TOP | Graphics.LEFT);
			}

			// Each row steps down by its height plus the gap, so in the example above each row
			// starts 20 pixels below the one before it.
			rowTop += self.rowHeight + rowSpace;
		}
		
		// 属性栏
		paintStats(g, unit, left, top);
		
		// The footer is refilled on every paint before drawChildren, so the InfoBox text gets a
		// fresh background. paintOverlay comes last so it sits on top.
		g.setColor(0x802008);
		// 描述栏
		g.fillRect(left + 3, top + height - (AppUtil.fontHeight * 3) / 2, width - 6,
        		(AppUtil.fontHeight * 3) / 2);
		// 描述
		drawChildren(g, left, top);
		paintOverlay(g, left, top);
	}
	
	/**
	 * Draws a framed grid of stat icons with their values: attack and defense, then magic and
	 * evasion, then resistance and luck, with each number centred vertically on its icon. The
	 * picker loop in handleKey draws differences at the same offsets, so the two must change
	 * together.
	 */
	private void paintStats(Graphics g, Unit unit, int left, int top) {
		// 无效栏
		if (unit == null) {
			return;
		}
		// 绘制属性
		left += 4;
		int anchor = Graphics.TOP | Graphics.LEFT;
		// With a 12-pixel font the frame starts 100 pixels down and is height - 116 pixels tall.
		int statsHeight = height - 104 - AppUtil.fontHeight;
		Panel.drawFrame(g, left, top + 114 - AppUtil.fontHeight - 2, width - 8, statsHeight);
		top += 114 - AppUtil.fontHeight - 2 + 1;
		// right is the midpoint of the inner width, where the second column begins.
		int right = left + (width - 8) / 2;

		// 绘制攻防智体
		g.drawImage(attackIcon, left, top, Graphics.TOP | Graphics.LEFT);
		AppUtil.drawNumber(g, GameContext.numberImage, unit.getAttack(), left + attackIcon.getWidth(), top +
		    attackIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		g.drawImage(defenseIcon, right, top, anchor);
		AppUtil.drawNumber(g, GameContext.numberImage, unit.getDefense(), right + defenseIcon.getWidth(), top +
		    defenseIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		// The first row advances a fixed 20 pixels, while the second advances by the icon height
		// plus 5, so taller icons push the last row down.
		top += 20;
		g.drawImage(agilityIcon, left, top, anchor);
		AppUtil.drawNumber(g, GameContext.numberImage, unit.getMagic(), left + agilityIcon.getWidth(), top +
		    agilityIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		g.drawImage(boneIcon, right, top, anchor);
		AppUtil.drawNumber(g, GameContext.numberImage, unit.getEvasion(), right + boneIcon.getWidth(), top +
		    boneIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		top += agilityIcon.getHeight() + 5;
		g.drawImage(hitIcon, left, top, anchor);
		AppUtil.drawNumber(g, GameContext.numberImage, unit.getResistance(), left + hitIcon.getWidth(), top +
		    hitIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
		// 暴击列比右列左移 4 像素
		g.drawImage(critIcon, right - 4, top, anchor);
		AppUtil.drawNumber(g, GameContext.numberImage, unit.getLuck(), right - 4 + critIcon.getWidth(), top +
		    critIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
	}
	
	/**
	 * Adds two bobbing arrows to the portrait only when the party has more than one member. Each
	 * call advances animFrame, so the bob speed follows the paint rate.
	 */
	private void paintPortrait(Graphics g, int left, int top) {
		// 绘制图标
		if (portrait != null) {
			g.drawImage(portrait, left, top, Graphics.TOP | Graphics.LEFT);
			// 判断是否可以翻页
			if (GameWorld.instance.party.length > 1) {
				// 帧数
				animFrame = (animFrame + 1) % 20;
				// animFrame cycles from 0 to 19. On frames 0 to 9 both arrows shift 5 pixels
				// inward, and on frames 10 to 19 they rest; frame 12, for example, gives dx = 0.
				int dx = animFrame < 10 ? 5 : 0;
				// 绘制箭头
				g.drawImage(GameContext.arrowImage, left + 3 + dx, top + 110 - AppUtil.fontHeight - 2,
				    Graphics.BOTTOM | Graphics.LEFT);
				// The right arrow is the same image drawn with mode argument 2 and anchored by its
				// right edge at the portrait column's edge.
				AppUtil.drawImage(g, GameContext.arrowImage, 2, left + 90 + 3 - dx, top +
				    110 - AppUtil.fontHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	// 处理按键
	public final boolean handleKey(int key, int held) {
	    // These are the MIDP keypad codes: 52 and 54 (keys 4 and 6) switch member, 50 and 56 (keys
	    // 2 and 8) move the row, and 53 (key 5) confirms. Every path returns false.
	    switch (key) {
			case 52:
				// 向左切换角色
				if (GameWorld.instance.party.length > 1) {
					// Adding the party length before the modulo keeps the index non-negative; with
					// three members, 0 wraps to (0 - 1 + 3) % 3 = 2.
					memberIndex = (memberIndex - 1 + GameWorld.instance.party.length) % GameWorld.instance.party.length;
					// 更新界面
					loadPortrait(memberIndex);
					// rowIndex is kept, so the footer now describes the new member's item in the
					// same row.
					refresh();
				}
				break;

			case 54:
				// 向右切换角色
				if (GameWorld.instance.party.length > 1) {
					// With three members, 2 wraps to (2 + 1 + 3) % 3 = 0.
					memberIndex = (memberIndex + 1 + GameWorld.instance.party.length) % GameWorld.instance.party.length;
					// 更新界面
					loadPortrait(memberIndex);
					refresh();
				}
				break;

			// Rows wrap the same way over Unit.primaryIds, so moving up from row 0 lands on the
			// last row.
			case 50:
				// 向上移动
				rowIndex = (rowIndex - 1 + Unit.primaryIds.length) % Unit.primaryIds.length;
				// 更新界面
				refresh();
				break;

			case 56:
				// 向下移动
				rowIndex = (rowIndex + 1 + Unit.primaryIds.length) % Unit.primaryIds.length;
				// 更新界面
				refresh();
				break;

			case 53: {
				// 装备指令
				Menu menu = null;
				if (rowIndex != 0)
				    menu = new Menu(slotMenuItems, 4, 1, true);
				else
				    menu = new Menu(firstSlotMenuItems, 4, 1, true);
				// 显示装备指令
				menu.show();
				// Only a result of 0 acts on the choice. A choice that matches none of the three
				// compared strings only closes the menu.
				if (menu.getResult() == 0) {
					// 选择装备
					String choice = menu.getChoice();
					// Menu choices are matched by their Strings text, so the menu arrays must
					// keep these exact strings.
					if (choice.equals(Strings.get(260))) {
						EquipPanel self = this;
						// 枚举装备
						byte group = Unit.slotIds[self.rowIndex];
						// Candidates are the world's items of this row's slot type, looked up
						// through Unit.slotIds, then narrowed by the member's filterItems.
						Vector items = GameWorld.instance.getItemsOfType(group);
						Vector equippable = GameWorld.instance.party[self.memberIndex].filterItems(items);
						// A null or empty list shows a 2000-millisecond message, and the break
						// leaves the switch without opening the picker.
						if (equippable == null || equippable.size() == 0) {
							// 无可装备物品
							new MessageBox(Strings.get(231), 2000L).show();
							break;
						}

						// 显示可装备物品选择窗口
						Selector picker = new Selector();
						for (int i = 0; i < equippable.size(); i++) {
							// 添加项
							Entry entry = (Entry)equippable.elementAt(i);
							// Only names go into the picker, in Vector order, so picker indices
							// map one-to-one onto equippable.
							picker.addOption(entry.item.getName(), null);
						}
						// 尺寸和位置
						picker.left = self.bounds.left + 90;
						// The picker covers the slot column, 23 pixels below the panel's screen
						// top, and is 107 - fontHeight pixels tall.
						picker.top = self.bounds.top + 20 + 3;
						picker.width = self.width - 90 - 3;
						picker.height = 107 - AppUtil.fontHeight;

						// 描述
	        			Entry entry = (Entry)equippable.elementAt(picker.getSelectedIndex());
						self.showInfo(entry.item);
	        			// The differences compare the candidate with the item now in the selected
	        			// row. They are computed before the loop so the first frame already shows
	        			// them, and the cast requires every candidate to be an ItemStats.
	        			int[] diffs = ((ItemStats)entry.item).computeDiffs(self.getSelected());

						// From here handleKey draws its own frames on the shared GameScreen
						// graphics, at the panel bounds shifted down 20 pixels. It returns only on
						// cancel or equip.
						Graphics g = GameScreen.graphics;
						int panelX = self.bounds.left;
						int panelY = self.bounds.top + 20;
			
						// 帧循环
						while (true) {
							// 处理按键
							int pressed = GameScreen.consumeKey();
							// frameStart is taken right after polling so the sleep at the bottom
							// can pad each frame to about 33 ms: a 20 ms frame sleeps 13 ms, and a
							// 40 ms frame still sleeps 5.
							long frameStart = AppUtil.now();
							switch (pressed) {
								// Key -7 returns without equipping anything.
								case -7:
									// 取消
									return false;

								case 50:
									// 移动焦点
									picker.moveUp();
									// 描述
		        					entry = (Entry)equippable.elementAt(picker.getSelectedIndex());
									self.showInfo(entry.item);
	        						diffs = ((ItemStats)entry.item).computeDiffs(self.getSelected());
									break;

								// entry always matches the highlighted option, because both move
								// keys reload it.
								case 53:
									// 装备物品
									GameWorld.instance.party[self.memberIndex].equipItem(entry);
									return false;

								case 56:
									// 移动焦点
									picker.moveDown();
									// 描述
		        					entry = (Entry)equippable.elementAt(picker.getSelectedIndex());
									self.showInfo(entry.item);
	        						diffs = ((ItemStats)entry.item).computeDiffs(self.getSelected());
									break;

								default:
									break;
							}

							// 绘图
							GameScreen.fillRect(g, 0, panelX, panelY, self.width, self.height);
							// Each frame repaints the background, portrait, stats and picker from
							// scratch.
							g.setColor(0xECC564);
							g.fillRect(panelX, panelY, self.width, self.height);
			
							// 绘制立绘
							self.paintPortrait(g, panelX, panelY);
			
							// 绘制属性栏
							self.paintStats(g, GameWorld.instance.party[self.memberIndex], panelX, panelY);
							
							// 绘制选项
							g.setColor(0xF8A808);
							g.fillRect(picker.left, picker.top, picker.width, picker.height);
							picker.paint(g, picker.left, picker.top);
			
							// Each difference sits to the right of its stat value, offset by the
							// attack icon's width plus 28 pixels. A zero difference draws nothing.
							if (diffs != null) {
								// 绘制属性变化
								int left = panelX;
								int top = panelY;
								left += 4;
								top += 114 - AppUtil.fontHeight - 2;
								int width = self.width - 8;
								int right = left + width / 2;
								int attWidth = self.attackIcon.getWidth();
								left += attWidth + 28;
								right += attWidth + 28;
								// This extra pixel matches the +1 that paintStats adds below its
								// frame top.
								top++;
						
								if (diffs[0] != 0) {
									AppUtil.drawCenteredNumber(g, GameContext.numberImage, diffs[0], left, top + self.attackIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER, true);
								}
								if (diffs[1] != 0) {
									AppUtil.drawCenteredNumber(g, GameContext.numberImage, diffs[1], right, top + self.defenseIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER, true);
								}
								top += 20;
								if (diffs[2] != 0) {
									AppUtil.drawCenteredNumber(g, GameContext.numberImage, diffs[2], left, top + self.agilityIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER, true);
								}
								if (diffs[3] != 0) {
									AppUtil.drawCenteredNumber(g, GameContext.numberImage, diffs[3], right, top + self.boneIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER, true);
								}
								top += self.agilityIcon.getHeight() + 5;
								if (diffs[4] != 0) {
									AppUtil.drawCenteredNumber(g, GameContext.numberImage, diffs[4], left, top + self.hitIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER, true);
								}
								if (diffs[5] != 0) {
									AppUtil.drawCenteredNumber(g, GameContext.numberImage, diffs[5], right, top + self.critIcon.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER, true);
								}
							}
							g.setColor(0x802008);
							g.fillRect(panelX + 3, panelY + self.height - (AppUtil.fontHeight * 3) / 2, self.width - 6,
							           (AppUtil.fontHeight * 3) / 2);
							self.drawChildren(g, panelX, panelY);
							self.paintOverlay(g, panelX, panelY);
							// This shows the frame drawn into GameScreen.graphics.
							GameScreen.instance.flushGraphics();
						  
							// 固定帧率
				            AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - frameStart)));
						}
					} else if (choice.equals(Strings.get(230))) {
						// 脱装备
						GameWorld.instance.party[memberIndex].unequip(rowIndex);
						// After unequipping, the slot is empty, so refresh blanks the footer.
						refresh();
					} else if (choice.equals(Strings.get(119))) {
						// 查看装备详细信息
						ItemStats item = GameWorld.instance.party[memberIndex].getEquipmentAt((byte) rowIndex);
						// An empty slot opens no dialog.
						if (item != null) {
							DialogText content = new DialogText(item.getName(), item.describe());
							// The dialog spans the full screen width, starts an eighth of the way
							// down, and is as tall as this panel.
							Dialog dialog = new Dialog(content, 0, GameScreen.screenHeight / 8, GameScreen.screenWidth, this.height);
							dialog.show();
						}
					}
				}
				break;
			}
		}
		return false;
	}
	
	// 切换角色
	private void loadPortrait(int member) {
		// An out-of-range member leaves the previous portrait in place.
		if (member >= 0 && member < GameWorld.instance.party.length) {
			// The portrait is picked by the member's index field, not by its position in the
			// party.
			portrait = GameContext.loadUnitImage(GameWorld.instance.party[member].index);
		} else {
			return;
		}
	}

	// 载入图片
	public final void loadImages() {
		// The portrait is loaded first, so it reflects the current memberIndex whenever images are
		// reloaded.
		loadPortrait(memberIndex);
		// 载入装备栏图标
		Pak pak = Pak.open("/i.pak");
		slotIcons = new Image[4];
		for (int i = 0; i < slotIcons.length; i++) {
			slotIcons[i] = pak.getImage("equ" + i + ".png");
		}
		// A row is at least one font height tall, or taller if the first slot icon is; a 16-pixel
		// icon with a 12-pixel font gives 16. Only icon 0 is measured.
		rowHeight = slotIcons[0] == null ? AppUtil.fontHeight : Math.max(slotIcons[0].getHeight(), AppUtil.fontHeight);
		// 载入图片
		attackIcon = pak.getImage("atk.png");
		defenseIcon = pak.getImage("def.png");
		boneIcon = pak.getImage("bone.png");
		agilityIcon = pak.getImage("agi.png");
		hitIcon = pak.getImage("hit.png");
		critIcon = pak.getImage("crit.png");
		// The cursor is loaded from its own file rather than from the pak.
		cursorIcon = AppUtil.loadImage("/jiao.png");
	}

	// 释放图片
	public final void releaseImages() {
		// paint and paintStats draw these images, so loadImages must run again before the next
		// paint. rowHeight keeps its last value.
		portrait = null;
		slotIcons = null;
		attackIcon = null;
		defenseIcon = null;
		agilityIcon = null;
		boneIcon = null;
		hitIcon = null;
		critIcon = null;
		cursorIcon = null;
	}

	// 刷新
	private void refresh() {
		// Called after every row or member move, so the footer tracks the equipment under the
		// cursor.
		showInfo(getSelected());
	}

	// 得到所选装备
	private ItemStats getSelected() {
		// 取得当前角色
		Unit unit = GameWorld.instance.party[memberIndex];
		// The row is mapped through Unit.primaryIds to a slot id before the lookup.
		return unit.getEquipmentAt(Unit.primaryIds[rowIndex]);
	}
	
	// 设置描述文本
	private void showInfo(Ability ability) {
		// A null ability blanks the box instead of calling describe(); getSelected's ItemStats
		// results are passed in as Ability.
		if (ability == null) {
			// 空
			infoBox.setText("");
		} else {
			// 描述
			infoBox.setText(ability.describe());
		}
	}
}
