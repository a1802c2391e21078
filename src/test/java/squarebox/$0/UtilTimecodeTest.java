/*
 * Checks Timecode and DateTime against their text forms. Each value is written as an XML attribute
 * by XmlElement, read back with a SAX parser, and must parse to an equal value. Other cases fix
 * the text for each frame format: whole seconds, tenths, hundredths, frames, and drop-frame with a
 * semicolon. They also cover the eight-digit shorthand, failures on bad text, conversions from
 * movie time units and seconds, and EXIF and QuickTime dates.
 */
package squarebox.$0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Calendar;
import javax.xml.parsers.SAXParserFactory;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class UtilTimecodeTest {

	/** Writes value as attribute V of an element and reads it back the way the catalog reader does. */
	static String writeAndRead(Object value) throws Exception {
		// The value goes through XmlElement's own escaping and toString, so the check covers what
		// a saved catalog would hold, not just the value's toString.
		XmlElement e = new XmlElement("E");
		e.addAttribute("V", value);
		// A one-slot array lets the anonymous handler pass the attribute out, since it can only
		// capture effectively final locals.
		String[] got = new String[1];
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(e.toString())),
			new DefaultHandler() {
				public void startElement(String u, String l, String q, Attributes a) {
					got[0] = a.getValue("V");
				}
			});
		// Null if the parsed element carried no V attribute.
		return got[0];
	}

	@Test
	void timecodeTextReadsBackInEveryFormat() throws Exception {
		// As the textForms and drop-frame cases show, formats 1, 10 and 100 print whole seconds,
		// tenths and hundredths. Formats 25 and 30 print frames, and 2997 prints drop-frame with a
		// semicolon.
		short[] formats = { 1, 10, 25, 30, 100, 2997 };
		for (short f : formats) {
			// The counts include 0, the 1799/1800 minute edge in drop-frame, 17982 (ten drop-frame
			// minutes) and values well past one hour.
			for (int frames : new int[] { 0, 1, 1799, 1800, 17982, 123457, 2589407 }) {
				Timecode tc = new Timecode(frames, f);
				String s = writeAndRead(tc);
				assertEquals(tc, new Timecode(s, f), s);
				assertEquals(tc, Timecode.parseOrNull(s, f), s);
				if (f != 30) // "HH:MM:SS:FF" without a format is taken as 25 fps
					assertEquals(tc, Timecode.parseDetectingFormat(s), "format from the text " + s);
			}
		}
	}

	@Test
	void textForms() {
		assertEquals("01:02:03:04", new Timecode(((60 + 2) * 60 + 3) * 25 + 4, (short)25).toString());
		assertEquals("00:00:01.50", new Timecode(150, (short)100).toString());
		assertEquals("00:00:01.5", new Timecode(15, (short)10).toString());
		assertEquals("00:01:05", new Timecode(65, (short)1).toString());
		assertEquals("-00:00:00:05", new Timecode(-5, (short)25).toString());
		assertEquals(new Timecode(-5, (short)25), new Timecode("-00:00:00:05", (short)25));
	}

	@Test
	void eightDigitFormReadsAsHoursMinutesSecondsFrames() {
		// ((60 + 2) × 60 + 3) × 25 + 4 = 93079 frames: the digits are read in pairs as 01 h, 02
		// min, 03 s and 04 frames.
		assertEquals(((60 + 2) * 60 + 3) * 25 + 4, new Timecode("01020304", (short)25).getFrames());
		// In drop-frame the shorthand has no separator, yet it must equal the semicolon form.
		assertEquals(new Timecode("00:10:00;00", (short)2997), new Timecode("00100000", (short)2997));
	}

	@Test
	void badTextThrowsFromConstructorAndGivesNullFromFactory() {
		assertThrows(RuntimeException.class, () -> new Timecode("12:xx:00:00", (short)25));
		// Four digits are not the eight-digit shorthand, so they are rejected rather than read as
		// a shorter form.
		assertThrows(RuntimeException.class, () -> new Timecode("1234", (short)25));
		assertNull(Timecode.parseOrNull("nonsense", (short)25));
		assertNull(Timecode.parseOrNull((String)null, (short)25));
		assertNull(Timecode.parseDetectingFormat((String)null));
	}

	@Test
	void dropFrameSkipsTwoLabelsEachMinuteButEveryTenth() {
		short df = 2997;
		assertEquals("00:00:59;29", new Timecode(1799, df).toString());
		// At 1800 the labels ;00 and ;01 of minute one are skipped, so the count lands on ;02.
		assertEquals("00:01:00;02", new Timecode(1800, df).toString());
		// Ten minutes hold 10 × 1800 = 18000 labels, less 2 for each of the nine minutes that are
		// not a tenth: 18000 − 18 = 17982 frames.
		assertEquals("00:10:00;00", new Timecode(17982, df).toString());
		// One hour is six of those ten-minute blocks: 6 × 17982 = 107892.
		assertEquals("01:00:00;00", new Timecode(107892, df).toString());
	}

	@Test
	void movieTimesAndSecondsInEachFormat() {
		Timecode pal = new Timecode(1000, (short)25);
		Timecode ntsc = new Timecode(0, (short)2997);
		// 12000 units at scale 600 are 20 s, which at 25 fps is 500 frames, added to the 1000
		// already there.
		assertEquals(new Timecode(1500, (short)25), Timecode.addMovieTime(12000, 600, pal));
		// 30 frames at 29.97 fps last 600.6 units at time scale 600
		assertEquals(30, Timecode.addMovieTime(601, 600, ntsc).getFrames());
		// 600000 / 600 = 1000 s, and 1000 × 29.97 = 29970 frames.
		assertEquals(29970, Timecode.addMovieTime(600000, 600, ntsc).getFrames());
		// 30000 frames / 29.97 fps = 1001 s after frame 0.
		assertEquals(1001.0, Timecode.secondsBetween(new Timecode(30000, (short)2997), ntsc), 1e-9);
		// 40 s against 40.04 s
		assertTrue(pal.compareWith(new Timecode(1200, (short)2997)) < 0);
	}

	@Test
	void dateTextReadsBack() throws Exception {
		// The values include 0 and one with a nonzero millisecond part, so milliseconds must
		// survive the text form.
		for (long t : new long[] { 0L, 1044014400000L, 1044014400123L, System.currentTimeMillis() }) {
			DateTime d = new DateTime(t);
			assertEquals(d, DateTime.fromString(writeAndRead(d)), d.toString());
		}
	}

	@Test
	void exifAndQuickTimeDates() throws Exception {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2003, Calendar.JANUARY, 31, 12, 0, 0);
		assertEquals(c.getTimeInMillis(), DateTime.parseExif("2003:01:31 12:00:00").getMillis());
		// An all-zero EXIF date is rejected rather than turned into some instant.
		assertThrows(Exception.class, () -> DateTime.parseExif("0000:00:00 00:00:00"));
		// seconds since 1904 above 2^31 arrive as a negative int
		assertEquals(0L, DateTime.fromQuickTime((int)2082844800L).getMillis());
		// 2082844800 + 1044014400 = 3126859200, which exceeds 2^31 − 1, so the cast makes the int
		// negative. The expected millis show it is still read as a positive count.
		assertEquals(1044014400000L, DateTime.fromQuickTime((int)(2082844800L + 1044014400L)).getMillis());
		// Since 2082844800 seconds map to millisecond 0, QuickTime second 0 falls before it and
		// compares below DateTime(0).
		assertTrue(DateTime.fromQuickTime(0).compareWith(new DateTime(0)) < 0);
	}
}
