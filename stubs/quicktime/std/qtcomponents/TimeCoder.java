/* Stand-in for QuickTime for Java (not available): the timecode media handler. It reads the
   frame number from the timecode sample (a big-endian 32-bit frame count) covering a media time
   and the definition and reel name from the sample description. */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.std.movies.media.MediaHandler;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.util.QTHandle;

public class TimeCoder extends MediaHandler {
	private final TimeCodeMedia media;

	public TimeCoder(TimeCodeMedia media) {
		super(media);
		this.media = media;
	}

	public TimeCodeInfo getAtTime(int mediaTime) throws QTException {
		if (media.getSampleCount() == 0)
			throw new QTException("No timecode samples", -2010);
		int i = media.sampleAt(mediaTime);
		TimeCodeDescription sd = (TimeCodeDescription) media.getSampleDescription(media.sampleDescriptionIndex(i));
		TimeCodeDef def = sd.definition();
		byte[] data = media.sampleBytes(i);
		int frame = 0;
		for (int b = 0; b < 4 && b < data.length; b++)
			frame = (frame << 8) | (data[b] & 0xFF);
		// Frames counted from the sample start at the definition's rate.
		long into = (mediaTime - media.sampleTime(i)) * (long) def.getTimeScale() / media.getTimeScale();
		if (def.getFrameDuration() > 0)
			frame += (int) (into / def.getFrameDuration());
		return new TimeCodeInfo(def, frame);
	}

	public QTHandle getSourceRef(TimeCodeDescription desc) throws QTException {
		byte[] ref = desc.sourceRef();
		if (ref == null)
			throw new QTException("No source reference", -2026);
		return new QTHandle(ref);
	}
}
