/* Stand-in for QuickTime for Java (not available): a graphics importer, which exists only for
   files that ImageIO can read. */
package quicktime.std.image;

import java.io.IOException;
import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class GraphicsImporter {
	public GraphicsImporter(QTFile file) throws QTException {
		try {
			if (Movie.imageFormat(file, null) == null)
				throw new QTException("No graphics importer for " + file.getName(), -2048);
		}
		catch (IOException e) {
			throw new QTException(e);
		}
	}
}
