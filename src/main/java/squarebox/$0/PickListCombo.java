/*
 * ChoiceBox over a Vector of columns whose width is set from a prototype text rather than from
 * measuring its items.
 */
package squarebox.$0;

import java.util.Vector;

/** A combo box of the columns that have pick lists. */
public class PickListCombo extends ChoiceBox {

	public PickListCombo(Vector columns) {
		super(columns);
	}

	/** Sizes the box to show the given number of characters. */
	public void setDisplayWidth(int chars) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars; i++)
			sb.append('X');
		// Swing sizes the box to this prototype, so 5 gives the width of XXXXX whatever the items
		// are.
		setPrototypeDisplayValue(sb.toString());
	}
}
