/*
 * Holds one view's settings, which the displays read to pick columns, cell layout and font.
 * getSize, getTextFieldCount and fontSize are all derived from type and size, so changing either
 * shifts all three. Identity is by id alone, so equals, hashCode and list lookups ignore the name
 * and every setting.
 */
package squarebox.catdv.$1;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A view definition: name, type (0 list, 1 thumbnail only, 2 thumbnail and text, 3 text below),
 * size (a Thumbnail size code 1 small .. 4 huge for thumbnail views; 0 normal, 1 wide spacing for
 * lists), columns and their widths. Views are the same view when their ids are equal.
 */
public class View
{
	private int id;
	private String name;
	private short type;
	private int size;
	private Column[] columns;
	/**
	 * Keyed by Column, with Integer pixel widths as values; each view starts with its own empty
	 * table, and setColumnWidths replaces it whole.
	 */
	private Hashtable widths = new Hashtable();
	private boolean custom;

	public View(int id, String name, short type, int size, Column[] columns)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.size = size;
		this.columns = columns;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	/** The size code; for thumbnail views always a Thumbnail size code 0..4. */
	public int getSize()
	{
		if (size >= Thumbnail.SIZE_TINY && size <= Thumbnail.SIZE_FULL)
			return size;
		// A stored size outside the Thumbnail range falls back to 0 for a list view and to medium
		// for any thumbnail type.
		return type == 0 ? 0 : Thumbnail.SIZE_MEDIUM;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public Column[] getColumns()
	{
		return columns;
	}

	public void setColumns(Column[] columns)
	{
		this.columns = columns;
	}

	/** The columns as a table grouped by groupBy shows them: without the grouping column. */
	public Column[] columnsFor(Column groupBy)
	{
		if (groupBy == null)
			return columns;
		Vector v = new Vector();
		// Columns are dropped by identity, so only the very object passed as groupBy is left out;
		// when nothing matches, the copy holds every column.
		for (int i = 0; i < columns.length; i++)
			if (columns[i] != groupBy)
				v.addElement(columns[i]);
		Column[] cols = new Column[v.size()];
		v.copyInto(cols);
		return cols;
	}

	/** The stored width of a column, or 0 when none is stored. */
	public int widthOf(Column col)
	{
		Integer w = (Integer) widths.get(col);
		return w == null ? 0 : w.intValue();
	}

	public Hashtable getColumnWidths()
	{
		return widths;
	}

	public void setColumnWidths(Hashtable widths)
	{
		this.widths = widths;
	}

	public boolean isCustom()
	{
		return custom;
	}

	public void setCustom(boolean custom)
	{
		this.custom = custom;
	}

	public boolean isThumbnail()
	{
		return type != 0;
	}

	/** Text lines a cell can show: a list any number, thumbnail only none (two overlaid). */
	public int getTextFieldCount()
	{
		switch (type) {
		case 0:
			return 99;
		case 2:
			// Lines are fontSize()+4 pixels tall: at size 2 the font is 10, so a thumbnail 100
			// pixels high would give 100/14 = 7 lines, and never fewer than 1.
			return Math.max(1, Thumbnail.dimensionForSize(getSize()).height / (fontSize() + 4));
		case 3:
			// Size code plus one, e.g. 3 lines at size 2.
			return getSize() + 1;
		default:
			return 0;
		}
	}

	public int getIconCount()
	{
		return type == 0 ? 99 : 2;
	}

	/** Compact cells: the thumbnail only view. */
	public boolean isCompact()
	{
		return type == 1;
	}

	/** Font size of tiny cells. */
	public int tinyFontSize()
	{
		return 6;
	}

	/** Font size of cells. */
	public int fontSize()
	{
		return getSize() <= 1 ? 9 : (getSize() == 2 ? 10 : 11);
	}

	public boolean equals(Object o)
	{
		return (o instanceof View) && ((View) o).id == id;
	}

	public int hashCode()
	{
		return id;
	}

	public String toString()
	{
		return name;
	}
}
