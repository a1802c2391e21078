/*
 * Immutable field value that holds frames and a format code and gives its edit text by formatting
 * them as a Timecode; 25 frames at format 25 give 00:00:01:00.
 */
package squarebox.$0;

/** A time field value: frames in a timecode format (see Timecode). */
public class TimeValue extends Value {
	/** The format used when no clip gives one. */
	public static final short DEFAULT_TYPE = 25;

	private final int frames;
	private final short type;

	public TimeValue(int frames, short type) {
		this.frames = frames;
		this.type = type;
	}

	public String asText() {
		return new Timecode(frames, type).toString();
	}
}
