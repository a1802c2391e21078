/* Stand-in for QuickTime for Java (not available): the sample description of a text track. */
package quicktime.std.movies.media;

public class TextDescription extends SampleDescription {
	public TextDescription(byte[] raw) {
		super(raw);
	}
}
