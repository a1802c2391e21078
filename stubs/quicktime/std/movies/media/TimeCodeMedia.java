/* Stand-in for QuickTime for Java (not available): the media of a timecode track (see Media);
   its handler reads the timecodes. One made for a new track holds the samples added to it. */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;
import quicktime.std.qtcomponents.TimeCoder;

public class TimeCodeMedia extends Media {
	TimeCodeMedia() {
	}

	public TimeCodeMedia(Track track, int timeScale) {
		super(track, timeScale, "tmcd");
	}

	public TimeCoder getTimeCodeHandler() throws QTException {
		return new TimeCoder(this);
	}
}
