/* Stand-in for QuickTime for Java (not available): the media of a sound track (see Media). */
package quicktime.std.movies.media;

public class SoundMedia extends Media {
	SoundMedia() {
	}
}
