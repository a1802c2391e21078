package squarebox.catdv.$0;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

import squarebox.catdv.$1.ClipSource;
import squarebox.catdv.$1.FieldSet;
import squarebox.catdv.$1.FilterSpec;

/*
	A panel that edits one kind of filter.
 */

public abstract class FilterPanelBase extends JPanel {
	public abstract void clear();

	public abstract void setup(FieldSet ownerContext, FilterSpec filter, ClipSource context);

	public abstract boolean usesFullWidth();

	// the edited filter, or null when it tests nothing
	public abstract FilterSpec getFilter();

	// listener for Enter in the panel's text fields
	public abstract void addTextActionListener(ActionListener listener);
}
