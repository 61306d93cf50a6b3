package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/* Pak.java - an archive of named files (mostly PNG images) in one resource:
 * short count, then count x { UTF name; int length; byte[length] data }.
 */
public final class Pak {

	private byte[] data = null;
	// entry name -> int[] { offset, length } into data
	private final Hashtable entries = new Hashtable();

	// open and index the archive; null when the resource is missing or unreadable
	public static Pak open(String path) {
		byte[] data = AppUtil.readResource(path);
		if (data == null) return null;
		Pak pak = new Pak();
		pak.data = data;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// The count is a signed short, so a header of 32768 or more reads as negative and
			// yields an empty index.
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				String name = in.readUTF();
				int length = in.readInt();
				// the entry data starts where the stream now stands
				pak.entries.put(name, new int[] { data.length - in.available(), length });
				// Jumps to the next entry header.
				in.skipBytes(length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// One unreadable header discards the whole archive.
			return null;
		} finally {
			AppUtil.closeStream(in);
		}
		return pak;
	}

	// decode the named entry; null when it is absent or not an image
	public Image getImage(String name) {
		int[] entry = (int[]) this.entries.get(name);
		if (entry == null) return null;
		try {
			// Decoded straight from the archive buffer at the entry's offset and length.
			return Image.createImage(this.data, entry[0], entry[1]);
		} catch (Exception e) {
			return null;
		}
	}

	// a copy of the named entry's bytes; null when it is absent
	public byte[] readBytes(String name) {
		int[] entry = (int[]) this.entries.get(name);
		if (entry == null) return null;
		byte[] bytes = new byte[entry[1]];
		// The caller gets its own bytes, so changing them leaves the archive data unchanged.
		System.arraycopy(this.data, entry[0], bytes, 0, entry[1]);
		return bytes;
	}
}
