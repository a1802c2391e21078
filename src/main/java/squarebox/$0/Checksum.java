/*
 * Formats the first four ints of n as one double-quoted, comma-separated text, so n must hold at
 * least four values.
 */
package squarebox.$0;

/** The catalog's CKSUM attribute value. */
public class Checksum {
	/** The four numbers, quoted: "a,b,c,d". */
	public static String compute(int[] n) {
		return "\"" + n[0] + "," + n[1] + "," + n[2] + "," + n[3] + "\"";
	}
}
