/* Stand-in for QuickTime for Java (not available): a sample description, kept as the bytes of
   the file's sample description entry (size, data format, reserved, data reference index, then
   the media's own fields). Media creates the subclass that fits its handler type. */
package quicktime.std.movies.media;

import quicktime.std.image.ImageDescription;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.util.QTUtils;

public class SampleDescription {
	protected final byte[] raw;

	public SampleDescription(byte[] raw) {
		this.raw = raw;
	}

	/** Stand-in internal: the description class for an entry of a media of the given handler type. */
	public static SampleDescription forEntry(int handlerType, byte[] raw) {
		int format = new SampleDescription(raw).getDataFormat();
		switch (QTUtils.fromOSType(handlerType)) {
			case "vide": return new ImageDescription(raw);
			case "soun": return new SoundDescription(raw);
			case "tmcd": return new TimeCodeDescription(raw);
			case "text": return new TextDescription(raw);
			case "musi": return new MusicDescription(raw);
			case "flsh": return new FlashDescription(raw);
		}
		return format == QTUtils.toOSType("musi") ? new MusicDescription(raw) : new SampleDescription(raw);
	}

	public int getDataFormat() {
		return getInt(4);
	}

	/** Big-endian fields of the entry; 0 past its end. */
	protected int getInt(int at) {
		return (getShort(at) << 16) | getShort(at + 2);
	}

	protected int getShort(int at) {
		return at + 1 < raw.length ? ((raw[at] & 0xFF) << 8) | (raw[at + 1] & 0xFF) : 0;
	}

	public String toString() {
		String s = getClass().getName();
		return s.substring(s.lastIndexOf('.') + 1) + "[dataFormat=" + QTUtils.fromOSType(getDataFormat())
			+ ",size=" + raw.length + "]";
	}
}
