package squarebox.$0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.xml.parsers.SAXParserFactory;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class UtilXmlTest {

	/** Parses a document and returns the attributes of its elements by tag. */
	static Hashtable parse(String xml) throws Exception {
		Hashtable map = new Hashtable();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)),
			new DefaultHandler() {
				public void startElement(String u, String l, String q, Attributes a) {
					Hashtable h = new Hashtable();
					for (int i = 0; i < a.getLength(); i++)
						h.put(a.getQName(i), a.getValue(i));
					map.put(q, h);
				}
			});
		return map;
	}

	@Test
	void elementEscapesValuesAndLeavesOutNulls() throws Exception {
		$16 e = new $16("MEDIA", 3);
		e.$2("USERDATA", "a & b <c> \"d\"\nline2\tx\r\u0000y");
		e.$2("TAPE", null);
		e.$0("END", ($18)null);
		e.$0("FILE", new File("/tmp/x y.mov"));
		e.$0("SIZE", 12L);
		e.$0("STILL", true);
		String s = e.toString();
		assertTrue(s.startsWith("<MEDIA id=\"3\" ") && s.endsWith("/>"), s);
		assertFalse(s.contains("TAPE") || s.contains("END"), s);
		Hashtable a = (Hashtable)parse(s).get("MEDIA");
		assertEquals("a & b <c> \"d\"\nline2\tx\ry", a.get("USERDATA"));
		assertEquals("3", a.get("id"));
		assertEquals(new File("/tmp/x y.mov").getPath(), a.get("FILE"));
		assertEquals("12", a.get("SIZE"));
		assertEquals("true", a.get("STILL"));
		assertEquals(5, a.size());
	}

	@Test
	void nameIsTheOpenStartTag() throws Exception {
		$16 seq = new $16("SEQUENCE", "s1");
		seq.$2("NAME", "x");
		$16 usage = new $16("CLIPUSAGE");
		String doc = seq.name() + ">" + usage + "</SEQUENCE>";
		Hashtable m = parse(doc);
		assertEquals("x", ((Hashtable)m.get("SEQUENCE")).get("NAME"));
		assertNotNull(m.get("CLIPUSAGE"));
	}

	@Test
	void checksumIsQuotedAndReadsBackAsFourNumbers() throws Exception {
		int[] n = { 5, 0, 2, Clock.instance().now() };
		String tag = "<DATABASE CKSUM=" + Checksum.compute(n) + "/>";
		String v = (String)((Hashtable)parse(tag).get("DATABASE")).get("CKSUM");
		StringTokenizer st = new StringTokenizer(v, ",");
		for (int i = 0; i < 4; i++)
			assertEquals(n[i], Integer.parseInt(st.nextToken()));
		assertFalse(st.hasMoreTokens());
	}

	@Test
	void hexIsUpperCaseAndPadded() {
		assertEquals("0A", $3.$0(10, 2));
		assertEquals("FFFF", $3.$0('\uFFFF', 2));
		assertEquals("00 7F 80 FF", $3.$0(new byte[] { 9, 0, 127, -128, -1 }, 1, 4));
		assertEquals("clip.2", $3.$5("clip.2.mov"));
	}

	@Test
	void sorterGivesANewSortedVector() {
		Vector src = new Vector();
		src.addElement("b");
		src.addElement("C");
		src.addElement("a");
		Vector sorted = new $5(src.elements()).$0();
		assertEquals("[a, b, C]", sorted.toString());
		sorted.addElement("...");
		assertEquals(3, src.size());
	}

	@Test
	void viewListMovesSelectedItemsAndKeepsThemSelected() {
		DefaultListModel m = new DefaultListModel();
		for (String s : new String[] { "a", "b", "c", "d" })
			m.addElement(s);
		ViewList list = new ViewList(m, true);
		list.setSelectedIndices(new int[] { 1, 2 });
		list.moveUp();
		assertEquals("[b, c, a, d]", m.toString());
		assertArrayEquals(new int[] { 0, 1 }, list.getSelectedIndices());
		list.moveUp();
		assertEquals("[b, c, a, d]", m.toString());
		list.moveDown();
		list.moveDown();
		assertEquals("[a, d, b, c]", m.toString());
		assertArrayEquals(new int[] { 2, 3 }, list.getSelectedIndices());
	}
}
