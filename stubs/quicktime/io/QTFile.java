/* Stand-in for QuickTime for Java (not available): a file reference, a java.io.File as in
   QuickTime for Java. createMovieFile makes the empty file an exporter then writes. */
package quicktime.io;

import java.io.File;
import java.io.IOException;
import quicktime.QTException;

public class QTFile extends File {
	public QTFile(File file) {
		super(file.getPath());
	}

	public QTFile(String path) {
		super(path);
	}

	/**
	 * Here creator is ignored; QuickTime records it as file creator.
	 */
	public void createMovieFile(int creator, int flags) throws QTException {
		try {
			// createMovieFileDeleteCurFile (0x80000000) replaces an existing file.
			if ((flags & 0x80000000) != 0)
				delete();
			createNewFile();
		}
		catch (IOException e) {
			throw new QTException(e);
		}
	}
}
