/* Stand-in for QuickTime for Java (not available): isoparser's box parser, set to keep the raw
   bytes of user data items (QuickTime text items such as '©nam' are not iTunes metadata), of
   atoms whose type it would take for a sample description ('tmcd' in a track reference or
   in 'gmhd', 'mp4a' in a sound description's 'wave' atom) and of sample descriptions it does
   not know (such as DV's 'dvcp'), so they are read and copied as they are. */
package quicktime.std.movies;

import java.nio.channels.WritableByteChannel;
import java.util.Collections;
import java.util.List;
import org.mp4parser.Box;
import org.mp4parser.ParsableBox;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.UnknownBox;
import org.mp4parser.boxes.sampleentry.SampleEntry;

class AtomReader extends PropertyBoxParserImpl {
	public ParsableBox createBox(String type, byte[] userType, String parentType) {
		if ("udta".equals(parentType) || "tref".equals(parentType) || "wave".equals(parentType)
				|| "gmhd".equals(parentType))
			return new UnknownBox(type);
		ParsableBox box = super.createBox(type, userType, parentType);
		if ("stsd".equals(parentType) && box instanceof UnknownBox)
			return new RawEntry(type);
		return box;
	}

	/** A sample description kept as its bytes, which the muxer copies. */
	static class RawEntry extends UnknownBox implements SampleEntry {
		RawEntry(String type) {
			super(type);
		}

		public int getDataReferenceIndex() {
			return getData().getShort(6) & 0xFFFF;
		}

		public void setDataReferenceIndex(int index) {
			getData().putShort(6, (short) index);
		}

		public List<Box> getBoxes() {
			return Collections.emptyList();
		}

		public <T extends Box> List<T> getBoxes(Class<T> clazz) {
			return Collections.emptyList();
		}

		public <T extends Box> List<T> getBoxes(Class<T> clazz, boolean recursive) {
			return Collections.emptyList();
		}

		public void setBoxes(List<? extends Box> boxes) {
		}

		public void writeContainer(WritableByteChannel channel) {
		}
	}
}
