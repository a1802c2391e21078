/*
 * Tests GroupValuesModel as the group dialog loads it. Rows are the field's distinct values from
 * the sample catalog, with the no-value placeholder at row 0, and edits are written back through a
 * ValueSaver over a ClipListModel. Renaming a row changes the field in the clips the list
 * currently shows, and regrouping puts the new value in its sorted place. A user column is made a
 * grouping column before each test and undone after, and the list is closed.
 */
package squarebox.catdv.$0;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import squarebox.catdv.$1.ClipListModel;
import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.ColumnRegistry;
import squarebox.catdv.$1.FieldDef;
import squarebox.catdv.$1.FieldRegistry;
import squarebox.catdv.$1.FieldValues;
import squarebox.catdv.$1.FindFilter;
import squarebox.catdv.$1.FindFilterTest;
import squarebox.catdv.$1.ValueSaver;

class GroupValuesModelTest {
	/**
	 * Each test gets a new sample catalog, list and model, since JUnit makes a fresh instance per
	 * test method.
	 */
	private final Catalog cat = FindFilterTest.sample();
	private final ClipListModel list = new ClipListModel(cat);
	private final GroupValuesModel model = new GroupValuesModel();

	@BeforeEach
	void sceneIsAGroupingColumn() {
		FindFilterTest.sceneColumn(true);
	}

	@AfterEach
	void noUserColumns() {
		FindFilterTest.sceneColumn(false);
		list.close();
	}

	/** The rows as the group dialog loads them: the clips with no value first. */
	private void group(FieldDef field) {
		Vector values = FieldValues.groupValues(field, cat);
		// The placeholder goes in at row 0, so value rows start at 1.
		values.insertElementAt(Placeholders.NONE, 0);
		// The ValueSaver wraps the list, so an edit reaches only the clips the list shows, as
		// groupAndEditAValue proves.
		model.setData(field, values, new ValueSaver(list));
	}

	/** Shows the clips of a row, as choosing it in the group dialog does. */
	private void choose(FieldDef field, int row) {
		FindFilter f = new FindFilter();
		f.setPickField(field);
		// The filter keeps only clips whose field equals the row's value.
		f.setPickValues(new Object[] { model.getValueAt(row, 0) });
		list.setFilter(f);
	}

	private String rows() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < model.getRowCount(); i++)
			sb.append(i > 0 ? ", " : "").append(model.getValueAt(i, 0));
		return sb.toString();
	}

	@Test
	void groupAndEditAValue() {
		group(ColumnRegistry.NOTES);
		// After the placeholder the rows are alphabetical ignoring case: lower-case boats and
		// crowd come before Dog.
		assertEquals("<None>, boats, crowd, Dog on the sand, golden light, talks about the BEACH", rows());
		// A null value maps to the placeholder row.
		assertEquals(0, model.rowOf(null));
		assertFalse(model.isCellEditable(0, 0));
		assertTrue(model.isCellEditable(1, 0));
		choose(ColumnRegistry.NOTES, 1);
		// Only one clip has the notes boats, so the filtered list holds one clip.
		assertEquals(1, list.getSize());
		model.setValueAt("ships", 1, 0);
		// The rename reached the one shown clip, clip 4; clip 5 keeps its own notes.
		assertEquals("ships", cat.clipAt(4).getNotes());
		assertEquals("crowd", cat.clipAt(5).getNotes());
		group(ColumnRegistry.NOTES);
		// After regrouping, ships sorts between golden light and talks, and boats is gone.
		assertEquals("<None>, crowd, Dog on the sand, golden light, ships, talks about the BEACH", rows());
	}

	@Test
	void fieldsThatCannotBeEdited() {
		group(ColumnRegistry.TAPE);
		assertEquals("<None>, Reel 1, Reel 2", rows());
		assertFalse(model.isCellEditable(1, 0));
		choose(ColumnRegistry.TAPE, 1);
		// Tape rows are read-only: the edit is ignored even with the row's clips chosen, and clip
		// 0 keeps Reel 1.
		model.setValueAt("Reel 9", 1, 0);
		assertEquals("Reel 1", cat.clipAt(0).getTape().toString());
		// The placeholder row ignores edits too.
		model.setValueAt("x", 0, 0);
		assertEquals("<None>", model.getValueAt(0, 0).toString());
	}

	@Test
	void customGroupsHaveANewRowAndRename() {
		group(FieldRegistry.CUSTOM);
		// Custom groups end with the NEW_ROW placeholder after their values, and it cannot be
		// edited.
		assertEquals("<None>, Seaside, Town, <New>", rows());
		assertSame(Placeholders.NEW_ROW, model.getValueAt(3, 0));
		assertFalse(model.isCellEditable(3, 0));
		assertTrue(model.isCellEditable(1, 0));
		// No filter is set here, so renaming Seaside changes every clip that had it (clips 0 and
		// 1) but not clip 2.
		model.setValueAt("Coast", 1, 0);
		assertEquals("Coast", cat.clipAt(0).getUserField(1));
		assertEquals("Coast", cat.clipAt(1).getUserField(1));
		assertEquals("Town", cat.clipAt(2).getUserField(1));
		group(FieldRegistry.CUSTOM);
		assertEquals("<None>, Coast, Town, <New>", rows());
	}
}
