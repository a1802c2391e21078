/*
 * Checks that `ServerCatalog` turns server source-media and thumbnail records into a catalog, and
 * writes them back as records. A media record is looked up by its ID. A thumbnail whose media ID
 * has no record is left out of the written-back list. Only after a media changes do
 * `getChangedMedia` return its record, with the new data written into that same object.
 */
package squarebox.catdv.$1;

import static org.junit.jupiter.api.Assertions.*;
import static squarebox.catdv.$1.CatalogTestData.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import squarebox.catdv.shared.SSourceMedia;
import squarebox.catdv.shared.SThumbnail;

/** A catalog made from the shared server's records, and written back to records. */
class CatalogServerTest {

	/**
	 * Every record gets the same orientation, date, timecode and DV info, so the written-back copy
	 * can be compared field by field.
	 */
	private static SThumbnail thumb(int id, int mediaID, int frame, byte[] jpeg) {
		SThumbnail t = new SThumbnail();
		t.ID = id;
		t.mediaID = mediaID;
		t.mediaFrame = frame;
		t.orientation = 90;
		t.jpegData = jpeg;
		t.recDate = 1000000000000L;
		t.tcFrame = 3000;
		t.tcFmt = 25;
		t.dvInfo = "NTSC;audio=32000;end";
		return t;
	}

	@Test
	void recordsMakeACatalogAndAreWrittenBack() throws Exception {
		byte[] jpeg = jpeg(32, 24, Color.green, Color.green);
		SSourceMedia m = new SSourceMedia(7);
		m.file = "/media/x.mov";
		// Negative mtime and qttc values are given here; the asserts below expect qttc to read
		// back as null.
		m.mtime = -1;
		m.tape = "Reel 9";
		m.tcFmt = 25;
		m.start = 100;
		m.end = 600;
		m.qttc = -1;
		m.video = "DV (720x480)";
		// The second record points at media 99, which is not in the list of source media.
		SThumbnail[] records = { thumb(11, 7, 10, jpeg), thumb(12, 99, 0, jpeg) };

		ServerCatalog cat = new ServerCatalog(new SSourceMedia[] { m }, records);
		CatdvMedia media = (CatdvMedia) cat.mediaForId(7);
		assertNull(cat.mediaForId(99));
		assertEquals("Reel 9", media.getTape().getName());
		assertEquals(tc(100), media.start());
		assertNull(media.qttc());
		// Nothing has been edited yet, so no media record is reported as changed.
		assertEquals(0, cat.getChangedMedia().length);

		SThumbnail[] back = cat.getThumbnailRecords();
		// Only thumbnail 11 comes back: thumbnail 12 had no media to hang on.
		assertEquals(1, back.length);
		SThumbnail t = back[0];
		assertEquals(11, t.ID);
		assertEquals(7, t.mediaID);
		assertEquals(10, t.mediaFrame);
		assertEquals(90, t.orientation);
		assertArrayEquals(jpeg, t.jpegData);
		assertEquals(1000000000000L, t.recDate);
		assertEquals(3000, t.tcFrame);
		assertEquals("NTSC;audio=32000;end", t.dvInfo);

		media.setUserData("Note = 1");
		SSourceMedia[] changed = cat.getChangedMedia();
		// The changed list hands back the very record passed in, with the user data written into
		// it and the untouched fields unchanged.
		assertSame(m, changed[0]);
		assertEquals("Note = 1", m.userData);
		assertEquals("Reel 9", m.tape);
		assertEquals(600, m.end);

		// a thumbnail without frame info is written back without date and timecode
		records[0].dvInfo = null;
		// A new catalog is built from the edited records, so the null DV info is read afresh. Date
		// and timecode then come back as -1.
		t = new ServerCatalog(new SSourceMedia[] { m }, records).getThumbnailRecords()[0];
		assertEquals("-1 -1", t.recDate + " " + t.tcFrame);
	}
}
