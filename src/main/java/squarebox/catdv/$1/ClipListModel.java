/*
 * Builds a Swing list model from a catalog's clips that are not hidden and pass an optional
 * filter, keeping catalog order. The constructor registers the model with the catalog and fills
 * the rows. Every list change, clip change or new filter rebuilds the rows from scratch and fires
 * list events. close() unregisters the model, and the static count tracks models constructed but
 * not yet closed.
 */
package squarebox.catdv.$1;

import java.util.Vector;

import javax.swing.AbstractListModel;

/*
	The clip list a window shows: the catalog's visible clips, kept up to date as a
	catalog listener.
 */

public class ClipListModel extends AbstractListModel implements CatalogListener {
	/**
	 * Raised in each constructor and lowered only by the first close() of a model, because close()
	 * clears catalog.
	 */
	private static int instanceCount;

	private Catalog catalog;
	private Vector rows = new Vector();

	public ClipListModel(Catalog catalog) {
		this.catalog = catalog;
		instanceCount++;
		catalog.addListener(this);
		rebuild();
	}

	// number of live clip lists
	public static int getInstanceCount() {
		return instanceCount;
	}

	public void close() {
		// The null check makes close() take effect once: a second call leaves the count and the
		// catalog's listeners alone.
		if (catalog != null) {
			catalog.removeListener(this);
			catalog = null;
			instanceCount--;
		}
	}

	public int getSize() {
		return rows.size();
	}

	public Object getElementAt(int row) {
		return rows.elementAt(row);
	}

	public BaseClip clipAt(int row) {
		return (BaseClip) rows.elementAt(row);
	}

	public int indexOf(BaseClip clip) {
		return rows.indexOf(clip);
	}

	// the catalog index at which clips dropped before this row go
	public int catalogIndex(int row) {
		// A row at or past the end, such as getSize(), maps to the catalog's clip count, so a drop
		// below the last shown clip appends to the catalog.
		if (row < rows.size())
			return catalog.indexOf(clipAt(row));
		return catalog.clipCount();
	}

	// the find or group filter the shown clips pass, null for all
	private FilterSpec filter;

	public FilterSpec getFilter() {
		return filter;
	}

	public void setFilter(FilterSpec filter) {
		this.filter = filter;
		rebuild();
	}

	protected boolean isShown(BaseClip clip) {
		return !clip.isHidden() && (filter == null || filter.passes(clip));
	}

	public void rebuild() {
		int old = rows.size();
		rows = new Vector();
		for (int i=0; i<catalog.clipCount(); i++) {
			BaseClip clip = catalog.clipAt(i);
			if (isShown(clip))
				rows.addElement(clip);
		}
		// Events compare only sizes, so the whole list is also reported as changed whenever it is
		// non-empty. Going from 5 rows to 3 fires removed 3..4 and then changed 0..2; going from 3
		// to 5 fires added 3..4 and then changed 0..4.
		if (old > rows.size())
			fireIntervalRemoved(this, rows.size(), old - 1);
		if (rows.size() > old)
			fireIntervalAdded(this, old, rows.size() - 1);
		if (rows.size() > 0)
			fireContentsChanged(this, 0, rows.size() - 1);
	}

	// list changed
	public void listChanged(CatalogEvent ce) {
		rebuild();
	}

	// clip changed (it may have been hidden or shown)
	public void clipChanged(CatalogEvent ce) {
		rebuild();
	}

	// dirty state changed
	public void dirtyChanged(CatalogEvent ce) {
	}
}
