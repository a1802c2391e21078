/*
 * Renders views in a list with the default label text and adds an icon picked by the view's type.
 */
package squarebox.catdv.$0;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/** Shows a view in the list of all views: its type's icon and its name. */
public class ViewRenderer extends DefaultListCellRenderer
{
	/**
	 * Position in the array is the view type, 0 to 3; the images are loaded once for each
	 * renderer.
	 */
	private static final String[] ICONS = { "listView.gif", "iconOnly.gif", "textBeside.gif", "textBelow.gif" };
	private ImageIcon[] icons = new ImageIcon[ICONS.length];

	public ViewRenderer()
	{
		for (int i = 0; i < ICONS.length; i++)
			icons[i] = new ImageIcon(ClassLoader.getSystemResource(ICONS[i]));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The base call sets text and colours and clears the icon for values that are not icons,
		// so non-view rows, and views with a type outside 0 to 3, show no icon.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof squarebox.catdv.$1.View) {
			int type = ((squarebox.catdv.$1.View) value).getType();
			setIcon(type >= 0 && type < icons.length ? icons[type] : null);
		}
		return this;
	}
}
