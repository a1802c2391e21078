/* Stand-in for QuickTime for Java (not available): a handle holding a copy of some bytes. */
package quicktime.util;

import quicktime.QTException;

public class QTHandle extends QTHandleRef {
	public QTHandle(byte[] bytes) throws QTException {
		super(bytes.clone());
	}
}
