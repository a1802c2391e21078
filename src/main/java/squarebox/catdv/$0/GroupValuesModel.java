package squarebox.catdv.$0;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import squarebox.$0.Values;
import squarebox.catdv.Errors;
import squarebox.catdv.$1.CustomValue;
import squarebox.catdv.$1.FieldDef;
import squarebox.catdv.$1.FieldRegistry;
import squarebox.catdv.$1.FieldValues;
import squarebox.catdv.$1.ValueSaver;

/**
 * Single-column table of a field's grouping values. For multi-valued fields an extra last row
 * shows Placeholders.NEW_ROW.
 */
class GroupValuesModel extends AbstractTableModel {
	private Vector values;
	private FieldDef field;
	private ValueSaver saver;
	private boolean showNewRow;

	/**
	 * After clear, row queries fail until setData supplies values again.
	 */
	void clear() {
		values = null;
		saver = null;
	}
	
	void setData(FieldDef field, Vector values, ValueSaver saver) {
		this.field = field;
		this.values = values;
		this.saver = saver;
		showNewRow = FieldValues.isMultiValued(field);
		fireTableDataChanged();
	}
	
	int rowOf(Object value) {
		// Returns the first Placeholder row, or -1 if there is none.
		if (value == null) {
			// null looks up the placeholder row
			for (int i = 0; i < values.size(); i++) {
				if (values.elementAt(i) instanceof Placeholder)
					return i;
			}
			return -1;
		} else {
			return values.indexOf(value);
		}
	}
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return values.size() + (showNewRow ? 1 : 0);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Index values.size() exists only when showNewRow is set.
		if (rowIndex == values.size())
			return Placeholders.NEW_ROW;
		else
			return values.elementAt(rowIndex);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (values.elementAt(rowIndex) instanceof Placeholder)
			return;			// Can't write to placeholder

		// Unchanged values are not written.
		if (Values.same(aValue, values.elementAt(rowIndex)))
			return;			// No need for a write

		try {
			// Custom fields hold CustomValue rows and take a String. Other fields are saved only
			// when they are editable and string-typed; otherwise the edit is ignored.
			if (field == FieldRegistry.CUSTOM) {
				// Editing a custom field means changing a custom value
				CustomValue customValue = (CustomValue)values.elementAt(rowIndex);
				customValue.setText((String)aValue);
			} else if (field.isEditable() && field.getValueType() == String.class) {
				// We're editing a field directly. The value must be a string.
				saver.save(field, aValue);
			}
		} catch (Exception ex) {
			// Any failure, including a wrong value type, is reported rather than thrown.
			System.out.println("Grouping value: " + aValue);
			Errors.show(null, "Failed to edit grouping value", ex);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (getValueAt(rowIndex, columnIndex) instanceof Placeholder)
			return false;
		else if (field == FieldRegistry.CUSTOM)
			return true;
		else
			return field.isEditable() && field.getValueType() == String.class;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		return Object.class;
	}

}
