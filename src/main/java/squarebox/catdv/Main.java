/*
 * Builds the first catalog window on the Swing event thread, then opens an optional catalog file.
 */
package squarebox.catdv;

import java.io.File;

import javax.swing.SwingUtilities;

import squarebox.catdv.$0.CatalogWindow;
import squarebox.catdv.$1.Catalog;

/*
	The start: a catalog window on a new catalog, or on the catalog file named on the command line.
 */

public class Main {
	public static void main(String[] args) throws Exception {
		// The one-element array carries the window out of the Runnable. invokeAndWait guarantees
		// it is set before it is used below.
		final CatalogWindow[] w = new CatalogWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0] = new CatalogWindow(new Catalog());
				w[0].setVisible(true);
			}
		});
		// Only the first argument is used, and openCatalog is called from the main thread.
		if (args.length > 0)
			w[0].openCatalog(new File(args[0]));
	}
}
