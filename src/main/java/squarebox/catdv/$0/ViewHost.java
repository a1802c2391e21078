/*
 * Lets the view customiser apply a view to a window, tell the window that the stored views
 * changed, and reach its catalog.
 */
package squarebox.catdv.$0;

import squarebox.catdv.$1.Catalog;
import squarebox.catdv.$1.View;

/*
	A window that shows a catalog through a view (Customise Views applies views to it).
 */

public interface ViewHost {
	// shows the clips through this view, without saving it
	void showView(View view);

	// the stored views changed
	void refreshViews();

	Catalog getCatalog();
}
