/* Stand-in for QuickTime for Java (not available): the media of a timecode track (see Media);
   its handler reads the timecodes. */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.qtcomponents.TimeCoder;

public class TimeCodeMedia extends Media {
	TimeCodeMedia() {
	}

	public TimeCoder getTimeCodeHandler() throws QTException {
		return new TimeCoder(this);
	}
}
