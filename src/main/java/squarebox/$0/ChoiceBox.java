/*
 * JComboBox subclass whose two constructors hand a Vector or an array of items straight to the
 * superclass, unchanged.
 */
package squarebox.$0;

import java.util.Vector;
import javax.swing.JComboBox;

/** A combo box of mixed items, shown by their text. */
public class ChoiceBox extends JComboBox {

	public ChoiceBox(Vector items) {
		super(items);
	}

	public ChoiceBox(Object[] items) {
		super(items);
	}
}
