/* Stand-in for QuickTime for Java (not available): a rectangle at the origin, the display box
   of a movie: a width and height, as QDDimension. */
package quicktime.qd;

public class QDRect extends QDDimension {
	public QDRect(int width, int height) {
		super(width, height);
	}
}
