package squarebox.catdv.$3.$1;

/**
 * What is known about a media file apart from its movie data (see FileInfoReader). Null fields are unknown.
 */
public class FileInfo {
	/** Keywords. */
	public String[] keywords;
	/** Orientation of the picture in degrees (0, 90, 180 or 270). */
	public short orientation;
	/** Alternative creation date. */
	public squarebox.$0.DateTime altCreationDate;
	/** Reel (tape) name. */
	public String reel;
	/** Clip name. */
	public String clipName;
	/** Display name (import note). */
	public String displayName;
	/** Notes. */
	public String notes;
}
