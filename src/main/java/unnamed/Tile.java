package unnamed;

import javax.microedition.lcdui.Image;

/* Tile.java - an object owned by a TileMap with a label, an image,
 * position values and a table of 3-byte entries.
 */
public final class Tile {

	// back-reference to the owning map
	public TileMap owner = null;
	public String label = null;
	public Image image = null;

	public int columns = 0;
	public int transform = 0;
	public int firstIndex = 0;
	public int flags = 0;
	public int frameW = 0;
	public int frameH = 0;

	public String paletteName = "";
	// (key, _, value) byte triples read by lookupByte()
	public byte[] data = null;
	public int count = 0;

	public Tile(TileMap owner) {
		this.owner = owner;
	}

	// look up by the first byte of each 3-byte (key, _, value) entry; 0 if absent
	public final byte lookupByte(int key) {
		if (data == null || data.length < 3) return 0;
		// A trailing partial entry whose key byte matches reads past the array end, so data length
		// should be a multiple of 3.
		for (int i = 0; i < data.length; i += 3) if (data[i] == key) return data[i + 2];
		return 0;
	}

}
