package squarebox.catdv.$1;

/** Listens to a catalog. */
public interface $30 {
	/** Clips were added, removed or moved. */
	void $2($9 e);

	/** One clip changed. */
	void $0($9 e);

	/** The dirty state changed. */
	void $1($9 e);
}
