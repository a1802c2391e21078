package squarebox.catdv.$1;

/** Where a media record lies in its movie. */
public interface $1 {
	/** Start timecode. */
	squarebox.$0.$18 $1();

	/** Movie start, in movie time. */
	int $0();

	/** Movie duration, in movie time. */
	int $3();

	/** Number of frames. */
	int $2();
}
