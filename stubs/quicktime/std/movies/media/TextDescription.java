/* Stand-in for QuickTime for Java (not available): the sample description of a text track. A new
   one is a 3GPP text description ('tx3g': white 18 point text, one font), made with
   isoparser; its samples are a 16-bit length and the text in UTF-8. */
package quicktime.std.movies.media;

import java.io.IOException;
import java.util.Collections;
import org.mp4parser.boxes.sampleentry.TextSampleEntry;
import org.mp4parser.boxes.threegpp.ts26245.FontTableBox;
import quicktime.QTException;

public class TextDescription extends SampleDescription {
	public TextDescription(byte[] raw) {
		super(raw);
	}

	public TextDescription() throws QTException {
		super(tx3g());
	}

	private static byte[] tx3g() throws QTException {
		TextSampleEntry e = new TextSampleEntry("tx3g");
		e.setDataReferenceIndex(1);
		e.setBoxRecord(new TextSampleEntry.BoxRecord());
		e.setStyleRecord(new TextSampleEntry.StyleRecord(0, 0, 1, 0, 18, new int[] { 255, 255, 255, 255 }));
		FontTableBox ftab = new FontTableBox();
		ftab.setEntries(Collections.singletonList(new FontTableBox.FontRecord(1, "Serif")));
		e.addBox(ftab);
		try {
			return Media.bytesOf(e);
		}
		catch (IOException x) {
			throw new QTException(x);
		}
	}
}
