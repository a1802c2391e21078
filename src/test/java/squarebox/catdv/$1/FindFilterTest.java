/*
 * Tests clip filtering with `FindFilter`: text, time and pick conditions on one filter must all
 * pass, and inverting the filter flips the result. The checks go through `ClipListModel`, the list
 * a window shows, and through `FilterEditPanel`, which rebuilds a filter from a stored one. The
 * six-clip catalog and the grouping user column "Scene" are set up before each test and removed
 * after it. `normalize` is checked for clearing the parts of a filter that test nothing.
 */
package squarebox.catdv.$1;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import squarebox.$0.Timecode;
import squarebox.catdv.Prefs;
import squarebox.catdv.$0.FilterEditPanel;

public class FindFilterTest {
	/**
	 * Built when each test instance is created, so every test starts from the same six clips.
	 */
	private final Catalog cat = sample();

	/** Six clips on two tapes, with notes, durations and a grouping user column "Scene". */
	public static Catalog sample() {
		Catalog cat = new Catalog();
		Tape[] tapes = { new Tape(cat, "Reel 1"), new Tape(cat, "Reel 2") };
		String[][] d = { { "Beach sunset", "golden light", "Seaside" }, { "Beach walk", "Dog on the sand", "Seaside" },
			{ "City night", null, "Town" }, { "Interview Anna", "talks about the BEACH", "Town" },
			{ "Harbour", "boats", null }, { "Market", "crowd", null } };
		// Clip i lies on tape i % 2, so clips 0, 2 and 4 are on Reel 1 and clips 1, 3 and 5 on
		// Reel 2.
		Vector v = new Vector();
		for (int i = 0; i < d.length; i++) {
			// durations 20, 40, 60, 80, 100 and 120 seconds
			Clip c = new Clip(d[i][0], tapes[i % 2], null, new Timecode(i * 1000, (short) 25),
				new Timecode(i * 1000 + 500 * (i + 1), (short) 25), null, null, null, BaseClip.SCENE, "001", null,
				d[i][1], null, false, null, (short) 0, null, null, null, null, null);
			c.setUserField(1, d[i][2]);
			v.addElement(c);
		}
		cat.addClips(v);
		return cat;
	}

	@BeforeEach
	void sceneIsAGroupingColumn() {
		sceneColumn(true);
	}

	@AfterEach
	void noUserColumns() {
		sceneColumn(false);
	}

	/** Sets up, or clears, one user column "Scene" marked for grouping. */
	public static void sceneColumn(boolean on) {
		if (!on)
			PickListStore.clearValues(ColumnRegistry.userColumn(1));
		Prefs.set("userColumn.count", on ? "1" : null);
		Prefs.set("userColumn.1.name", on ? "Scene" : null);
		Prefs.set("userColumn.1.group", on ? "true" : null);
	}

	/** The names of the clips a window's list shows under the filter. */
	static String shown(Catalog cat, FilterSpec filter) {
		ClipListModel list = new ClipListModel(cat);
		list.setFilter(filter);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.getSize(); i++)
			sb.append(i > 0 ? ", " : "").append(list.clipAt(i).getName());
		// Closes the list model once its names are read.
		list.close();
		return sb.toString();
	}

	private static FindFilter text(FieldDef field, int op, String value) {
		FindFilter f = new FindFilter();
		f.setTextField(field);
		f.setTextOperator(op);
		f.setTextValue(value);
		return f;
	}

	private static FindFilter time(FieldDef field, int op, String value) {
		FindFilter f = new FindFilter();
		f.setTimeField(field);
		f.setTimeOperator(op);
		f.setTimeValue(value);
		return f;
	}

	private static FindFilter pick(FieldDef field, int op, Object... values) {
		FindFilter f = new FindFilter();
		f.setPickField(field);
		f.setPickOperator(op);
		f.setPickValues(values);
		return f;
	}

	@Test
	void findThroughTheEditPanel() {
		FieldSet set = new FieldSet() {
			public Catalog getCatalog() {
				return cat;
			}
		};
		FilterEditPanel panel = new FilterEditPanel();
		panel.setup(set, null, null);
		// A panel set up with no filter returns null rather than an empty filter.
		assertNull(panel.getFilter(), "an untouched panel tests nothing");
		assertEquals(6, cat.clipCount());

		FindFilter f = new FindFilter();
		f.setAnywhere(true);
		f.setIgnoreCase(true);
		f.setTextValue("beach");
		f.setPickField(ColumnRegistry.TAPE);
		f.setPickValues(new Object[] { cat.tapeByName("Reel 2") });
		panel.setup(set, f, null);
		FilterSpec edited = panel.getFilter();
		// "beach" with ignore-case and anywhere matches three clips: two by name and one by notes.
		// The Reel 2 pick keeps only the two of those on tapes 1 and 3.
		assertEquals("Beach walk, Interview Anna", shown(cat, edited));
		((FindFilter) edited).setInverted(true);
		// Inverting the whole filter gives the other four clips, so inversion applies to the
		// combined tests and not to each part alone.
		assertEquals("Beach sunset, City night, Harbour, Market", shown(cat, edited));
		// A null filter lists all six clips in catalog order.
		assertEquals("Beach sunset, Beach walk, City night, Interview Anna, Harbour, Market", shown(cat, null));

		// a stored value the catalog no longer has is passed over, and the ones after it stay
		f.setPickValues(new Object[] { "Reel 9", cat.tapeByName("Reel 2") });
		panel.setup(set, f, null);
		assertArrayEquals(new Object[] { cat.tapeByName("Reel 2") }, ((FindFilter) panel.getFilter()).getPickValues());
	}

	@Test
	void textOperators() {
		FieldDef name = ColumnRegistry.NAME, notes = ColumnRegistry.NOTES;
		assertEquals("Beach sunset, Beach walk", shown(cat, text(name, 4, "Beach")));
		// Operator 1 gives exactly the clips operator 4 left out.
		assertEquals("City night, Interview Anna, Harbour, Market", shown(cat, text(name, 1, "Beach")));
		assertEquals("Interview Anna", shown(cat, text(notes, 0, "BEACH")));
		FindFilter ignoreCase = text(notes, 0, "beach");
		ignoreCase.setIgnoreCase(true);
		assertEquals("Interview Anna", shown(cat, ignoreCase));
		// Only the clip with null notes matches operator 6 with an empty value.
		assertEquals("City night", shown(cat, text(notes, 6, "")));
		assertEquals("Harbour", shown(cat, text(name, 2, "Harbour")));
		// Under operator 8 the value is a regular expression, matched against the name.
		assertEquals("Beach sunset, Harbour", shown(cat, text(name, 8, "^(Har|.*set$)")));
		// anywhere: any text field; its negation: no text field
		FindFilter anywhere = text(null, 0, "BEACH");
		anywhere.setAnywhere(true);
		assertEquals("Interview Anna", shown(cat, anywhere));
		anywhere.setTextOperator(1);
		// Turning the operator to 1 with anywhere on leaves every clip with "BEACH" in no text
		// field: five of six.
		assertEquals("Beach sunset, Beach walk, City night, Harbour, Market", shown(cat, anywhere));
	}

	@Test
	void timeOperators() {
		FieldDef duration = ColumnRegistry.DURATION;
		// Durations are 20 to 120 s. Operator 1 against 60 s keeps the 20 s and 40 s clips, and
		// operator 0 keeps only the 60 s one.
		assertEquals("Beach sunset, Beach walk", shown(cat, time(duration, 1, "00:01:00:00")));
		assertEquals("City night", shown(cat, time(duration, 0, "00:01:00:00")));
		// An eight-digit value with no separators still parses: only the 100 s and 120 s clips
		// pass.
		assertEquals("Harbour, Market", shown(cat, time(duration, 2, "00012000")));
		assertEquals("", shown(cat, time(duration, 3, "")));
	}

	@Test
	void pickOperatorsAndCustomGroups() {
		assertEquals("Beach walk, Interview Anna, Market", shown(cat, pick(ColumnRegistry.TAPE, 0, "Reel 2")));
		assertEquals("Beach sunset, City night, Harbour", shown(cat, pick(ColumnRegistry.TAPE, 1, "Reel 2")));
		FieldDef scene = ColumnRegistry.userColumn(1);
		// Operator 2 with no values keeps the two clips whose Scene field is null; operator 3
		// keeps the other four.
		assertEquals("Harbour, Market", shown(cat, pick(scene, 2)));
		assertEquals("Beach sunset, Beach walk, City night, Interview Anna", shown(cat, pick(scene, 3)));
		assertEquals("City night, Interview Anna", shown(cat, pick(FieldRegistry.CUSTOM, 0, "Town")));
		// all tests must pass
		FindFilter both = pick(ColumnRegistry.TAPE, 0, "Reel 1");
		both.setTimeField(ColumnRegistry.DURATION);
		both.setTimeOperator(2);
		both.setTimeValue("00:00:30:00");
		// Reel 1 holds the 20 s, 60 s and 100 s clips. Durations over 30 s leave the last two, so
		// both conditions are applied.
		assertEquals("City night, Harbour", shown(cat, both));
	}

	@Test
	void normalizeDropsWhatTestsNothing() {
		FindFilter f = text(ColumnRegistry.NOTES, 7, "left over");
		f.setTimeField(ColumnRegistry.DURATION);
		f.setTimeOperator(4);
		f.setTimeValue("00:00:10:00");
		f.setPickField(ColumnRegistry.TAPE);
		f.setPickValues(new Object[0]);
		f.setPickOperator(1);
		f.normalize();
		// The filter is not empty after normalizing, although its text value, time value and pick
		// field have been cleared.
		assertFalse(f.isEmpty());
		assertEquals("", f.getTextValue());
		assertEquals("", f.getTimeValue());
		assertNull(f.getPickField());
		assertEquals(0, f.getPickOperator());

		FindFilter g = text(ColumnRegistry.NOTES, 0, "");
		g.setAnywhere(true);
		g.setTimeField(ColumnRegistry.IN);
		g.setTimeValue(" ");
		g.setInverted(true);
		g.normalize();
		// A blank text and time value and no pick leave nothing to test, so the filter is empty
		// and its field, anywhere flag and time field are dropped.
		assertTrue(g.isEmpty());
		assertNull(g.getTextField());
		assertFalse(g.isAnywhere());
		assertNull(g.getTimeField());

		FindFilter h = text(ColumnRegistry.NOTES, 0, "x");
		h.setAnywhere(true);
		h.normalize();
		// With anywhere set and a value given, the single text field is dropped.
		assertNull(h.getTextField());
		assertTrue(h.isAnywhere());
	}
}
