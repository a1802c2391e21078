/*
 * Lets a field read its value from whichever clip the caller currently holds.
 */
package squarebox.catdv.$1;

/*
	Something that has a current clip, for fields to take their value from.
 */

public interface ClipSource {
	public BaseClip getClip();
}
