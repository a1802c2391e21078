/*
 * Handles a settings button: any exception from opening the exporter's settings is caught and
 * passed to the error display along with the dialog and the given name.
 */
package squarebox.catdv.$0;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import squarebox.catdv.Errors;

/**
 * Opens the exporter's settings dialog for an export dialog, reporting any error under its name.
 */
public class SettingsListener implements ActionListener {
	private ExportDialog dlg;
	private String name;

	public SettingsListener(ExportDialog dlg, String name) {
		this.dlg = dlg;
		this.name = name;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			dlg.showExporterSettings();
		} catch(Exception ex) {
			Errors.show(dlg, name, ex);
		}
	}
}
