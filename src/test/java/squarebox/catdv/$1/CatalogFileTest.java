/*
 * Round-trip tests for catalog files: a catalog is built in memory with the shared test data,
 * written to disk, and read back through `CatalogIO.open`. Opening must report nothing on standard
 * error unless the file was tampered with. `rewrite` copies a saved catalog's zip archive while
 * dropping one entry or editing its `database.xml`. This lets a test produce damaged or
 * older-looking files and check what opening them reports. Prefs set by a test are discarded after
 * each one, so the user-column and backup settings never carry over to the next test.
 */
package squarebox.catdv.$1;

import static org.junit.jupiter.api.Assertions.*;
import static squarebox.catdv.$1.CatalogTestData.*;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import squarebox.$0.DateTime;
import squarebox.$0.Clock;
import squarebox.catdv.Prefs;
import squarebox.catdv.$3.$2.DvFrameInfo;

/** Saving and opening catalog files. */
class CatalogFileTest {
	/**
	 * JUnit makes a fresh empty directory for each test, so file names such as "t.cdv" never
	 * collide between tests.
	 */
	@TempDir
	File dir;

	@AfterEach
	void dropPrefs() {
		// Tests here set user-column and backup prefs directly. Discarding them keeps the next
		// test from inheriting those columns.
		Prefs.discard();
	}

	/** Clip A, B and C on a tape, a still with DV info, a sequence using A twice. */
	private Catalog build(byte[] jpeg) {
		// Starts from three scene clips A, B and C, each with a poster. Together with the still
		// and the sequence added below, that makes 5 clips and 4 thumbnails.
		Catalog cat = sample(jpeg);
		// The ampersand and angle brackets must survive being written to and parsed back from the
		// catalog's XML.
		cat.clipAt(0).setUserField(1, "first & <best>");
		cat.setComment("line one\nline two");
		CatdvMedia still = new CatdvMedia(cat, new File("/photos/IMG_1.JPG"), null, tc(0), tc(0),
			"Photo - JPEG (640x480)", null, true);
		DvFrameInfo info = new DvFrameInfo("PAL", tc(90000), new DateTime(1000000000000L), 48000, true, "f2.8", true,
			false, true, null);
		// The still's poster carries the frame info, so its date and timecode can be checked after
		// reopening.
		Thumbnail t = Thumbnail.createWithBytes(cat, still, tc(0), info, jpeg);
		Vector v = new Vector();
		v.addElement(new Clip("Still", null, "Photos", tc(0), tc(0), null, null, null, BaseClip.STILL,
			null, null, null, null, false, null, (short) 90, null, null, still, t, null));
		cat.addClips(v);
		Sequence seq = new Sequence("Edit", "cut", cat.clipAt(0).getImportSource());
		cat.addClip(seq);
		// This usage is 1 s to 2 s at 25 fps, so after reopening its out point is tc(50).
		seq.addUsage(new ProgramClip(attrs("NAME", "use 1", "CLIP", "A", "TCFMT", "25",
			"IN", "00:00:01:00", "OUT", "00:00:02:00")));
		// Gives only the clip name, so its media and import note have to come from clip A when the
		// catalog is read.
		seq.addUsage(new ProgramClip(attrs("NAME", "use 2", "CLIP", "A")));
		return cat;
	}

	@Test
	void savedCatalogOpensTheSame() throws Exception {
		byte[] jpeg = jpeg(64, 48, Color.red, Color.blue);
		Prefs.set("userColumn.count", "1");
		Prefs.set("userColumn.1.name", "Reel note");
		Prefs.set("userColumn.1.group", "true");
		Prefs.set("catalog.backup", "true");
		Catalog cat = build(jpeg);
		File f = new File(dir, "test.cdv");
		// Setting the file already writes the catalog and leaves it clean: the next line asserts
		// that, and other tests read the file straight after this call.
		cat.setFile(f);
		assertFalse(cat.isDirty());
		cat.clipAt(1).setNotes("changed");
		// The backup pref is on, so saving over an existing file must leave a "Backup of" copy,
		// and "$test.cdv" must not remain.
		cat.save(false);
		assertTrue(new File(dir, "Backup of test.cdv").exists());
		assertFalse(new File(dir, "$test.cdv").exists());

		Catalog[] opened = new Catalog[1];
		// The lambda can only assign through an array, because captured locals must be effectively
		// final. An empty stderr means opening gave no warning.
		String err = stderrOf(() -> opened[0] = open(f));
		assertEquals("", err);
		Catalog c = opened[0];
		assertEquals(5, c.clipCount());
		assertEquals(1, c.getTapes().length);
		// Two media: the movie shared by A, B and C, plus the still's image file.
		assertEquals(2, c.sourceMediaCount());
		assertEquals(1, c.getImportSources().length);
		assertEquals("line one\nline two", c.getComment());

		BaseClip a = c.clipAt(0);
		assertEquals("A", a.getName());
		assertSame(c.getTapes()[0], a.getTape());
		assertSame(c, a.getCatalog());
		assertEquals(tc(0), a.getIn());
		assertEquals(tc(250), a.getOut());
		assertSame(BaseClip.SCENE, a.getKind());
		assertArrayEquals(new String[] { "red", "blue" }, a.getKeywords());
		assertEquals("first & <best>", a.getUserField(1));
		assertEquals("reel1.mov", a.getImportSource().toString());
		assertEquals("changed", c.clipAt(1).getNotes());
		assertArrayEquals(jpeg, c.getThumbnails().getJpeg(a.getPoster()));
		assertEquals(tc(0), a.getPoster().getTimecode());

		BaseClip still = c.clipAt(3);
		assertSame(BaseClip.STILL, still.getKind());
		assertEquals(90, still.getOrientation());
		assertTrue(still.getMedia().isStill());
		Thumbnail t = still.getPoster();
		assertArrayEquals(jpeg, c.getThumbnails().getJpeg(t));
		// The frame info passed to the DvFrameInfo constructor in build must come back with the
		// same text form.
		assertEquals("PAL;audio=48000;wide;start;stable;exp=f2.8", t.getInfo().toDvInfo());
		assertEquals(new DateTime(1000000000000L), t.getDate());
		assertEquals(tc(90000), t.getInfo().getTimecode());

		Sequence seq = (Sequence) c.clipAt(4);
		assertEquals("Edit", seq.getName());
		assertEquals(2, seq.clipCount());
		// Out point of "use 1": 00:00:02:00 at 25 fps is 2 × 25 = 50 frames.
		assertEquals(tc(50), seq.clipAt(0).getOut());
		assertSame(a.getMedia(), seq.clipAt(1).getMedia());
		assertEquals("Import note", seq.clipAt(1).getImportNote());

		assertTrue(c.getInfo().contains("Catalog File Format: v2.02"));
		assertTrue(c.getInfo().contains("User Defined Columns:\n1=Reel note [Group]"));
		assertTrue(Catalog.describe(c).contains("Number of clips: 5"));
		assertTrue(Catalog.describe(c).contains("Thumbnails: 4;"));
	}

	/** Copies the catalog file, dropping an entry and editing database.xml on the way. */
	private File rewrite(File f, String drop, UnaryOperator<String> edit) throws Exception {
		File out = new File(dir, "edited.cdv");
		// Each entry goes through a new ZipEntry. Reusing the old one would carry its recorded
		// size and CRC, which no longer match once database.xml is edited.
		try (ZipFile zip = new ZipFile(f); ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(out))) {
			for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				// A null `drop` never equals a name, so every entry is kept.
				if (ze.getName().equals(drop))
					continue;
				byte[] data = zip.getInputStream(ze).readAllBytes();
				if (ze.getName().equals("database.xml"))
					data = edit.apply(new String(data, "UTF-8")).getBytes("UTF-8");
				ZipEntry ne = new ZipEntry(ze.getName());
				ne.setComment(ze.getComment());
				zo.putNextEntry(ne);
				zo.write(data);
			}
		}
		return out;
	}

	@Test
	void missingThumbnailEntryIsReported() throws Exception {
		Catalog cat = sample(jpeg(64, 48, Color.red, Color.blue));
		File f = new File(dir, "t.cdv");
		cat.setFile(f);
		// Removes the zip entry holding clip B's poster, named by its `sourceName`, and leaves the
		// XML unchanged.
		File edited = rewrite(f, cat.clipAt(1).getPoster().sourceName(), s -> s);
		Catalog[] c = new Catalog[1];
		String err = stderrOf(() -> c[0] = open(edited));
		// The missing picture is reported, but the catalog still loads with all its clips, and the
		// other posters still have their bytes.
		assertTrue(err.contains("1 thumbnail(s) are missing"), err);
		assertEquals(3, c[0].clipCount());
		assertNotNull(c[0].getThumbnails().getJpeg(c[0].clipAt(0).getPoster()));
	}

	@Test
	void mediaWithoutTimecodeFormatTakesItFromItsStart() throws Exception {
		Catalog cat = sample(jpeg(64, 48, Color.red, Color.blue));
		File f = new File(dir, "t.cdv");
		cat.setFile(f);
		// Strips the timecode format from every MEDIA element. The end must still come back as
		// 1000 frames, with the format taken from the media's start timecode.
		File older = rewrite(f, null, s -> s.replaceAll("(<MEDIA [^>]*) TCFMT=\"25\"", "$1"));
		Catalog[] c = new Catalog[1];
		assertEquals("", stderrOf(() -> c[0] = open(older)));
		assertEquals(tc(1000), c[0].sourceMediaAt(0).end());
		assertEquals(3, c[0].clipCount());
	}

	@Test
	void checksumExpiresAfterFourDays() throws Exception {
		Catalog cat = sample(jpeg(64, 48, Color.red, Color.blue));
		File f = new File(dir, "t.cdv");
		cat.setFile(f);
		int today = Clock.instance().now();
		assertEquals("", stderrOf(() -> open(f)));

		// Only the last CKSUM field is rewritten, to five below `Clock.now()`, one more than the
		// four the test name allows. The error is reported, but the clips still load.
		File old = rewrite(f, null, s -> s.replaceFirst("CKSUM=\"0,0,0,\\d+\"",
			"CKSUM=\"0,0,0," + (today - 5) + "\""));
		Catalog[] c = new Catalog[1];
		String err = stderrOf(() -> c[0] = open(old));
		assertTrue(err.contains("Checksum error"), err);
		assertEquals(3, c[0].clipCount());
	}
}
