/* Stand-in for QuickTime for Java (not available): a graphics importer, which exists only for
   files that ImageIO can read. */
package quicktime.std.image;

import java.io.IOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import quicktime.QTException;
import quicktime.io.QTFile;

public class GraphicsImporter {
	public GraphicsImporter(QTFile file) throws QTException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null || !ImageIO.getImageReaders(in).hasNext())
				throw new QTException("No graphics importer for " + file.getName(), -2048);
		}
		catch (IOException e) {
			throw new QTException(e);
		}
	}
}
