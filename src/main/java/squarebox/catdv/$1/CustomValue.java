/*
 * Represents one custom group text in a catalog and renames it across that catalog's clips.
 * textsOf() gathers a clip's texts from the user columns flagged for grouping, and setText()
 * rewrites the fields that hold the old text.
 */
package squarebox.catdv.$1;

import java.util.Vector;

import squarebox.catdv.Prefs;

/*
	A custom group: a text held in the grouping user columns of a catalog's clips.
 */

public class CustomValue {
	private Catalog catalog;
	private String text;

	public CustomValue(Catalog catalog, String text) {
		this.catalog = catalog;
		this.text = text;
	}

	// renames the group on every clip of the catalog
	public void setText(String text) {
		for (int i = 0; i < catalog.clipCount(); i++) {
			BaseClip clip = catalog.clipAt(i);
			// Writing through the column's setValue() also adds the new text to that column's
			// saved pick list.
			for (int n = 1; n <= Prefs.getUserColumnCount(); n++)
				if (Prefs.isUserColumnGroup(n) && this.text.equals(clip.getUserField(n)))
					ColumnRegistry.userColumn(n).setValue(clip, text);
		}
		// Replaced only after the loop, because the loop matches fields against the old text.
		this.text = text;
	}

	public String toString() {
		return text;
	}

	// the clip's texts in the grouping user columns
	static Vector textsOf(BaseClip clip) {
		Vector v = new Vector();
		for (int n = 1; n <= Prefs.getUserColumnCount(); n++) {
			String s = clip.getUserField(n);
			if (Prefs.isUserColumnGroup(n) && s != null && s.length() > 0 && !v.contains(s))
				v.addElement(s);
		}
		return v;
	}
}
