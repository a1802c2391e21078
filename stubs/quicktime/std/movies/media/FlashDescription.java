/* Stand-in for QuickTime for Java (not available): the sample description of a Flash track
   (version and decompressor type follow the entry's common fields). */
package quicktime.std.movies.media;

public class FlashDescription extends SampleDescription {
	public FlashDescription(byte[] raw) {
		super(raw);
	}

	public int getVersion() {
		return getInt(16);
	}

	public int getDecompressorType() {
		return getInt(20);
	}
}
