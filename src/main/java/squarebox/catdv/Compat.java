/*
 * Reports runtime capabilities; here regex support is always reported present.
 */
package squarebox.catdv;

/*
	What the running Java supports.
 */

public class Compat {
	// java.util.regex is part of every Java this program runs on
	public static boolean supportsRegex() {
		return true;
	}
}
