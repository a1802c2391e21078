/* Stand-in for QuickTime for Java (not available): a width and height in pixels. */
package quicktime.qd;

public class QDDimension {
	private final int width, height;

	public QDDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return getClass().getName() + "[width=" + width + ",height=" + height + "]";
	}
}
