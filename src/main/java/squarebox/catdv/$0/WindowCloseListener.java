/*
 * Reacts to the close request itself (windowClosing), not to the window having closed, and hands
 * it to the dialog's own close with true.
 */
package squarebox.catdv.$0;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the export dialog's window cancels it.
 */
public class WindowCloseListener extends WindowAdapter {
	private ExportDialog dlg;

	public WindowCloseListener(ExportDialog dlg) {
		this.dlg = dlg;
	}

	public void windowClosing(WindowEvent e) {
		dlg.close(true);
	}
}
