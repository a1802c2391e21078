package squarebox.catdv.$3.$2;

import java.io.File;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

import squarebox.$0.$18;
import squarebox.$0.ProgressMonitor;
import squarebox.catdv.$1.$21;
import squarebox.catdv.$1.Clip;

/**
 * Exports clips as movie files: each clip's whole range (in/out) or its selection (in2/out2),
 * taken from the original movie or from its preview movies, into one movie combining them all or
 * one movie per clip.
 */
public class ExportManager {

	/** The options of one export, as the export dialog chose them. */
	public static class ExportOptions {
		private int flags;
		private byte[] settings;
		private Number exporterType;
		private String extension;

		/**
		 * Flags: 0x2 the selection instead of the whole clip, 0x4 the preview when the original is
		 * offline, 0x8 the previews only. Settings are given only to recompress, with the exporter
		 * of exporterType. A null extension means files named exactly as their clips. The movies
		 * written are always self-contained, so flatten is not kept.
		 */
		public ExportOptions(int flags, byte[] settings, Number exporterType, boolean flatten, String extension) {
			this.flags = flags;
			this.settings = settings;
			this.exporterType = exporterType;
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	/** A movie exporter's subtype, shown by its name. */
	static class Exporter extends Number {
		private int type;
		private String name;

		Exporter(int type, String name) {
			this.type = type;
			this.name = name;
		}

		public int intValue() { return type; }
		public long longValue() { return type; }
		public float floatValue() { return type; }
		public double doubleValue() { return type; }
		public String toString() { return name; }
	}

	/** The subtypes of the installed movie exporters. */
	public static Vector getAvailableExporters() {
		Vector v = new Vector();
		ComponentDescription cd = new ComponentDescription(1936746868, 0, 0, 0, 0); // 'spit'
		ComponentIdentifier ci = null;
		try {
			while((ci = ComponentIdentifier.find(ci, cd)) != null) {
				ComponentDescription info = ci.getInfo();
				v.addElement(new Exporter(info.getSubType(), info.getName()));
			}
		} catch(QTException e) {
			e.printStackTrace();
		}
		return v;
	}

	public static MovieExporter getAvailableExporter(Integer subType) throws QTException {
		return new MovieExporter(subType.intValue());
	}

	private static $21 cachedClip;
	private static Movie cachedMovie;

	/** The clip's whole movie, kept for the next call on the same clip; null when offline. */
	public static Movie getMovieCacheAutoIO(Clip clip, int flags) throws Exception {
		if(clip != cachedClip) {
			cachedMovie = openMovie(clip, clip.$97(), clip.$70(), flags);
			cachedClip = clip;
		}
		return cachedMovie;
	}

	private static Movie openMovie($21 clip, $18 in, $18 out, int flags) throws Exception {
		if((flags & 0x8) != 0) return PreviewManager.buildMovie(clip, in, out);
		Movie m = $7.$0(clip, in, out, 256);
		if(m == null && (flags & 0x4) != 0) m = PreviewManager.buildMovie(clip, in, out);
		return m;
	}

	/**
	 * Exports the clips into the movie file dest, one after another, or, when dest is a folder,
	 * each into its own movie there, named after the clip.
	 */
	public static void export(Vector clips, ExportOptions opts, File dest, ProgressMonitor prog) throws Exception {
		Movie all = dest.isDirectory() ? null : new Movie();
		int pos = 0;
		for(int i=0; i<clips.size(); ++i) {
			$21 clip = ($21)clips.elementAt(i);
			prog.report(clip.$55(), i, clips.size());

			$18 in = clip.$97();
			$18 out = clip.$70();
			if((opts.flags & 0x2) != 0 && clip.getSelectionIn() != null && clip.getSelectionOut() != null) {
				in = clip.getSelectionIn();
				out = clip.getSelectionOut();
			}
			Movie m = openMovie(clip, in, out, opts.flags);
			if(m == null) {
				throw new RuntimeException(((opts.flags & 0x8) != 0 ? "No preview for " : "Movie offline: ") + clip.$55());
			}

			if(all == null) {
				String name = clip.$55().replace('/', '_');
				write(opts, m, new File(dest, opts.extension == null ? name : name + opts.extension), prog);
			} else {
				// The first clip sets the time scale; the others are placed in it
				if(i == 0) all.setTimeScale(m.getTimeScale());
				m.insertSegment(all, 0, m.getDuration(), pos);
				pos += (int)((long)m.getDuration() * all.getTimeScale() / m.getTimeScale());
			}
		}
		if(all != null) write(opts, all, dest, prog);
	}

	/** Without settings the movie is written as it is, as a QuickTime movie. */
	private static void write(ExportOptions opts, Movie m, File f, ProgressMonitor prog) throws QTException {
		MovieExporter me = new MovieExporter(opts.settings == null ? 1299148630 : opts.exporterType.intValue()); // 'MooV'
		if(opts.settings != null) {
			me.setExportSettingsFromAtomContainer(AtomContainer.fromQTHandle(new QTHandle(opts.settings)));
		}
		me.setProgressProc(new $5(prog));
		me.toFile(new QTFile(f), m, null, 0, m.getDuration());
	}
}
