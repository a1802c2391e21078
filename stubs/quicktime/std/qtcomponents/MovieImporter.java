/* Stand-in for QuickTime for Java (not available): the movie importer for a file. QuickTime and
   MPEG-4 files (atoms) are opened as movies ('MOV '); a still image gets a graphics movie
   importer named after its format unless graphics importers are excluded (flag 4); other files
   have none. */
package quicktime.std.qtcomponents;

import java.io.IOException;
import quicktime.QTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTUtils;

public class MovieImporter extends ComponentIdentifier {
	public MovieImporter(DataRef ref, int flags, String fileExtension) throws QTException {
		super(importer(ref, flags));
	}

	private static ComponentDescription importer(DataRef ref, int flags) throws QTException {
		int eat = 0x65617420; // 'eat '
		if (Movie.isMovieFile(ref.getFile()))
			return new ComponentDescription(eat, 0x4D4F5620, 0x6170706C, 0, 0, "QuickTime Movie"); // 'MOV ', 'appl'
		if ((flags & 4) == 0)
			try {
				String format = Movie.imageFormat(ref.getFile(), null);
				if (format != null)
					return new ComponentDescription(eat, QTUtils.toOSType((format.toUpperCase() + "    ").substring(0, 4)),
						0x6170706C, 0, 0, format.toUpperCase() + " Movie Importer");
			}
			catch (IOException e) {
				throw new QTException(e);
			}
		throw new QTException("No movie importer for " + ref.getFile().getName(), -2048);
	}
}
