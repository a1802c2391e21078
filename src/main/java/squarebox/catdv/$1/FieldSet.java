/*
 * Supplies the catalog whose clip values fill a field's pick list.
 */
package squarebox.catdv.$1;

/*
	The context whose clips supply a field's pick values.
 */

public interface FieldSet {
	public Catalog getCatalog();
}
