/*
 * Tests Catalog's editing calls against the events they send and the clip order they leave, using
 * sample catalogs from CatalogTestData. Recorder turns every event into a short string, so one
 * toString comparison checks which events came and in what order. The paste case checks that clips
 * copied into another catalog bring their media, tape and thumbnail. Those are shared within the
 * target and never with the source.
 */
package squarebox.catdv.$1;

import static org.junit.jupiter.api.Assertions.*;
import static squarebox.catdv.$1.CatalogTestData.*;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The catalog's edit operations and their events, and copy/paste between catalogs. */
class CatalogEditTest {
	@TempDir
	File dir;

	/** Records "id@index" for list events, "clip" and "state" for the others. */
	static class Recorder implements CatalogListener {
		/**
		 * Holds the events in arrival order.
		 */
		Vector events = new Vector();

		public void listChanged(CatalogEvent e) {
			// List events are written as id@index, with both values as the event gives them.
			events.addElement(e.getId() + "@" + e.getIndex());
		}

		public void clipChanged(CatalogEvent e) {
			events.addElement("clip " + e.getClip());
		}

		public void dirtyChanged(CatalogEvent e) {
			events.addElement("state");
		}
	}

	/**
	 * Clip names are single letters, so the result reads as the order, for example BCA.
	 */
	private static String names(Catalog c) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.clipCount(); i++)
			sb.append(c.clipAt(i).getName());
		return sb.toString();
	}

	@Test
	void moveClipsShiftsTheTargetForEachEarlierClip() throws Exception {
		Catalog cat = sample(jpeg(32, 24, Color.red, Color.red));
		BaseClip a = cat.clipAt(0), b = cat.clipAt(1), c = cat.clipAt(2);
		Recorder r = new Recorder();
		cat.addListener(r);

		// A sits before the target, so removing it shifts the target from 3 to 2, where A is
		// inserted; the one list event carries index 2.
		cat.moveClips(new Vector(Arrays.asList(a)), 3);
		assertEquals("BCA", names(cat));
		assertEquals("[3@2]", r.events.toString());

		// a clip listed twice goes in once; one not yet in the catalog is inserted too
		BaseClip d = cat.clipAt(0).copyTo(cat);
		d.setName("D");
		// c is listed twice but goes in once, and d, a copy made for cat but not yet in it, is
		// inserted. Both land at 0, ahead of B and A.
		cat.moveClips(new Vector(Arrays.asList(c, d, c)), 0);
		assertEquals("CDBA", names(cat));
	}

	@Test
	void editsMarkDirtyAndNotifyListeners() throws Exception {
		Catalog cat = sample(jpeg(32, 24, Color.red, Color.red));
		Recorder r = new Recorder();
		cat.addListener(r);
		// A sample catalog starts dirty.
		assertTrue(cat.isDirty());

		BaseClip a = cat.clipAt(0);
		a.setNotes("hello");
		// Changing a clip's notes sends one clip event naming that clip.
		assertEquals("[clip A]", r.events.toString());

		cat.startBatch();
		cat.removeClips(new Vector(Arrays.asList(a)));
		cat.addClip(a, 1);
		cat.endBatch();
		// Inside the batch the remove and add send nothing on their own; endBatch sends one list
		// event with index -1.
		assertEquals("[clip A, 1@-1]", r.events.toString());
		assertEquals("BAC", names(cat));

		cat.setComment(" ");
		// A blank comment is stored as null.
		assertNull(cat.getComment());
		cat.setFile(new File(dir, "e.cdv"));
		cat.setComment("note");
		assertTrue(cat.isDirty());
		// The last three calls add only two state events between them.
		assertEquals("[clip A, 1@-1, state, state]", r.events.toString());

		// a cleared catalog keeps no import source of its own
		cat.clear();
		ImportSource again = new ImportSource(cat, new File("/media/reel1.mov"));
		// After clear, the only import source is the one made next, so constructing an
		// ImportSource registers it with the catalog.
		assertArrayEquals(new ImportSource[] { again }, cat.getImportSources());
	}

	@Test
	void pasteAppendsCopiesWithTheirMediaAndThumbnails() throws Exception {
		byte[] jpeg = jpeg(32, 24, Color.red, Color.red);
		Catalog from = sample(jpeg);
		Catalog to = new Catalog();
		new Tape(to, "Other");
		Recorder r = new Recorder();
		to.addListener(r);
		Vector v = new Vector(Arrays.asList(from.clipAt(2), from.clipAt(0)));

		// Pasting the same two clips twice gives CACA, and the second paste is reported at index
		// 2.
		to.pasteClips(v, 0);
		to.pasteClips(v, 0);
		assertEquals("CACA", names(to));
		// The first paste also sends one state event.
		assertEquals("[state, 1@0, 1@2]", r.events.toString());
		BaseClip c = to.clipAt(0);
		assertSame(to, c.getCatalog());
		// Pasted clips get media of their own in the target, and both copies of C share one source
		// media.
		assertNotSame(from.clipAt(2).getMedia(), c.getMedia());
		assertEquals(1, to.sourceMediaCount());
		// The clip's tape is the target's own tape named Reel 1, not the source's object.
		assertSame(to.tapeByName("Reel 1"), c.getTape());
		// Both copies of C share one poster, interned in the target's thumbnail store with the
		// same JPEG bytes.
		assertSame(c.getPoster(), to.clipAt(2).getPoster());
		assertSame(c.getPoster(), to.getThumbnails().intern(c.getPoster()));
		assertArrayEquals(jpeg, to.getThumbnails().getJpeg(c.getPoster()));
		assertEquals(1, to.getImportSources().length);
		// The source clip is left as it was.
		assertEquals("C", from.clipAt(2).getName());
	}
}
