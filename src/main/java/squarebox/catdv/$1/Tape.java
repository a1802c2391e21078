/*
 * Names a tape of a catalog and lists the media on it, each at most once. Equality and hash code
 * use only the name, so same-named tapes from different catalogs match in collections. The tape's
 * index is asked of the owning catalog on every call. A static count tracks constructed tapes
 * until they are finalized.
 */
package squarebox.catdv.$1;

import java.util.Vector;

/*
	A tape (reel) of a catalog. Tape names are unique in a catalog, and tapes are equal when their
	names are, so the same tape of two catalogs matches.
 */

public class Tape {
	private static int instances;

	private Catalog catalog;
	private String name;
	private Vector media = new Vector();

	/** The new tape registers itself with the catalog. */
	public Tape(Catalog catalog, String name) {
		this.catalog = catalog;
		this.name = name;
		catalog.addTape(this);
		instances++;
	}

	protected void finalize() {
		instances--;
	}

	public static int getInstanceCount() {
		return instances;
	}

	public String getName() {
		return name;
	}

	// index in the catalog's tapes
	public int getIndex() {
		return catalog.indexOfTape(this);
	}

	public void addMedia(CatdvMedia m) {
		// contains() relies on CatdvMedia's equals, so a medium equal to one already listed is not
		// added again.
		if (!media.contains(m))
			media.addElement(m);
	}

	public void removeMedia(CatdvMedia m) {
		media.removeElement(m);
	}

	public boolean equals(Object o) {
		return o instanceof Tape && ((Tape) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}

	public squarebox.$0.XmlElement toXml() {
		squarebox.$0.XmlElement e = new squarebox.$0.XmlElement("TAPE");
		e.addAttribute("NAME", name);
		return e;
	}
}
