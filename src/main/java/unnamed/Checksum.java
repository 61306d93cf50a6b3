package unnamed;

/* Checksum.java - the CRC-32 of PNG chunks (reflected polynomial 0xEDB88320),
 * which AppUtil.patchPngPalette writes after a patched PLTE chunk.
 */
public final class Checksum {

	private static final int[] table = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			table[n] = c;
		}
	}

	// CRC-32 of data[offset .. offset + length)
	public static int compute(byte[] data, int offset, int length) {
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + length; i++) {
			// Each step folds one input byte into the low byte of crc. The all-ones start and the
			// final inversion belong to CRC-32.
			crc = table[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		return crc ^ 0xFFFFFFFF;
	}
}
