/*
 * Lets a clip list ask whether each clip should be shown.
 */
package squarebox.catdv.$1;

/*
	A test on clips; a clip list shows only the clips that pass it.
 */

public interface FilterSpec {
	public boolean passes(BaseClip clip);
}
