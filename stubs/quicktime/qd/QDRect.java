/* Stand-in for QuickTime for Java (not available): a rectangle at the origin, the display box
   of a movie. */
package quicktime.qd;

public class QDRect {
	private final int width, height;

	public QDRect(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
