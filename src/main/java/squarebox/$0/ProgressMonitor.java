/*
 * Callback through which long-running work reports a message and its done-of-total progress.
 */
package squarebox.$0;

/** Receives progress: a null message keeps the current text, total 0 means indeterminate. */
public interface ProgressMonitor {
	void report(String message, int done, int total);
}
