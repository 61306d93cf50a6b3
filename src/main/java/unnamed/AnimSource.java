package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/* AnimSource.java - animation set read from /ani/<name>.ani: a sheet image cut into equal
 * cells, and for each animation a sequence of frames (cell, ticks, flags).
 */
public final class AnimSource {

	private String name = "";
	// sheet image
	Image sheet = null;
	int cellW = 0;
	int cellH = 0;
	// per animation, per frame: cell index, display ticks and flags (bit 0 = hit frame)
	byte[][] cells = null;
	byte[][] ticks = null;
	byte[][] flags = null;

	private AnimSource() {
	}

	// load the named set; null if the name is empty or the file is missing or short
	public static AnimSource find(String name) {
		// Nothing is cached, so each call reads the file again and returns a new set.
		if (name == null || name.length() == 0) return null;
		final byte[] data = AppUtil.readResource("/ani/" + name + ".ani");
		if (data == null) return null;
		final AnimSource s = new AnimSource();
		s.name = name;
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			final String sheetName = in.readUTF();
			s.cellW = in.readShort();
			s.cellH = in.readShort();
			// Counts are unsigned bytes, so a set holds at most 255 animations of at most 255
			// frames each.
			final int count = in.readUnsignedByte();
			s.cells = new byte[count][];
			s.ticks = new byte[count][];
			s.flags = new byte[count][];
			for (int i = 0; i < count; i++) {
				final int frames = in.readUnsignedByte();
				s.cells[i] = new byte[frames];
				s.ticks[i] = new byte[frames];
				s.flags[i] = new byte[frames];
				for (int j = 0; j < frames; j++) {
					s.cells[i][j] = in.readByte();
					s.ticks[i][j] = in.readByte();
					s.flags[i][j] = in.readByte();
				}
			}
			// An empty sheet name leaves sheet null, but Animation.draw needs a sheet.
			if (sheetName.length() > 0) s.sheet = AppUtil.loadImage("/ani/" + sheetName + ".png");
		} catch (IOException e) {
			// A short or corrupt file gives null rather than a partly filled set.
			return null;
		}
		return s;
	}

	// the name passed to find, the key of the set
	public String getName() {
		return this.name;
	}

	// a new player for animation index, at frame 0 and played once; null if it has no frames
	public Animation createAnimation(int index, boolean mirrored) {
		// An out-of-range index or an animation with no frames gives null, so callers must check
		// the result.
		if (index < 0 || index >= this.cells.length || this.cells[index].length == 0) return null;
		return new Animation(this, index, mirrored);
	}

}
