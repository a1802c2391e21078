package squarebox.catdv.$1;

/** Listens to a catalog. */
public interface $30 {
	/** Clips were added, removed or moved. */
	void listChanged($9 e);

	/** One clip changed. */
	void clipChanged($9 e);

	/** The dirty state changed. */
	void dirtyChanged($9 e);
}
