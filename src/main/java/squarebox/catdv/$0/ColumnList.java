/*
 * Adds a hint line to the shared view list: the caller's text field is set from whichever column
 * the selection settles on, while the model and ordering flag go unchanged to the base list.
 */
package squarebox.catdv.$0;

import javax.swing.DefaultListModel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of columns; ordered lists let the user move the selected columns. Selecting a column
 * shows its kind and length in the hint field.
 */
public class ColumnList extends squarebox.$0.ViewList
{
	public ColumnList(DefaultListModel model, boolean ordered, final JTextField hintField)
	{
		super(model, ordered);
		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object o = getSelectedValue();
				// Adjusting events and values that aren't columns are skipped, so the hint keeps
				// the last column described.
				if (!e.getValueIsAdjusting() && o instanceof squarebox.catdv.$1.Column)
					hintField.setText(describe((squarebox.catdv.$1.Column) o));
			}
		});
	}

	static String describe(squarebox.catdv.$1.Column col)
	{
		// Indexed by kind, so kinds 2 and 3 both read time, and kind 0 or any kind outside 1 to 5
		// leaves the kind word out.
		String[] kinds = { "", "text", "time", "time", "pick list", "icon" };
		int k = col.getKind();
		return col.getLabel() + ": " + (k > 0 && k < kinds.length ? kinds[k] : "") + " column, " + col.getLength() + " characters";
	}
}
