/* Stand-in for QuickTime for Java (not available): a movie track. A file's track is read with
   isoparser from its 'trak' atom (header, edit list, user data, media); a track of an in-memory
   movie is a list of segments of other movies' tracks (Movie.insertSegment). Its sample times
   in movie time answer getNextInterestingTime, and cut() hands its samples in a time range to
   the muxer for export without re-encoding. A track of Movie.addTrack has the media made for it,
   whose samples are added in memory. */
package quicktime.std.movies;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.mp4parser.boxes.iso14496.part12.EditListBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Mp4TrackImpl;
import org.mp4parser.muxer.RandomAccessSource;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.mp4parser.tools.Path;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDDimension;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.std.movies.media.UserData;
import quicktime.std.qtcomponents.TimeCodeInfo;
import quicktime.util.QTUtils;

public class Track extends QTObject {
	final Movie movie;
	private int id;
	private boolean enabled = true;
	private int width, height;
	private String name;
	private int duration;
	private int creationTime;
	private Media media;
	private UserData userData = new UserData();
	// The first edit: the media from mediaStart to mediaEnd shows from movie time 'offset'.
	private int offset;
	private long mediaStart, mediaEnd = Long.MAX_VALUE;
	// A track of an in-memory movie: its segments of other tracks.
	Vector segments;
	// An in-memory track's sample starts and durations in movie time.
	private int[] starts, lengths;

	Track(Movie movie) {
		this.movie = movie;
	}

	static Track fromBox(Movie movie, TrackBox trak, File file) throws IOException, QTException {
		Track t = new Track(movie);
		TrackHeaderBox tkhd = trak.getTrackHeaderBox();
		t.id = (int) tkhd.getTrackId();
		t.enabled = tkhd.isEnabled();
		t.width = (int) tkhd.getWidth();
		t.height = (int) tkhd.getHeight();
		t.duration = (int) tkhd.getDuration();
		t.creationTime = Media.seconds1904(tkhd.getCreationTime());
		UserDataBox udta = Path.getPath(trak, "udta");
		if (udta != null) {
			t.userData = UserData.fromBox(udta);
			int name = QTUtils.toOSType("name");
			if (t.userData.countType(name) > 0)
				t.name = new String(t.userData.getData(name, 1).getBytes(), "ISO-8859-1").trim();
		}
		t.media = Media.fromBox(trak.getMediaBox(), file);
		EditListBox elst = Path.getPath(trak, "edts/elst");
		if (elst != null)
			for (EditListBox.Entry e : elst.getEntries()) {
				if (e.getMediaTime() < 0) {
					t.offset += (int) e.getSegmentDuration();
					continue;
				}
				t.mediaStart = e.getMediaTime();
				if (e.getSegmentDuration() > 0)
					t.mediaEnd = t.mediaStart + e.getSegmentDuration() * t.media.getTimeScale() / movie.timeScale;
				break;
			}
		return t;
	}

	public Media getMedia() throws QTException {
		if (media == null && segments != null && segments.size() > 0)
			return ((Segment) segments.elementAt(0)).src.getMedia();
		return media;
	}

	void setMedia(Media media, int width, int height, int duration, int creationTime) {
		this.media = media;
		this.width = width;
		this.height = height;
		this.duration = duration;
		this.creationTime = creationTime;
		this.id = 1;
	}

	/** Stand-in internal: the media made for a track of addTrack. */
	public void setMedia(Media media) {
		this.media = media;
	}

	/** Puts mediaDuration of the media at trackStart (movie time); the stand-in hands on a track of
	    addTrack with its samples whole, from the start. */
	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float rate) throws QTException {
		// The mediaTime and rate arguments are never read here, unlike QuickTime, which inserts
		// only the media from mediaTime onwards and plays it at rate.
		duration = trackStart + scale(mediaDuration, media.getTimeScale(), movie.timeScale);
	}

	String handler() throws QTException {
		return QTUtils.fromOSType(getMedia().getHandlerDescription().subType);
	}

	public UserData getUserData() throws QTException {
		return userData;
	}

	public String getName() throws QTException {
		return name;
	}

	public QDDimension getSize() throws QTException {
		if (segments != null && segments.size() > 0)
			return ((Segment) segments.elementAt(0)).src.getSize();
		return new QDDimension(width, height);
	}

	public boolean getEnabled() throws QTException {
		return enabled;
	}

	public int getCreationTime() throws QTException {
		return creationTime;
	}

	/** In the movie's time scale. */
	public int getDuration() throws QTException {
		if (segments == null)
			return duration;
		int end = 0;
		for (int i = 0; i < segments.size(); i++)
			end = Math.max(end, end((Segment) segments.elementAt(i)));
		return end;
	}

	public int trackTimeToMediaTime(int time) throws QTException {
		if (media == null || time < offset)
			return -1;
		long t = mediaStart + scale(time - offset, movie.timeScale, media.getTimeScale());
		return t < mediaEnd ? (int) t : -1;
	}

	/** With nextTimeStep (16): the next sample start after time (rate > 0) or the last one before
	    it (rate < 0), with that sample's own duration; time -1 when there is none. */
	public TimeInfo getNextInterestingTime(int flags, int time, float rate) throws QTException {
		// The flags argument is never read, so every call steps from sample to sample, whereas
		// QuickTime uses the flags to choose among sample starts, edit boundaries, sync samples
		// and other kinds of time.
		if (segments == null) {
			int i = rate >= 0 ? sampleFor(time + 1L) : sampleFor(time) - 1;
			if (i < firstShown() || i >= endShown())
				return new TimeInfo(-1, 0);
			return new TimeInfo((int) movieTime(i), scale(media.sampleTime(i + 1) - media.sampleTime(i), mediaTimeScale(), movie.timeScale));
		}
		sampleTimes();
		if (rate >= 0) {
			for (int i = 0; i < starts.length; i++)
				if (starts[i] > time)
					return new TimeInfo(starts[i], lengths[i]);
		}
		else {
			for (int i = starts.length - 1; i >= 0; i--)
				if (starts[i] < time)
					return new TimeInfo(starts[i], lengths[i]);
		}
		return new TimeInfo(-1, 0);
	}

	// A file track's samples: sample i shows at movieTime(i), those from firstShown() to
	// endShown() - 1 fall within the edit.
	private long movieTime(int i) {
		long t = Math.min(media.sampleTime(i) + media.showDelay(), mediaEnd) - mediaStart;
		return offset + Math.round((double) t * movie.timeScale / mediaTimeScale());
	}

	private int firstShown() {
		return atMediaTime(mediaStart);
	}

	private int endShown() {
		return mediaEnd == Long.MAX_VALUE ? sampleCount() : atMediaTime(mediaEnd);
	}

	/** The first sample showing at or after a media time. */
	private int atMediaTime(long t) {
		int n = sampleCount();
		if (n == 0)
			return 0;
		int i = media.sampleAt(t - media.showDelay());
		while (i < n && media.sampleTime(i) + media.showDelay() < t)
			i++;
		return i;
	}

	/** The first sample showing at or after a movie time. */
	private int sampleFor(long time) {
		int i = atMediaTime(mediaStart + (long) Math.floor((double) (time - offset) * mediaTimeScale() / movie.timeScale));
		while (i > 0 && movieTime(i - 1) >= time)
			i--;
		while (i < sampleCount() && movieTime(i) < time)
			i++;
		return i;
	}

	private int sampleCount() {
		try {
			return media.getSampleCount();
		}
		catch (QTException e) {
			return 0;
		}
	}

	private int mediaTimeScale() {
		try {
			return media.getTimeScale();
		}
		catch (QTException e) {
			return movie.timeScale;
		}
	}

	/** An in-memory track's samples in movie time, from its segments. */
	private void sampleTimes() throws QTException {
		if (starts != null)
			return;
		Vector<int[]> v = new Vector<>();
		for (int k = 0; k < segments.size(); k++) {
			Segment s = (Segment) segments.elementAt(k);
			int srcTs = s.src.movie.timeScale;
			for (TimeInfo ti = s.src.getNextInterestingTime(16, s.srcIn - 1, 1); ti.time >= 0 && ti.time < s.srcIn + s.duration;
					ti = s.src.getNextInterestingTime(16, ti.time, 1))
				v.add(new int[] { s.dstIn + scale(ti.time - s.srcIn, srcTs, movie.timeScale), scale(ti.duration, srcTs, movie.timeScale) });
		}
		starts = new int[v.size()];
		lengths = new int[v.size()];
		for (int i = 0; i < starts.length; i++) {
			starts[i] = v.get(i)[0];
			lengths[i] = v.get(i)[1];
		}
	}

	void changed() {
		starts = null;
	}

	/** Adds the muxer tracks holding this track's samples that show in [from, to) (movie time),
	    and answers the movie time where the first of them starts. open holds the files (by movie)
	    and whole tracks (by track) the muxer reads. */
	long cut(long from, long to, List<org.mp4parser.muxer.Track> out, Map<Object, Object> open)
			throws IOException, QTException {
		if (movie.file == null && segments == null) {	// a track of addTrack: its added samples, whole
			out.add(media.addedTrack(width, height));
			return from;
		}
		if (segments == null) {
			int i0 = Math.max(sampleFor(from), firstShown()), i1 = Math.min(sampleFor(to), endShown());
			if (handler().equals("tmcd") && i0 > firstShown() && movieTime(i0) > from)
				i0--;	// the timecode sample showing at 'from'
			if (i1 <= i0)
				return to;
			if (open.get(movie) == null)
				open.put(movie, new FileRandomAccessSourceImpl(new java.io.RandomAccessFile(movie.file, "r")));
			Mp4TrackImpl whole = (Mp4TrackImpl) open.get(this);
			if (whole == null)
				open.put(this, whole = new Mp4TrackImpl(id, movie.iso, (RandomAccessSource) open.get(movie), movie.file.getName()));
			if (!handler().equals("tmcd")) {
				out.add(new ClippedTrack(whole, i0, i1));
				return from;
			}
			// A timecode sample is cut to the range and starts with the frame number shown there.
			long a = Math.max(from, movieTime(i0)), b = Math.min(to, movieTime(i1));
			TimeCodeInfo tc = ((TimeCodeMedia) media).getTimeCodeHandler().getAtTime(trackTimeToMediaTime((int) a));
			out.add(new Media.MemoryTrack(whole.getName(), "tmcd", whole.getSampleEntries(), Collections.singletonList(
				new SampleImpl(ByteBuffer.allocate(4).putInt(0, tc.frameNumber), whole.getSampleEntries().get(0))),
				new long[] { scale(b - a, movie.timeScale, media.getTimeScale()) }, whole.getTrackMetaData()));
			return from;
		}
		long first = to;
		for (int k = 0; k < segments.size(); k++) {
			Segment s = (Segment) segments.elementAt(k);
			long a = Math.max(from, s.dstIn), b = Math.min(to, end(s));
			if (a < b && s.src.cut(srcTime(s, a), srcTime(s, b), out, open) < srcTime(s, b))
				first = Math.min(first, a);
		}
		return first;
	}

	/** The bytes of the samples that show in [from, to) (movie time). */
	long dataSize(long from, long to) throws QTException {
		if (segments == null)
			return media.sizeOf(Math.max(sampleFor(from), firstShown()), Math.min(sampleFor(to), endShown()));
		long size = 0;
		for (int k = 0; k < segments.size(); k++) {
			Segment s = (Segment) segments.elementAt(k);
			long a = Math.max(from, s.dstIn), b = Math.min(to, end(s));
			if (a < b)
				size += s.src.dataSize(srcTime(s, a), srcTime(s, b));
		}
		return size;
	}

	/** The segment of an in-memory track showing at a time, or null. */
	Segment segmentAt(int time) {
		for (int k = segments.size() - 1; k >= 0; k--) {
			Segment s = (Segment) segments.elementAt(k);
			if (time >= s.dstIn && time < end(s))
				return s;
		}
		return null;
	}

	/** Where a segment of this in-memory track ends, in its movie's time. */
	private int end(Segment s) {
		return s.dstIn + scale(s.duration, s.src.movie.timeScale, movie.timeScale);
	}

	/** A time of this in-memory track (its movie's time) in a segment's source movie time. */
	int srcTime(Segment s, long time) {
		return s.srcIn + scale(time - s.dstIn, movie.timeScale, s.src.movie.timeScale);
	}

	/** A piece of another movie's track: srcIn and duration in its movie's time, dstIn in ours. */
	static class Segment {
		final Track src;
		final int srcIn, duration, dstIn;

		Segment(Track src, int srcIn, int duration, int dstIn) {
			this.src = src;
			this.srcIn = srcIn;
			this.duration = duration;
			this.dstIn = dstIn;
		}
	}

	private static int scale(long t, int from, int to) {
		return from == to ? (int) t : (int) Math.round((double) t * to / from);
	}
}
