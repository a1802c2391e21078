/* Stand-in for QuickTime for Java (not available): base of the QuickTime objects (movies,
   tracks, media, user data, handles). They hold no system resources, so disposing frees nothing. */
package quicktime;

public class QTObject {
	public void disposeQTObject() throws QTException {
	}
}
