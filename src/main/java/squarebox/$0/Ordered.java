/*
 * Comparison contract that Sorter calls between two elements of the same class.
 */
package squarebox.$0;

/** Ordering: negative, zero or positive as this sorts before, with or after the other. */
public interface Ordered {
	int compareWith(Object o);
}
