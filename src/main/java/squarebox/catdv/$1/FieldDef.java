/*
 * Base description of a clip field: a label, a kind code, a value type and an editable flag.
 * Subclasses supply getValue() and, when editable, setValue(); otherwise the defaults give null
 * and throw.
 */
package squarebox.catdv.$1;

/**
 * A field of a clip, as find and group see it: kind 1 text, 2 and 3 time, 4 pick list, 5 icon.
 * toString() is the label.
 */
public class FieldDef
{
	protected String label;
	protected int kind;
	protected Class valueType;
	protected boolean editable;

	public FieldDef(String label, int kind, Class valueType, boolean editable)
	{
		this.label = label;
		this.kind = kind;
		this.valueType = valueType;
		this.editable = editable;
	}

	public int getKind()
	{
		return kind;
	}

	/** The field's value for the source's current clip; null when there is none. */
	public Object getValue(ClipSource source)
	{
		return null;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public Class getValueType()
	{
		return valueType;
	}

	public void setValue(BaseClip clip, Object value)
	{
		// The editable flag is only reported, never checked here, so any field without an override
		// throws, even one marked editable.
		throw new UnsupportedOperationException(label + " cannot be edited");
	}

	public String toString()
	{
		return label;
	}
}
