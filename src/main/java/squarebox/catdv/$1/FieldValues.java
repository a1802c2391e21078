/*
 * Collects the values a field can take, for pick lists and for grouping. Pick values come from
 * PickListStore. Group values come from the catalog, except for the custom-groups field, whose
 * values are gathered here clip by clip.
 */
package squarebox.catdv.$1;

import java.util.Vector;

/*
	The values of a field: pick values to choose from, and the grouping values of a catalog.
 */

public class FieldValues {
	// the saved pick list merged with the values in the set's catalog and extra
	public static Object[] valuesOf(FieldDef field, FieldSet set, Object[] extra) {
		// field must be a Column because it is cast; a null set means no catalog values are merged
		// in.
		return PickListStore.getValues((Column) field, set == null ? null : set.getCatalog(), extra);
	}

	public static boolean isMultiValued(FieldDef field) {
		return field == FieldRegistry.CUSTOM;
	}

	// the distinct values of the field on the catalog's clips, sorted; custom groups as CustomValues
	public static Vector groupValues(FieldDef field, Catalog catalog) {
		Vector v = new Vector();
		if (field == FieldRegistry.CUSTOM) {
			for (int i = 0; i < catalog.clipCount(); i++) {
				Vector texts = CustomValue.textsOf(catalog.clipAt(i));
				for (int j = 0; j < texts.size(); j++)
					if (!v.contains(texts.elementAt(j)))
						v.addElement(texts.elementAt(j));
			}
			// The plain strings are de-duplicated and sorted before being wrapped, so clips
			// holding B, A and B yield exactly two CustomValues.
			v = new squarebox.$0.Sorter(v.elements()).sorted();
			for (int i = 0; i < v.size(); i++)
				v.setElementAt(new CustomValue(catalog, (String) v.elementAt(i)), i);
		} else {
			Object[] a = catalog.getValues((Column) field);
			for (int i = 0; i < a.length; i++)
				v.addElement(a[i]);
		}
		return v;
	}
}
