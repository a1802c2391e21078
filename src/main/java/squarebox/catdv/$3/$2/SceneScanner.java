/*
 * Walks the first video track from startTime for duration units, one interesting time at a time.
 * At each step it grabs the frame image and compares brightness grids of neighbouring frames. The
 * caller constructs it with a movie, a monitor and a range, calls findSceneChanges, may read
 * getWarnings, then calls release.
 */
package squarebox.catdv.$3.$2;

import java.awt.image.BufferedImage;
import java.util.Vector;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;

import squarebox.$0.ProgressMonitor;

/**
 * Scene-change scanner. It decodes each video frame of a range of the movie, reduces it to a
 * grid of average brightness, and reports a scene change where a frame's grid differs from the
 * previous frame's by more than a threshold.
 */
class SceneScanner {
	/**
	 * 16 x 16 gives 256 cells per frame.
	 */
	private static final int GRID = 16;

	private Movie movie;
	private ProgressMonitor progress;
	private int startTime, duration;
	/**
	 * Set only when the movie has no video track; otherwise it stays null.
	 */
	private String warnings;

	SceneScanner(Movie movie, ProgressMonitor progress, int startTime, int duration) {
		this.movie = movie;
		this.progress = progress;
		this.startTime = startTime;
		this.duration = duration;
	}

	/**
	 * Returns the movie times (Integer) of the scene changes. threshold, when above 0, is the
	 * change in percent of full brightness that starts a scene (else 25). The option flag is the
	 * importer's and changes nothing here.
	 */
	Vector findSceneChanges(boolean flag, int threshold) throws QTException {
		Vector changes = new Vector();
		Track track = MovieUtils.videoTrack(movie);
		if (track == null) {
			warnings = "No video to scan for scenes";
			return changes;
		}
		// Percent becomes the 0 to 255 brightness scale, so the default of 25 gives 25*255/100 =
		// 63.75.
		float limit = (threshold > 0 ? threshold : 25)*255/100f;
		float[] last = null;
		int t = startTime;
		// The loop stops at startTime+duration, or when the track gives no later time, so it
		// cannot spin on the last sample.
		while (t < startTime+duration) {
			if (progress != null)
				progress.report("Detecting scenes...", t-startTime, duration);
			float[] grid = grid(movie.getFrameImage(t));
			// The first frame has no predecessor and is never reported. Each reported time is the
			// first frame of the new scene.
			if (last != null && difference(last, grid) > limit)
				changes.addElement(Integer.valueOf(t));
			last = grid;
			TimeInfo ti = track.getNextInterestingTime(16, t, 1);
			if (ti.time <= t)
				break;
			t = ti.time;
		}
		return changes;
	}

	/** Warnings from the scan, or null. */
	String getWarnings() {
		return warnings;
	}

	/** Releases the movie. */
	void release() {
		movie = null;
		progress = null;
	}

	/** Average brightness of each cell of a GRID x GRID division of the image. */
	private static float[] grid(BufferedImage image) {
		float[] sum = new float[GRID*GRID];
		int[] count = new int[GRID*GRID];
		int w = image.getWidth(), h = image.getHeight();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				// Integer division maps pixel x to column x*16/w, so a 320-wide image gets columns
				// 20 pixels wide; rows work the same way.
				int cell = (y*GRID/h)*GRID+x*GRID/w;
				// Luma weights red, green and blue at 30, 59 and 11 percent, so pure white gives
				// 255.
				sum[cell] += (((rgb>>16)&255)*30+((rgb>>8)&255)*59+(rgb&255)*11)/100f;
				count[cell]++;
			}
		for (int i = 0; i < sum.length; i++)
			sum[i] = count[i] == 0 ? 0 : sum[i]/count[i];
		return sum;
	}

	/** Mean difference of two grids. */
	private static float difference(float[] a, float[] b) {
		float d = 0;
		for (int i = 0; i < a.length; i++)
			d += Math.abs(a[i]-b[i]);
		// Both grids always have GRID*GRID cells, so their lengths match.
		return d/a.length;
	}
}
