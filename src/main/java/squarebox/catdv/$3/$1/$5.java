package squarebox.catdv.$3.$1;

/**
 * What is known about a media file apart from its movie data (see $0_2). Null fields are unknown.
 */
public class $5 {
	/** Keywords. */
	public String[] keywords;
	/** Orientation of the picture in degrees (0, 90, 180 or 270). */
	public short orientation;
	/** Alternative creation date. */
	public squarebox.$0.$15 altCreationDate;
	/** Reel (tape) name. */
	public String reel;
	/** Clip name. */
	public String clipName;
	/** Display name (import note). */
	public String displayName;
	/** Notes. */
	public String notes;
}
