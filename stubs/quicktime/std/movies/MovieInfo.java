/* Stand-in for QuickTime for Java (not available): the type of Movie.fromFile's optional
   information argument; the stand-in fills in nothing. */
package quicktime.std.movies;

public class MovieInfo {
}
