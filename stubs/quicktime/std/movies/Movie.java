/* Stand-in for QuickTime for Java (not available): a movie. Movie.fromFile reads a QuickTime or
   MPEG-4 file's structure with isoparser (movie header, tracks, media, user data); a still image
   that ImageIO reads opens as a one-frame video movie carrying its EXIF tags as user data. A new
   Movie() is built in memory from segments of other movies (insertSegment) and is written by
   MovieExporter through export(), which cuts and joins the source tracks with the mp4parser
   muxer without re-encoding. getFrameImage decodes a frame with jcodec where it can, else gives
   a plain grey frame of the movie's size. Tracks added to a new movie (addTrack) hold the
   samples added to their media in memory. */
package quicktime.std.movies;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.jcodec.api.FrameGrab;
import org.jcodec.scale.AWTUtil;
import org.mp4parser.Box;
import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.ParsableBox;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.EditBox;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import org.mp4parser.muxer.Edit;
import org.mp4parser.muxer.RandomAccessSource;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ChangeTimeScaleTrack;
import org.mp4parser.tools.Path;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.qd.QDDimension;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeBase;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.UserData;
import quicktime.util.QTUtils;

public class Movie extends QTObject {
	File file;		// null for a movie built in memory
	IsoFile iso;
	int timeScale = 600;
	private int duration;
	private int creationTime;
	private double[] matrix = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	private QDRect box;
	private final Vector tracks = new Vector();
	private UserData userData = new UserData();
	private boolean still;

	public Movie() throws QTException {
	}

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		return fromFile(file, 0, null);
	}

	public static Movie fromFile(OpenMovieFile omf, int flags, MovieInfo info) throws QTException {
		File f = omf.getFile();
		// flags and info are ignored here; QuickTime's NewMovieFromFile acts on flags such as
		// newMovieDontResolveDataRefs.
		Movie m = new Movie();
		m.file = f;
		try {
			if (isMovieFile(f))
				m.readAtoms();
			else if (!m.readStill())
				throw new QTException("Not a movie file: " + f, -2048);
		}
		catch (IOException | RuntimeException e) {
			throw new QTException("Can't read movie " + f + ": " + e, -2048);
		}
		return m;
	}

	/** Stand-in internal: whether the file is made of QuickTime / MPEG-4 atoms. */
	public static boolean isMovieFile(File f) {
		byte[] head = new byte[8];
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			in.readFully(head);
		}
		catch (IOException e) {
			return false;
		}
		String type = new String(head, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
		return Arrays.asList("ftyp", "moov", "mdat", "wide", "free", "skip", "pnot", "junk").contains(type);
	}

	private void readAtoms() throws IOException, QTException {
		try (FileChannel ch = FileChannel.open(file.toPath())) {
			iso = new IsoFile(ch, new AtomReader().skippingBoxes("mdat"));
		}
		MovieBox moov = iso.getMovieBox();
		if (moov == null)
			throw new IOException("no movie atom");
		MovieHeaderBox mvhd = moov.getMovieHeaderBox();
		timeScale = (int) mvhd.getTimescale();
		duration = (int) mvhd.getDuration();
		creationTime = Media.seconds1904(mvhd.getCreationTime());
		ByteBuffer m = ByteBuffer.allocate(36);
		mvhd.getMatrix().getContent(m);
		for (int i = 0; i < 9; i++)	// a b u c d v x y w; u, v and w are 2.30 fixed point, the others 16.16
			matrix[i] = m.getInt(4 * i) / (i % 3 == 2 ? 1073741824.0 : 65536.0);
		UserDataBox udta = Path.getPath(moov, "udta");
		if (udta != null)
			userData = UserData.fromBox(udta);
		for (TrackBox trak : moov.getBoxes(TrackBox.class))
			tracks.addElement(Track.fromBox(this, trak, file));
	}

	/** Stand-in internal: the format name of an image file that ImageIO reads, or null; with its
	    width and height put in size when one is given. */
	public static String imageFormat(File f, int[] size) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext())
				return null;
			ImageReader r = readers.next();
			r.setInput(in);
			if (size != null) {
				size[0] = r.getWidth(0);
				size[1] = r.getHeight(0);
			}
			String format = r.getFormatName();
			r.dispose();
			return format;
		}
	}

	private boolean readStill() throws IOException {
		int[] size = new int[2];
		String format = imageFormat(file, size);
		if (format == null)
			return false;
		int width = size[0], height = size[1];
		// One frame of a tenth of a second, dated by the file.
		still = true;
		timeScale = 600;
		duration = 60;
		creationTime = (int) (file.lastModified() / 1000 + 2082844800L);
		String code = (format.toLowerCase() + "    ").substring(0, 4);
		Track t = new Track(this);
		t.setMedia(Media.forStill(file, ImageDescription.forImage(QTUtils.toOSType(code), format.toUpperCase(),
			width, height), timeScale, duration, creationTime), width, height, duration, creationTime);
		tracks.addElement(t);
		userData = Exif.read(file);
		return true;
	}

	public StatusInfo getStatus() throws QTException {
		return null;
	}

	public Matrix getMatrix() throws QTException {
		return new Matrix(matrix);
	}

	public TimeBase getTimeBase() throws QTException {
		return new TimeBase();
	}

	public UserData getUserData() throws QTException {
		return userData;
	}

	public int getTimeScale() throws QTException {
		return timeScale;
	}

	public void setTimeScale(int timeScale) throws QTException {
		this.timeScale = timeScale;
		for (int i = 0; i < tracks.size(); i++)
			((Track) tracks.elementAt(i)).changed();
	}

	public int getDuration() throws QTException {
		if (file != null)
			return duration;
		int end = 0;
		for (int i = 0; i < tracks.size(); i++)
			end = Math.max(end, ((Track) tracks.elementAt(i)).getDuration());
		return end;
	}

	/** Seconds since 1904. */
	public int getCreationTime() throws QTException {
		return creationTime;
	}

	/** The bytes of the samples that start in the time range. */
	public int getDataSize(int start, int duration) throws QTException {
		long size = 0;
		for (int i = 0; i < tracks.size(); i++)
			size += ((Track) tracks.elementAt(i)).dataSize(start, (long) start + duration);
		return (int) Math.min(size, Integer.MAX_VALUE);
	}

	public int getTrackCount() throws QTException {
		return tracks.size();
	}

	/** Numbered from 1. */
	public Track getIndTrack(int index) throws QTException {
		if (index < 1 || index > tracks.size())
			throw new QTException("No track " + index, -2009);
		return (Track) tracks.elementAt(index - 1);
	}

	/** A new empty track; its media is made for it (new TimeCodeMedia(track, scale), ...). */
	public Track addTrack(int width, int height, float volume) throws QTException {
		// volume is ignored here, whereas QuickTime's NewMovieTrack gives the new track that
		// volume.
		Track t = new Track(this);
		t.setMedia(null, width, height, 0, 0);
		tracks.addElement(t);
		return t;
	}

	public void removeTrack(Track track) throws QTException {
		tracks.removeElement(track);
	}

	/** The box set, else the largest track size. */
	public QDRect getBox() throws QTException {
		if (box != null)
			return box;
		int w = 0, h = 0;
		for (int i = 0; i < tracks.size(); i++) {
			QDDimension d = ((Track) tracks.elementAt(i)).getSize();
			w = Math.max(w, d.getWidth());
			h = Math.max(h, d.getHeight());
		}
		return new QDRect(w, h);
	}

	public void setBox(QDRect box) throws QTException {
		this.box = box;
	}

	public QDRect getBounds() throws QTException {
		return getBox();
	}

	/** Nothing plays in the stand-in. */
	public void setPlayHints(int flags, int flagsMask) throws QTException {
	}

	/** Puts [srcIn, srcIn+srcDuration) of each track (this movie's time) into dst at dstIn (dst's
	    time), each into a track of dst of the same media type. */
	public void insertSegment(Movie dst, int srcIn, int srcDuration, int dstIn) throws QTException {
		Vector used = new Vector();
		for (int i = 0; i < tracks.size(); i++) {
			Track src = (Track) tracks.elementAt(i);
			Track into = null;
			for (int j = 0; j < dst.tracks.size() && into == null; j++) {
				Track d = (Track) dst.tracks.elementAt(j);
				if (d.segments != null && !used.contains(d) && d.handler().equals(src.handler()))
					into = d;
			}
			if (into == null) {
				into = new Track(dst);
				into.segments = new Vector();
				dst.tracks.addElement(into);
			}
			used.addElement(into);
			into.segments.addElement(new Track.Segment(src, srcIn, srcDuration, dstIn));
			into.changed();
		}
	}

	/** The video frame at a time: decoded with jcodec where it can, else plain grey. */
	public BufferedImage getFrameImage(int time) throws QTException {
		QDRect size = getBox();
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.elementAt(i);
			if (!t.getEnabled() || !t.handler().equals("vide"))
				continue;
			BufferedImage img = null;
			if (t.segments != null) {
				Track.Segment s = t.segmentAt(time);
				if (s != null)
					img = s.src.movie.getFrameImage(t.srcTime(s, time));
			}
			else {
				Media m = t.getMedia();
				String codec = QTUtils.fromOSType(m.getSampleDescription(1).getDataFormat());
				try {
					if (still)
						img = ImageIO.read(file);
					else if (!codec.startsWith("dv"))
						img = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(file,
							m.shownAt(t.trackTimeToMediaTime(time))));
				}
				catch (Exception e) {
					System.out.println("Can't decode " + codec + " frame: " + e);
				}
			}
			if (img != null && (img.getWidth() != size.getWidth() || img.getHeight() != size.getHeight())
					&& size.getWidth() > 0 && size.getHeight() > 0) {
				BufferedImage fit = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = fit.createGraphics();
				g.drawImage(img, 0, 0, size.getWidth(), size.getHeight(), null);
				g.dispose();
				img = fit;
			}
			if (img != null)
				return img;
			break;
		}
		BufferedImage grey = new BufferedImage(Math.max(1, size.getWidth()), Math.max(1, size.getHeight()),
			BufferedImage.TYPE_INT_RGB);
		Graphics2D g = grey.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, grey.getWidth(), grey.getHeight());
		g.dispose();
		return grey;
	}

	/** Stand-in internal, for MovieExporter: writes [start, start+duration) of the movie (or of one
	    track) to a file, samples copied as they are; a QuickTime ('qt  ') or MPEG-4 file. */
	public void export(File out, boolean quickTime, Track only, int start, int duration, MovieProgress progress)
			throws QTException {
		Map<Object, Object> open = new HashMap<>();
		try {
			org.mp4parser.muxer.Movie result = new org.mp4parser.muxer.Movie();
			for (int i = 0; i < tracks.size(); i++) {
				Track t = (Track) tracks.elementAt(i);
				if (only != null && t != only || !t.getEnabled())
					continue;
				List<org.mp4parser.muxer.Track> parts = new Vector<>();
				long first = t.cut(start, (long) start + duration, parts, open);
				if (parts.isEmpty())
					continue;
				// Pieces in another time scale than the first are rescaled to it, keeping their length.
				long scale = parts.get(0).getTrackMetaData().getTimescale();
				for (int k = 1; k < parts.size(); k++)
					if (parts.get(k).getTrackMetaData().getTimescale() != scale) {
						long[] sync = parts.get(k).getSyncSamples();
						parts.set(k, new ChangeTimeScaleTrack(parts.get(k), scale, sync == null ? new long[] { 1 } : sync));
					}
				org.mp4parser.muxer.Track joined = parts.size() == 1 ? parts.get(0)
					: new AppendTrack(parts.toArray(new org.mp4parser.muxer.Track[0]));
				// A track whose first piece starts later begins with an empty edit of that length, and
				// samples that show later than they decode (B-frames) keep their start by an edit.
				List<CompositionTimeToSample.Entry> shown = joined.getCompositionTimeEntries();
				long delay = shown == null || shown.isEmpty() ? 0 : shown.get(0).getOffset();
				if (first > start)
					joined.getEdits().add(new Edit(-1, timeScale, 1, (double) (first - start) / timeScale));
				if (first > start || delay > 0)
					joined.getEdits().add(new Edit(delay, joined.getTrackMetaData().getTimescale(), 1,
						(double) joined.getDuration() / joined.getTrackMetaData().getTimescale()));
				if (box != null && t.handler().equals("vide")) {
					joined.getTrackMetaData().setWidth(box.getWidth());
					joined.getTrackMetaData().setHeight(box.getHeight());
				}
				result.addTrack(joined);
			}
			if (result.getTracks().isEmpty())
				throw new QTException("Nothing to export", -2048);
			// The movie keeps its time scale; a QuickTime movie is branded 'qt  '.
			DefaultMp4Builder builder = new DefaultMp4Builder() {
				public long getTimescale(org.mp4parser.muxer.Movie movie) {
					return timeScale;
				}

				protected FileTypeBox createFileTypeBox(org.mp4parser.muxer.Movie movie) {
					return quickTime ? new FileTypeBox("qt  ", 512, Arrays.asList("qt  ")) : super.createFileTypeBox(movie);
				}

				// Edits and track durations in the movie's time scale.
				protected TrackBox createTrackBox(org.mp4parser.muxer.Track track, org.mp4parser.muxer.Movie movie,
						Map<org.mp4parser.muxer.Track, int[]> chunks) {
					TrackBox trak = super.createTrackBox(track, movie, chunks);
					long length = track.getDuration() * timeScale / track.getTrackMetaData().getTimescale();
					if (!track.getEdits().isEmpty())
						length = track.getEdits().stream().mapToLong(e -> Math.round(e.getSegmentDuration() * timeScale)).sum();
					trak.getTrackHeaderBox().setDuration(length);
					return trak;
				}

				protected ParsableBox createEdts(org.mp4parser.muxer.Track track, org.mp4parser.muxer.Movie movie) {
					if (track.getEdits().isEmpty())
						return null;
					EditListBox elst = new EditListBox();
					List<EditListBox.Entry> entries = new Vector<>();
					for (Edit e : track.getEdits())
						entries.add(new EditListBox.Entry(elst, Math.round(e.getSegmentDuration() * timeScale), e.getMediaTime(), 1));
					elst.setEntries(entries);
					EditBox edts = new EditBox();
					edts.addBox(elst);
					return edts;
				}
			};
			Container c = builder.build(result);
			long total = 0;
			for (Box b : c.getBoxes())
				total += b.getSize();
			call(progress, 0, 0);
			try (FileOutputStream fos = new FileOutputStream(out)) {
				c.writeContainer(new Counter(fos.getChannel(), total, progress));
			}
			call(progress, 2, 1);
		}
		catch (IOException e) {
			out.delete();
			throw new QTException("Export failed: " + e, CANCELLED.equals(e.getMessage()) ? -128 : -2048);
		}
		finally {
			for (Object o : open.values())
				try {
					if (o instanceof RandomAccessSource)
						((RandomAccessSource) o).close();
				}
				catch (IOException e) {
				}
		}
	}

	private static final String CANCELLED = "cancelled";

	/** Reports open (0), percent done (1) and close (2) to the progress procedure; a non-zero
	    answer cancels. */
	private void call(MovieProgress progress, int message, float done) throws IOException {
		if (progress != null && progress.execute(this, message, 0, done) != 0)
			throw new IOException(CANCELLED);
	}

	/** The output channel, counting the bytes written for the progress procedure. */
	private class Counter implements WritableByteChannel {
		private final WritableByteChannel out;
		private final long total;
		private final MovieProgress progress;
		private long written;

		Counter(WritableByteChannel out, long total, MovieProgress progress) {
			this.out = out;
			this.total = total;
			this.progress = progress;
		}

		public int write(ByteBuffer src) throws IOException {
			int n = out.write(src);
			written += n;
			call(progress, 1, total == 0 ? 1 : (float) written / total);
			return n;
		}

		public boolean isOpen() {
			return out.isOpen();
		}

		public void close() throws IOException {
			out.close();
		}
	}
}
