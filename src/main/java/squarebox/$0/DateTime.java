/*
 * Immutable point in time kept as a single millisecond count. Factories build it from the current
 * clock, from raw milliseconds (with -1 meaning absent), from an unsigned seconds count in the
 * QT_EPOCH scale, or from text in two fixed patterns. All parsing goes through one strict
 * SimpleDateFormat helper. Ordering, equality and hashing use only the millisecond count, and
 * toString writes local time.
 */
package squarebox.$0;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time in milliseconds. Text form (local time) "yyyy-MM-dd HH:mm:ss", with ".SSS"
 * added when the milliseconds are not zero.
 */
public class DateTime {

	/** Seconds from 1904-01-01 (QuickTime) to 1970-01-01. */
	private static final long QT_EPOCH = 2082844800L;

	/**
	 * Milliseconds from the Unix epoch, as System.currentTimeMillis counts them.
	 */
	private final long millis;

	public DateTime(long millis) {
		this.millis = millis;
	}

	/** Now. */
	public static DateTime now() {
		return new DateTime(System.currentTimeMillis());
	}

	/** From milliseconds; -1 (absent) gives null. */
	public static DateTime fromMillis(long millis) {
		return millis == -1 ? null : new DateTime(millis);
	}

	/** From a QuickTime time: unsigned seconds since 1904-01-01 UTC. */
	public static DateTime fromQuickTime(int qtTime) {
		// Masking with 0xFFFFFFFFL reads the int as unsigned, so values above 2^31 are not
		// negative. A qtTime equal to QT_EPOCH gives 0 ms, which is the Unix epoch itself.
		return new DateTime(((qtTime & 0xFFFFFFFFL) - QT_EPOCH) * 1000);
	}

	/** Parses EXIF date text "yyyy:MM:dd HH:mm:ss"; throws on bad text. */
	public static DateTime parseExif(String text) throws ParseException {
		return parse("yyyy:MM:dd HH:mm:ss", text);
	}

	/** Parses the text form; null or bad text gives null. */
	public static DateTime fromString(String text) {
		if (text == null)
			return null;
		try {
			// A '.' after the first character selects the millisecond pattern; any other text is
			// read without milliseconds.
			return parse(text.indexOf('.') > 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss", text);
		} catch (ParseException e) {
			System.out.println("Bad date " + text);
			return null;
		}
	}

	private static DateTime parse(String pattern, String text) throws ParseException {
		// A new formatter is made on each call because SimpleDateFormat keeps mutable parse state.
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		// Non-lenient, so out-of-range fields such as month 13 throw instead of rolling over into
		// the next year.
		f.setLenient(false);
		return new DateTime(f.parse(text.trim()).getTime());
	}

	public long getMillis() {
		return millis;
	}

	/** Compares by time. */
	public int compareWith(DateTime other) {
		return Long.compare(millis, other.millis);
	}

	public boolean equals(Object o) {
		return o instanceof DateTime && ((DateTime)o).millis == millis;
	}

	public int hashCode() {
		// Same folding of the long's high and low halves that Long.hashCode uses, which keeps it
		// consistent with equals.
		return (int)(millis ^ (millis >>> 32));
	}

	public String toString() {
		// Formats in the default local time zone. A whole second drops the ".SSS" part, so the
		// text reads back through fromString into the same millis.
		return new SimpleDateFormat(millis % 1000 == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS")
			.format(new Date(millis));
	}
}
