package squarebox.catdv.$0;

import javax.swing.JPanel;

/*
	The base of the panels that edit a filter.
 */

public abstract class FilterPanelBase extends JPanel {
}
