/* Stand-in for QuickTime for Java (not available): the session. The stand-in implements the
   QuickTime for Java 6 interface, so it answers that major version. */
package quicktime;

public class QTSession {
	public static int getMajorVersion() {
		return 6;
	}
}
