/*
 * Builds a button whose icon is loaded by name through the system class loader, with a tooltip
 * that is set once.
 */
package squarebox.catdv.$0;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/** A button showing a gif from the class path, with a tooltip. */
public class IconButton extends JButton
{
	public IconButton(String iconResource, String tooltip)
	{
		super(new ImageIcon(ClassLoader.getSystemResource(iconResource)));
		setToolTipText(tooltip);
	}
}
