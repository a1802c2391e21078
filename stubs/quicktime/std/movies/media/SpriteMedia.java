/* Stand-in for QuickTime for Java (not available): the media of a sprite track (see Media). */
package quicktime.std.movies.media;

public class SpriteMedia extends Media {
	SpriteMedia() {
	}
}
