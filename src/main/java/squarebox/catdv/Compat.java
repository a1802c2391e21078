package squarebox.catdv;

/*
	What the running Java supports.
 */

public class Compat {
	public static boolean supportsRegex() {
		try {
			Class.forName("java.util.regex.Pattern");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
