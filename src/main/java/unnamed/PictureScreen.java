package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* PictureScreen - a picture or an animation centred on a black screen,
 * with its caption in a text box; it ends when the caption has been read
 * (5/8/0 as in speech), on -7, or on 5 when there is no caption.
 */
public final class PictureScreen extends Widget {

	private Image image = null;
	private Animation animation = null;
	private TextLabel label = null;

	public PictureScreen(String caption, Image image) {
		this.image = image;
		// A caption of "" counts as none, so 5 ends the screen instead of feeding a label.
		if (caption != null && caption.length() > 0) label = new TextLabel(null, caption, null, 0);
	}

	public PictureScreen(String caption, Animation animation) {
		// The image stays null, so only the animation is drawn.
		this(caption, (Image) null);
		this.animation = animation;
	}

	public void show() {
		open();
		while (true) {
			final long start = AppUtil.now();
			final int key = GameScreen.consumeKey();
			// the label is fed every frame: it eases its scrolling on calls without a key
			if (key == -7 || (label == null ? key == 53 : label.handleKey(key, GameScreen.peekHeldKey()))) break;
			// The animation advances once per frame, before it is painted.
			if (animation != null) animation.tick();
			paint(GameScreen.graphics);
			GameScreen.instance.flushGraphics();
			// Aims at 33 ms per frame but always sleeps at least 5 ms; a frame taking 10 ms sleeps
			// 23.
			AppUtil.sleep(Math.max(5L, 33L - (AppUtil.now() - start)));
		}
		// No key pressed during the screen is left for whatever runs next.
		GameScreen.clearKeys();
	}

	public void paint(Graphics g, int x, int y) {
		GameScreen.clearScreen(g);
		if (image != null) g.drawImage(image, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
		// an animation is drawn from its bottom centre
		if (animation != null) animation.draw(g, GameScreen.centerX, GameScreen.centerY);
		if (label != null) label.paint(g);
	}
}
