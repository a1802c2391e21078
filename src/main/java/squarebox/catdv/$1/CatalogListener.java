package squarebox.catdv.$1;

/** Listens to a catalog. */
public interface CatalogListener {
	/** Clips were added, removed or moved. */
	void listChanged(CatalogEvent e);

	/** One clip changed. */
	void clipChanged(CatalogEvent e);

	/** The dirty state changed. */
	void dirtyChanged(CatalogEvent e);
}
