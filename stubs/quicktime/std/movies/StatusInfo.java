/* Stand-in for QuickTime for Java (not available): a movie's error status and the track that
   caused it. The stand-in's movies report none (Movie.getStatus gives null), so none is made. */
package quicktime.std.movies;

public abstract class StatusInfo {
	public abstract int getErr();

	public abstract Track getProblemTrack();
}
