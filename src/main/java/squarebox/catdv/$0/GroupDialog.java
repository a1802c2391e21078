/*
 * Lists the values a chosen field takes across the window's catalog, headed by a row for clips
 * with no value, and filters the catalog window to whichever row is selected. The filter in force
 * when the dialog opened is kept, and it is put back when the selection is cleared or the dialog
 * is disposed. Picking another field rebuilds the list. Editing a cell also rebuilds it and
 * reselects the edited value, so the window keeps showing the edited clips.
 */
package squarebox.catdv.$0;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import squarebox.$0.ChoiceBox;
import squarebox.catdv.$1.FieldDef;
import squarebox.catdv.$1.FieldRegistry;
import squarebox.catdv.$1.FieldValues;
import squarebox.catdv.$1.FilterSpec;
import squarebox.catdv.$1.FindFilter;
import squarebox.catdv.$1.ValueSaver;

/*
	Clip > Group by: the values of a chosen field in the catalog. Choosing one shows its clips in
	the window; editing one changes it on those clips. Closing shows the clips shown before.
 */

class GroupDialog extends JDialog implements ActionListener, ListSelectionListener {
	private CatalogWindow window;
	private ChoiceBox fieldBox;
	private GroupValuesModel model = new GroupValuesModel();
	private JTable table;
	/**
	 * Read once at construction, so filters set by this dialog never replace it.
	 */
	private FilterSpec previous;

	GroupDialog(CatalogWindow owner) {
		super(owner, "Group by", false);
		window = owner;
		previous = window.getListModel().getFilter();
		Vector fields = new Vector();
		FieldDef[] all = FieldRegistry.allFields();
		for (int i = 0; i < all.length; i++)
			if (all[i].getKind() != 5)
				fields.addElement(all[i]);
		fields.addElement(FieldRegistry.CUSTOM);
		fieldBox = new ChoiceBox(fields);
		fieldBox.addActionListener(this);
		table = new JTable(model) {
			// After the model takes the edit, the list is rebuilt from the catalog and the row now
			// showing the edited text is selected, which refilters the window through
			// valueChanged.
			public void setValueAt(Object value, int row, int column) {
				super.setValueAt(value, row, column);
				load(String.valueOf(value));
			}
		};
		table.setTableHeader(null);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		getContentPane().add(fieldBox, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				window.getListModel().setFilter(previous);
			}
		});
		setSize(280, 380);
		// Opens against the right edge of the owner, level with its top.
		setLocation(owner.getX() + owner.getWidth(), owner.getY());
		load(null);
	}

	// reloads the field's values, the clips with none first, and selects the row showing text
	private void load(String text) {
		FieldDef field = (FieldDef) fieldBox.getSelectedItem();
		Vector values = FieldValues.groupValues(field, window.getCatalog());
		// The placeholder goes in after the values are fetched, so it is always row 0.
		values.insertElementAt(Placeholders.NONE, 0);
		model.setData(field, values, new ValueSaver(window.getListModel()));
		// equals(null) is false for any string, so a load with null selects nothing.
		for (int i = 0; i < model.getRowCount(); i++)
			if (String.valueOf(model.getValueAt(i, 0)).equals(text))
				table.setRowSelectionInterval(i, i);
	}

	public void actionPerformed(ActionEvent e) {
		load(null);
	}

	// shows the clips of the chosen value (a placeholder row: the clips with none)
	public void valueChanged(ListSelectionEvent e) {
		int row = table.getSelectedRow();
		if (e.getValueIsAdjusting())
			return;
		if (row < 0) {
			window.getListModel().setFilter(previous);
			return;
		}
		Object value = model.getValueAt(row, 0);
		FindFilter filter = new FindFilter();
		filter.setPickField((FieldDef) fieldBox.getSelectedItem());
		// Any placeholder row filters by pick operator 2 on the field instead of by a value.
		if (value instanceof Placeholder)
			filter.setPickOperator(2);
		else
			filter.setPickValues(new Object[] { value });
		window.getListModel().setFilter(filter);
	}
}
