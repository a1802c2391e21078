package squarebox.$0;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Sorts the elements of an Enumeration into a new Vector: by $1.$0 or Comparable between
 * elements of one class, otherwise (and for text) by their text ignoring case.
 */
public class $5 {
	private final Vector items = new Vector();

	public $5(Enumeration e) {
		while (e.hasMoreElements())
			items.addElement(e.nextElement());
	}

	public Vector sorted() {
		Vector v = new Vector(items);
		v.sort($5::compare);
		return v;
	}

	private static int compare(Object a, Object b) {
		if (a.getClass() == b.getClass()) {
			if (a instanceof $1)
				return (($1)a).compareWith(b);
			if (a instanceof Comparable && !(a instanceof String))
				return ((Comparable)a).compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}
}
