package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* Animation.java - plays one animation of an AnimSource, one frame step per game tick. */
public final class Animation {

	private final AnimSource source;
	private final int index;
	private boolean flipped = false;
	// position in the frame sequence and ticks spent on it
	private int frame = 0;
	private int elapsed = 0;
	// passes left after this one; -1 is endless
	private int loops = 0;
	private boolean finished = false;

	Animation(AnimSource source, int index, boolean mirrored) {
		this.source = source;
		this.index = index;
		this.flipped = mirrored;
	}

	public boolean isFlipped() {
		return this.flipped;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	// restart at the given frame
	public void setStart(int frame) {
		this.frame = frame;
		this.elapsed = 0;
		this.finished = false;
	}

	// -1 plays endless, 0 once, n gives n more passes
	public void setLoops(int loops) {
		this.loops = loops;
	}

	public void setLooping(boolean looping) {
		// Turning looping off makes an endless animation play once, but leaves a counted loop as
		// it is.
		if (looping) this.loops = -1;
		else if (this.loops == -1) this.loops = 0;
	}

	// one game tick; a finished animation holds its last frame
	public void tick() {
		if (this.finished) return;
		// A frame stays up for its ticks value. A stored value of 1 or less moves on at every
		// tick.
		if (++this.elapsed < this.ticksAt(this.frame)) return;
		this.elapsed = 0;
		if (this.frame + 1 < this.source.cells[this.index].length) {
			this.frame++;
		} else if (this.loops == -1 || this.loops > 0) {
			if (this.loops > 0) this.loops--;
			this.frame = 0;
		} else {
			this.finished = true;
		}
	}

	// nothing left to wait for: finished, or endless
	public boolean isReady() {
		return this.finished || this.loops == -1;
	}

	public boolean isHitFrame() {
		return (this.source.flags[this.index][this.frame] & 1) != 0;
	}

	public int getFrame() {
		return this.frame;
	}

	// ticks of one pass; -1 while endless
	public int length() {
		// For example, frames of 3, 3 and 4 ticks give 10.
		if (this.loops == -1) return -1;
		int total = 0;
		for (int i = 0; i < this.source.cells[this.index].length; i++) total += this.ticksAt(i);
		return total;
	}

	// draw the current cell with its bottom centre at (x, y), mirrored if flipped
	public void draw(Graphics g, int x, int y) {
		final Image sheet = this.source.sheet;
		final int w = this.source.cellW, h = this.source.cellH;
		// Cells run left to right, then top to bottom. With a 96-pixel sheet and 32-pixel cells
		// there are 3 columns, so cell 4 is drawn from (32, 32).
		final int columns = sheet.getWidth() / w;
		// & 0xFF reads the cell byte as 0-255.
		final int cell = this.source.cells[this.index][this.frame] & 0xFF;
		AppUtil.drawImageRegion(g, sheet, cell % columns * w, cell / columns * h, w, h, this.flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private int ticksAt(int i) {
		return this.source.ticks[this.index][i];
	}

}
