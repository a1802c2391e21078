/* Stand-in for QuickTime for Java (not available): four-character codes (OSType) to and from
   strings, one character per byte, big-endian. */
package quicktime.util;

public class QTUtils {
	public static String fromOSType(int type) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((type >>> (24 - 8 * i)) & 0xFF);
		return new String(c);
	}

	public static int toOSType(String s) {
		int type = 0;
		for (int i = 0; i < 4; i++)
			type = (type << 8) | (i < s.length() ? s.charAt(i) & 0xFF : ' ');
		return type;
	}
}
