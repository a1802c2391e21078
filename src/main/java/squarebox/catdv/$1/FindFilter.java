/*
 * Holds up to three tests on a clip, combines them with AND, and flips the result when inverted.
 * The setters only store values; normalize() then clears values an operator ignores and drops
 * incomplete tests. passes() runs each test whose field is set, or the text test when anywhere is
 * on. Field values are read through a one-off ClipSource, with any runtime failure counted as no
 * value, and are compared as text from textOf().
 */
package squarebox.catdv.$1;

import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import squarebox.$0.Timecode;
import squarebox.$0.Value;

/*
	A find filter: a text test, a time test and a pick-list test, all of which a clip must pass
	(or, inverted, not pass). Operators are the indices of FilterEditPanel's operator lists:
	text 0 contains, 1 does not contain, 2 equals, 3 does not equal, 4 starts with, 5 ends with,
	6 is blank, 7 is not blank, 8 matches regex; time 0 equals, 1 is less than, 2 is greater than,
	3 is blank, 4 is not blank; pick 0 is one of, 1 is not one of, 2 is blank, 3 is not blank.
	A test is set while it has a field (the text test also "anywhere": any text field).
 */

public class FindFilter implements FilterSpec {
	private FieldDef textField, timeField, pickField;
	private String textValue = "", timeValue = "";
	private Object[] pickValues = new Object[0];
	private int textOperator, timeOperator, pickOperator;
	/**
	 * With anywhere on, the text test searches every kind 1 field in FieldRegistry.allFields()
	 * rather than one chosen field.
	 */
	private boolean ignoreCase, anywhere, inverted;

	public boolean isInverted() { return inverted; }
	public boolean isAnywhere() { return anywhere; }
	public boolean isIgnoreCase() { return ignoreCase; }
	public FieldDef getTextField() { return textField; }
	public FieldDef getTimeField() { return timeField; }
	public FieldDef getPickField() { return pickField; }
	public String getTextValue() { return textValue; }
	public String getTimeValue() { return timeValue; }
	public Object[] getPickValues() { return pickValues; }
	public int getTextOperator() { return textOperator; }
	public int getTimeOperator() { return timeOperator; }
	public int getPickOperator() { return pickOperator; }

	public void setInverted(boolean b) { inverted = b; }
	public void setAnywhere(boolean b) { anywhere = b; }
	public void setIgnoreCase(boolean b) { ignoreCase = b; }
	public void setTextField(FieldDef f) { textField = f; }
	public void setTimeField(FieldDef f) { timeField = f; }
	public void setPickField(FieldDef f) { pickField = f; }
	public void setTextValue(String s) { textValue = s; }
	public void setTimeValue(String s) { timeValue = s; }
	public void setPickValues(Object[] v) { pickValues = v; }
	public void setTextOperator(int op) { textOperator = op; }
	public void setTimeOperator(int op) { timeOperator = op; }
	public void setPickOperator(int op) { pickOperator = op; }

	/**
	 * Operators that take no value drop it; a test whose operator takes a value but has none is
	 * dropped, and so is a test without a field; "anywhere" has no text field.
	 */
	public void normalize() {
		if (textValue == null)
			textValue = "";
		if (timeValue == null)
			timeValue = "";
		if (pickValues == null)
			pickValues = new Object[0];
		// anywhere and a chosen text field exclude each other, and anywhere takes precedence.
		if (anywhere)
			textField = null;
		// The blank operators need no value. For any other operator, empty text cancels the whole
		// text test, including anywhere.
		if (textOperator == 6 || textOperator == 7)
			textValue = "";
		else if (textValue.length() == 0) {
			textField = null;
			anywhere = false;
		}
		// A dropped test also has its value and operator reset, so no stale setting survives in
		// it.
		if (textField == null && !anywhere) {
			textValue = "";
			textOperator = 0;
		}
		// Whitespace-only time text counts as empty, matching the trim() used when the test runs.
		if (timeOperator == 3 || timeOperator == 4)
			timeValue = "";
		else if (timeValue.trim().length() == 0)
			timeField = null;
		if (timeField == null) {
			timeValue = "";
			timeOperator = 0;
		}
		// An empty pick selection drops the test unless the operator is a blank test, which needs
		// no selection.
		if (pickOperator == 2 || pickOperator == 3)
			pickValues = new Object[0];
		else if (pickValues.length == 0)
			pickField = null;
		if (pickField == null) {
			pickValues = new Object[0];
			pickOperator = 0;
		}
	}

	public boolean isEmpty() {
		return textField == null && !anywhere && timeField == null && pickField == null;
	}

	public boolean passes(BaseClip clip) {
		// Later tests run only while ok is still true, so a failed text test skips reading the
		// time and pick fields.
		boolean ok = true;
		if (textField != null || anywhere)
			ok = textTest(clip);
		if (ok && timeField != null)
			ok = timeTest(clip);
		if (ok && pickField != null)
			ok = pickTest(clip);
		// XOR with inverted, so an inverted filter shows exactly the clips that fail at least one
		// set test.
		return ok != inverted;
	}

	// "does not contain", "does not equal" and "is blank" are the negations of 0, 2 and 7
	private boolean textTest(BaseClip clip) {
		// Negated operators are mapped to their positive form (1→0, 3→2, 6→7); "does not contain
		// x" runs "contains x", and the result is flipped at the end.
		int op = textOperator == 1 ? 0 : textOperator == 3 ? 2 : textOperator == 6 ? 7 : textOperator;
		// With anywhere, a clip matches when any text field matches, and the loop stops at the
		// first match.
		FieldDef[] fields = anywhere ? FieldRegistry.allFields() : new FieldDef[] { textField };
		String value = ignoreCase ? textValue.toLowerCase() : textValue;
		boolean found = false;
		for (int i = 0; i < fields.length && !found; i++) {
			// Only kind 1 fields are tested, so a text test on a field of another kind never finds
			// a match.
			if (fields[i].getKind() != 1)
				continue;
			String s = textOf(valueOf(fields[i], clip));
			if (ignoreCase)
				s = s.toLowerCase();
			switch (op) {
			case 0: found = s.indexOf(value) >= 0; break;
			case 2: found = s.equals(value); break;
			case 4: found = s.startsWith(value); break;
			case 5: found = s.endsWith(value); break;
			case 7: found = s.trim().length() > 0; break;
			case 8:
				try {
					// The pattern comes from the unlowered textValue and gets case-insensitivity
					// through the flag. A pattern that fails to compile matches nothing.
					found = Pattern.compile(textValue, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(s).find();
				} catch (PatternSyntaxException e) {
					found = false;
				}
			}
		}
		// op differs from textOperator only for the negated operators, so those results are
		// flipped. For example, "is blank" on "" runs "is not blank", gets false and returns true.
		return found != (op != textOperator);
	}

	private boolean timeTest(BaseClip clip) {
		Object v = valueOf(timeField, clip);
		// A missing value and a value whose text is only whitespace both count as blank.
		boolean blank = textOf(v).trim().length() == 0;
		// 3 (is blank) returns blank, and 4 returns its negation.
		if (timeOperator >= 3)
			return blank == (timeOperator == 3);
		// No comparison operator ever matches a blank value.
		if (blank)
			return false;
		int c = compareTime(v, timeValue.trim());
		return timeOperator == 0 ? c == 0 : timeOperator == 1 ? c < 0 : c > 0;
	}

	// a timecode compares by time, the filter's text read in its format; other values by text
	private static int compareTime(Object v, String text) {
		if (v instanceof Timecode) {
			// The filter text is parsed in the clip timecode's own format; text that does not
			// parse falls back to comparing as text.
			Timecode t = Timecode.parseOrNull(text, ((Timecode) v).getFormat());
			if (t != null)
				return ((Timecode) v).compareWith(t);
		}
		// String comparison is lexicographic, so the text "9" compares as greater than "10".
		return textOf(v).compareTo(text);
	}

	// "is not one of" and "is blank" are the negations of 0 and 3
	private boolean pickTest(BaseClip clip) {
		Object v = valueOf(pickField, clip);
		Vector texts = new Vector();
		// A Vector value, as from custom groups, is tested element by element; any other value,
		// null included, becomes a one-element list.
		Vector values = v instanceof Vector ? (Vector) v : new Vector();
		if (!(v instanceof Vector))
			values.addElement(v);
		// Values with empty text are dropped, so a null value leaves texts empty and counts as
		// blank.
		for (int i = 0; i < values.size(); i++)
			if (textOf(values.elementAt(i)).length() > 0)
				texts.addElement(textOf(values.elementAt(i)));
		boolean found;
		// Operators 2 and 3 test only whether any non-empty value exists.
		if (pickOperator >= 2) {
			found = !texts.isEmpty();
		} else {
			found = false;
			// Matching is by text, so a chosen pick value and a clip value match when their
			// strings are equal, even if they are different objects.
			for (int i = 0; i < pickValues.length && !found; i++)
				found = texts.contains(textOf(pickValues[i]));
		}
		// Flipped for 1 and 2: "is not one of" passes when no chosen value is present, and "is
		// blank" passes when texts is empty.
		return found != (pickOperator == 1 || pickOperator == 2);
	}

	private static Object valueOf(FieldDef field, final BaseClip clip) {
		try {
			// The anonymous ClipSource hands the field the clip under test as its current clip.
			return field.getValue(new ClipSource() {
				public BaseClip getClip() {
					return clip;
				}
			});
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String textOf(Object v) {
		// Value objects give their asText() form, other objects toString(), and null gives "".
		return v == null ? "" : v instanceof Value ? ((Value) v).asText() : v.toString();
	}
}
