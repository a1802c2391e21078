/*
 * Opens each clip's range as a QuickTime movie, from the original media or its previews, then
 * either writes it to its own file or splices it onto the end of one combined movie. Before
 * writing, addTracks can correct DV pixel shape and add timecode and date tracks, working from
 * pieces of {clip, in timecode, start, length} in movie time. write then exports through the
 * default or the chosen exporter.
 */
package squarebox.catdv.$3.$2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.TextDescription;
import quicktime.std.movies.media.TextMedia;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

import squarebox.$0.DateTime;
import squarebox.$0.Timecode;
import squarebox.$0.ProgressMonitor;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Clip;
import squarebox.catdv.$1.Thumbnail;

/**
 * Exports clips as movie files: each clip's whole range (in/out) or its selection (in2/out2),
 * taken from the original movie or from its preview movies, into one movie combining them all or
 * one movie per clip.
 */
public class ExportManager {

	/** The options of one export, as the export dialog chose them. */
	public static class ExportOptions {
		/**
		 * Bit flags tested throughout the class, which reads them directly as opts.flags.
		 */
		private int flags;
		private byte[] settings;
		/**
		 * Its intValue is the subtype given to MovieExporter; the Exporter values from
		 * getAvailableExporters fit here, since Exporter extends Number.
		 */
		private Number exporterType;
		private String extension;

		/**
		 * Flags: 0x2 the selection instead of the whole clip, 0x4 the preview when the original is
		 * offline, 0x8 the previews only, 0x10 a date and time text track, 0x20 a timecode track,
		 * 0x40 pixels kept as they are (else square). Settings are given only to recompress, with the exporter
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
		/**
		 * The subtype that intValue and the other Number methods return; name is what toString
		 * gives a list to show.
		 */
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
			// find continues from the previous identifier, so each 'spit' component is visited
			// once until null; an error ends the scan and keeps what was already found.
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

	/**
	 * A one-entry cache keyed by clip identity: a different clip replaces it, and flags only
	 * matter on a miss, so a repeated clip returns its earlier movie whatever the flags.
	 */
	private static BaseClip cachedClip;
	private static Movie cachedMovie;

	/** The clip's whole movie, kept for the next call on the same clip; null when offline. */
	public static Movie getMovieCacheAutoIO(Clip clip, int flags) throws Exception {
		if(clip != cachedClip) {
			cachedMovie = openMovie(clip, clip.getIn(), clip.getOut(), flags);
			cachedClip = clip;
		}
		return cachedMovie;
	}

	private static Movie openMovie(BaseClip clip, Timecode in, Timecode out, int flags) throws Exception {
		// Flag 0x8 never tries the original; flag 0x4 falls back to the preview only when the
		// original cannot be opened.
		if((flags & 0x8) != 0) return PreviewManager.buildMovie(clip, in, out);
		Movie m = MovieUtils.openClipRange(clip, in, out, 256);
		if(m == null && (flags & 0x4) != 0) m = PreviewManager.buildMovie(clip, in, out);
		return m;
	}

	/**
	 * Exports the clips into the movie file dest, one after another, or, when separate, each into
	 * its own movie in the folder dest, named after the clip.
	 */
	public static void export(Vector clips, ExportOptions opts, File dest, boolean separate, ProgressMonitor prog) throws Exception {
		// mkdirs is also false for a folder that already exists, so only a path that is still not
		// a folder fails.
		if(separate && !dest.mkdirs() && !dest.isDirectory())
			throw new IOException(dest + " is not a folder");
		Movie all = separate ? null : new Movie();
		Vector pieces = new Vector();
		int pos = 0;
		for(int i=0; i<clips.size(); ++i) {
			BaseClip clip = (BaseClip)clips.elementAt(i);
			prog.report(clip.getName(), i, clips.size());

			Timecode in = clip.getIn();
			Timecode out = clip.getOut();
			// The selection is used only when both of its ends are set; otherwise the whole clip
			// goes out.
			if((opts.flags & 0x2) != 0 && clip.getSelectionIn() != null && clip.getSelectionOut() != null) {
				in = clip.getSelectionIn();
				out = clip.getSelectionOut();
			}
			Movie m = openMovie(clip, in, out, opts.flags);
			if(m == null) {
				throw new RuntimeException(((opts.flags & 0x8) != 0 ? "No preview for " : "Movie offline: ") + clip.getName());
			}

			if(all == null) {
				// A '/' in the clip name would be read as a folder separator, so it becomes '_'.
				String name = clip.getName().replace('/', '_');
				addTracks(opts.flags, m, new Object[][] { { clip, in, 0, m.getDuration() } });
				write(opts, m, new File(dest, opts.extension == null ? name : name + opts.extension), prog);
			} else {
				// The first clip sets the time scale; the others are placed in it
				if(i == 0) all.setTimeScale(m.getTimeScale());
				m.insertSegment(all, 0, m.getDuration(), pos);
				// The length is converted to the combined movie's scale in long arithmetic so the
				// product cannot overflow; e.g. 1200 units at scale 600 in a movie of scale 2500
				// give 1200*2500/600 = 5000.
				int length = (int)((long)m.getDuration() * all.getTimeScale() / m.getTimeScale());
				pieces.addElement(new Object[] { clip, in, pos, length });
				pos += length;
			}
		}
		if(all != null) {
			// Tracks are added once, after every clip is in place, so they span the whole combined
			// movie.
			addTracks(opts.flags, all, (Object[][]) pieces.toArray(new Object[0][]));
			write(opts, all, dest, prog);
		}
	}

	/**
	 * With square pixels, DV's 720 pixel wide frames show 4:3, or 16:9 when the clip's frames say
	 * wide, at their height. Other movies have square pixels and keep their size.
	 */
	private static void squarePixels(BaseClip clip, Movie m) throws QTException {
		Track video = MovieUtils.videoTrack(m);
		if(video == null || m.getBox().getWidth() != 720
				|| !QTUtils.fromOSType(Media.getTrackMedia(video).getSampleDescription(1).getDataFormat()).startsWith("dv"))
			return;
		Thumbnail poster = clip.getThumbnail();
		boolean wide = poster != null && poster.getInfo() != null && poster.getInfo().isWide();
		int height = m.getBox().getHeight();
		// E.g. a 576-line frame becomes 768 wide at 4:3 or 1024 at 16:9, and a 480-line one 640 or
		// 853.
		m.setBox(new QDRect(wide ? height * 16 / 9 : height * 4 / 3, height));
	}

	/**
	 * Sets square pixels (unless 0x40) by the first clip, adds a timecode track (0x20) in place of
	 * the movie's own, and a text track showing the date and time (0x10): a sample a piece of the
	 * movie (clip, in timecode, start and length in movie time), from the clip's in, and from its
	 * recording date, else its media's date (the movie's creation date).
	 */
	private static void addTracks(int flags, Movie m, Object[][] pieces) throws QTException {
		// Only the first piece's clip decides the pixel shape of the whole movie.
		if((flags & 0x40) == 0) squarePixels((BaseClip)pieces[0][0], m);
		if((flags & 0x20) != 0) {
			// Counts down because removing a track renumbers the ones after it.
			for(int i = m.getTrackCount(); i >= 1; i--)
				if(Media.getTrackMedia(m.getIndTrack(i)) instanceof TimeCodeMedia) m.removeTrack(m.getIndTrack(i));
			Track track = m.addTrack(0, 0, 0);
			TimeCodeMedia media = new TimeCodeMedia(track, m.getTimeScale());
			media.beginEdits();
			for(int i=0; i<pieces.length; ++i) {
				Timecode in = (Timecode)pieces[i][1];
				short fps = in.getFormat();
				TimeCodeDescription desc = new TimeCodeDescription();
				// 29.97 drop-frame counts 30 frames a second, each lasting 1001/30000 s; flag 2 is 24 hour wrap
				desc.setTimeCodeDef(fps == 2997 ? new TimeCodeDef(3, 30000, 1001, 30) : new TimeCodeDef(2, fps, 1, fps));
				// One sample per piece, holding its start frame count as four big-endian bytes and
				// lasting the piece's length; the samples follow each other, so they line up with
				// pieces laid end to end from 0.
				media.addSample(new QTHandle(ByteBuffer.allocate(4).putInt(in.getFrames()).array()), 0, 4,
					((Integer)pieces[i][3]).intValue(), desc, 1, 0);
			}
			media.endEdits();
			track.insertMedia(0, 0, media.getDuration(), 1);
		}
		if((flags & 0x10) != 0) {
			QDRect box = m.getBox();
			// The text track is as wide as the picture and an eighth of its height.
			Track track = m.addTrack(box.getWidth(), box.getHeight() / 8, 0);
			TextMedia media = new TextMedia(track, m.getTimeScale());
			TextDescription desc = new TextDescription();
			media.beginEdits();
			for(int i=0; i<pieces.length; ++i) {
				BaseClip clip = (BaseClip)pieces[i][0];
				DateTime date = clip.getThumbnail() != null && clip.getThumbnail().getDate() != null ? clip.getThumbnail().getDate() : clip.getMedia().getMtime();
				byte[] text = String.valueOf(date).getBytes(StandardCharsets.UTF_8);
				// Each text sample is a 16-bit length followed by the UTF-8 text of the date, one
				// per piece, lasting the piece's length.
				media.addSample(new QTHandle(ByteBuffer.allocate(2 + text.length).putShort((short)text.length).put(text).array()),
					0, 2 + text.length, ((Integer)pieces[i][3]).intValue(), desc, 1, 0);
			}
			media.endEdits();
			track.insertMedia(0, 0, media.getDuration(), 1);
		}
	}

	/** Without settings the movie is written as it is, as a QuickTime movie. */
	private static void write(ExportOptions opts, Movie m, File f, ProgressMonitor prog) throws QTException {
		MovieExporter me = new MovieExporter(opts.settings == null ? 1299148630 : opts.exporterType.intValue()); // 'MooV'
		if(opts.settings != null) {
			me.setExportSettingsFromAtomContainer(AtomContainer.fromQTHandle(new QTHandle(opts.settings)));
		}
		me.setProgressProc(new MovieProgressAdapter(prog));
		// Exports the whole movie, from time 0 to its duration, reporting progress to prog.
		me.toFile(new QTFile(f), m, null, 0, m.getDuration());
	}
}
