/* Stand-in for QuickTime for Java (not available): the sample description of a music track. */
package quicktime.std.movies.media;

public class MusicDescription extends SampleDescription {
	public MusicDescription(byte[] raw) {
		super(raw);
	}
}
