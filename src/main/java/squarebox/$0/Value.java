/*
 * Base field value: a plain Value, including the single shared blank one, edits as empty text, and
 * subclasses override asText.
 */
package squarebox.$0;

/** A field value with a text form for editing. */
public class Value {
	private static final Value EMPTY = new Value();

	/** The blank value. */
	public static Value empty() {
		return EMPTY;
	}

	public String asText() {
		return "";
	}
}
