package squarebox.catdv.$1;

/** Where a media record lies in its movie. */
public interface MovieRange {
	/** Start timecode. */
	squarebox.$0.Timecode getStartTimecode();

	/** Movie start, in movie time. */
	int getMovieStart();

	/** Movie duration, in movie time. */
	int getMovieDuration();

	/** Number of frames. */
	int getFrameCount();
}
