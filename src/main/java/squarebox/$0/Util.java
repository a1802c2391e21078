/*
 * Static helpers whose only shared state is the timing mark: null-safe equality, hex formatting, a
 * timer that prints elapsed milliseconds to standard output, and two name-trimming rules.
 */
package squarebox.$0;

/** Static utilities. */
public class Util {
	/**
	 * One mark for the whole program, shared by startTimer and logElapsed.
	 */
	private static long mark;

	/** Null-safe equality. */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Upper-case hex of v, zero-padded to the given number of digits. */
	public static String toHex(int v, int digits) {
		// A negative v gives all eight two's-complement digits. Results longer than digits are
		// never cut, and toHex(10, 4) is 000A.
		String s = Integer.toHexString(v).toUpperCase();
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}

	/** Hex dump: the bytes as upper-case hex pairs separated by spaces. */
	public static String hexDump(byte[] b, int off, int len) {
		StringBuffer sb = new StringBuffer();
		for (int i = off; i < off + len; i++) {
			if (i > off)
				sb.append(' ');
			// Masking with 0xFF keeps bytes of 0x80 and above from sign-extending, so each byte
			// gives exactly two digits and {0x0A, 0xFF} dumps as 0A FF.
			sb.append(toHex(b[i] & 0xFF, 2));
		}
		return sb.toString();
	}

	/** Starts a timing mark. */
	public static void startTimer() {
		mark = System.currentTimeMillis();
	}

	/** Logs the time since the mark, and marks again. */
	public static void logElapsed(String label) {
		long now = System.currentTimeMillis();
		System.out.println(label + ": " + (now - mark) + " ms");
		// Marking again makes successive calls log the interval since the previous call.
		mark = now;
	}

	/** Clip name from a file name: the name without its extension. */
	public static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Requiring dot > 0 keeps names that start with a dot whole. Only the last extension goes,
		// so a.b.mov gives a.b.
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** Base name for numbering scenes: the name without a trailing "(...)" part. */
	public static String stripParenSuffix(String name) {
		String s = name.trim();
		int open = s.lastIndexOf('(');
		// "Scene 3 (2)" gives "Scene 3". A trimmed name that starts with '(' has open 0 and is
		// kept as it is.
		if (s.endsWith(")") && open > 0)
			s = s.substring(0, open).trim();
		// Only a blank name can trim to empty, and it comes back untrimmed.
		return s.length() == 0 ? name : s;
	}
}
