/*
 * Checks how PreviewManager builds, names and finds preview movies for a clip. Previews go into
 * the folder set as previewDirectory in Prefs, under a subfolder for the tape, with names such as
 * 25,in,out,64.mov. The tests then find the previews again after the catalog is reopened without
 * its movie, mark a clip previewed when previews cover it, and export from previews. tc, media,
 * importMovie, seconds and QUIET come from ExportMoviesTest. dropPrefs runs after each test,
 * because every test points previewDirectory at its own temporary folder.
 */
package squarebox.catdv.$3.$2;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static squarebox.catdv.$3.$2.ExportMoviesTest.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import squarebox.catdv.Prefs;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.CatalogIO;
import squarebox.catdv.$1.Clip;
import squarebox.catdv.$1.Tape;
import squarebox.catdv.$3.$2.ExportManager.ExportOptions;
import squarebox.catdv.$3.$2.PreviewManager.PreviewRecord;

/** Preview movies: built, found again after a restart, joined and exported. */
class PreviewMoviesTest {
	@TempDir
	File dir;

	@AfterEach
	void dropPrefs() {
		Prefs.discard();
	}

	@Test
	void previewsAreBuiltFoundAfterRestartAndExported() throws Exception {
		// The test opens a ProgressWindow, so it is skipped where no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless());
		File movie = new File(dir, "clip.mov");
		Files.copy(media("clip.mov").toPath(), movie.toPath());
		Vector clips = importMovie(movie);
		BaseClip clip = (BaseClip) clips.elementAt(0); // 10:00:00:00 to 10:00:03:00
		squarebox.catdv.ProgressWindow progress = new squarebox.catdv.ProgressWindow(null, "Build Previews");

		// Without a previewDirectory, createPreviews throws this message before building anything.
		Exception e = assertThrows(RuntimeException.class, () -> PreviewManager.createPreviews(clip, progress));
		assertEquals("You must first set a valid preview directory in Preferences", e.getMessage());

		File previews = new File(dir, "previews");
		previews.mkdir();
		Prefs.set("previewDirectory", previews.getPath());
		// the first second as one preview, then only the rest is missing
		Clip part = new Clip("part", clip.getTape(), null, tc(900000), tc(900025), null, null, null, BaseClip.MOVIE, null,
			null, null, null, false, null, (short) 0, null, null, clip.getMedia(), null, null);
		// The count is the number of previews made. Worked: part gives 1 (frames 900000-900025),
		// the whole clip then gives 1 more for what is left, and a second call gives 0 because the
		// clip is fully covered.
		assertEquals(1, PreviewManager.createPreviews(part, progress));
		assertEquals(1, PreviewManager.createPreviews(clip, progress));
		assertEquals(0, PreviewManager.createPreviews(clip, progress));
		assertTrue(new File(previews, "Read Me.txt").exists());
		// Worked: the second preview covers frames 900025 to 900075, the clip's last 50 frames,
		// that is 2 s at 25.
		assertTrue(new File(previews, "TAPE01/25,900025,900075,64.mov").exists());

		// restart: the original has gone, the catalog and the preview directory are read again
		File catFile = new File(dir, "previews.cdv");
		clip.getCatalog().setFile(catFile);
		movie.delete();
		Prefs.set("previewDirectory", new String(previews.getPath()));
		Catalog cat = CatalogIO.open(catFile, QUIET);
		BaseClip again = cat.clipAt(0);
		Vector found = PreviewManager.findPreviews(again, again.getIn(), again.getOut(), false);
		// Both previews are found for the reopened clip even though its movie file was deleted.
		assertEquals(2, found.size());
		// Worked: 900010 to 900060 is 50 frames, or 2 s, joined across both previews. The test
		// divides getDuration by 1000 to get seconds.
		assertEquals(2.0, PreviewManager.buildMovie(again, tc(900010), tc(900060)).getDuration() / 1000.0, 0.05);

		Vector one = new Vector();
		one.add(again);
		// With option value 0 the export must throw now that the movie is gone. With 0x4 it writes
		// clip.mov, 3 s long.
		assertThrows(Exception.class,
			() -> ExportManager.export(one, new ExportOptions(0, null, null, false, ".mov"), dir, true, QUIET));
		ExportManager.export(one, new ExportOptions(0x4, null, null, false, ".mov"), dir, true, QUIET);
		assertEquals(3.0, seconds(new File(dir, "clip.mov")), 0.05);
		again.setSelection(tc(900025), tc(900050));
		// With 0x8 | 0x2 and a null extension, the selection 900025-900050 (25 frames) gives a 1 s
		// file named clip, with no extension.
		ExportManager.export(one, new ExportOptions(0x8 | 0x2, null, null, false, null), dir, true, QUIET);
		assertEquals(1.0, seconds(new File(dir, "clip")), 0.05);
	}

	@Test
	void recordsAreNamedAndKeptInOrder() throws Exception {
		// With previewWidth 320 and previewPreset 2 the name ends in 66. Once previewSettings
		// holds encoded bytes, it ends in 64c instead.
		Prefs.set("previewWidth", "320");
		Prefs.set("previewPreset", "2");
		assertEquals("25,124,554,66.mov", new PreviewRecord(tc(124), tc(554), "T").fileName());
		Prefs.set("previewSettings", PreviewManager.encodeSettings(new byte[] {1, 2}));
		assertEquals("25,124,554,64c.mov", new PreviewRecord(tc(124), tc(554), "T").fileName());
		// Parsing a name puts its first field into the Timecode's second argument, so out is
		// Timecode(554, 2997).
		PreviewRecord read = new PreviewRecord("T", "2997,124,554,64x.mov");
		assertEquals(new squarebox.$0.Timecode(554, (short) 2997), read.out());

		// a tape folder holding previews 0-50, 0-100 and 150-250, and files that are not previews
		File tapeDir = new File(dir, "Reel_1");
		tapeDir.mkdir();
		// The names are out of order and include two that are not previews, so finding must sort
		// the previews and skip the others.
		String[] names = { "25,0,50,64.mov", "25,150,250,64.mov", "25,0,100,64.mov", "temp$mov", "notes.txt" };
		for (String n : names)
			new File(tapeDir, n).createNewFile();
		Prefs.set("previewDirectory", dir.getPath());
		Catalog cat = new Catalog();
		// The tape is named Reel/1, and its previews are expected in the folder Reel_1.
		Clip clip = new Clip("c", new Tape(cat, "Reel/1"), null, tc(0), tc(250), null, null, null, BaseClip.MOVIE,
			null, null, null, null, false, null, (short) 0, null, null, null, null, null);

		// Both 0-50 and 0-100 start at 0. The longer one is returned alone.
		Vector v = PreviewManager.findPreviews(clip, tc(0), tc(100), false);
		assertEquals("25,0,100,64.mov", ((PreviewRecord) v.elementAt(0)).fileName()); // longer first
		assertEquals(1, v.size());
		// 100-150 has no preview, so without the last flag 0-250 is not covered and null comes
		// back.
		assertNull(PreviewManager.findPreviews(clip, tc(0), tc(250), false));
		// With true, the answer lists the missing ranges instead. Worked for 20-300: 100-150, then
		// from 250 on.
		v = PreviewManager.findPreviews(clip, tc(20), tc(300), true);
		assertEquals(2, v.size());
		assertEquals(tc(100), ((PreviewRecord) v.elementAt(0)).in());
		assertEquals(tc(150), ((PreviewRecord) v.elementAt(0)).out());
		assertEquals(tc(250), ((PreviewRecord) v.elementAt(1)).in());
		// 160-250 lies inside the 150-250 preview, so nothing is missing and null comes back.
		assertNull(PreviewManager.findPreviews(clip, tc(160), tc(250), true));
	}

	@Test
	void aClipCoveredByItsPreviewsIsTicked() throws Exception {
		new File(dir, "T").mkdir();
		new File(dir, "T/25,0,100,64.mov").createNewFile();
		Prefs.set("previewDirectory", dir.getPath());
		Clip clip = new Clip("c", new Tape(new Catalog(), "T"), null, tc(0), tc(100), null, null, null, BaseClip.MOVIE,
			null, null, null, null, false, null, (short) 0, null, null, null, null, null);
		PreviewManager.findPreviews(clip, clip.getIn(), clip.getOut(), false);
		// Finding previews that cover the clip's whole range sets isPreviewed as a side effect.
		assertTrue(clip.isPreviewed());

		// a preview that could not be moved into the folder is not recorded
		Clip later = new Clip("d", clip.getTape(), null, tc(100), tc(200), null, null, null, BaseClip.MOVIE,
			null, null, null, null, false, null, (short) 0, null, null, null, null, null);
		// gone.mov does not exist, so nothing is recorded and 100-200 stays uncovered.
		PreviewManager.storePreview(new File(dir, "gone.mov"), later, 320);
		assertNull(PreviewManager.findPreviews(later, later.getIn(), later.getOut(), false));
	}

	@Test
	void settingsSurviveEncoding() {
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++)
			all[i] = (byte) i;
		// Every byte value from 0 to 255 must survive a round trip.
		assertArrayEquals(all, PreviewManager.parseSettings(PreviewManager.encodeSettings(all)));
		// Worked: 0 becomes +, letters stay as they are, and every other byte, the digit 5
		// included, becomes % and two hex digits (-1 gives %FF).
		assertEquals("+%01%0AaZ%25%2B%FF%35", PreviewManager.encodeSettings(new byte[] { 0, 1, 10, 'a', 'Z', '%', '+', -1, '5' }));
		// A % followed by only one hex digit, as in %5 before z, gives that digit's value.
		assertArrayEquals(new byte[] { 5, 'z', 'A' }, PreviewManager.parseSettings("%5zA"));
	}
}
