package squarebox.catdv.$0;

/*
	The placeholder rows of the grouping table.
 */

public class Placeholders {
	// last row of a multi-valued field's values
	public static final Placeholder NEW_ROW = new Placeholder("<New>");
	// the row of clips with no value
	public static final Placeholder NONE = new Placeholder("<None>");
}
