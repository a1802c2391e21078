/*
 * Shows one fixed message, titled Settings, through Dialogs.error.
 */
package squarebox.catdv;

/**
 * Tells the user that the chosen exporter has no settings of its own.
 */
public class ErrorDialog {
	public static void showException() {
		Dialogs.error("Settings", "This export format has no settings to choose.");
	}
}
