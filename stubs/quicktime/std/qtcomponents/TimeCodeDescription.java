/* Stand-in for QuickTime for Java (not available): a timecode sample description (flags, time
   scale, frame duration, frames per second, and an optional source reference, user data
   holding the reel name), read from the entry's bytes; a new one is given its definition. */
package quicktime.std.qtcomponents;

import quicktime.std.movies.media.SampleDescription;

public class TimeCodeDescription extends SampleDescription {
	public TimeCodeDescription(byte[] raw) {
		super(raw);
	}

	/** A new description, its data reference 1, its definition to be set. */
	public TimeCodeDescription() {
		super(java.nio.ByteBuffer.allocate(34).putInt(34).putInt(0x746D6364).putShort(14, (short) 1).array()); // 'tmcd'
	}

	public void setTimeCodeDef(TimeCodeDef def) {
		java.nio.ByteBuffer.wrap(raw).putInt(20, def.getFlags()).putInt(24, def.getTimeScale())
			.putInt(28, def.getFrameDuration()).put(32, (byte) def.getFramesPerSecond());
	}

	TimeCodeDef definition() {
		return new TimeCodeDef(getInt(20), getInt(24), getInt(28), raw.length > 32 ? raw[32] & 0xFF : 0);
	}

	/** The user data after the fixed fields (a 'udta' atom, or its items, such as 'name'),
	    flattened as a 'udta' atom, or null. */
	byte[] sourceRef() {
		if (raw.length < 42)
			return null;
		if (getInt(38) == 0x75647461) // 'udta'
			return java.util.Arrays.copyOfRange(raw, 34, raw.length);
		byte[] udta = new byte[raw.length - 34 + 8];
		java.nio.ByteBuffer.wrap(udta).putInt(udta.length).putInt(0x75647461).put(raw, 34, raw.length - 34);
		return udta;
	}
}
