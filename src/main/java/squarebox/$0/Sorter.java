/*
 * Copies an Enumeration's elements once, at construction. Each sorted() call then returns them
 * sorted in a new Vector and leaves the stored copy in its original order.
 */
package squarebox.$0;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Sorts the elements of an Enumeration into a new Vector: by Ordered.compareWith or Comparable between
 * elements of one class, otherwise (and for text) by their text ignoring case.
 */
public class Sorter {
	private final Vector items = new Vector();

	public Sorter(Enumeration e) {
		while (e.hasMoreElements())
			items.addElement(e.nextElement());
	}

	public Vector sorted() {
		Vector v = new Vector(items);
		// Vector.sort is a stable sort, so elements that compare equal keep their enumeration
		// order.
		v.sort(Sorter::compare);
		return v;
	}

	private static int compare(Object a, Object b) {
		// Ordered and Comparable are used only between two objects of exactly the same class.
		// Strings, mixed classes and everything else compare by toString ignoring case, so
		// elements must be non-null.
		if (a.getClass() == b.getClass()) {
			if (a instanceof Ordered)
				return ((Ordered)a).compareWith(b);
			if (a instanceof Comparable && !(a instanceof String))
				return ((Comparable)a).compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}
}
