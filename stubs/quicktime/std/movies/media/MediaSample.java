/* Stand-in for QuickTime for Java (not available): one media sample read from the file. */
package quicktime.std.movies.media;

import quicktime.util.QTHandle;

public class MediaSample {
	public QTHandle data;

	public MediaSample(QTHandle data) {
		this.data = data;
	}
}
