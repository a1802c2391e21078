/*
 * Backs a table for editing the user-defined columns, loaded from the preferences when built and
 * written back only by save(). Names and group flags sit in two parallel vectors that every method
 * keeps the same length. The row number shown is derived from the position and is not stored.
 */
package squarebox.catdv.$0;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import squarebox.catdv.Prefs;

/**
 * The user-defined columns: number, name and whether used for grouping. There are never fewer
 * than three rows. save() writes them to the preferences (userColumn.count, userColumn.n.name,
 * userColumn.n.group).
 */
public class ColumnTableModel extends AbstractTableModel
{
	private static final String[] HEADINGS = { "Column", "Name", "Group" };
	private Vector names = new Vector(), groups = new Vector();

	public ColumnTableModel()
	{
		// The preferences may hold fewer than three columns; with a stored count of 1, rows 2 and
		// 3 are still read from whatever the preferences return for those numbers.
		int count = Math.max(3, Prefs.getUserColumnCount());
		for (int n = 1; n <= count; n++) {
			names.addElement(Prefs.getUserColumnName(n));
			groups.addElement(Boolean.valueOf(Prefs.isUserColumnGroup(n)));
		}
	}

	public int getRowCount()
	{
		return names.size();
	}

	public int getColumnCount()
	{
		return HEADINGS.length;
	}

	public String getColumnName(int col)
	{
		return HEADINGS[col];
	}

	public Class getColumnClass(int col)
	{
		return col == 0 ? Integer.class : (col == 1 ? String.class : Boolean.class);
	}

	public boolean isCellEditable(int row, int col)
	{
		// The number column is never editable, and no column is editable when the preferences
		// forbid editing.
		return col > 0 && Prefs.canEdit();
	}

	public Object getValueAt(int row, int col)
	{
		return col == 0 ? new Integer(row + 1) : (col == 1 ? names.elementAt(row) : groups.elementAt(row));
	}

	public void setValueAt(Object value, int row, int col)
	{
		if (col == 1)
			names.setElementAt(value == null ? "" : value.toString().trim(), row);
		else if (col == 2)
			groups.setElementAt(value, row);
		fireTableCellUpdated(row, col);
	}

	public void addRow()
	{
		names.addElement("");
		groups.addElement(Boolean.FALSE);
		fireTableRowsInserted(names.size() - 1, names.size() - 1);
	}

	/** Removes the last row, unless only three are left. */
	public void removeSelectedRow()
	{
		// last is an index: with four rows it is 3 and the fourth row goes, but with three rows it
		// is 2 and nothing happens.
		int last = names.size() - 1;
		if (last < 3)
			return;
		names.removeElementAt(last);
		groups.removeElementAt(last);
		fireTableRowsDeleted(last, last);
	}

	public void save()
	{
		int old = Prefs.getUserColumnCount();
		// Runs to the larger of the stored and current counts so that rows removed since the last
		// save have their keys set to null; with 5 stored and 3 rows, numbers 4 and 5 are cleared.
		for (int n = 1; n <= Math.max(old, names.size()); n++) {
			boolean kept = n <= names.size();
			Prefs.set("userColumn." + n + ".name", kept ? names.elementAt(n - 1) : null);
			Prefs.set("userColumn." + n + ".group", kept ? groups.elementAt(n - 1) : null);
		}
		Prefs.set("userColumn.count", new Integer(names.size()));
	}
}
