/* Stand-in for QuickTime for Java (not available): the QuickTime constants the program uses. */
package quicktime.std;

public interface StdQTConstants {
	int newMovieDontResolveDataRefs = 2;
}
