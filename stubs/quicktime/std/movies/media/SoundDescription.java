/* Stand-in for QuickTime for Java (not available): a sound sample description (format,
   channels, bits per sample, sample rate), read from the entry's bytes, versions 0 to 2; the
   channels of MPEG-4 audio from its decoder configuration, read with isoparser. */
package quicktime.std.movies.media;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ObjectDescriptorFactory;

public class SoundDescription extends SampleDescription {
	public SoundDescription(byte[] raw) {
		super(raw);
	}

	private int version() {
		return getShort(16);
	}

	/** From the MPEG-4 decoder configuration (an 'esds' atom) where there is one, else the entry's. */
	public int getNumChannels() {
		int esds = new String(raw, StandardCharsets.ISO_8859_1).indexOf("esds");
		if (esds > 0)
			try {
				ESDescriptor es = (ESDescriptor) ObjectDescriptorFactory.createFrom(-1,
					ByteBuffer.wrap(raw, esds + 8, raw.length - esds - 8).slice());
				AudioSpecificConfig asc = es.getDecoderConfigDescriptor().getAudioSpecificInfo();
				if (asc != null && asc.getChannelConfiguration() > 0)
					return asc.getChannelConfiguration() == 7 ? 8 : asc.getChannelConfiguration();
			}
			catch (IOException | ClassCastException e) {
			}
		return version() == 2 ? getInt(48) : getShort(24);
	}

	public int getSampleSize() {
		return version() == 2 ? getInt(56) : getShort(26);
	}

	/** In Hz: 16.16 fixed point, or a double in version 2. */
	public float getSampleRate() {
		if (version() == 2)
			return (float) Double.longBitsToDouble(((long) getInt(40) << 32) | (getInt(44) & 0xFFFFFFFFL));
		return (getInt(32) >>> 16) + (getInt(32) & 0xFFFF) / 65536f;
	}
}
