/*
 * Keeps saved pick-list values in the preferences and merges them with a catalog's values and
 * caller extras. addValue, removeValues and clearValues each rewrite the whole stored list.
 * getValues reads the stored list fresh on every call.
 */
package squarebox.catdv.$1;

import java.util.StringTokenizer;
import java.util.Vector;

import squarebox.catdv.Prefs;

/**
 * Saved pick lists: values entered in pick-list columns, kept in the preferences one value a line
 * under "pickList.<column key>", and offered together with the values of the current catalog.
 */
public class PickListStore
{
	/** The pick-list columns (kind 4). */
	public static Vector getCatalogFields()
	{
		Column[] cols = ColumnRegistry.getDefaultColumns();
		Vector v = new Vector();
		// Kinds are read through getKind(), so user columns currently flagged for grouping are
		// included.
		for (int i = 0; i < cols.length; i++)
			if (cols[i].getKind() == 4)
				v.addElement(cols[i]);
		return v;
	}

	/**
	 * The saved values of col merged with the catalog's values and extra (either may be null),
	 * sorted, each text once; the catalog's "..." stays last.
	 */
	public static Object[] getValues(Column col, Catalog catalog, Object[] extra)
	{
		Vector v = new Vector();
		boolean ellipsis = false;
		if (catalog != null) {
			Object[] cv = catalog.getValues(col);
			for (int i = 0; i < cv.length; i++) {
				// Only a trailing ELLIPSIS counts as the catalog's marker; it is kept out of the
				// sort and appended after it.
				if (i == cv.length - 1 && Catalog.ELLIPSIS.equals(cv[i]))
					ellipsis = true;
				else
					add(v, cv[i]);
			}
		}
		Vector saved = saved(col);
		for (int i = 0; i < saved.size(); i++)
			add(v, saved.elementAt(i));
		for (int i = 0; extra != null && i < extra.length; i++)
			add(v, extra[i]);
		v = new squarebox.$0.Sorter(v.elements()).sorted();
		if (ellipsis)
			v.addElement(Catalog.ELLIPSIS);
		Object[] oa = new Object[v.size()];
		v.copyInto(oa);
		return oa;
	}

	private static void add(Vector v, Object value)
	{
		// Duplicates are judged by toString(), and catalog values are added first, so a catalog
		// object and a saved string with the same text appear once, as the catalog object.
		if (value == null)
			return;
		String s = value.toString();
		for (int i = 0; i < v.size(); i++)
			if (v.elementAt(i).toString().equals(s))
				return;
		v.addElement(value);
	}

	private static Vector saved(Column col)
	{
		Vector v = new Vector();
		// StringTokenizer skips empty tokens, so blank lines in the stored text never become
		// values.
		for (StringTokenizer st = new StringTokenizer(Prefs.getPickList(col.getKey()), "\n"); st.hasMoreTokens(); )
			v.addElement(st.nextToken());
		return v;
	}

	private static void store(Column col, Vector v)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			sb.append(i > 0 ? "\n" : "").append(v.elementAt(i));
		// An empty list is passed to the preferences as null rather than as an empty string.
		Prefs.set("pickList." + col.getKey(), v.size() == 0 ? null : sb.toString());
	}

	/** Remembers a value entered in a pick-list column. */
	public static void addValue(Column col, Object value)
	{
		Vector v = saved(col);
		// Newlines become spaces so one value never splits into two stored lines; "A\nB " is saved
		// as "A B".
		String s = value.toString().replace('\n', ' ').trim();
		if (s.length() > 0 && !v.contains(s)) {
			v.addElement(s);
			store(col, v);
		}
	}

	public static void removeValues(Column col, Object[] values)
	{
		Vector v = saved(col);
		// removeElement matches with equals on the stored strings, so values are removed by their
		// text.
		for (int i = 0; i < values.length; i++)
			v.removeElement(values[i].toString());
		store(col, v);
	}

	public static void clearValues(Column col)
	{
		store(col, new Vector());
	}
}
