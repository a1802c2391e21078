/* Stand-in for QuickTime for Java (not available): an atom container, here the flattened
   exporter settings. The stand-in keeps them as opaque bytes. */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.util.QTHandleRef;

public class AtomContainer extends QTHandleRef {
	AtomContainer(byte[] bytes) {
		super(bytes);
	}

	public static AtomContainer fromQTHandle(QTHandleRef handle) throws QTException {
		return new AtomContainer(handle.getBytes());
	}
}
