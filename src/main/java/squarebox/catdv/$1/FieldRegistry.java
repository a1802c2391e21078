/*
 * allFields() gives only the default view columns; the combined custom-groups field is reached
 * separately through CUSTOM.
 */
package squarebox.catdv.$1;

/*
	The fields find and group offer: the view columns, and the custom groups.
 */

public class FieldRegistry {
	// the user columns used for grouping, taken together: a clip's values are the texts it has in them
	public static final FieldDef CUSTOM = new FieldDef("Custom groups", 4, String.class, false) {
		public Object getValue(ClipSource source) {
			// A Vector value makes filters and grouping treat the clip as having several values.
			return CustomValue.textsOf(source.getClip());
		}
	};

	public static FieldDef[] allFields() {
		return ColumnRegistry.getDefaultColumns();
	}
}
