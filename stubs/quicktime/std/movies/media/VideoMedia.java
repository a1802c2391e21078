/* Stand-in for QuickTime for Java (not available): the media of a video track (see Media). */
package quicktime.std.movies.media;

public class VideoMedia extends Media {
	VideoMedia() {
	}
}
