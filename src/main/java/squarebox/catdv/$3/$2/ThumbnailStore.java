/*
 * Keeps one catalog's canonical Thumbnail objects and their JPEG bytes in two Hashtables keyed by
 * the thumbnail, and makes JPEGs from movie frames. intern deduplicates, setJpeg and getJpeg hold
 * the data, and retainOnly prunes both tables together. releaseAll empties both tables when the
 * catalog closes. grabs and hits count the work done, for getStats.
 */
package squarebox.catdv.$3.$2;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import quicktime.io.OpenMovieFile;
import quicktime.std.movies.Movie;

import squarebox.catdv.$1.CatdvMedia;
import squarebox.catdv.$1.Thumbnail;

/*
	The thumbnails of one catalog and their JPEG data, keyed by Thumbnail equality (same timecode
	and tape, or same media). toString() is not overridden: Thumbnail.hashCode reads the default one.
 */

public class ThumbnailStore {
	/**
	 * thumbs maps each thumbnail to itself, so an equal one can find the registered instance. data
	 * holds JPEGs for only some of them.
	 */
	private Hashtable thumbs, data;
	private int catalogNo;
	/**
	 * These counters only grow; releaseAll does not reset them.
	 */
	private int grabs, hits;

	public ThumbnailStore(int capacity, int catalogNo) {
		this.catalogNo = catalogNo;
		thumbs = new Hashtable(capacity);
		data = new Hashtable(capacity);
	}

	/** The registered thumbnail equal to t; t itself, now registered, if there is none. */
	public Thumbnail intern(Thumbnail t) {
		// On a hit the existing instance comes back, so callers must use the return value instead
		// of their own t.
		Thumbnail e = (Thumbnail) thumbs.get(t);
		if (e != null) {
			hits++;
			return e;
		}
		thumbs.put(t, t);
		return t;
	}

	public boolean contains(Thumbnail t) {
		return thumbs.containsKey(t);
	}

	public void setJpeg(Thumbnail t, byte[] jpeg) {
		// A null JPEG removes the entry, since a Hashtable cannot hold null values.
		if (jpeg == null)
			data.remove(t);
		else
			data.put(t, jpeg);
	}

	/** The JPEG of t, or null. */
	public byte[] getJpeg(Thumbnail t) {
		return (byte[]) data.get(t);
	}

	/** All registered thumbnails. */
	public Enumeration allThumbnails() {
		// Returns a snapshot copy, so later puts or removals do not affect the enumeration.
		return new Vector(thumbs.keySet()).elements();
	}

	/** Keeps only the registered thumbnails among these, dropping the others and their data. */
	public void retainOnly(Enumeration keep) {
		Hashtable t2 = new Hashtable(), d2 = new Hashtable();
		while (keep.hasMoreElements()) {
			// Unregistered keys are ignored. The registered instance, not the one passed in, goes
			// into the new tables, which keeps interned identity.
			Object t = thumbs.get(keep.nextElement());
			if (t != null) {
				t2.put(t, t);
				if (data.get(t) != null)
					d2.put(t, data.get(t));
			}
		}
		// The fresh tables replace the old ones, so an empty keep empties the store.
		thumbs = t2;
		data = d2;
	}

	/** Counters: thumbnails, JPEG bytes, frames grabbed, lookups that found a registered one. */
	public int[] getStats() {
		int[] s = getSizeStats();
		return new int[] { s[0], s[1], grabs, hits };
	}

	/** Thumbnail count and JPEG bytes held. */
	public int[] getSizeStats() {
		int bytes = 0;
		// Thumbnails without a JPEG add nothing to the byte count.
		for (Enumeration e = data.elements(); e.hasMoreElements(); )
			bytes += ((byte[]) e.nextElement()).length;
		return new int[] { thumbs.size(), bytes };
	}

	/** Releases the images and data (the catalog closes). */
	public void releaseAll() {
		System.out.println("Releasing thumbnails of catalog " + catalogNo);
		// Every registered thumbnail releases its images before the tables are cleared.
		for (Enumeration e = thumbs.keys(); e.hasMoreElements(); )
			((Thumbnail) e.nextElement()).releaseImages();
		thumbs.clear();
		data.clear();
	}

	/**
	 * Makes t's JPEG from its movie frame (or the poster timecode, when given), scaled to fit the
	 * full thumbnail size. The movie is opened from the media's file when none is given.
	 */
	public void grabJpeg(Thumbnail t, boolean poster, Movie cachedMovie, squarebox.$0.Timecode posterTC)
		throws Exception
	{
		CatdvMedia media = t.getMedia();
		Movie movie = cachedMovie;
		OpenMovieFile omf = null;
		// Only a movie opened here is disposed in the finally block; a cachedMovie remains the
		// caller's.
		if (movie == null) {
			omf = OpenMovieFile.asRead(media.openQtFile());
			movie = Movie.fromFile(omf, 0, null);
		}
		try {
			// A poster timecode is turned into a frame offset within the media; otherwise the
			// thumbnail's own frame is used.
			int frame = posterTC == null ? t.getFrame() : media.offsetFrom(posterTC);
			BufferedImage img = movie.getFrameImage(MovieUtils.frameToTime(frame, movie.getTimeScale(), media.bounds()));
			java.awt.Dimension d = Thumbnail.dimensionForSize(Thumbnail.SIZE_FULL);
			// The cap at 1.0 means frames are never enlarged. For example, a 720x576 frame in a
			// 180x144 box gives min(0.25, 0.25) = 0.25, so 180x144.
			double scale = Math.min(1.0, Math.min(d.width / (double) img.getWidth(),
				d.height / (double) img.getHeight()));
			// Each side is at least 1 pixel, so even a very thin frame yields a valid image.
			int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			// The counter rises only after the JPEG is stored. A failure throws past this point
			// and keeps any earlier JPEG.
			setJpeg(t, out.toByteArray());
			grabs++;
		} finally {
			if (omf != null) {
				movie.disposeQTObject();
				omf.close();
			}
		}
	}
}
