/*
 * Builds one element's text in a buffer. The start tag is written at construction, then each
 * attribute is appended in call order with its value escaped. toString closes the tag with "/>",
 * while name() returns it still open. Every overload funnels into the String form, so null
 * handling and escaping happen in one place.
 */
package squarebox.$0;

/**
 * An XML element written as one self-closed tag: <TAG id="ID" NAME="value" .../>.
 * Attributes with null values are left out; values are escaped.
 */
public class XmlElement {

	/**
	 * Neither name() nor toString() changes this buffer, so attributes can still be added after
	 * either call.
	 */
	private final StringBuffer text;

	public XmlElement(String tag) {
		text = new StringBuffer("<").append(tag);
	}

	public XmlElement(String tag, int id) {
		this(tag, String.valueOf(id));
	}

	public XmlElement(String tag, String id) {
		this(tag);
		// The id attribute always comes first, before any other attribute.
		addAttribute("id", id);
	}

	public void addAttribute(String name, String value) {
		if (value == null)
			return;
		// NAME with value a<b appends NAME="a&lt;b" after a space.
		text.append(' ').append(name).append("=\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': text.append("&amp;"); break;
			case '<': text.append("&lt;"); break;
			case '>': text.append("&gt;"); break;
			case '"': text.append("&quot;"); break;
			// Line breaks and tabs become character references, because attribute-value
			// normalisation in XML would otherwise turn them into spaces.
			case '\n': text.append("&#10;"); break;
			case '\r': text.append("&#13;"); break;
			case '\t': text.append("&#9;"); break;
			default:
				// characters XML 1.0 does not allow are dropped
				if (c >= ' ' && c < 0xFFFE)
					text.append(c);
			}
		}
		text.append('"');
	}

	/** Any object by its text form (File, date, timecode, frame info). */
	public void addAttribute(String name, Object value) {
		// null stays null, so the attribute is omitted instead of being written as the text null.
		addAttribute(name, value == null ? null : value.toString());
	}

	public void addAttribute(String name, long value) {
		addAttribute(name, String.valueOf(value));
	}

	public void addAttribute(String name, boolean value) {
		addAttribute(name, String.valueOf(value));
	}

	/** The start tag without its closing '>', for an element with children. */
	public String name() {
		return text.toString();
	}

	public String toString() {
		return text + "/>";
	}
}
