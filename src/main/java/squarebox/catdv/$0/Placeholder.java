/*
 * Its text is fixed at construction and is all it shows.
 */
package squarebox.catdv.$0;

/*
	A read-only row of a values table, shown by its text.
 */

public class Placeholder {
	private String text;

	public Placeholder(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
