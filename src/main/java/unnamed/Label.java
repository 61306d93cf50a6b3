package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text or number shown above a point; the type byte passed to Entity picks the kind: 7 draws text,
 * 5 draws a number.
 */
public final class Label extends Entity {

	private int value = 0;
	private Image icon = null;
	public int gravity = 0;

	public Label(String text, int color) {
		super((byte) 7);
		this.text = text;
		this.value = color;
	}

	public Label(int value, Image icon) {
		super((byte) 5);
		this.value = value;
		this.icon = icon;
	}
	private int tick = 0;
	private String text = null;
	public int velocityX = 0, velocityY = 0;
	public int floorY = 0;

	/**
	 * Draws centred horizontally with its bottom edge at (x, y); any other type draws nothing.
	 */
	public void render(Graphics g, int x, int y) {
		final int posX = x, posY = y;
		final Label e = this;
		final Graphics tg = g;


		switch (e.type) {
			case 7:
				if (e.text != null)
					TileMap.drawOutlinedText(tg, 0, e.value, e.text, posX, posY, Graphics.BOTTOM | Graphics.HCENTER);

				break;
			case 5:
				if (e.icon != null) AppUtil.drawNumber(tg, e.icon, e.value, posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
				else {

					// Without a digit image the number falls back to black system-font text.
					tg.setColor(0);
					tg.drawString(e.value + "", posX, posY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
		}
	}
}
