/*
 * Keeps every view in one shared list model that list widgets can observe, created lazily from the
 * preferences, or from the four built-in views, on first use. Every change goes through the
 * synchronized statics, which edit the model in place and then call store. store rewrites every
 * view's keys and the "views" id list and flushes, so the saved order is always the model's order.
 */
package squarebox.catdv.$1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import squarebox.catdv.Prefs;

/**
 * The stored views: the predefined ones (ids 1..4) and the user's, in one list model that is
 * changed in place. They are kept in the preferences: "views" lists the ids, "view.<id>.*" holds
 * each; every change is written at once.
 */
public class ViewRegistry
{
	private static DefaultListModel model;
	/**
	 * Only a floor: nextId raises it past every id in the model, so user views start at 100 and
	 * built-in ids 1..4 are never handed out.
	 */
	private static int nextId = 100;

	private static View[] predefined()
	{
		Column name = ColumnRegistry.NAME, dur = ColumnRegistry.DURATION, tape = ColumnRegistry.TAPE;
		Column notes = ColumnRegistry.NOTES, icon = ColumnRegistry.TYPE_ICON;
		return new View[] {
			new View(1, "List", (short) 0, 0, new Column[] { name, ColumnRegistry.IN, ColumnRegistry.OUT, dur, tape, notes, icon }),
			new View(2, "Thumbnails", (short) 1, Thumbnail.SIZE_MEDIUM, new Column[] { name, dur, icon }),
			new View(3, "Thumbnail & text", (short) 2, Thumbnail.SIZE_MEDIUM, new Column[] { name, dur, tape, notes, icon }),
			new View(4, "Text below", (short) 3, Thumbnail.SIZE_MEDIUM, new Column[] { name, dur, tape, icon }),
		};
	}

	public static synchronized ListModel getViewModel()
	{
		if (model == null) {
			model = new DefaultListModel();
			// Without a saved id list the built-in views are used; once stored, the list is read
			// back id by id in its saved order, and ids with no name key are skipped.
			String ids = Prefs.get("views", null);
			if (ids == null) {
				View[] views = predefined();
				for (int i = 0; i < views.length; i++)
					model.addElement(views[i]);
			} else {
				for (StringTokenizer st = new StringTokenizer(ids, ","); st.hasMoreTokens(); ) {
					View v = load(Integer.parseInt(st.nextToken().trim()));
					if (v != null)
						model.addElement(v);
				}
			}
		}
		return model;
	}

	/** Forgets the loaded views, so the next getViewModel reads the preferences again. */
	public static synchronized void reload()
	{
		model = null;
	}

	/** A new view added to the list: a copy of template, or a list view of the name column. */
	public static synchronized View newView(View template)
	{
		getViewModel();
		View v;
		if (template == null) {
			v = new View(nextId(), "New view", (short) 0, 0, new Column[] { ColumnRegistry.NAME });
		} else {
			// The copy shares the template's columns array but gets its own widths table, so
			// resizing one view's columns leaves the other's alone.
			v = new View(nextId(), "Copy of " + template.getName(), template.getType(), template.getSize(), template.getColumns());
			v.setColumnWidths(new Hashtable(template.getColumnWidths()));
		}
		v.setCustom(true);
		model.addElement(v);
		store();
		return v;
	}

	public static synchronized void saveView(View v)
	{
		int i = getViewModel().getSize();
		// Searches backwards by id; a view not in the list is not added, though every view is
		// still written.
		while (--i >= 0 && !model.getElementAt(i).equals(v))
			;
		if (i >= 0)
			model.setElementAt(v, i);
		store();
	}

	public static synchronized void deleteView(View v)
	{
		getViewModel();
		model.removeElement(v);
		// Clears every key this view was stored under; store then rewrites the id list without it.
		String[] keys = { "name", "type", "size", "custom", "columns", "widths" };
		for (int i = 0; i < keys.length; i++)
			Prefs.set("view." + v.getId() + "." + keys[i], null);
		store();
	}

	/** Puts the predefined views back as first defined, keeping the user's own views. */
	public static synchronized void restoreDefaults()
	{
		getViewModel();
		View[] views = predefined();
		for (int k = 0; k < views.length; k++) {
			// A missing built-in view goes back to its position k, or to the end when the list is
			// shorter; e.g. with only user views A and B, List goes to index 0, Thumbnails to 1,
			// and so on.
			int i = model.indexOf(views[k]);
			if (i >= 0)
				model.setElementAt(views[k], i);
			else
				model.insertElementAt(views[k], Math.min(k, model.getSize()));
		}
		store();
	}

	private static int nextId()
	{
		// Scans the whole model on every call, so an id loaded from preferences or restored is
		// never given out again.
		for (Enumeration e = model.elements(); e.hasMoreElements(); )
			nextId = Math.max(nextId, ((View) e.nextElement()).getId() + 1);
		return nextId++;
	}

	private static View load(int id)
	{
		String p = "view." + id + ".";
		String name = Prefs.get(p + "name", null);
		if (name == null)
			return null;
		java.util.Vector cols = new java.util.Vector();
		// Column keys unknown to ColumnRegistry are dropped, so a view keeps only the columns that
		// still exist.
		for (StringTokenizer st = new StringTokenizer(Prefs.get(p + "columns", ""), ","); st.hasMoreTokens(); ) {
			Column c = ColumnRegistry.forKey(st.nextToken());
			if (c != null)
				cols.addElement(c);
		}
		Column[] ca = new Column[cols.size()];
		cols.copyInto(ca);
		View v = new View(id, name, (short) Prefs.getInt(p + "type", 0), Prefs.getInt(p + "size", 0), ca);
		v.setCustom(Prefs.getBoolean(p + "custom", false));
		// Widths are "key=width" pairs joined by commas, as store writes them; pairs for unknown
		// columns are skipped.
		for (StringTokenizer st = new StringTokenizer(Prefs.get(p + "widths", ""), ","); st.hasMoreTokens(); ) {
			String s = st.nextToken();
			int eq = s.indexOf('=');
			Column c = ColumnRegistry.forKey(s.substring(0, eq));
			if (c != null)
				v.getColumnWidths().put(c, Integer.valueOf(s.substring(eq + 1)));
		}
		return v;
	}

	/** Writes every view and the id list, and saves the preferences. */
	private static void store()
	{
		StringBuffer ids = new StringBuffer();
		for (Enumeration e = model.elements(); e.hasMoreElements(); ) {
			View v = (View) e.nextElement();
			String p = "view." + v.getId() + ".";
			ids.append(ids.length() > 0 ? "," : "").append(v.getId());
			Prefs.set(p + "name", v.getName());
			Prefs.set(p + "type", new Integer(v.getType()));
			Prefs.set(p + "size", new Integer(v.getSize()));
			Prefs.set(p + "custom", Boolean.valueOf(v.isCustom()));
			StringBuffer cols = new StringBuffer(), widths = new StringBuffer();
			Column[] ca = v.getColumns();
			for (int i = 0; i < ca.length; i++) {
				cols.append(i > 0 ? "," : "").append(ca[i].getKey());
				// Only positive widths are saved, matching widthOf's 0 for none.
				if (v.widthOf(ca[i]) > 0)
					widths.append(widths.length() > 0 ? "," : "").append(ca[i].getKey()).append('=').append(v.widthOf(ca[i]));
			}
			Prefs.set(p + "columns", cols);
			Prefs.set(p + "widths", widths);
		}
		Prefs.set("views", ids);
		Prefs.flush();
	}
}
