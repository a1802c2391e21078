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
		$16 e = new $16("E");
		e.addAttribute("V", value);
		String[] got = new String[1];
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(e.toString())),
			new DefaultHandler() {
				public void startElement(String u, String l, String q, Attributes a) {
					got[0] = a.getValue("V");
				}
			});
		return got[0];
	}

	@Test
	void timecodeTextReadsBackInEveryFormat() throws Exception {
		short[] formats = { 1, 10, 25, 30, 100, 2997 };
		for (short f : formats) {
			for (int frames : new int[] { 0, 1, 1799, 1800, 17982, 123457, 2589407 }) {
				$18 tc = new $18(frames, f);
				String s = writeAndRead(tc);
				assertEquals(tc, new $18(s, f), s);
				assertEquals(tc, $18.parseOrNull(s, f), s);
				if (f != 30) // "HH:MM:SS:FF" without a format is taken as 25 fps
					assertEquals(tc, $18.parseDetectingFormat(s), "format from the text " + s);
			}
		}
	}

	@Test
	void textForms() {
		assertEquals("01:02:03:04", new $18(((60 + 2) * 60 + 3) * 25 + 4, (short)25).toString());
		assertEquals("00:00:01.50", new $18(150, (short)100).toString());
		assertEquals("00:00:01.5", new $18(15, (short)10).toString());
		assertEquals("00:01:05", new $18(65, (short)1).toString());
		assertEquals("-00:00:00:05", new $18(-5, (short)25).toString());
		assertEquals(new $18(-5, (short)25), new $18("-00:00:00:05", (short)25));
	}

	@Test
	void eightDigitFormReadsAsHoursMinutesSecondsFrames() {
		assertEquals(((60 + 2) * 60 + 3) * 25 + 4, new $18("01020304", (short)25).getFrames());
		assertEquals(new $18("00:10:00;00", (short)2997), new $18("00100000", (short)2997));
	}

	@Test
	void badTextThrowsFromConstructorAndGivesNullFromFactory() {
		assertThrows(RuntimeException.class, () -> new $18("12:xx:00:00", (short)25));
		assertThrows(RuntimeException.class, () -> new $18("1234", (short)25));
		assertNull($18.parseOrNull("nonsense", (short)25));
		assertNull($18.parseOrNull((String)null, (short)25));
		assertNull($18.parseDetectingFormat((String)null));
	}

	@Test
	void dropFrameSkipsTwoLabelsEachMinuteButEveryTenth() {
		short df = 2997;
		assertEquals("00:00:59;29", new $18(1799, df).toString());
		assertEquals("00:01:00;02", new $18(1800, df).toString());
		assertEquals("00:10:00;00", new $18(17982, df).toString());
		assertEquals("01:00:00;00", new $18(107892, df).toString());
	}

	@Test
	void movieTimesAndSecondsInEachFormat() {
		$18 pal = new $18(1000, (short)25);
		$18 ntsc = new $18(0, (short)2997);
		assertEquals(new $18(1500, (short)25), $18.addMovieTime(12000, 600, pal));
		// 30 frames at 29.97 fps last 600.6 units at time scale 600
		assertEquals(30, $18.addMovieTime(601, 600, ntsc).getFrames());
		assertEquals(29970, $18.addMovieTime(600000, 600, ntsc).getFrames());
		assertEquals(1001.0, $18.secondsBetween(new $18(30000, (short)2997), ntsc), 1e-9);
		// 40 s against 40.04 s
		assertTrue(pal.compareWith(new $18(1200, (short)2997)) < 0);
	}

	@Test
	void dateTextReadsBack() throws Exception {
		for (long t : new long[] { 0L, 1044014400000L, 1044014400123L, System.currentTimeMillis() }) {
			$15 d = new $15(t);
			assertEquals(d, $15.fromString(writeAndRead(d)), d.toString());
		}
	}

	@Test
	void exifAndQuickTimeDates() throws Exception {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2003, Calendar.JANUARY, 31, 12, 0, 0);
		assertEquals(c.getTimeInMillis(), $15.parseExif("2003:01:31 12:00:00").getMillis());
		assertThrows(Exception.class, () -> $15.parseExif("0000:00:00 00:00:00"));
		// seconds since 1904 above 2^31 arrive as a negative int
		assertEquals(0L, $15.fromQuickTime((int)2082844800L).getMillis());
		assertEquals(1044014400000L, $15.fromQuickTime((int)(2082844800L + 1044014400L)).getMillis());
		assertTrue($15.fromQuickTime(0).compareWith(new $15(0)) < 0);
	}
}
