/* Stand-in for QuickTime for Java (not available): the callback an exporter reports its
   progress to (percentDone from 0 to 1); a non-zero answer stops the export. */
package quicktime.std.movies;

public interface MovieProgress {
	int execute(Movie movie, int message, int whatOperation, float percentDone);
}
