/*
 * Shows one clip's details as a read-only table with one row per default column, pairing the
 * column's label with that column's text for the clip. A static count tracks how many of these
 * dialogs have been built and not yet closed.
 */
package squarebox.catdv.$0;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.Column;
import squarebox.catdv.$1.ColumnRegistry;

/*
	Clip details: every column's label and text for one clip.
 */

public class ClipDetailsDialog extends JDialog {
	/**
	 * Raised in the constructor and lowered when the window is disposed, so a dialog that is built
	 * but never closed stays counted.
	 */
	private static int openCount;

	public ClipDetailsDialog(Frame owner, BaseClip clip) {
		super(owner, "Clip Details - " + clip.getName(), false);
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Field", "Value" }, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		Column[] cols = ColumnRegistry.getDefaultColumns();
		for (int i=0; i<cols.length; i++) {
			if (cols[i].getKind() == 5)
				continue;
			String text;
			// A column whose text lookup throws gets an empty value, so one failing column does
			// not stop the rest of the table from being filled.
			try {
				text = cols[i].textFor(clip);
			} catch (Throwable t) {
				text = "";
			}
			model.addRow(new Object[] { cols[i].getLabel(), text });
		}
		JTable table = new JTable(model);
		table.getColumnModel().getColumn(0).setPreferredWidth(140);
		table.getColumnModel().getColumn(1).setPreferredWidth(360);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				openCount--;
			}
		});
		openCount++;
		setSize(520, 480);
		setLocationRelativeTo(owner);
	}

	// number of open detail dialogs
	public static int getOpenCount() {
		return openCount;
	}

}
