/* Stand-in for QuickTime for Java (not available): a movie's display matrix, read from the
   movie header. */
package quicktime.std.image;

public class Matrix {
	// a b u / c d v / tx ty w, as stored in the file
	private final double[] m;

	public Matrix(double[] m) {
		this.m = m.clone();
	}

	public boolean isIdentity() {
		return m[0] == 1 && m[1] == 0 && m[2] == 0 && m[3] == 0 && m[4] == 1 && m[5] == 0
			&& m[6] == 0 && m[7] == 0 && m[8] == 1;
	}

	public String toString() {
		return "quicktime.std.image.Matrix[" + m[0] + ", " + m[1] + ", " + m[2] + "; " + m[3] + ", "
			+ m[4] + ", " + m[5] + "; " + m[6] + ", " + m[7] + ", " + m[8] + "]";
	}
}
