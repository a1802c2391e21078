/* Stand-in for QuickTime for Java (not available): a movie's error status and the track that
   caused it. */
package quicktime.std.movies;

public class StatusInfo {
	private final int err;
	private final Track track;

	public StatusInfo(int err, Track track) {
		this.err = err;
		this.track = track;
	}

	public int getErr() {
		return err;
	}

	public Track getProblemTrack() {
		return track;
	}
}
