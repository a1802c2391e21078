/* Stand-in for QuickTime for Java (not available): a movie exporter ('spit' component). The
   stand-in has two, 'MooV' (QuickTime movie, '.mov') and 'mpg4' (MPEG-4, '.mp4'); both write the
   movie's samples as they are (Movie.export), without recompressing. Settings are kept as opaque
   bytes; there is no settings dialog, so doUserDialog shows nothing and answers "not cancelled". */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

public class MovieExporter extends ComponentIdentifier {
	private static final int MOOV = 0x4D6F6F56;	// 'MooV'
	// An empty flattened atom container: its header, then a 'sean' root atom without children.
	private static final byte[] EMPTY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 20, 's', 'e', 'a', 'n',
		0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };

	private final int subType;
	private byte[] settings = EMPTY;
	private MovieProgress progress;

	public MovieExporter(int subType) throws QTException {
		super(installed(subType));
		this.subType = subType;
	}

	private static ComponentDescription installed(int subType) throws QTException {
		ComponentIdentifier c = find(new ComponentDescription(0x73706974, subType, 0, 0, 0)); // 'spit'
		if (c == null)
			throw new QTException("No movie exporter for this type", -2003);
		return c.getInfo();
	}

	/** 'mov ' or 'mp4 '. */
	public int getExportFileNameExtension() throws QTException {
		return subType == MOOV ? 0x6D6F7620 : 0x6D703420;
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws QTException {
		this.settings = settings.getBytes();
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws QTException {
		return AtomContainer.fromQTHandle(new QTHandle(settings));
	}

	/** Answers whether the user cancelled; the stand-in has no dialog. */
	public boolean doUserDialog(Movie movie, Track onlyTrack, int start, int duration) throws QTException {
		return false;
	}

	public void setProgressProc(MovieProgress progress) throws QTException {
		this.progress = progress;
	}

	public void toFile(QTFile file, Movie movie, Track onlyTrack, int start, int duration) throws QTException {
		movie.export(file, subType == MOOV, onlyTrack, start, duration, progress);
	}
}
