/* Stand-in for QuickTime for Java (not available): the media of a streaming track (see Media). */
package quicktime.std.movies.media;

public class StreamMedia extends Media {
	StreamMedia() {
	}
}
