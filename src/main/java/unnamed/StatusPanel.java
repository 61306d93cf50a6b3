/*
 * Paints the status screen for the selected party member: a portrait with blinking arrows, the
 * level, bars for experience, HP and SP, and a framed grid of six combat values. handleKey steps
 * selectedIndex through the party with wraparound and reloads the portrait. paint reads the icon
 * fields directly, so loadImages must run before paint. releaseImages drops the images again.
 * drawStatBar is a static helper that draws one bar with its "value / max" numbers beneath.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusPanel extends Panel {
	
	
	//----------------------------------------------------
	// STATUS PANEL
	//----------------------------------------------------
	private int selectedIndex = 0;
	private Image portrait = null;
	private Image attackIcon = null, defenseIcon = null, agilityIcon = null, boneIcon = null,
	hitIcon = null, critIcon = null;
	private Image levelIcon = null, hpIcon = null, mpIcon = null, expIcon = null;
	private Image[] elementIcons = null;

	
// PANEL CODE
	public StatusPanel() {
		super(AppUtil.loadImage("/m_status.png"));
	}

	public void layout() {
	}
	
	/**
	 * Advanced once per paint and cycles from 0 to 19, driving the arrow blink.
	 */
	private int frame = 0;
	
	public void paint(Graphics g, int x, int y) {
		final Unit unit=GameWorld.instance.party[selectedIndex];
		if(unit==null) return;
		
		int tx = x+3, ty = y+3;
		if(portrait != null) {
			g.drawImage(portrait, tx, ty, Graphics.TOP | Graphics.LEFT);

			// blinking arrows while more than one party member can be selected
			if (GameWorld.instance.party.length > 1) {
				// For frames 0–9 both arrows shift 5 px inward, and for frames 10–19 they rest, so
				// they move every 10 paints.
				frame = (frame + 1) % 20;
				final int xoff = frame < 10 ? 5 : 0;
				final int arrowY = y + 3 + 110;
				g.drawImage(GameContext.arrowImage, x + 3 + xoff, arrowY, Graphics.BOTTOM | Graphics.LEFT);

				// The right arrow is a mirrored copy, right-anchored 90 px from the inset, moving
				// left as the left one moves right.
				AppUtil.drawImage(g, GameContext.arrowImage, Sprite.TRANS_MIRROR,
						x + 3 + 90 - xoff, arrowY, Graphics.BOTTOM | Graphics.RIGHT);

			}
			
		}
		tx += 90;
		// Space left after the 90 px portrait column, 6 px of margins and 65 px on the right; tx
		// moves to its middle. For example, width 240 gives max_w 79 and tx x+132.
		int max_w = width-90 - 6-65;
		tx+=max_w/2;

		ty+=16;
		if(unit!=null){
			
			g.drawImage(	levelIcon,
							tx,
							ty,
							Graphics.VCENTER | Graphics.LEFT);
			AppUtil.drawNumber(	g, GameContext.numberImage,unit.getLevel(),tx+48,ty,Graphics.VCENTER | Graphics.HCENTER);
		}
		
		
		
		
		// The box is 50 px tall and wide enough for the exp icon plus 2 px plus the 63 px bar.
		tx-=10;
		ty+=10;
		g.setColor(0xe89800);
		g.fillRect(tx,ty,63+2+expIcon.getWidth(),50);
		// One bar row's full height, matching drawStatBar: a frame colors.length+2 tall, then
		// digits starting colors.length+3 below the row top.
		int h=GameContext.digitImages.getHeight()+hpColors.length+3;
		// Spreads three rows evenly over the 50-pixel box, e.g. 9-pixel digits give h = 15 and gap
		// = 1.
		int gap = (50-3*h)/4;
		ty+=gap;
		g.drawImage(	expIcon,
						tx,
						ty + h / 2,
						Graphics.VCENTER | Graphics.LEFT);
		// The experience bar takes getExpToNext() as its maximum.
		drawStatBar(g,GameContext.digitImages,tx+expIcon.getWidth(),ty,63,expColors,unit.getExp(),unit.getExpToNext());
		
		// Each following row starts one gap below the previous row.
		ty+=gap+h;
		g.drawImage(hpIcon,
				tx,
				ty+h/2,
				Graphics.VCENTER | Graphics.LEFT);
		drawStatBar(g,GameContext.digitImages,tx+hpIcon.getWidth(),ty,63,hpColors,unit.getHp(),unit.getMaxHp());
		
		ty+=gap+h;
		g.drawImage(mpIcon,
				tx,
				ty+h/2,
				Graphics.VCENTER |Graphics.LEFT);
		drawStatBar(g, GameContext.digitImages, tx+mpIcon.getWidth(), ty, 63, mpColors, unit.getSp(), unit.getMaxSp());


		// The value grid sits at a fixed 114 px below the panel top, in a 70 px frame spanning the
		// width minus 8.
		ty = y+114;
		tx = x + 4;
		Unit u=GameWorld.instance.party[selectedIndex];
		max_w =width-8; 
		h = 70;
		drawFrame(g,tx,ty,max_w,h);
		
		tx+=6;
		// Left-column values share this x, while right-column values follow each icon by 2 px.
		final int valueX=tx+32;
		ty+=1;
		ty+=6;
		
		// Imágenes
		
		g.drawImage(attackIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
		AppUtil.drawNumber(g, GameContext.digitImages, u.getAttack(), valueX, ty + attackIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		// The right column starts at the frame's horizontal middle.
		tx = x + 4 + max_w/2;
		g.drawImage(defenseIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
		tx+=defenseIcon.getWidth()+2;
		AppUtil.drawNumber(g, GameContext.digitImages, u.getDefense(), tx, ty + defenseIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		tx = x + 10;
		ty+=20;
		g.drawImage(agilityIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
		AppUtil.drawNumber(g, GameContext.digitImages, u.getMagic(), valueX, ty + agilityIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		tx = x + 4 + max_w/2;
		g.drawImage(boneIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
		tx+=boneIcon.getWidth()+2;
		AppUtil.drawNumber(g, GameContext.digitImages, u.getEvasion(), tx, ty + boneIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		tx = x + 10;
		ty+=agilityIcon.getHeight()+5;
		g.drawImage(hitIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
		AppUtil.drawNumber(g, GameContext.digitImages, u.getResistance(), valueX, ty + hitIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		tx = x + 4 + max_w/2;
		g.drawImage(critIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
		tx+=critIcon.getWidth()+2;
		AppUtil.drawNumber(g, GameContext.digitImages, u.getLuck(), tx, ty + critIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		
		// Drawn last so the overlay sits above everything painted here.
		paintOverlay(g, x, y);
	}
	
	/**
	 * One colour per bar line, so each array's length sets the bar's height.
	 */
	public static final int hpColors[]={0xfeb200,0xff3a00,0xa80800};
	public static final int mpColors[]={0x40d377,0x1d8e29,0x035a15};
	public static final int expColors[]={0xfeff00,0xff8700,0xa85500};
	/**
	 * Fills a black frame colors.length+2 tall, then draws the bar 1 px inside at width w-2 with
	 * the percentage value*100/max. For example, 30 of 120 gives 25. A max of 0 throws
	 * ArithmeticException.
	 */
	public static void drawStatBar(Graphics g, Image digits, int x,int y,int w, int[]colors, int value, int max ){
		g.setColor(0);
		g.fillRect(x,y,w,colors.length+2);
		y+=1;
		AppUtil.drawBarLines(g, w-2, x + 1, y, value*100/max, colors);
		
		y+=colors.length+2;
		// Shows "value symbol max" at quarter, half and three-quarter width.
		AppUtil.drawNumber(g, digits, value, x + w/4, y, Graphics.HCENTER | Graphics.TOP);
		AppUtil.drawSymbol(g,digits, x + w/2, y, Graphics.HCENTER | Graphics.TOP);
		AppUtil.drawNumber(g, digits, max, x + w*3/4, y, Graphics.HCENTER | Graphics.TOP);
	}


	/**
	 * Keys 54 and 52 are '6' and '4'. They step forward or back and wrap: with three members, '4'
	 * at index 0 gives (0-1+3)%3 = 2. The method always returns false.
	 */
	public boolean handleKey(int key, int held) {

		switch (key) {
			case 54://'6':
				if (GameWorld.instance.party.length > 1) {
					selectedIndex = (selectedIndex + 1) % GameWorld.instance.party.length;
					loadPortrait(selectedIndex);
				}
				break;
			case 52://'4':
				if (GameWorld.instance.party.length > 1) {
					selectedIndex = (selectedIndex - 1 + GameWorld.instance.party.length) % GameWorld.instance.party.length;
					loadPortrait(selectedIndex);
				}

				break;
		}

		return false;
	}

	private void loadPortrait(int index) {
		// Skips indexes outside the party and leaves the previous portrait when the slot is null.
		if (index < 0 || index >= GameWorld.instance.party.length) return;
		Entity e = GameWorld.instance.party[index];
		if (e != null) portrait = GameContext.loadUnitImage(e.index);
	}
	private static int highlightColors[]={0xFFFF00,0xFFFF00,0xFFFF00,0xFFFF00};
	
	/**
	 * Takes the icons by name from the /i.pak archive, including elm_0 to elm_4.
	 */
	public void loadImages() {
		loadPortrait(selectedIndex);
		
		Pak p = Pak.open("/i.pak");
		
		attackIcon = p.getImage("atk.png");
		defenseIcon =p.getImage("def.png");
		boneIcon =p.getImage("bone.png");
		hitIcon =p.getImage("hit.png");
		agilityIcon =p.getImage("agi.png");
		critIcon =p.getImage("crit.png");
		levelIcon = p.getImage("level.png");
		expIcon = p.getImage("exp2.png");
		hpIcon = p.getImage("hp.png");
		mpIcon = p.getImage("mp.png");
		elementIcons = new Image[5];
		for (int i = 0; i < elementIcons.length; i++) {
			elementIcons[i] = p.getImage("elm_" + i + ".png");
		}
	}

	public void releaseImages() {
		portrait = null;
		attackIcon = defenseIcon = hitIcon = agilityIcon = boneIcon = critIcon = null;
		levelIcon = null;
		elementIcons = null;
	}
}
