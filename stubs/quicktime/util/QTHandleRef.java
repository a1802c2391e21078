/* Stand-in for QuickTime for Java (not available): a block of bytes owned by QuickTime. */
package quicktime.util;

import quicktime.QTObject;

public class QTHandleRef extends QTObject {
	protected byte[] bytes;

	protected QTHandleRef(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
