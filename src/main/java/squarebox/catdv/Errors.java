/*
 * Static wrappers: show hands off to Ui.showError, and dumpStack prints the current thread's
 * stack.
 */
package squarebox.catdv;

import java.awt.Component;

/*
	Error reports.
 */

public class Errors {
	public static void show(Component parent, String title, Exception ex) {
		Ui.showError(parent, title, ex);
	}

	public static void dumpStack() {
		Thread.dumpStack();
	}
}
