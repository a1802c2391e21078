/*
 * Converts between frame offsets, timecodes and movie times for a media record's bounds. It also
 * snaps times to video sample edges, and opens a clip's media as a movie or as a new movie cut to
 * a timecode range. openClipRange chains openClipMovie, the media bounds and timecodeToTime, then
 * copies that segment into a fresh movie. The snapping helpers and SceneScanner all find the video
 * track through videoTrack.
 */
package squarebox.catdv.$3.$2;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;

import squarebox.$0.Timecode;
import squarebox.catdv.$1.MovieRange;
import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.CatdvMedia;

/**
 * Static movie and time helpers. A frame offset within a media record maps linearly onto the
 * record's movie time range (its bounds): start + frame * duration / frames, or at the timecode
 * rate when the bounds hold no frame count. A frame's time is rounded up, and a movie time is
 * rounded down to its frame, so the two conversions give back the same frame.
 */
public class MovieUtils {

	/** Frames per second of a timecode format; 2997 is 30000/1001. */
	static double fps(short fmt) {
		// Any other format is used as the rate itself, so 25 yields 25.0.
		return fmt == 2997 ? 30000.0/1001 : fmt;
	}

	/** Length of one frame of the bounds, in units of the time scale. */
	private static double frameTime(int timeScale, MovieRange bounds) {
		// Both counts must be positive to avoid dividing by zero. For example, a duration of 6000
		// over 200 frames gives 30 units a frame. Otherwise a time scale of 600 at format 25 gives
		// 600/25 = 24 units.
		if (bounds.getFrameCount() > 0 && bounds.getMovieDuration() > 0)
			return ((double) bounds.getMovieDuration())/bounds.getFrameCount();
		return timeScale/fps(bounds.getStartTimecode().getFormat());
	}

	/** Movie time (in timeScale units) of a frame offset within the bounds. */
	public static int frameToTime(int frame, int timeScale, MovieRange bounds) {
		// Worked example: start 1000, frame 3 and a frame time of 20.02 give ceil(60.06) = 61, so
		// the result is 1061. timeToTimecode floors (1061-1000)/20.02 = 3.05 back to frame 3.
		return bounds.getMovieStart()+(int) Math.ceil(frame*frameTime(timeScale, bounds));
	}

	/** Movie time of a timecode within the bounds. */
	public static int timecodeToTime(Timecode tc, Movie m, MovieRange bounds) throws QTException {
		// The offset is the timecode's absolute frame count minus that of the bounds' start
		// timecode. A timecode before the start gives a negative offset and a time before
		// getMovieStart.
		return frameToTime(tc.getFrames()-bounds.getStartTimecode().getFrames(), m.getTimeScale(), bounds);
	}

	/** Timecode of a movie time within the bounds. */
	public static Timecode timeToTimecode(int movieTime, Movie m, MovieRange bounds) throws QTException {
		// Floor maps every time inside a frame to that frame. A time before getMovieStart gives a
		// negative frame, which is passed to addFrames as is.
		int frame = (int) Math.floor((movieTime-bounds.getMovieStart())/frameTime(m.getTimeScale(), bounds));
		return Timecode.addFrames(bounds.getStartTimecode(), frame);
	}

	/**
	 * Movie time of a frame offset within the bounds: the frame's start for the first frame of a
	 * scene, else its middle.
	 */
	public static int frameToTime(int frame, Movie m, MovieRange bounds, boolean first) throws QTException {
		if (first)
			return frameToTime(frame, m.getTimeScale(), bounds);
		// With frame 3, a frame time of 20 and start 1000, this gives 1000 + 70 = 1070, half-way
		// into the frame. The cast truncates.
		return bounds.getMovieStart()+(int) ((frame+0.5)*frameTime(m.getTimeScale(), bounds));
	}

	/** Time in timeScale units of tc, measured from origin. */
	public static int timecodeToTime(Timecode tc, int timeScale, Timecode origin) {
		// Unlike frameToTime, this rounds to the nearest unit and ignores bounds. For example, 50
		// frames at format 25 with time scale 600 gives round(50*600/25.0) = 1200.
		return (int) Math.round((tc.getFrames()-origin.getFrames())*timeScale/fps(tc.getFormat()));
	}

	/** Snaps a start time back to the start of the video sample holding it. */
	public static int snapToSampleStart(Movie m, int time) throws QTException {
		Track track = videoTrack(m);
		// Without a video track, or for a time of 0 or less, the time comes back unchanged.
		if (track == null || time <= 0)
			return time;
		// The backward search starts just after time, so a boundary exactly at time is found. A
		// negative result, or one past time, leaves time unchanged.
		TimeInfo ti = track.getNextInterestingTime(16, time+1, -1);
		return ti.time >= 0 && ti.time <= time ? ti.time : time;
	}

	/** Snaps an end time on to the end of the video sample holding it. */
	public static int snapToSampleEnd(Movie m, int time) throws QTException {
		Track track = videoTrack(m);
		if (track == null || time <= 0)
			return time;
		// The forward search starts just before time, so a boundary exactly at time is returned as
		// is. A found time before time falls back to the larger of time and the movie duration.
		TimeInfo ti = track.getNextInterestingTime(16, time-1, 1);
		return ti.time >= time ? ti.time : Math.max(time, m.getDuration());
	}

	/**
	 * Opens the movie of a clip's media, or null when the media is off-line. The flags say what
	 * the caller wants the movie for; every use needs the same plain movie.
	 */
	public static Movie openClipMovie(BaseClip clip, int flags) throws QTException {
		// Null media and a null file both give null, which is the off-line case callers must
		// check.
		CatdvMedia media = clip.getMedia();
		QTFile file = media == null ? null : media.openQtFile();
		if (file == null)
			return null;
		// The movie is opened for reading straight from the file. The flags parameter is not
		// passed on.
		return Movie.fromFile(OpenMovieFile.asRead(file), StdQTConstants.newMovieDontResolveDataRefs, null);
	}

	/** A new movie holding only start..end of the clip's media, starting at 0; null when off-line. */
	public static Movie openClipRange(BaseClip clip, Timecode start, Timecode end, int flags) throws QTException {
		Movie src = openClipMovie(clip, flags);
		if (src == null)
			return null;
		// getMedia() is non-null here, because openClipMovie returned a movie.
		MovieRange bounds = clip.getMedia().bounds();
		int in = timecodeToTime(start, src, bounds);
		int out = timecodeToTime(end, src, bounds);
		Movie m = new Movie();
		m.setTimeScale(src.getTimeScale());
		// Copies out-in units starting at in to time 0 of the new movie. The shared time scale
		// means the times need no conversion.
		src.insertSegment(m, in, out-in, 0);
		return m;
	}

	/** The movie's first video track, or null. */
	static Track videoTrack(Movie m) throws QTException {
		// Track indexes start at 1, so the loop runs up to getTrackCount inclusive. The first
		// track with VideoMedia is returned.
		for (int i = 1; i <= m.getTrackCount(); i++) {
			Track track = m.getIndTrack(i);
			if (Media.getTrackMedia(track) instanceof VideoMedia)
				return track;
		}
		return null;
	}
}
