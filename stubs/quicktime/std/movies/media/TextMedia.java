/* Stand-in for QuickTime for Java (not available): the media made for a new text track, holding
   the samples added to it (see Media). */
package quicktime.std.movies.media;

import quicktime.std.movies.Track;

public class TextMedia extends Media {
	public TextMedia(Track track, int timeScale) {
		super(track, timeScale, "text");
	}
}
