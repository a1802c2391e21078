/*
 * Tests `ExportManager.export` on movie files from the test resources. Each file is imported into
 * a catalog the way the importer does it, then exported, and the written movie is opened again
 * through the QuickTime classes to check its duration, tracks, timecode and date samples, frame
 * width and file brand. The boolean argument picks one movie per clip written into a directory, or
 * one combined movie written to a file. The option flags and the exporter choice decide which
 * extra tracks are written and whether the media is recompressed.
 */
package squarebox.catdv.$3.$2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.util.QTUtils;

import squarebox.$0.DateTime;
import squarebox.$0.Timecode;
import squarebox.$0.ProgressMonitor;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$3.$2.ExportManager.ExportOptions;

/** Export Movies: the files ExportManager writes, read back through the stand-in. */
class ExportMoviesTest {
	/**
	 * Progress is ignored in every export and import here.
	 */
	static final ProgressMonitor QUIET = (message, done, total) -> {};

	@TempDir
	File dir;

	static File media(String name) {
		// Resolves a file under /media/ on the test class path. The resource must exist, or
		// getResource returns null and this throws.
		return new File(ExportMoviesTest.class.getResource("/media/" + name).getFile());
	}

	/** The clips of a movie file, imported into a new catalog as Import Movies does. */
	static Vector importMovie(File file) throws Exception {
		Catalog cat = new Catalog();
		MovieFileImporter importer = new MovieFileImporter(file, true, QUIET, null, (short) 0, 0);
		Vector clips = importer.buildClips(cat);
		cat.addClips(clips);
		// Released after its clips are added to the catalog.
		importer.release();
		return clips;
	}

	static Timecode tc(int frames) {
		return new Timecode(frames, (short) 25);
	}

	static Movie movie(File f) throws Exception {
		return Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
	}

	static double seconds(File f) throws Exception {
		Movie m = movie(f);
		// Length in seconds: duration in time-scale units divided by the time scale.
		return m.getDuration() / (double) m.getTimeScale();
	}

	/** The movie's tracks of a media type. */
	static Vector<Track> tracks(Movie m, String type) throws Exception {
		Vector<Track> v = new Vector<>();
		// Track indexes start at 1 in the QuickTime API.
		for (int i = 1; i <= m.getTrackCount(); i++)
			if (QTUtils.fromOSType(m.getIndTrack(i).getMedia().getHandlerDescription().subType).equals(type))
				v.add(m.getIndTrack(i));
		return v;
	}

	@Test
	void clipsAreWrittenWholeSelectedOrCombined() throws Exception {
		Vector clips = importMovie(media("clip.mov"));
		BaseClip clip = (BaseClip) clips.elementAt(0); // 10:00:00:00 to 10:00:03:00
		int tracks = Movie.fromFile(OpenMovieFile.asRead(new QTFile(media("clip.mov")))).getTrackCount();

		// a movie per clip, named after the clip plus the exporter's extension
		ExportManager.export(clips, new ExportOptions(0, null, null, false, ".mov"), dir, true, QUIET);
		File whole = new File(dir, "clip.mov");
		assertEquals(3.0, seconds(whole), 0.05);
		assertEquals(tracks, Movie.fromFile(OpenMovieFile.asRead(new QTFile(whole))).getTrackCount());

		// the selection within the clip, under the exact clip name
		clip.setSelection(tc(900025), tc(900050));
		// Flag 0x2 with a selection of tc(900025)–tc(900050) must give a 1 s movie, named "clip"
		// with no extension because the extension is null.
		ExportManager.export(clips, new ExportOptions(0x2, null, null, false, null), dir, true, QUIET);
		assertEquals(1.0, seconds(new File(dir, "clip")), 0.05);

		// one movie combining the clips, each clip its whole range
		Vector two = new Vector();
		two.add(clip);
		two.add(clip);
		File all = new File(dir, "all.mov");
		ExportManager.export(two, new ExportOptions(0, null, null, false, ".mov"), all, false, QUIET);
		// The same 3 s clip twice gives one 6 s movie.
		assertEquals(6.0, seconds(all), 0.05);

		// separate movies into a plain file: refused, the file kept
		assertThrows(IOException.class, () -> ExportManager.export(two, new ExportOptions(0, null, null, false, ".mov"), all, true, QUIET));
		// The refused export leaves the file as it was, still 6 s.
		assertEquals(6.0, seconds(all), 0.05);
	}

	@Test
	void timecodeTrackStartsAtEachClipsIn() throws Exception {
		Vector clips = importMovie(media("clip.mov")); // its own timecode track, from 10:00:00:00
		clips.addAll(importMovie(media("audio.m4a"))); // no timecode, in at 0
		File all = new File(dir, "all.mov");
		ExportManager.export(clips, new ExportOptions(0x20, null, null, false, ".mov"), all, false, QUIET);
		Vector<Track> tc = tracks(movie(all), "tmcd");
		assertEquals(1, tc.size());
		TimeCodeMedia media = (TimeCodeMedia) tc.get(0).getMedia();
		// The clip starts at 10:00:00:00, which is 36000 s × 25 = frame 900000. At 3 s the
		// audio-only clip begins, and its timecode restarts at 0.
		assertEquals(900000, media.getTimeCodeHandler().getAtTime(0).frameNumber);
		assertEquals(0, media.getTimeCodeHandler().getAtTime(3 * media.getTimeScale()).frameNumber);
	}

	@Test
	void dateTextTrackShowsTheMoviesCreationDate() throws Exception {
		ExportManager.export(importMovie(media("clip.mov")), new ExportOptions(0x10, null, null, false, ".mov"), dir, true, QUIET);
		byte[] sample = tracks(movie(new File(dir, "clip.mov")), "text").get(0).getMedia().getSample(0, 0, 1).data.getBytes();
		// The first two bytes of a text sample are its length, so only the bytes after them are
		// compared with the expected date text.
		assertEquals(new DateTime(Instant.parse("2021-06-15T14:30:00Z").toEpochMilli()).toString(), new String(sample, 2, sample.length - 2, "UTF-8"));
	}

	@Test
	void dvIsWrittenWithSquarePixelsUnlessKept() throws Exception {
		Vector clips = importMovie(media("dv.mov"));
		clips.addAll(importMovie(media("clip.mov")));
		ExportManager.export(clips, new ExportOptions(0, null, null, false, ".mov"), dir, true, QUIET);
		// The DV clip comes out 768 wide by default, while the 320-wide clip keeps its width. With
		// flag 0x40 the DV clip stays 720 wide.
		assertEquals(768, tracks(movie(new File(dir, "dv.mov")), "vide").get(0).getSize().getWidth());
		assertEquals(320, tracks(movie(new File(dir, "clip.mov")), "vide").get(0).getSize().getWidth());
		ExportManager.export(clips, new ExportOptions(0x40, null, null, false, ".mov"), dir, true, QUIET);
		assertEquals(720, tracks(movie(new File(dir, "dv.mov")), "vide").get(0).getSize().getWidth());
	}

	@Test
	void combinedSoundKeepsItsPlaceAfterASilentClip() throws Exception {
		Vector clips = importMovie(media("shots.mov")); // 3 s, no sound
		clips.addAll(importMovie(media("clip.mov")));
		File all = new File(dir, "all.mov");
		ExportManager.export(clips, new ExportOptions(0, null, null, false, ".mov"), all, false, QUIET);
		Movie m = movie(all);
		Track sound = tracks(m, "soun").get(0);
		// The first sound comes at 3 s, after the silent clip, rather than at the start of the
		// movie.
		assertEquals(3.0, sound.getNextInterestingTime(16, -1, 1).time / (double) m.getTimeScale(), 0.05);
		// the 25 fps picture after the 30 fps one keeps its length
		assertEquals(6.0, tracks(m, "vide").get(0).getDuration() / (double) m.getTimeScale(), 0.05);
	}

	@Test
	void onlyRecompressingUsesTheChosenExporter() throws Exception {
		Vector clips = importMovie(media("clip.mov"));
		Number mpeg4 = null;
		Vector exporters = ExportManager.getAvailableExporters();
		for (int i = 0; i < exporters.size(); i++)
			if (((Number) exporters.elementAt(i)).intValue() == 0x6D706734) // 'mpg4'
				mpeg4 = (Number) exporters.elementAt(i);
		// The exporter entry's string form names it, and the mpg4 exporter must be in the list.
		assertEquals("MPEG-4", String.valueOf(mpeg4));

		File plain = new File(dir, "plain.mov"), converted = new File(dir, "converted.mp4");
		ExportManager.export(clips, new ExportOptions(0, null, mpeg4, false, ".mov"), plain, false, QUIET);
		ExportManager.export(clips, new ExportOptions(0, ExportDefaults.getDefaultExportSettings(), mpeg4,
			false, ".mp4"), converted, false, QUIET);
		// With no export settings the chosen exporter is not used, and a plain QuickTime file is
		// written; with settings the file's brand differs.
		assertEquals("qt  ", brand(plain));
		assertNotEquals("qt  ", brand(converted));
	}

	/** The major brand of the file's ftyp box. */
	static String brand(File f) throws Exception {
		// Reads the ISO base-media header: a 4-byte box size, "ftyp", then the 4-byte major brand.
		byte[] b = new byte[12];
		try (FileInputStream in = new FileInputStream(f)) {
			assertEquals(12, in.read(b));
		}
		assertEquals("ftyp", new String(b, 4, 4, "ISO-8859-1"));
		return new String(b, 8, 4, "ISO-8859-1");
	}
}
