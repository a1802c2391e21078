/*
 * Builds the fixtures the catalog tests share: 25 fps timecodes, real JPEG bytes, SAX attribute
 * lists and a sample catalog. `sample` makes a tape, one movie media, an import source and clips
 * A, B and C, each with a poster made from the given JPEG. `stderrOf` captures what an action
 * prints to standard error, which the tests use to see the warnings that opening a file reports.
 */
package squarebox.catdv.$1;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.xml.sax.helpers.AttributeListImpl;

import squarebox.$0.Timecode;

/** Catalogs and JPEGs for the catalog tests, made through the program's own constructors. */
class CatalogTestData {
	/**
	 * Every timecode in these tests is 25 fps, so tc(250) is 10 s.
	 */
	static Timecode tc(int frames) {
		return new Timecode(frames, (short) 25);
	}

	/** A real JPEG: the top half in one colour, the bottom half in another. */
	static byte[] jpeg(int w, int h, Color top, Color bottom) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(top);
		g.fillRect(0, 0, w, h / 2);
		g.setColor(bottom);
		// The bottom band is h - h / 2 rows high, so an odd height is still filled. For h = 5,
		// rows 0–1 are the top colour and rows 2–4 the bottom colour.
		g.fillRect(0, h / 2, w, h - h / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Takes alternating names and values. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last name.
	 */
	static AttributeListImpl attrs(String... nameValues) {
		AttributeListImpl a = new AttributeListImpl();
		for (int i = 0; i < nameValues.length; i += 2)
			a.addAttribute(nameValues[i], "CDATA", nameValues[i + 1]);
		return a;
	}

	/** A clip the way the importer builds one, with a poster thumbnail of the media. */
	static Clip clip(Catalog cat, String name, Tape tape, CatdvMedia media, ImportSource source,
		int in, int out, byte[] jpeg) {
		// The poster's timecode is the clip's in point, so a reopened clip's poster can be checked
		// against tc(in).
		Thumbnail poster = Thumbnail.createWithBytes(cat, media, tc(in), null, jpeg);
		return new Clip(name, tape, "Import note", tc(in), tc(out), null, null, source, BaseClip.SCENE,
			"001", null, "notes of " + name, new String[] { "red", "blue" }, false, null, (short) 0,
			null, "a warning", media, poster, null);
	}

	/** A catalog with one tape, its media, an import source and clips A, B and C. */
	static Catalog sample(byte[] jpeg) {
		Catalog cat = new Catalog();
		Tape tape = new Tape(cat, "Reel 1");
		// The media runs frames 0 to 1000 (40 s), and clips A, B and C cover 0–250, 250–500 and
		// 500–750 of it.
		CatdvMedia media = new CatdvMedia(cat, new File("/media/reel1.mov"), tape, tc(0), tc(1000),
			"DV (720x576)", "PCM", false);
		ImportSource source = new ImportSource(cat, new File("/media/reel1.mov"));
		Vector v = new Vector();
		v.addElement(clip(cat, "A", tape, media, source, 0, 250, jpeg));
		v.addElement(clip(cat, "B", tape, media, source, 250, 500, jpeg));
		v.addElement(clip(cat, "C", tape, media, source, 500, 750, jpeg));
		cat.addClips(v);
		return cat;
	}

	interface Action {
		void run() throws Exception;
	}

	/** What the action printed to standard error (where headless dialogs go). */
	static String stderrOf(Action action) throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Auto-flush pushes each println into the buffer straight away.
		System.setErr(new PrintStream(buf, true));
		try {
			action.run();
		} finally {
			// Restored in finally, so a failing action still leaves System.err as it was.
			System.setErr(old);
		}
		return buf.toString();
	}

	static Catalog open(File f) throws Exception {
		// The progress callback ignores its message and counts.
		return CatalogIO.open(f, (msg, done, total) -> { });
	}
}
