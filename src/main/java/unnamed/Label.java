/*
 * A world entity that draws, anchored at its bottom centre, either outlined text in a colour or a
 * number. The text constructor passes 7 to Entity and stores the colour in value. The numeric
 * constructor passes 5 and stores the number and an optional digit image. render picks its branch
 * from type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	/**
	 * Field initializers run before any constructor body, so this null does not overwrite the text
	 * set in the first constructor.
	 */
	private String text = null;
	public int velocityX = 0, velocityY = 0;
	public int floorY = 0;

	public void render(Graphics g, int x, int y) {
		switch (this.type) {
			case 7:
				if (this.text != null)
					TileMap.drawOutlinedText(g, 0, this.value, this.text, x, y, Graphics.BOTTOM | Graphics.HCENTER);

				break;
			case 5:
				if (this.icon != null) AppUtil.drawNumber(g, this.icon, this.value, x, y, Graphics.BOTTOM | Graphics.HCENTER);
				else {

					g.setColor(0);
					g.drawString(this.value + "", x, y, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
		}
	}
}
