/*
 * Passes QuickTime export progress callbacks on to a ProgressMonitor as a report out of 100.
 */
package squarebox.catdv.$3.$2;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;

import squarebox.$0.ProgressMonitor;

/**
 * Passes a movie exporter's progress on to a progress monitor.
 */
public class MovieProgressAdapter implements MovieProgress {
	private ProgressMonitor prog;

	public MovieProgressAdapter(ProgressMonitor prog) {
		this.prog = prog;
	}

	public int execute(Movie m, int message, int whatOperation, float percentDone) {
		// The fraction 0.42 becomes 42 of 100. The message is null, and the method always returns
		// 0.
		prog.report(null, (int)(percentDone * 100), 100);
		return 0;
	}
}
