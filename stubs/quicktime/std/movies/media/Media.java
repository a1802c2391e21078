/* Stand-in for QuickTime for Java (not available): a track's media. Read with isoparser from the
   file's 'mdia' atom: time scale, duration, creation time, handler type, sample descriptions and
   the sample table (times, sizes, file offsets), whose samples it reads from the file. The
   class made fits the handler type: VideoMedia, SoundMedia, TimeCodeMedia, SpriteMedia,
   StreamMedia, or Media for the others. The media made for a new track (new TimeCodeMedia(track,
   scale), new TextMedia(...)) keeps the samples added to it in memory. */
package quicktime.std.movies.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.ChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.tools.Path;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

public class Media extends QTObject {
	private int handlerType;
	private String handlerName;
	private int timeScale;
	private int duration;
	private int creationTime;
	private SampleDescription[] descriptions;
	// The sample table, kept as runs (uncompressed sound has a sample per audio frame):
	private int count;
	private long[] runTime, runFirst;	// time-to-sample runs: the media time and first sample of each run,
	private int[] runDelta;			// and the duration of its samples
	private int[] shown;			// composition offsets (sample i shows at its time + shown[i]), or null
	private int constSize;			// the size of every sample, or 0 when they are in sizes
	private int[] sizes;
	private long[] chunkOffset, chunkFirst;	// chunks: file offset, first sample, sample description
	private int[] chunkDesc;
	private File file;
	private UserData userData = new UserData();
	// The samples added to the media of a new track: each its bytes, duration and description.
	private Vector added;

	Media() {
	}

	/** A new media for a track of Movie.addTrack, holding the samples added to it in memory. */
	Media(Track track, int timeScale, String handler) {
		handlerType = QTUtils.toOSType(handler);
		this.timeScale = timeScale;
		descriptions = new SampleDescription[0];
		added = new Vector();
		track.setMedia(this);
	}

	private static Media forType(int handlerType) {
		switch (QTUtils.fromOSType(handlerType)) {
			case "vide": return new VideoMedia();
			case "soun": return new SoundMedia();
			case "tmcd": return new TimeCodeMedia();
			case "sprt": return new SpriteMedia();
			case "strm": return new StreamMedia();
		}
		return new Media();
	}

	/** Stand-in internal: reads the media of a track from its 'mdia' atom. */
	public static Media fromBox(MediaBox mdia, File file) throws IOException {
		HandlerBox hdlr = mdia.getHandlerBox();
		Media m = forType(QTUtils.toOSType(hdlr.getHandlerType()));
		m.file = file;
		m.handlerType = QTUtils.toOSType(hdlr.getHandlerType());
		m.handlerName = hdlr.getName();
		MediaHeaderBox mdhd = mdia.getMediaHeaderBox();
		m.timeScale = (int) mdhd.getTimescale();
		m.duration = (int) mdhd.getDuration();
		m.creationTime = seconds1904(mdhd.getCreationTime());
		UserDataBox udta = Path.getPath(mdia, "udta");
		if (udta != null)
			m.userData = UserData.fromBox(udta);

		SampleTableBox stbl = Path.getPath(mdia, "minf/stbl");
		List<Box> entries = stbl.getSampleDescriptionBox().getBoxes();
		m.descriptions = new SampleDescription[entries.size()];
		for (int i = 0; i < entries.size(); i++)
			m.descriptions[i] = SampleDescription.forEntry(m.handlerType, bytesOf(entries.get(i)));

		SampleSizeBox stsz = stbl.getSampleSizeBox();
		m.count = stsz == null ? 0 : (int) stsz.getSampleCount();
		m.constSize = stsz == null ? 0 : (int) stsz.getSampleSize();
		if (m.constSize == 0) {
			m.sizes = new int[m.count];
			for (int i = 0; i < m.count; i++)
				m.sizes[i] = (int) stsz.getSampleSizeAtIndex(i);
		}
		// Uncompressed sound may give a size of 1 per audio frame: a frame has a sample per channel.
		if (m.constSize == 1 && m.descriptions.length > 0 && m.descriptions[0] instanceof SoundDescription) {
			SoundDescription sd = (SoundDescription) m.descriptions[0];
			m.constSize = Math.max(1, sd.getNumChannels() * sd.getSampleSize() / 8);
		}
		List<TimeToSampleBox.Entry> stts = stbl.getTimeToSampleBox().getEntries();
		m.runTime = new long[stts.size()];
		m.runFirst = new long[stts.size()];
		m.runDelta = new int[stts.size()];
		for (int r = 0, first = 0; r < stts.size(); r++) {
			m.runFirst[r] = first;
			m.runDelta[r] = (int) stts.get(r).getDelta();
			m.runTime[r] = r == 0 ? 0 : m.runTime[r - 1] + (first - m.runFirst[r - 1]) * m.runDelta[r - 1];
			first += (int) stts.get(r).getCount();
		}
		if (stbl.getCompositionTimeToSample() != null)
			m.shown = CompositionTimeToSample.blowupCompositionTimes(stbl.getCompositionTimeToSample().getEntries());
		ChunkOffsetBox stco = Path.getPath(stbl, "stco");
		if (stco == null)
			stco = Path.getPath(stbl, "co64");
		m.chunkOffset = stco == null ? new long[0] : stco.getChunkOffsets();
		m.chunkFirst = new long[m.chunkOffset.length];
		m.chunkDesc = new int[m.chunkOffset.length];
		List<SampleToChunkBox.Entry> stsc = stbl.getSampleToChunkBox().getEntries();
		for (int e = 0, c = 0, first = 0; e < stsc.size(); e++) {
			SampleToChunkBox.Entry entry = stsc.get(e);
			long last = e + 1 < stsc.size() ? stsc.get(e + 1).getFirstChunk() - 1 : m.chunkOffset.length;
			for (; c < last && c < m.chunkOffset.length; c++, first += (int) entry.getSamplesPerChunk()) {
				m.chunkFirst[c] = first;
				m.chunkDesc[c] = (int) entry.getSampleDescriptionIndex();
			}
		}
		return m;
	}

	/** Stand-in internal: the media of a still image, one sample holding the whole file. */
	public static Media forStill(File file, SampleDescription sd, int timeScale, int duration,
			int creationTime) {
		Media m = new VideoMedia();
		m.file = file;
		m.handlerType = QTUtils.toOSType("vide");
		m.handlerName = "Graphics";
		m.timeScale = timeScale;
		m.duration = duration;
		m.creationTime = creationTime;
		m.descriptions = new SampleDescription[] { sd };
		m.count = 1;
		m.runTime = new long[1];
		m.runFirst = new long[1];
		m.runDelta = new int[] { duration };
		m.constSize = (int) file.length();
		m.chunkOffset = new long[1];
		m.chunkFirst = new long[1];
		m.chunkDesc = new int[] { 1 };
		return m;
	}

	static byte[] bytesOf(Box box) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		box.getBox(Channels.newChannel(out));
		return out.toByteArray();
	}

	/** Stand-in internal: seconds since 1904, as QuickTime counts them. */
	public static int seconds1904(java.util.Date date) {
		return date == null ? 0 : (int) (date.getTime() / 1000 + 2082844800L);
	}

	public static Media getTrackMedia(Track track) throws QTException {
		return track.getMedia();
	}

	public MediaHandler getHandler() throws QTException {
		return new MediaHandler(this);
	}

	public HandlerInfo getHandlerDescription() throws QTException {
		return new HandlerInfo(handlerType, handlerName);
	}

	public UserData getUserData() throws QTException {
		return userData;
	}

	public int getTimeScale() throws QTException {
		return timeScale;
	}

	public int getDuration() throws QTException {
		return duration;
	}

	public int getCreationTime() throws QTException {
		return creationTime;
	}

	public int getSampleCount() throws QTException {
		return count;
	}

	public int getSampleDescriptionCount() throws QTException {
		return descriptions.length;
	}

	/** Numbered from 1. */
	public SampleDescription getSampleDescription(int index) throws QTException {
		if (index < 1 || index > descriptions.length)
			throw new QTException("No sample description " + index, -2023);
		return descriptions[index - 1];
	}

	/**
	 * The body is empty, so samples can be added without calling it first, whereas QuickTime wants
	 * beginEdits before addSample and endEdits afterwards.
	 */
	public void beginEdits() throws QTException {
	}

	/**
	 * Also empty here, while in QuickTime it closes the editing session that beginEdits opened.
	 */
	public void endEdits() throws QTException {
	}

	/** Adds one sample of the bytes, lasting durationPerSample * numberOfSamples; answers its start. */
	public int addSample(QTHandleRef data, int dataOffset, int dataSize, int durationPerSample, SampleDescription sd,
			int numberOfSamples, int sampleFlags) throws QTException {
		// sampleFlags is never read, so sync marks are lost, and count is never raised, so after
		// adds getSampleCount still answers 0 and getSample throws; QuickTime counts every sample
		// added.
		added.addElement(new Object[] { Arrays.copyOfRange(data.getBytes(), dataOffset, dataOffset + dataSize),
			durationPerSample * numberOfSamples, sd });
		duration += durationPerSample * numberOfSamples;
		return duration - durationPerSample * numberOfSamples;
	}

	/** Stand-in internal: the samples added to the media, as a track for the muxer. */
	public org.mp4parser.muxer.Track addedTrack(int width, int height) throws IOException {
		TrackMetaData meta = new TrackMetaData();
		meta.setTimescale(timeScale);
		meta.setWidth(width);
		meta.setHeight(height);
		Map<SampleDescription, SampleEntry> entries = new LinkedHashMap<>();
		List<Sample> samples = new Vector<>();
		long[] durations = new long[added.size()];
		for (int i = 0; i < durations.length; i++) {
			Object[] s = (Object[]) added.elementAt(i);
			SampleEntry e = entries.get(s[2]);
			if (e == null)	// isoparser reads the description's bytes as the sample entry it is
				entries.put((SampleDescription) s[2], e = (SampleEntry) new IsoFile(Channels.newChannel(
					new ByteArrayInputStream(((SampleDescription) s[2]).raw))).getBoxes().get(0));
			samples.add(new SampleImpl(ByteBuffer.wrap((byte[]) s[0]), e));
			durations[i] = (Integer) s[1];
		}
		return new MemoryTrack(QTUtils.fromOSType(handlerType), QTUtils.fromOSType(handlerType),
			new Vector<>(entries.values()), samples, durations, meta);
	}

	/** Stand-in internal: a track for the muxer whose samples are held in memory. */
	public static class MemoryTrack extends AbstractTrack {
		private final String handler;
		private final List<SampleEntry> entries;
		private final List<Sample> samples;
		private final long[] durations;
		private final TrackMetaData meta;

		public MemoryTrack(String name, String handler, List<SampleEntry> entries, List<Sample> samples, long[] durations,
				TrackMetaData meta) {
			super(name);
			this.handler = handler;
			this.entries = entries;
			this.samples = samples;
			this.durations = durations;
			this.meta = meta;
		}

		public List<SampleEntry> getSampleEntries() {
			return entries;
		}

		public long[] getSampleDurations() {
			return durations;
		}

		public TrackMetaData getTrackMetaData() {
			return meta;
		}

		public String getHandler() {
			return handler;
		}

		public List<Sample> getSamples() {
			return samples;
		}

		public void close() {
		}
	}

	/** The sample covering mediaTime, its bytes in data. */
	public MediaSample getSample(int maxSizeToGrow, int mediaTime, int maxNumberOfSamples) throws QTException {
		// maxSizeToGrow and maxNumberOfSamples are never read, so one whole sample is always
		// answered, where QuickTime can answer several samples and caps the data size by
		// maxSizeToGrow.
		if (count == 0 || mediaTime < 0 || mediaTime >= sampleTime(count))
			throw new QTException("No sample at " + mediaTime, -2014);
		return new MediaSample(new QTHandle(sampleBytes(sampleAt(mediaTime))));
	}

	/** Stand-in internal: the index (from 0) of the sample covering a media time. */
	public int sampleAt(long mediaTime) {
		int r = find(runTime, mediaTime);
		long end = r + 1 < runFirst.length ? runFirst[r + 1] : count;
		long i = runFirst[r] + (runDelta[r] > 0 ? (mediaTime - runTime[r]) / runDelta[r] : 0);
		return (int) Math.max(runFirst[r], Math.min(i, end - 1));
	}

	/** Stand-in internal: the start of sample i in media time (i = count gives the end). */
	public long sampleTime(int i) {
		if (runFirst.length == 0)
			return 0;
		int r = find(runFirst, i);
		return runTime[r] + (i - runFirst[r]) * runDelta[r];
	}

	/** Stand-in internal: how much later than its time the first sample shows (B-frames). */
	public int showDelay() {
		return shown == null || shown.length == 0 ? 0 : shown[0];
	}

	/** Stand-in internal: the index (from 0, in decode order) of the sample showing at a media time:
	    the one that shows last at or before it (B-frames show in another order than they decode). */
	public int shownAt(long mediaTime) {
		int best = 0;
		for (int i = 1; i < count; i++)
			if (showTime(i) <= mediaTime && showTime(i) > showTime(best))
				best = i;
		return best;
	}

	private long showTime(int i) {
		return sampleTime(i) + (shown == null || i >= shown.length ? 0 : shown[i]);
	}

	/** Stand-in internal: the sample description number (from 1) of sample i. */
	public int sampleDescriptionIndex(int i) {
		return chunkDesc[find(chunkFirst, i)];
	}

	/** Stand-in internal: the bytes of samples i0 to i1 - 1. */
	public long sizeOf(int i0, int i1) {
		if (sizes == null)
			return (long) constSize * Math.max(0, i1 - i0);
		long n = 0;
		for (int i = i0; i < i1; i++)
			n += sizes[i];
		return n;
	}

	/** Stand-in internal: the bytes of sample i, read from the file. */
	public byte[] sampleBytes(int i) throws QTException {
		int c = find(chunkFirst, i);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] b = new byte[(int) sizeOf(i, i + 1)];
			in.seek(chunkOffset[c] + sizeOf((int) chunkFirst[c], i));
			in.readFully(b);
			return b;
		}
		catch (IOException e) {
			throw new QTException(e);
		}
	}

	/** The last index whose value is at most x (0 when none). */
	private static int find(long[] a, long x) {
		int lo = 0, hi = a.length - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (a[mid] <= x)
				lo = mid;
			else
				hi = mid - 1;
		}
		return lo;
	}

	public String toString() {
		String s = getClass().getName();
		return s.substring(s.lastIndexOf('.') + 1) + "[" + QTUtils.fromOSType(handlerType) + ",timeScale="
			+ timeScale + ",duration=" + duration + "]";
	}
}
