package squarebox.catdv.$3.$1;

/**
 * What is known about a media file apart from its movie data (see $0_2). Null fields are unknown.
 */
public class $5 {
	/** Keywords. */
	public String[] $0;
	/** Orientation of the picture in degrees (0, 90, 180 or 270). */
	public short $1;
	/** Alternative creation date. */
	public squarebox.$0.$15 $2;
	/** Reel (tape) name. */
	public String $3;
	/** Clip name. */
	public String $4;
	/** Display name (import note). */
	public String $5;
	/** Notes. */
	public String $6;
}
