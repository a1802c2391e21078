/* Stand-in for QuickTime for Java (not available): a movie file opened for reading. The file is
   read when Movie.fromFile opens it, so nothing is held open here. */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

public class OpenMovieFile extends QTObject {
	private final QTFile file;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		if (!file.canRead())
			throw new QTException("File not found: " + file, -43);
		return new OpenMovieFile(file);
	}

	public QTFile getFile() {
		return file;
	}

	public void close() throws QTException {
	}
}
