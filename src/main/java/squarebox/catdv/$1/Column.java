/*
 * Describes a view column as a clip field with a preferences key and a typical width in
 * characters. Subclasses override valueFor(), and getValue() and textFor() are both built on it. A
 * column without an override therefore reads as null and shows as empty text.
 */
package squarebox.catdv.$1;

/**
 * A column of a view: a clip field with a label, a typical length in characters and a key under
 * which views are kept in the preferences. The columns are the constants of ColumnRegistry, one
 * instance each, compared with ==.
 */
public class Column extends FieldDef
{
	private String key;
	private int length;

	public Column(String key, String label, int kind, int length, Class valueType, boolean editable)
	{
		super(label, kind, valueType, editable);
		this.key = key;
		this.length = length;
	}

	public String getKey()
	{
		return key;
	}

	public String getLabel()
	{
		return label;
	}

	public int getLength()
	{
		return length;
	}

	public int defaultWidth(double multiplier)
	{
		// With length 24 and multiplier 7.5 the width is 180; the cast truncates, so 11 × 7.5 =
		// 82.5 gives 82.
		return (int) (length * multiplier);
	}

	/** The value of this column for a clip; icon columns give an ImageIcon. */
	public Object valueFor(BaseClip clip)
	{
		return null;
	}

	/** The text of this column for a clip, "" when it has no value. */
	public String textFor(BaseClip clip)
	{
		Object v = valueFor(clip);
		return v == null ? "" : v.toString();
	}

	public Object getValue(ClipSource source)
	{
		BaseClip clip = source.getClip();
		return clip == null ? null : valueFor(clip);
	}

	public String toString()
	{
		return getLabel();
	}
}
