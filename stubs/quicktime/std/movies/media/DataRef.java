/* Stand-in for QuickTime for Java (not available): a reference to a file's data. */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.io.QTFile;

public class DataRef {
	private final QTFile file;

	public DataRef(QTFile file) throws QTException {
		this.file = file;
	}

	public QTFile getFile() {
		return file;
	}
}
