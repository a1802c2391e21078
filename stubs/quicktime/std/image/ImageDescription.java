/* Stand-in for QuickTime for Java (not available): a video sample description (codec type and
   compressor name), read from the entry's bytes. */
package quicktime.std.image;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import quicktime.std.movies.media.SampleDescription;

public class ImageDescription extends SampleDescription {
	public ImageDescription(byte[] raw) {
		super(raw);
	}

	/** Stand-in internal: the description of a still image, as a graphics importer makes it. */
	public static ImageDescription forImage(int cType, String name, int width, int height) {
		byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer b = ByteBuffer.allocate(86);
		b.putInt(86).putInt(cType).putInt(0).putShort((short) 0).putShort((short) 1);
		b.position(32);
		b.putShort((short) width).putShort((short) height).putInt(72 << 16).putInt(72 << 16).putInt(0).putShort((short) 1);
		b.put((byte) Math.min(n.length, 31)).put(n, 0, Math.min(n.length, 31));
		b.position(82);
		b.putShort((short) 24).putShort((short) -1);
		return new ImageDescription(b.array());
	}

	public int getCType() {
		return getDataFormat();
	}

	/** The compressor name, a Pascal string of up to 31 characters. */
	public String getName() {
		int len = raw.length > 50 ? Math.min(raw[50] & 0xFF, Math.min(31, raw.length - 51)) : 0;
		return new String(raw, 51, len, StandardCharsets.ISO_8859_1);
	}
}
