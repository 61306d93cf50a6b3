/*
 * Runs the in-game shop: it builds a list of items, shows the selected item's description, and
 * handles buying and restoring what the player owns. layout fills three parallel lists in the same
 * order (selector options, labels, itemIds), so selector index i always maps to labels[i] and
 * itemIds[i]. On a buy key, handleKey calls buy. buy shows the description, asks Menu.confirm,
 * charges through confirmPurchase, applies the reward, and calls saveState. saveState and
 * loadState write and read the same fixed field order in record "fsj_pl". Ownership flags are
 * static, so every ShopMenu instance and toggleUnlock share them.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* ShopMenu - the shop item list panel. The selected row's description
 * is shown in the info box below the list; ownership flags are saved
 * to the "fsj_pl" record.
 */
public final class ShopMenu extends Panel {

	/**
	 * Item ids added through markPurchased, with no duplicates. saveState writes them
	 * last-to-first and loadState re-adds them in read order, so each save and load round trip
	 * reverses the list.
	 */
	private static Vector purchased = new Vector();
	/**
	 * Ownership flags. When set, layout hides the rows for items 11, 2, 7 and 9, and buy shows an
	 * already-owned message for items 2, 7, 8, 9 and 11 instead of asking to charge.
	 */
	public static boolean hasItem11 = false;
	public static boolean hasItem2 = false;
	public static boolean hasItem7 = false;
	public static boolean hasItem8 = false;
	/**
	 * Set only by a successful buy(5) or by loadState. toggleUnlock reads it to decide whether a
	 * first purchase is still needed.
	 */
	private static boolean hasItem5 = false;
	public static boolean hasItem3 = false;
	public static boolean hasItem9 = false;
	private static String internalError = Strings.get(132);
	private static String purchaseSuccess = Strings.get(171);
	/* item descriptions, shown in the info box and the purchase popups */
	public static String[] itemNames = new String[] { Strings.get(152), Strings.get(172), Strings.get(173), Strings.get(174), Strings.get(175), Strings.get(176), Strings.get(178), Strings.get(179), Strings.get(180), Strings.get(181), "", Strings.get(182) };
	/**
	 * Product code for each item index, sent by confirmPurchase to requestPurchase. It runs
	 * parallel to itemNames, and its length of 12 bounds the accepted indexes.
	 */
	private static String[] itemCodes = new String[] { Strings.get(151), Strings.get(183), Strings.get(184), Strings.get(185), Strings.get(186), Strings.get(187), Strings.get(188), Strings.get(189), Strings.get(190), Strings.get(197), "", Strings.get(198) };
	/**
	 * Row descriptions and item ids, kept parallel to the selector options by layout.
	 */
	private Vector labels = new Vector();
	private Vector itemIds = new Vector();
	private Selector selector = new Selector();
	private InfoBox infoBox = new InfoBox();
	/**
	 * Two and a half text lines. With integer math, fontHeight 12 gives 30 and 13 gives 32.
	 */
	private static int infoHeight = AppUtil.fontHeight * 5 / 2;
	/**
	 * Flips between 0 and 1 on each handled key, so the info box is hidden on every other key
	 * press.
	 */
	private int phase = 0;

	public ShopMenu() {
		super(Strings.get(194));
	}

	public final void paint(Graphics g, int x, int y) {
		// info box background
		g.setColor(0x802008);
		// Filled before super.paint so the panel's parts draw over it. It is placed 3 pixels in
		// from the left and bottom edges, using the info box's size.
		g.fillRect(x + 3, y + this.height - 3 - this.infoBox.height, this.infoBox.width, this.infoBox.height);
		super.paint(g, x, y);
	}

	public final void layout() {
		this.selector.left = 3;
		this.selector.top = 3;
		this.selector.width = this.width - 6;
		// The list height leaves 3 pixels top and bottom, the info box and the divider; the info
		// box sits right below it.
		this.selector.height = this.height - 6 - infoHeight - this.divider.height;
		// Row order is 11, 2 and 7 (only if unowned), then 4, 1 and 0 (always), then 9 (if
		// unowned). Example: with item 2 owned, itemIds is 11, 7, 4, 1, 0, 9.
		if (!hasItem11) {
			this.selector.addOption(Strings.get(198), null);
			this.labels.addElement(itemNames[11]);
			this.itemIds.addElement(new Integer(11));
		}
		if (!hasItem2) {
			this.selector.addOption(Strings.get(191), null);
			this.labels.addElement(itemNames[2]);
			this.itemIds.addElement(new Integer(2));
		}
		if (!hasItem7) {
			this.selector.addOption(Strings.get(193), null);
			this.labels.addElement(itemNames[7]);
			this.itemIds.addElement(new Integer(7));
		}
		this.selector.addOption(Strings.get(195), null);
		this.labels.addElement(itemNames[4]);
		this.itemIds.addElement(new Integer(4));
		this.selector.addOption(Strings.get(196), null);
		this.labels.addElement(itemNames[1]);
		this.itemIds.addElement(new Integer(1));
		this.selector.addOption(Strings.get(151), null);
		this.labels.addElement(itemNames[0]);
		this.itemIds.addElement(new Integer(0));
		if (!hasItem9) {
			this.selector.addOption(Strings.get(197), null);
			this.labels.addElement(itemNames[9]);
			this.itemIds.addElement(new Integer(9));
		}
		this.addPart(this.selector);
		// With a list height of 160, the divider sits at 163 and the info box starts at 167 when
		// the divider is 4 high.
		int rowY = 3 + this.selector.height;
		this.setDividerTop(rowY);
		rowY += this.divider.height;
		this.infoBox.left = 3;
		this.infoBox.top = rowY;
		this.infoBox.width = this.width - 6;
		this.infoBox.height = infoHeight;
		this.addPart(this.infoBox);
		// Shows the description of the initially selected row.
		showInfo();
	}

	private void showInfo() {
		final int i = this.selector.getSelectedIndex();
		// Covers an empty list or no selection, which gives a negative index.
		if (i < 0 || i >= this.labels.size()){return;}
		this.infoBox.setText((String) this.labels.elementAt(i));
	}

	public final boolean handleKey(int key, int held) {
		// While paused, keys are dropped before phase flips.
		if (AppUtil.isPaused()) return false;
		this.phase = 1 - this.phase;
		if (this.phase == 1) this.infoBox.hide();
		switch (key) {
		// 50, 53 and 56 are the character codes of '2', '5' and '8', which match KEY_NUM2,
		// KEY_NUM5 and KEY_NUM8. GameScreen also maps joystick UP, FIRE and DOWN to these keys.
		case 50:
			this.selector.moveUp();
			showInfo();
			break;
		case 53: {
			final int i = this.selector.getSelectedIndex();
			if (i >= 0 && i < this.itemIds.size()) {
				int id = ((Integer) this.itemIds.elementAt(i)).intValue();
				// Item 5 goes through toggleUnlock, which charges only on first use and afterwards
				// switches its effect.
				if (id == 5) toggleUnlock();else buy(id);
			}
			break;
		}
		case 56:
			this.selector.moveDown();
			showInfo();
			break;
		}
		// Returns false for every key, including ones it acted on.
		return false;
	}

	/* buy item 5 on first use, afterwards flip GameContext.encountersDisabled and show
	 * the new state
	 */
	public static void toggleUnlock() {
		boolean unlocked;
		// If the first purchase is declined or fails, encountersDisabled stays as it was and no
		// message is shown.
		if (!hasItem5) {
			if (!buy(5)) return;
			unlocked = true;
		} else
			unlocked = !GameContext.encountersDisabled;
		GameContext.encountersDisabled = unlocked;
		if (unlocked){
		new MessageBox(Strings.get(199)+ Strings.get(162), 2000L).show();
		}else{
			new MessageBox(Strings.get(199) + Strings.get(200), 2000L).show();
		}
	}

	public final void loadImages() {
	}

	public final void releaseImages() {
	}

	/* purchase item, will show itself and close itself
	 * @param itemIndex index of item to purchase
	 */
	public static boolean buy(int itemIndex) {
		// Also true for items that are already owned, so those calls save the state again.
		boolean acquired = false;
		switch (itemIndex) {
		case 0:
			new MessageBox(itemNames[0], -1L).show();
			if (Menu.confirm(true)) {
				acquired = confirmPurchase(0);
				if (acquired) {
					// Item 0 adds 5000 to resourceB. Item 1 instead sets resourceA to 10000
					// through its setter.
					GameWorld.instance.resourceB += 5000;
					new MessageBox(purchaseSuccess, 2000L).show();
				}
			}
			break;
		case 1:
			new MessageBox(itemNames[1], -1L).show();
			if (Menu.confirm(true)) {
				acquired = confirmPurchase(1);
				if (acquired) {
					GameWorld.instance.setResourceA(10000);
					new MessageBox(purchaseSuccess, 2000L).show();
				}
			}
			break;
		case 2:
			if (hasItem2) {
				acquired = true;
				new MessageBox(Strings.get(203), -1L).show();
			} else {
				new MessageBox(itemNames[2], -1L).show();
				if (Menu.confirm(true)) {
					acquired = confirmPurchase(2);
					if (acquired) {
						hasItem2 = true;
						new MessageBox(purchaseSuccess, 2000L).show();
					}
				}
			}
			break;
		case 3:
			new MessageBox(itemNames[3], -1L).show();
			if (Menu.confirm(true)) {
				acquired = confirmPurchase(3);
				if (acquired) {
					hasItem3 = true;
					new MessageBox(purchaseSuccess, 2000L).show();
				}
			}
			break;
		case 4:
			new MessageBox(itemNames[4], -1L).show();
			if (Menu.confirm(true)) {
				acquired = confirmPurchase(4);
				if (acquired) {
					// Each party member gains five levels through five levelUp calls.
					for (int i2 = 0; i2 < GameWorld.instance.party.length; i2++) for (int i3 = 0; i3 < 5; i3++) GameWorld.instance.party[i2].levelUp();
					new MessageBox(purchaseSuccess, 2000L).show();
				}
			}
			break;
		case 5:
			new MessageBox(itemNames[5], -1L).show();
			if (Menu.confirm(true)) {
				acquired = confirmPurchase(5);
				if (acquired) {
					hasItem5 = true;
					new MessageBox(purchaseSuccess, 2000L).show();
				}
			}
			break;
		case 6:
			new MessageBox(itemNames[6], -1L).show();
			if (Menu.confirm(true)) {
				acquired = confirmPurchase(6);
				if (acquired) new MessageBox(purchaseSuccess, 2000L).show();
			}
			break;
		case 7:
			if (hasItem7) {
				acquired = true;
				new MessageBox(Strings.get(201), -1L).show();
			} else {
				new MessageBox(itemNames[7], -1L).show();
				if (Menu.confirm(true)) {
					acquired = confirmPurchase(7);
					if (acquired) {
						hasItem7 = true;
						new MessageBox(purchaseSuccess, 2000L).show();
					}
				}
			}
			break;
		case 8:
			if (hasItem8) {
				acquired = true;
				new MessageBox(Strings.get(202), -1L).show();
			} else {
				new MessageBox(itemNames[8], -1L).show();
				if (Menu.confirm(true)) {
					acquired = confirmPurchase(8);
					if (acquired) {
						hasItem8 = true;
						new MessageBox(purchaseSuccess, 2000L).show();
					}
				}
			}
			break;
		case 9:
			if (hasItem9) {
				acquired = true;
				new MessageBox(Strings.get(204), -1L).show();
			} else {
				new MessageBox(itemNames[9], -1L).show();
				if (Menu.confirm(true)) {
					// A full inventory shows the error message and sends no purchase request.
					if (!GameWorld.instance.isInventoryFull()) {
						acquired = confirmPurchase(9);
						if (acquired) {
							hasItem9 = true;
							new MessageBox(purchaseSuccess, 2000L).show();
						}
					} else {
						new MessageBox(internalError, -1L).show();
					}
				}
			}
			break;
		case 11:
			if (hasItem11) {
				acquired = true;
				new MessageBox(Strings.get(205), -1L).show();
			} else {
				new MessageBox(itemNames[11], -1L).show();
				if (Menu.confirm(true)) {
					acquired = confirmPurchase(11);
					if (acquired) {
						hasItem11 = true;
						new MessageBox(purchaseSuccess, 2000L).show();
					}
				}
			}
			break;
		}
		// Runs after any true result, including already-owned items and consumables such as items
		// 0 and 1.
		if (acquired) saveState();
		return acquired;
	}

	/* request the purchase of a shop item
	 * @param itemIndex index of the item to buy
	 * return true if the purchase was completed
	 */
	private static boolean confirmPurchase(int itemIndex) {
		// Any index outside 0 to 11 fails without a request.
		if (itemIndex < 0 || itemIndex >= itemCodes.length) return false;
		final boolean bought = ConfigFlags.requestPurchase(MainMIDlet.instance, GameScreen.instance, itemCodes[itemIndex], "0120", "" + itemIndex, "0", 200, false);
		// After a completed request, stores the value 0 under the item index as its key.
		if (bought) ConfigFlags.saveInt("" + itemIndex, 0);
		// Paints the screen black and pushes it before returning, so the caller's next popup draws
		// on a cleared frame.
		GameScreen.clearScreen(GameScreen.graphics);
		GameScreen.instance.flushGraphics();
		return bought;
	}

	/* buy from an arbitrary product string (not a shop index)
	 * @param item name of the product to purchase
	 * @param itemId id sent with the purchase request
	 * return true if the purchase was completed
	 */
	public static boolean purchase(String item, int itemId) {
		// Same flow as confirmPurchase, but it takes the product string directly, applies no
		// reward and shows the success popup itself.
		new MessageBox(item, -1L).show();
		if (Menu.confirm(true)) {
			final boolean bought = ConfigFlags.requestPurchase(MainMIDlet.instance, GameScreen.instance, item, "0120", "" + itemId, "0", 200, false);
			if (bought) ConfigFlags.saveInt("" + itemId, 0);
			GameScreen.clearScreen(GameScreen.graphics);
			GameScreen.instance.flushGraphics();
			if (bought) new MessageBox(purchaseSuccess, 2000L).show();
			return bought;
		}
		return false;
	}

	/* persist shop ownership flags and the purchased item list
	 * return true on success, false on failure
	 */
	public static boolean saveState() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The order of these writes must match the reads in loadState exactly.
			dos.writeBoolean(hasItem9);
			dos.writeBoolean(hasItem2);
			dos.writeBoolean(hasItem7);
			dos.writeBoolean(hasItem5);
			dos.writeBoolean(hasItem3);
			dos.writeBoolean(hasItem8);
			dos.writeBoolean(hasItem11);
			final int count = purchased.size();
			// Written as one byte, but loadState reads it back as a signed byte. The list
			// therefore round-trips only up to 127 entries; a larger count reads back negative and
			// restores nothing.
			dos.writeByte(count);
			for (int i = count - 1; i >= 0; i--) dos.writeByte(((Integer) purchased.elementAt(i)).byteValue());
			AppUtil.saveRecord("fsj_pl", baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			AppUtil.closeStream(baos);
			AppUtil.closeStream(dos);
		}
		return true;
	}

	/* restore shop ownership flags and the purchased item list */
	public static void loadState() {
		final byte[] js = AppUtil.loadRecord("fsj_pl");
		// With no saved record, the flags keep their current values.
		if (js == null) return;
		final ByteArrayInputStream bais = new ByteArrayInputStream(js);
		final DataInputStream dis = new DataInputStream(bais);
		try {
			hasItem9 = dis.readBoolean();
			hasItem2 = dis.readBoolean();
			hasItem7 = dis.readBoolean();
			hasItem5 = dis.readBoolean();
			hasItem3 = dis.readBoolean();
			hasItem8 = dis.readBoolean();
			hasItem11 = dis.readBoolean();
			// If the record is cut short, the read throws, and the exception is caught below.
			// Flags read before that point keep their new values.
			final int count = dis.readByte();
			// markPurchased skips ids that are already present, so duplicates in the record
			// collapse.
			for (int i = 0; i < count; i++) markPurchased(dis.readByte());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppUtil.closeStream(bais);
			AppUtil.closeStream(dis);
		}
	}

	/* add an item id to the purchased list if it is not there yet
	 * @param id item id to record
	 */
	public static void markPurchased(int id) {
		// Keeps the list free of duplicates, so repeated calls with the same id add it once.
		if (isPurchased(id)) return;
		purchased.addElement(new Integer(id));
	}

	/* test whether an item id has been purchased
	 * @param id item id to test
	 * return true if the item has been purchased
	 */
	public static boolean isPurchased(int id) {
		// A linear scan from the newest entry back.
		for (int i = purchased.size() - 1; i >= 0; i--) if (((Integer) purchased.elementAt(i)).intValue() == id) return true;
		return false;
	}

}
