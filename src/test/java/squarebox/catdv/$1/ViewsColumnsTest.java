/*
 * Tests views and pick lists against the user-column prefs, set up so that user column 1 is
 * "Camera", a grouping column. A view's thumbnail size is clamped to the range the code accepts,
 * and its number of text lines is checked against the font size and icon height. A pick list
 * merges the values saved in `PickListStore` with those the catalog's clips hold. Such a list is
 * capped, ending in `Catalog.ELLIPSIS`. The store is cleared before and after each test so saved
 * values do not leak.
 */
package squarebox.catdv.$1;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributeListImpl;

import squarebox.catdv.Prefs;

class ViewsColumnsTest {
	private final Column camera = ColumnRegistry.userColumn(1);

	@BeforeEach
	void cameraIsAGroupingColumn() {
		Prefs.set("userColumn.count", "3");
		Prefs.set("userColumn.1.name", "Camera");
		Prefs.set("userColumn.1.group", "true");
		PickListStore.clearValues(camera);
	}

	@AfterEach
	void noUserColumns() {
		PickListStore.clearValues(camera);
		Prefs.set("userColumn.count", null);
		Prefs.set("userColumn.1.name", null);
		Prefs.set("userColumn.1.group", null);
	}

	private static Catalog catalogOf(String[] cameras) {
		Catalog cat = new Catalog();
		for (int i = 0; i < cameras.length; i++) {
			AttributeListImpl a = new AttributeListImpl();
			a.addAttribute("NAME", "CDATA", "clip " + i);
			a.addAttribute("USER1", "CDATA", cameras[i]);
			// Clips are built from SAX attributes, the way they are read from a file, with the
			// camera in USER1.
			cat.addClip(new Clip(a));
		}
		return cat;
	}

	@Test
	void cellRendererReadsAThumbnailSizeAndLinesThatFit() {
		Column[] cols = { ColumnRegistry.NAME };
		for (short type = 0; type <= 3; type++) {
			for (int size = -1; size <= 5; size++) {
				View v = new View(1, "v", type, size, cols);
				int s = v.getSize();
				Dimension icon = Thumbnail.dimensionForSize(s);
				// Sizes 0 to 4 are kept as given. Any other size falls back to 0 for type 0 and to
				// 2 for the other types.
				if (size >= 0 && size <= 4)
					assertEquals(size, s);
				else
					assertEquals(type == 0 ? 0 : 2, s, "type " + type + " size " + size);
				if (type == 2)
					assertTrue(v.getTextFieldCount() >= 1 && v.getTextFieldCount() * (v.fontSize() + 4) <= icon.height);
				if (type == 1)
					assertEquals(0, v.getTextFieldCount());
			}
		}
	}

	@Test
	void pickListsMergeSavedValuesWithTheCatalogs() {
		Catalog cat = catalogOf(new String[] { "Beta", "Alpha", "Beta" });
		PickListStore.addValue(camera, "Alpha");
		// Setting a value through the column writes the clip's user field and also saves "Gamma"
		// in the store, as the list read with no catalog below shows.
		camera.setValue(cat.clipAt(0), "Gamma");
		assertEquals("Gamma", cat.clipAt(0).getUserField(1));
		// Merged values are sorted and de-duplicated: Alpha from the store and from clip 1, Beta
		// from clip 2, Gamma from clip 0.
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), Arrays.asList(PickListStore.getValues(camera, cat, null)));

		PickListStore.removeValues(camera, new Object[] { "Alpha" });
		// Removing a saved value does not hide it while a clip still holds it.
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), Arrays.asList(PickListStore.getValues(camera, cat, null)),
			"the catalog still has Alpha");
		assertEquals(Arrays.asList("Gamma"), Arrays.asList(PickListStore.getValues(camera, null, null)));
		PickListStore.clearValues(camera);
		assertEquals(0, PickListStore.getValues(camera, null, null).length);

		String[] many = new String[Catalog.MAX_LIST_SIZE + 5];
		for (int i = 0; i < many.length; i++)
			many[i] = "c" + (1000 + i);
		PickListStore.addValue(camera, "zoom");
		Object[] v = PickListStore.getValues(camera, catalogOf(many), null);
		// Over the size limit, the list ends in the ellipsis, and the saved "zoom" still comes
		// just before it.
		assertEquals(Catalog.ELLIPSIS, v[v.length - 1]);
		assertEquals("zoom", v[v.length - 2]);
	}
}
