/*
 * Thin wrapper whose same() delegates to Util.equal: two nulls match, and a null never matches a
 * non-null.
 */
package squarebox.$0;

/** Value helpers used by the find and group panels. */
public class Values {
	/** Null-safe equality. */
	public static boolean same(Object a, Object b) {
		return Util.equal(a, b);
	}
}
