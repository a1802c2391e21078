/* Stand-in for QuickTime for Java (not available): the checked exception of every QuickTime call.
   The stand-in raises it when a file cannot be read or written. */
package quicktime;

public class QTException extends Exception {
	/** With QuickTime's error code. */
	public QTException(String message, int err) {
		super(message + " (" + err + ")");
	}

	public QTException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
