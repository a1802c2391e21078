package squarebox.$0;

/** Static utilities. */
public class $3 {
	/** Null-safe equality. */
	public static boolean $2(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
