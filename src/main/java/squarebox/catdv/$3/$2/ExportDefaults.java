/*
 * Asks QuickTime for a 'MooV' exporter's default settings as bytes, the form ExportOptions takes;
 * a QuickTime failure becomes an unchecked exception.
 */
package squarebox.catdv.$3.$2;

import quicktime.QTException;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandleRef;

/**
 * The settings a recompressing export starts from.
 */
public class ExportDefaults {
	/** The QuickTime movie exporter's own default settings. */
	public static byte[] getDefaultExportSettings() {
		try {
			MovieExporter me = new MovieExporter(1299148630); // 'MooV'
			return ((QTHandleRef)me.getExportSettingsFromAtomContainer()).getBytes();
		} catch(QTException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
