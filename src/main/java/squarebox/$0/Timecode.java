/*
 * Immutable frame count paired with a format code, with text parsing and formatting per format and
 * arithmetic that keeps the first operand's format. Frames become seconds only for cross-format
 * comparison and secondsBetween. Every other operation adds or subtracts raw frame counts without
 * conversion. Drop-frame (2997) stores real frames and shifts them to and from their skipped-label
 * text form in toString and parse.
 */
package squarebox.$0;

/**
 * A timecode: a frame count in a format. The format is the number of frames a second (25, 30,
 * and 1, 10, 100 for seconds, tenths and hundredths), or 2997 for 29.97 fps drop-frame.
 * Text form "HH:MM:SS:FF", "HH:MM:SS;FF" (drop-frame), "HH:MM:SS.t" / "HH:MM:SS.hh" (10, 100)
 * and "HH:MM:SS" (1); the constructor also reads the 8-digit "HHMMSSFF" form.
 */
public class Timecode {

	/** Zero start for media that has no timecode of its own. */
	public static final Timecode ZERO = new Timecode(0, (short)25);

	/**
	 * May be negative; the text form then starts with '-'.
	 */
	private final int frames;
	private final short format;

	public Timecode(int frames, short format) {
		this.frames = frames;
		this.format = format;
	}

	/** Parses the text form or "HHMMSSFF"; throws on bad text. */
	public Timecode(String text, short format) {
		this.format = format;
		this.frames = parse(text, format);
	}

	/** From a frame count; -1 (absent) gives null. */
	public static Timecode fromFrames(int frames, short format) {
		return frames == -1 ? null : new Timecode(frames, format);
	}

	/** Parses text whose format is not given: it is read from the separators. */
	public static Timecode parseDetectingFormat(String text) {
		if (text == null)
			return null;
		// 25 is kept for four-field text and for the eight-digit form. "01:00:00.5" has one digit
		// after the dot and gives 10; "01:00:00" splits into three parts and gives 1.
		short format = 25;
		int dot = text.indexOf('.');
		if (text.indexOf(';') >= 0)
			format = 2997;
		else if (dot >= 0)
			format = (short)(text.length() - dot - 1 == 1 ? 10 : 100);
		else if (text.split(":").length == 3)
			format = 1;
		return new Timecode(text, format);
	}

	/** Parses text, giving null for null or bad text. */
	public static Timecode parseOrNull(String text, short format) {
		try {
			// Catches the NumberFormatException from a non-numeric field as well as the
			// IllegalArgumentException for a wrong field count.
			return text == null ? null : new Timecode(text, format);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Base plus a number of frames; a null base counts from zero in the default format. */
	public static Timecode addFrames(Timecode base, int frames) {
		if (base == null)
			base = ZERO;
		return new Timecode(base.frames + frames, base.format);
	}

	/** Base plus a movie time at the given time scale, rounded to the nearest frame. */
	public static Timecode addMovieTime(int time, int scale, Timecode base) {
		// The frame rate is handled as the fraction num/den: 2997 uses 30000/1001 and every other
		// format uses format/1. The movie scale is folded into den, so time*num/den is a frame
		// count.
		long num = base.format == 2997 ? 30000 : base.format;
		long den = base.format == 2997 ? 1001L * scale : scale;
		// Adding den before dividing by 2*den rounds halves up. At format 25 and scale 600, time
		// 36 is 1.5 frames, and (1800+600)/1200 gives 2.
		return addFrames(base, (int)((2 * time * num + den) / (2 * den)));
	}

	/** Start (null = zero) plus a length. */
	public static Timecode addDuration(Timecode start, Timecode length) {
		// A null start returns length itself. Otherwise length's frames are added unconverted and
		// the result takes start's format.
		return start == null ? length : new Timecode(start.frames + length.frames, start.format);
	}

	/** Duration from start to end. */
	public static Timecode duration(Timecode end, Timecode start) {
		// The result is in end's format, and start's frames are subtracted as they stand.
		return new Timecode(end.frames - start.frames, end.format);
	}

	/** Seconds from start to end. */
	public static double secondsBetween(Timecode end, Timecode start) {
		// Each side converts by its own format, so this works across formats.
		return end.seconds() - start.seconds();
	}

	/** True for the formats timecode is kept in. */
	public static boolean isSupportedFormat(short format) {
		return format == 1 || format == 10 || format == 25 || format == 30 || format == 100
			|| format == 2997;
	}

	public int getFrames() {
		return frames;
	}

	public short getFormat() {
		return format;
	}

	/** A usable timecode: not negative, in a supported format. */
	public boolean isValid() {
		return frames >= 0 && isSupportedFormat(format);
	}

	/** Compares by time. */
	public int compareWith(Timecode other) {
		// Same format compares frames; different formats compare seconds. So 25 frames at 25 and
		// 30 frames at 30 compare as 0 even though equals says they differ.
		if (format == other.format)
			return frames < other.frames ? -1 : frames == other.frames ? 0 : 1;
		return Double.compare(seconds(), other.seconds());
	}

	public int hashValue() {
		// Built from the same two fields equals checks, so equal timecodes hash alike.
		return frames * 31 + format;
	}

	public int hashCode() {
		return hashValue();
	}

	public boolean equals(Object o) {
		return o instanceof Timecode && ((Timecode)o).frames == frames && ((Timecode)o).format == format;
	}

	private double seconds() {
		// Drop-frame runs at 30000/1001 frames a second, so 30000 frames are 1001 seconds.
		return format == 2997 ? frames * 1001 / 30000.0 : frames / (double)format;
	}

	public String toString() {
		// Formats the magnitude and prefixes '-', so -25 at format 25 gives -00:00:01:00.
		int n = Math.abs(frames);
		int fps = format == 2997 ? 30 : format;
		if (format == 2997) {
			// drop-frame: labels 0 and 1 are skipped each minute, except every tenth minute
			int d = n / 17982, m = n % 17982;
			n += 18 * d + (m < 2 ? 0 : 2 * ((m - 2) / 1798));
		}
		StringBuffer sb = new StringBuffer(frames < 0 ? "-" : "");
		int secs = n / fps;
		// Hours are not wrapped, so they can exceed 99 and take more digits.
		appendTwoDigits(sb, secs / 3600).append(':');
		appendTwoDigits(sb, secs / 60 % 60).append(':');
		appendTwoDigits(sb, secs % 60);
		// Tenths get one unpadded digit, so 15 frames at 10 give 00:00:01.5. Hundredths get two
		// digits, and format 1 has no frame field at all.
		if (format == 10)
			sb.append('.').append(n % fps);
		else if (format == 100)
			appendTwoDigits(sb.append('.'), n % fps);
		else if (format != 1)
			appendTwoDigits(sb.append(format == 2997 ? ';' : ':'), n % fps);
		return sb.toString();
	}

	private static StringBuffer appendTwoDigits(StringBuffer sb, int v) {
		return sb.append(v < 10 ? "0" : "").append(v);
	}

	private static int parse(String text, short format) {
		boolean minus = text.startsWith("-");
		String s = minus ? text.substring(1) : text;
		String[] f;
		// Exactly eight digits after an optional '-' are cut two by two. Anything else is split on
		// ':', ';' or '.', with limit -1 keeping empty fields so parseInt rejects them instead of
		// the field vanishing.
		if (s.length() == 8 && s.matches("[0-9]{8}"))
			f = new String[] { s.substring(0, 2), s.substring(2, 4), s.substring(4, 6), s.substring(6) };
		else
			f = s.split("[:;.]", -1);
		// Three fields mean there is no frame part and ff is 0, as in the format-1 text.
		if (f.length < 3 || f.length > 4)
			throw new IllegalArgumentException("Bad timecode " + text);
		int hh = Integer.parseInt(f[0]), mm = Integer.parseInt(f[1]), ss = Integer.parseInt(f[2]);
		int ff = f.length == 4 ? Integer.parseInt(f[3]) : 0;
		int n;
		if (format == 2997) {
			int minutes = 60 * hh + mm;
			// Reverse of toString's label shift: two labels come off per minute except every tenth
			// minute. 00:01:00;02 gives 1800+2-2 = 1800, and 00:10:00;00 gives 18000-18 = 17982.
			n = 108000 * hh + 1800 * mm + 30 * ss + ff - 2 * (minutes - minutes / 10);
		}
		else
			n = ((hh * 60 + mm) * 60 + ss) * format + ff;
		return minus ? -n : n;
	}
}
