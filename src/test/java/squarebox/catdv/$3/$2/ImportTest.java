/*
 * Exercises the import path from file to catalog on the files under src/test/resources/media.
 * importFile builds clips with MovieFileImporter, releases the importer and adds the clips to a
 * new Catalog. Each test then checks the resulting clips' timecodes, kind, media summaries,
 * thumbnails or XML. Behaviour is switched per test with Prefs.set, and resetPrefs runs after
 * every test. Tests that need altered or extra files build them in the temporary folder, copying
 * or patching the shared media there rather than changing it.
 */
package squarebox.catdv.$3.$2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quicktime.QTException;

import squarebox.catdv.Prefs;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.CatdvMedia;

/** Importing movies and stills, and the clip details of their media, on the test media. */
class ImportTest {
	/**
	 * JUnit gives each test a new empty folder here. The purple-name tests put their .mif and
	 * .project side files beside the copied movie in it.
	 */
	@TempDir
	File dir;

	@AfterEach
	void resetPrefs() {
		// Runs after every test. Each test sets only the Prefs it needs and expects none left from
		// an earlier test.
		Prefs.discard();
	}

	static File media(String name) {
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		return new File("src/test/resources/media", name);
	}

	/** Imports a file the way the Import Movies command does. */
	static Vector importFile(Catalog catalog, File file) throws Exception {
		// The constructor opens the file and throws QTException when it cannot (see
		// notAMovieFailsUnlessKeptWithWarning). The other arguments are fixed, so every test
		// imports the same way.
		MovieFileImporter importer = new MovieFileImporter(file, true, null, null, (short) 0, 0);
		Vector clips = importer.buildClips(catalog);
		// The importer is released before addClips, so everything the assertions later read from a
		// clip must already be in it once buildClips returns.
		importer.release();
		catalog.addClips(clips);
		return clips;
	}

	static BaseClip importOne(File file) throws Exception {
		Vector clips = importFile(new Catalog(), file);
		// The file name is the failure message. It shows which file gave no clip or several, as a
		// scan split would.
		assertEquals(1, clips.size(), file.getName());
		return (BaseClip) clips.elementAt(0);
	}

	static int thumbnailCount(CatdvMedia m) {
		int n = 0;
		// The update part of the for statement advances the enumeration; the body only counts.
		for (Enumeration e = m.getClips(); e.hasMoreElements(); e.nextElement())
			n++;
		return n;
	}

	@Test
	void importsEachTestFile() throws Exception {
		// Each row gets a fresh Catalog. The timecode text differs by kind: frames for movies
		// (10:00:03:00), tenths of a second for audio (00:00:02.0) and whole seconds for stills.
		// The "no" poster for audio.m4a means getThumbnail must give null.
		String[][] expected = {
			// file, name, in, out, kind, format summary, track summary, poster
			{"clip.mov", "clip", "10:00:00:00", "10:00:03:00", "Movie", "QT Movie (Lavc59.37.100 libx264)",
				"vide/avc1 320x240 (75/3.0s)\nsoun/mp4a (131/3.0s)\ntmcd/tmcd [disabled]", "yes"},
			{"audio.m4a", "audio", "00:00:00.0", "00:00:02.0", "Audio", "QT Audio (mp4a)",
				"soun/mp4a (88/2.0s)", "no"},
			{"still.jpg", "still", "00:00:00", "00:00:00", "Still", "Still 0.07M (JPEG)",
				"vide/jpeg 320x240 (1/0.1s)", "yes"},
			{"dv.mov", "dv", "00:00:00:00", "00:00:00:03", "Scene", "QT Movie (Lavc59.37.100 dvvideo)",
				"vide/dvcp 720x576 (3/0.1s)", "yes"},
		};
		for (int i = 0; i < expected.length; i++) {
			String[] x = expected[i];
			Catalog catalog = new Catalog();
			Vector clips = importFile(catalog, media(x[0]));
			assertEquals(1, catalog.clipCount(), x[0]);
			BaseClip clip = (BaseClip) clips.elementAt(0);
			// The Vector returned and the catalog hold the same object, not a copy.
			assertSame(clip, catalog.clipAt(0));
			assertEquals(x[1], clip.getName());
			assertEquals(x[2], clip.getIn().toString(), x[0]);
			assertEquals(x[3], clip.getOut().toString(), x[0]);
			assertEquals(x[4], clip.getKind().toString(), x[0]);
			assertEquals(x[5], clip.getMedia().getFormatSummary(null), x[0]);
			assertEquals(x[6], clip.getMedia().getTracks(), x[0]);
			// Comparing booleans reports both a missing thumbnail and an unexpected one, under the
			// file's name.
			assertEquals(x[7].equals("yes"), clip.getThumbnail() != null, x[0]);
		}
		// The mono layout is checked only through getAudio, so audio.m4a is imported once more on
		// its own.
		assertTrue(importOne(media("audio.m4a")).getMedia().getAudio().contains("mono"));
	}

	@Test
	void movieKeepsTapeTitleAndThumbnails() throws Exception {
		BaseClip clip = importOne(media("clip.mov"));
		assertEquals("TAPE01", clip.getTape().getName());
		CatdvMedia m = clip.getMedia();
		// The title is read from the media's XML element, where its quotes are escaped as &quot;.
		assertTrue(m.toElement().toString().contains("Title = &quot;Test clip&quot;"));
		assertEquals("10:00:00:00", clip.getThumbnail().getTimecode().toString());
		assertEquals(2, thumbnailCount(m)); // first frame, and the last for a clip over 2 s
		assertEquals("0.2%", m.getCompression());
		assertEquals("12 KB/s", m.getRateString());
		assertEquals("42 K", m.getSizeString());
	}

	/** shots.mov: 30 fps H.264 with B-frames, a fade up from black, white, a test pattern, 1 s each. */
	@Test
	void posterIsTheFirstFrameShown() throws Exception {
		// A mean luma of 0 within 1 is a black frame. The fade starts from black, so the poster
		// must be the first frame shown, not the first one decoded from the B-frame stream.
		assertEquals(0, importOne(media("shots.mov")).getThumbnail().meanLuma(), 1);
	}

	@Test
	void scanSplitsAt30FpsCuts() throws Exception {
		// With both scan and sceneDetect on, the expected result is one hidden clip for the whole
		// file followed by one clip per shot.
		Prefs.set("import.scan", "true");
		Prefs.set("import.sceneDetect", "true");
		Vector clips = importFile(new Catalog(), media("shots.mov"));
		StringBuilder scenes = new StringBuilder();
		for (int i = 0; i < clips.size(); i++) {
			BaseClip c = (BaseClip) clips.elementAt(i);
			scenes.append(c.getIn()).append('-').append(c.getOut()).append(c.isHidden() ? " hidden " : " ");
		}
		// Worked: 3 s at 30 fps gives the hidden whole 00:20:00:00-00:20:03:00, then cuts after 30
		// and 60 frames give three 1 s scenes. Every entry ends with a space, so the string ends
		// with one too.
		assertEquals("00:20:00:00-00:20:03:00 hidden 00:20:00:00-00:20:01:00 00:20:01:00-00:20:02:00 "
			+ "00:20:02:00-00:20:03:00 ", scenes.toString());
	}

	@Test
	void stillShowsItsExif() throws Exception {
		BaseClip clip = importOne(media("still.jpg"));
		CatdvMedia m = clip.getMedia();
		assertTrue(m.isStill());
		assertEquals("f2.8, 1/125s, 35.0mm, EV10", m.getExifSummary());
		assertEquals("3.1%", m.getCompression());
		// The regex reduces the clip XML to the value of its CREATED attribute.
		assertEquals("2021-06-15 14:30:00", clip.toXml().toString().replaceAll(".*CREATED=\"([^\"]*)\".*", "$1"));
	}

	@Test
	void notAMovieFailsUnlessKeptWithWarning() throws Exception {
		File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "not a movie".getBytes());
		// keepUnopened is not yet set, so a file the importer cannot open must make the
		// constructor throw.
		assertThrows(QTException.class, () -> new MovieFileImporter(text, true, null, null, (short) 0, 0));

		// With keepUnopened set, the same text file still gives one clip: of kind ERROR, with no
		// thumbnail, and with the failure carried in a WARNINGS attribute.
		Prefs.set("import.keepUnopened", "1");
		BaseClip clip = importOne(text);
		assertSame(BaseClip.ERROR, clip.getKind());
		assertNull(clip.getThumbnail());
		assertTrue(clip.toXml().toString().contains("WARNINGS=\"Failed to open movie:"));

		File empty = new File(dir, "empty.mov");
		// keepUnopened is still set here, yet a zero-length .mov must still make the constructor
		// throw.
		empty.createNewFile();
		assertThrows(QTException.class, () -> new MovieFileImporter(empty, true, null, null, (short) 0, 0));
	}

	@Test
	void purpleNamesGiveTimecodeNameReelAndProject() throws Exception {
		// The name holds the first and last timecode, each followed by a format letter, then an
		// index. P names count 25 frames a second and D names are drop-frame.
		Prefs.set("import.purpleNames", "true");
		File movie = new File(dir, "10000000P 10000224P 01.mov");
		Files.copy(media("clip.mov").toPath(), movie.toPath());
		// The side file is named after the movie with .mif added. It has the clip name at offset 4
		// and the reel at offset 132, and every other byte is zero.
		byte[] mif = new byte[216];
		putUtf16(mif, 4, "Interview");
		putUtf16(mif, 132, "R7");
		Files.write(new File(dir, movie.getName()+".mif").toPath(), mif);
		// An empty Show.project beside the movie is expected to give the clip the single keyword
		// Show.
		new File(dir, "Show.project").createNewFile();

		BaseClip clip = importOne(movie);
		assertEquals("Interview", clip.getName());
		assertEquals("R7", clip.getTape().getName());
		assertArrayEquals(new String[] {"Show"}, clip.getKeywords());
		// The name gives 10:00:02:24 as the last frame. The out is one frame later, 10:00:03:00 at
		// 25 frames a second, which is also where the 3 s media ends.
		assertEquals("10:00:00:00", clip.getIn().toString());
		assertEquals("10:00:03:00", clip.getOut().toString());
		assertFalse(clip.isHidden());

		// The name claims a second more than there is; .WAV files are hidden
		File wav = new File(dir, "10000000P 10000324P 02.WAV");
		Files.copy(media("audio.m4a").toPath(), wav.toPath());
		clip = importOne(wav);
		// Worked: 10000324P gives a last frame of 10:00:03:24, so an out of 10:00:04:00. The
		// copied audio lasts only 2 s, so the out stops at 10:00:02:00 and a warning is added.
		assertEquals("10:00:02:00", clip.getOut().toString());
		assertTrue(clip.toXml().toString().contains("Insufficient media (as per filename)"));
		assertTrue(clip.isHidden());

		// Drop-frame names count 29.97 frames a second: the 3 s movie is 89 frames long
		File drop = new File(dir, "10000000D 10000228D 04.mov");
		Files.copy(media("clip.mov").toPath(), drop.toPath());
		clip = importOne(drop);
		// Worked: the name's last frame is 10:00:02;28, so the out is 10:00:02;29. This equals the
		// media's 89 frames exactly, so no warning is written.
		assertEquals("10:00:02;29", clip.getOut().toString());
		assertFalse(clip.toXml().toString().contains("as per filename"));

		// Not a Purple name: format letters differ
		File other = new File(dir, "10000000P 10000224N 03.mov");
		Files.copy(media("clip.mov").toPath(), other.toPath());
		clip = importOne(other);
		// The first 22 characters are the file name without ".mov". When the format letters
		// differ, the plain name is kept and no keywords are set.
		assertEquals(other.getName().substring(0, 22), clip.getName());
		assertNull(clip.getKeywords());
	}

	static void putUtf16(byte[] b, int off, String s) {
		// Writes each char's low byte at even offsets and leaves the byte after it zero. This is
		// little-endian UTF-16 for chars below 256; higher chars lose their top byte.
		for (int i = 0; i < s.length(); i++)
			b[off+2*i] = (byte) s.charAt(i);
	}

	/**
	 * PAL DV with timecode, recording dates and edges written into its DIF packs: frames 0 and
	 * 1 are one recording (start edge on 0, end edge on 1), frame 2 another.
	 */
	@Test
	void dvScanFindsScenesByRecordingDate() throws Exception {
		byte[] data = Files.readAllBytes(media("dv.mov").toPath());
		// The three frames are patched in place, 144000 bytes apart from offset 36. The assert
		// checks that each one starts with 0x1F before anything is written.
		int first = 36;
		for (int f = 0; f < 3; f++) {
			int frame = first+f*144000;
			assertEquals(0x1F, data[frame]&0xFF);
			for (int block = frame; block < frame+144000; block += 80) {
				// The top three bits of each 80-byte block give its type. Only types 1 and 3 are
				// patched.
				int type = (data[block]&0xFF)>>5;
				// In type 3 blocks the third byte of the pack comes to 0x7F on frame 0, 0xBF on
				// frame 1 and 0xFF on frame 2.
				if (type == 1) {
					pack(data, block+6, 0x13, 0x00+f, 0x00, 0x00, 0x10); // 10:00:00:0f
					pack(data, block+14, 0x62, 0xFF, 0xD5, 0x06, 0x21); // 2021-06-15
					pack(data, block+22, 0x63, 0xFF, 0x80, 0x80+0x30, f < 2 ? 0xD4 : 0xD5); // 14:30 / 15:30
				}
				else if (type == 3)
					pack(data, block+3, 0x51, 0xFF, (f == 0 ? 0 : 0x80)|(f == 1 ? 0 : 0x40)|0x3F, 0xFF, 0xFF);
			}
		}
		File dv = new File(dir, "tape.mov");
		FileOutputStream out = new FileOutputStream(dv);
		out.write(data);
		out.close();

		Prefs.set("import.scan", "true");
		// strict goes with scan here. The expected result has one hidden SEGMENT for the whole
		// file and one SHOT covering frames 0 and 1 only, ending at 10:00:00:02.
		Prefs.set("import.strict", "true");
		Vector clips = importFile(new Catalog(), dv);
		assertEquals(2, clips.size());
		BaseClip segment = (BaseClip) clips.elementAt(0), scene = (BaseClip) clips.elementAt(1);
		assertEquals("tape", segment.getName());
		assertSame(BaseClip.SEGMENT, segment.getKind());
		assertTrue(segment.isHidden());
		assertEquals("10:00:00:00", segment.getIn().toString());
		assertEquals("(Scene 1)", scene.getName());
		assertSame(BaseClip.SHOT, scene.getKind());
		assertEquals("10:00:00:00", scene.getIn().toString());
		assertEquals("10:00:00:02", scene.getOut().toString());
	}

	static void pack(byte[] b, int off, int... v) {
		// Always copies exactly five values. Fewer varargs throw ArrayIndexOutOfBoundsException,
		// and any extra ones are ignored.
		for (int i = 0; i < 5; i++)
			b[off+i] = (byte) v[i];
	}
}
