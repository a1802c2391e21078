/*
 * Tests CustomiseViewsDialog and ColumnTableModel through the preferences they save. The
 * persistence checks discard and reload before reading the views back, so only what was written
 * counts. Host stands in for the catalog window and records which view was shown and whether views
 * were refreshed. clean runs before and after every test, clearing saved views and user columns 1
 * to 5, so each test starts from the predefined views.
 */
package squarebox.catdv.$0;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import squarebox.catdv.Prefs;
import squarebox.$0.PickListCombo;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.ColumnRegistry;
import squarebox.catdv.$1.FindFilterTest;
import squarebox.catdv.$1.PickListStore;
import squarebox.catdv.$1.View;
import squarebox.catdv.$1.ViewRegistry;

class ViewsCustomiseDialogTest {
	/**
	 * Records the last view shown and whether refreshViews was called; it has no catalog.
	 */
	static class Host extends JFrame implements ViewHost {
		View shown;
		boolean refreshed;
		public void showView(View v) { shown = v; }
		public void refreshViews() { refreshed = true; }
		public Catalog getCatalog() { return null; }
	}

	@BeforeEach
	@AfterEach
	void clean() {
		// Each key is set to null and flushed before the views are reloaded, so a view or user
		// column saved by one test cannot appear in another.
		Prefs.set("views", null);
		for (int n = 1; n <= 5; n++) {
			Prefs.set("userColumn." + n + ".name", null);
			Prefs.set("userColumn." + n + ".group", null);
		}
		Prefs.set("userColumn.count", null);
		Prefs.flush();
		ViewRegistry.reload();
	}

	private static Component find(Container c, Class type, String text) {
		for (Component k : c.getComponents()) {
			// With null text it matches the first editable JTextField, the view name field;
			// otherwise it matches a button with that label. The casts assume type agrees with the
			// text argument.
			if (type.isInstance(k) && (text == null ? ((JTextField) k).isEditable() : text.equals(((AbstractButton) k).getText())))
				return k;
			// A matching subtree is searched a second time to return its result.
			if (k instanceof Container && find((Container) k, type, text) != null)
				return find((Container) k, type, text);
		}
		return null;
	}

	private static View named(String name) {
		// Searches the registry's list model by name, one view at a time, and returns null when no
		// view has that name.
		DefaultListModel m = (DefaultListModel) ViewRegistry.getViewModel();
		for (int i = 0; i < m.size(); i++)
			if (((View) m.get(i)).getName().equals(name))
				return (View) m.get(i);
		return null;
	}

	@Test
	void copyEditApplyAndOkKeepTheViewAfterRestart() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Host host = new Host();
		CustomiseViewsDialog d = new CustomiseViewsDialog(host);
		View list = named("List");
		d.showView(list);
		// Copies the shown view, renames the copy through the editable field, and removes its
		// first selected column.
		d.copyCurrentView();
		((JTextField) find(d.getContentPane(), JTextField.class, null)).setText("Edited copy");
		// Index 0 of the selected columns is NAME in List, which the column checks below rely on.
		d.selectedList.setSelectedIndex(0);
		d.removeColumns();
		((AbstractButton) find(d.getContentPane(), AbstractButton.class, "Apply")).doClick();
		// Apply shows the edited copy on the host, not the original List.
		assertNotNull(host.shown);
		assertNotEquals(list, host.shown);
		((AbstractButton) find(d.getContentPane(), AbstractButton.class, "OK")).doClick();
		// OK asks the host to refresh its views.
		assertTrue(host.refreshed);

		// Discarding and reloading reads the views back from the preferences, so the copy must
		// already have been saved.
		Prefs.discard();
		ViewRegistry.reload();
		View copy = named("Edited copy");
		assertNotNull(copy);
		List cols = Arrays.asList(copy.getColumns());
		// The copy has one column fewer than List, NAME is the one gone, and its type is 0.
		assertEquals(list.getColumns().length - 1, cols.size());
		assertFalse(cols.contains(ColumnRegistry.NAME));
		assertEquals(0, copy.getType());

		// delete through the dialog, then the predefined views come back with restore defaults
		CustomiseViewsDialog d2 = new CustomiseViewsDialog(host);
		d2.showView(list);
		// Deletes List in a second dialog, which is then cancelled.
		d2.deleteSelectedViews();
		((AbstractButton) find(d2.getContentPane(), AbstractButton.class, "Cancel")).doClick();
		Prefs.discard();
		ViewRegistry.reload();
		// The deletion survives Cancel and the reload, so deleting is saved at once; the edited
		// copy is still there.
		assertNull(named("List"));
		assertNotNull(named("Edited copy"));
		// restoreDefaults brings List back at index 0, equal to the view read before the delete
		// and with the same columns.
		ViewRegistry.restoreDefaults();
		assertEquals(list, ViewRegistry.getViewModel().getElementAt(0));
		assertEquals(Arrays.asList(list.getColumns()), Arrays.asList(named("List").getColumns()));
	}

	@Test
	void aRenamedThenDeletedCopyStaysDeleted() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CustomiseViewsDialog d = new CustomiseViewsDialog(new Host());
		d.showView(named("List"));
		d.copyCurrentView();
		((JTextField) find(d.getContentPane(), JTextField.class, null)).setText("Renamed copy");
		// Deleting right after the rename must remove the copy under its new name.
		d.deleteSelectedViews();
		assertNull(named("Renamed copy"));
	}

	/** The first component of this type, or the first list whose first value is this text. */
	private static Component first(Container c, Class type, String text) {
		for (Component k : c.getComponents()) {
			// With null text any component of the type matches. Otherwise it must be a JList whose
			// first element equals the text, and an empty list never matches.
			if (type.isInstance(k) && (text == null || ((JList) k).getModel().getSize() > 0 && text.equals(((JList) k).getModel().getElementAt(0))))
				return k;
			if (k instanceof Container && first((Container) k, type, text) != null)
				return first((Container) k, type, text);
		}
		return null;
	}

	@Test
	void typeButtonWithoutAViewPickListWithoutAHostAndCancelSaveNothing() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The view-type button is clicked before any view is shown and must not fail.
		CustomiseViewsDialog d = new CustomiseViewsDialog(new Host());
		((AbstractButton) find(d.getContentPane(), AbstractButton.class, "Thumbnail & text")).doClick();
		d.showView(named("List"));
		((JTextField) find(d.getContentPane(), JTextField.class, null)).setText("Renamed");
		((AbstractButton) find(d.getContentPane(), AbstractButton.class, "Cancel")).doClick();
		// Cancel dropped the rename: after a reload List is still there and no view is named
		// Renamed.
		ViewRegistry.reload();
		assertNotNull(named("List"));
		assertNull(named("Renamed"));

		// Makes user column 1 a grouping column with a pick-list value; the finally undoes the
		// grouping even if a check fails.
		FindFilterTest.sceneColumn(true);
		try {
			PickListStore.addValue(ColumnRegistry.userColumn(1), "Close-up");
			// A plain JFrame that is not a ViewHost still gets a working dialog.
			CustomiseViewsDialog plain = new CustomiseViewsDialog(new JFrame());
			((PickListCombo) first(plain.getContentPane(), PickListCombo.class, null)).setSelectedItem(ColumnRegistry.userColumn(1));
			// Choosing the column in the first pick-list combo shows a list whose first value is
			// Close-up.
			assertNotNull(first(plain.getContentPane(), JList.class, "Close-up"));
		} finally {
			FindFilterTest.sceneColumn(false);
		}
	}

	@Test
	void userColumnTableKeepsThreeRowsAndSavesColumns() {
		// This test builds no window, so it has no headless check.
		ColumnTableModel m = new ColumnTableModel();
		// The table starts with three rows and never goes below three.
		assertEquals(3, m.getRowCount());
		m.removeSelectedRow();
		// Removing a row at three rows changes nothing; a fourth row, once added and named, can be
		// removed again.
		assertEquals(3, m.getRowCount());
		m.addRow();
		// Column 1 is the name; column 2, set below, is the grouping flag that turns the column
		// into a pick list.
		m.setValueAt("Scene", 3, 1);
		m.removeSelectedRow();
		assertEquals(3, m.getRowCount());
		m.setValueAt("Camera", 0, 1);
		m.setValueAt(Boolean.TRUE, 0, 2);
		m.save();

		// Saving keeps the count at three user columns.
		assertEquals(3, Prefs.getUserColumnCount());
		List cols = Arrays.asList(ColumnRegistry.getDefaultColumns());
		assertTrue(cols.contains(ColumnRegistry.userColumn(1)));
		assertFalse(cols.contains(ColumnRegistry.userColumn(2)), "unnamed user columns are not offered");
		assertEquals("Camera", ColumnRegistry.userColumn(1).getLabel());
		assertTrue(PickListStore.getCatalogFields().contains(ColumnRegistry.userColumn(1)), "a grouping column is a pick list");
		// A new model reads the saved names back from the preferences.
		assertEquals(3, new ColumnTableModel().getRowCount());
		assertEquals("Camera", new ColumnTableModel().getValueAt(0, 1));
	}
}
