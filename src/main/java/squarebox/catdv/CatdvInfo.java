/*
 * Supplies the version string and the catalog file head, built from the user-column preferences.
 */
package squarebox.catdv;

/** The program's version and what it writes into the head of a catalog file. */
public class CatdvInfo {

	public static String version() {
		return "1.0";
	}

	/** The user-defined columns as a USERCOLUMNS element, or "" when there are none. */
	public static String header() {
		// A count of zero or less writes nothing.
		int n = Prefs.getUserColumnCount();
		if (n <= 0)
			return "";
		squarebox.$0.XmlElement e = new squarebox.$0.XmlElement("USERCOLUMNS");
		// Columns are numbered from 1, giving attributes NAME1, GROUP1, NAME2 and so on. An unset
		// name gives an empty value.
		for (int i = 1; i <= n; i++) {
			e.addAttribute("NAME" + i, Prefs.getUserColumnName(i));
			e.addAttribute("GROUP" + i, String.valueOf(Prefs.isUserColumnGroup(i)));
		}
		return e.toString();
	}

	/** Whether a save keeps the previous file as "Backup of <name>". */
	public static boolean backupEnabled() {
		// An unset catalog.backup counts as true.
		return Prefs.getBoolean("catalog.backup", true);
	}
}
