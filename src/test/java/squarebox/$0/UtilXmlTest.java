package squarebox.$0;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;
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
		XmlElement e = new XmlElement("MEDIA", 3);
		e.addAttribute("USERDATA", "a & b <c> \"d\"\nline2\tx\r\u0000y");
		e.addAttribute("TAPE", null);
		e.addAttribute("END", (Timecode)null);
		e.addAttribute("FILE", new File("/tmp/x y.mov"));
		e.addAttribute("SIZE", 12L);
		e.addAttribute("STILL", true);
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
