package squarebox.catdv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The preferences, kept in one properties file: ~/.media-catalog/prefs.properties, or the file
 * named by the system property prefs.file. Changes stay in memory until flush(); discard() reloads.
 */
public class Prefs {
	private static final Properties props = new Properties();

	static {
		discard();
	}

	private static File file() {
		String name = System.getProperty("prefs.file");
		if (name != null)
			return new File(name);
		return new File(new File(System.getProperty("user.home"), ".media-catalog"), "prefs.properties");
	}

	/** Drops unsaved changes and reloads the preferences file. */
	public static synchronized void discard() {
		props.clear();
		File f = file();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException e) {
				System.err.println("Cannot read preferences " + f + ": " + e);
			}
		}
	}

	/** Writes the preferences file. */
	public static synchronized void flush() {
		File f = file();
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			props.store(out, "media catalog preferences");
		} catch (IOException e) {
			System.err.println("Cannot write preferences " + f + ": " + e);
		}
	}

	public static synchronized String get(String key, String def) {
		return props.getProperty(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		String s = get(key, null);
		return s == null ? def : Boolean.valueOf(s).booleanValue();
	}

	public static int getInt(String key, int def) {
		String s = get(key, null);
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Sets a preference; a null value removes it. */
	public static synchronized void set(String key, Object value) {
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value.toString());
	}

	// catalog and thumbnail preferences (issue 4)

	// importer preferences (issue 5)

	// view, column and window preferences (issue 6)

	// find and group preferences (issue 7)

	// preview and export preferences (issue 8)
}
