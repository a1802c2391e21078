/* Stand-in for QuickTime for Java (not available): a sound sample description (format,
   channels, bits per sample, sample rate), read from the entry's bytes, versions 0 to 2. */
package quicktime.std.movies.media;

public class SoundDescription extends SampleDescription {
	public SoundDescription(byte[] raw) {
		super(raw);
	}

	private int version() {
		return getShort(16);
	}

	public int getNumChannels() {
		return version() == 2 ? getInt(48) : getShort(24);
	}

	public int getSampleSize() {
		return version() == 2 ? getInt(56) : getShort(26);
	}

	/** In Hz: 16.16 fixed point, or a double in version 2. */
	public float getSampleRate() {
		if (version() == 2)
			return (float) Double.longBitsToDouble(((long) getInt(40) << 32) | (getInt(44) & 0xFFFFFFFFL));
		return (getInt(32) >>> 16) + (getInt(32) & 0xFFFF) / 65536f;
	}
}
