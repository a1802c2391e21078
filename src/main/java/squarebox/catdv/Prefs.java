/*
 * All settings live in one static Properties, loaded when the class initialises. They are read
 * through typed getters that have defaults, and changed with set. Nothing is persisted until
 * flush, and discard reloads to throw away unsaved changes. The get, set, load and store steps are
 * synchronized on the class, so a reload and a read never interleave. The named getters map each
 * feature to its key and default.
 */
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
	/**
	 * Shared by all callers; the core methods touch it only while holding the class lock.
	 */
	private static final Properties props = new Properties();

	static {
		// Loading during class initialisation means the first getter already sees the file.
		discard();
	}

	private static File file() {
		// The prefs.file system property takes precedence over the home-directory location.
		String name = System.getProperty("prefs.file");
		if (name != null)
			return new File(name);
		return new File(new File(System.getProperty("user.home"), ".media-catalog"), "prefs.properties");
	}

	/** Drops unsaved changes and reloads the preferences file. */
	public static synchronized void discard() {
		// Clearing first stops keys deleted from the file from lingering after the reload.
		props.clear();
		File f = file();
		// A missing file leaves the preferences empty, so every getter returns its default.
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException e) {
				// A read error is logged, not thrown.
				System.err.println("Cannot read preferences " + f + ": " + e);
			}
		}
	}

	/** Writes the preferences file. */
	public static synchronized void flush() {
		File f = file();
		// The directory is created on the first save. If mkdirs fails, it shows up as the write
		// error below.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			props.store(out, "media catalog preferences");
		} catch (IOException e) {
			// The error is only logged, so callers cannot tell whether the save worked.
			System.err.println("Cannot write preferences " + f + ": " + e);
		}
	}

	public static synchronized String get(String key, String def) {
		return props.getProperty(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		String s = get(key, null);
		// Boolean.valueOf treats only "true" (in any case) as true. Other stored text, such as
		// "yes", reads as false, not as the default.
		return s == null ? def : Boolean.valueOf(s).booleanValue();
	}

	public static int getInt(String key, int def) {
		String s = get(key, null);
		try {
			// " 12 " gives 12, while "x" falls back to def.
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

	// catalog and thumbnail preferences
	/** Initial size of a catalog's thumbnail tables. */
	public static int getThumbnailsCapacity() { return getInt("thumbnails.capacity", 1000); }
	/** Attach an imported clip to a visible clip that already holds the same range. */
	public static boolean isImportAttach() { return getBoolean("import.attach", false); }
	/** Debug tracing. */
	public static boolean isDebug() { return getBoolean("debug", false); }
	/** Keep thumbnail icons cached (false: only the last one). */
	public static boolean isThumbnailsCacheIcons() { return getBoolean("thumbnails.cacheIcons", true); }

	// importer preferences
	/** Scan movies for timecode breaks and scenes. */
	public static boolean isImportScan() { return getBoolean("import.scan", false); }
	/** Strict scanning default (runs the picture scene scanner). */
	public static boolean isImportSceneDetect() { return getBoolean("import.sceneDetect", false); }
	/** Strict mode: frame counts from the scanned span, precise DV segmenting. */
	public static boolean isImportStrict() { return getBoolean("import.strict", false); }
	/** Above 0, a movie that fails to open is imported with a warning. */
	public static int getImportKeepUnopened() { return getInt("import.keepUnopened", 0); }
	/** Parse "Purple" timecode file names, .mif and .project files. */
	public static boolean isImportPurpleNames() { return getBoolean("import.purpleNames", false); }
	/** Scene naming style, 0 to 7. */
	public static int getImportSceneNames() { return getInt("import.sceneNames", 0); }
	/** Extend an earlier clip on the same tape with a following scene. */
	public static boolean isImportExtendClips() { return getBoolean("import.extendClips", false); }
	/** Inset thumbnails (1/20 and 19/20 of a scene). */
	public static boolean isImportInsetThumbnails() { return getBoolean("import.insetThumbnails", false); }
	/** Poster thumbnail at mid-scene. */
	public static boolean isImportMidPoster() { return getBoolean("import.midPoster", false); }

	// view, column and window preferences
	/** True to draw clip cells in the plain Dialog font instead of the look and feel's text font. */
	public static boolean isCellsPlainFont() {
		return getBoolean("cells.plainFont", false);
	}

	/** The name of the view the catalog window shows, or null. */
	public static String getWindowView() {
		return get("window.view", null);
	}

	/**
	 * A null name removes the key, so getWindowView returns null again.
	 */
	public static void setWindowView(String name) {
		set("window.view", name);
	}

	/** The user may add and remove user-defined columns. */
	public static boolean canEdit() {
		return getBoolean("userColumns.canEdit", true);
	}

	/** Customise Views offers the Add and Remove buttons for user-defined columns. */
	public static boolean isUserColumnsEnabled() {
		return getBoolean("userColumns.enabled", true);
	}

	public static int getUserColumnCount() {
		// Defaults to 0, so there are no user columns until the count is set. Their names and
		// group flags use the keys userColumn.<n>.name and userColumn.<n>.group, counted from 1.
		return getInt("userColumn.count", 0);
	}

	public static String getUserColumnName(int n) {
		return get("userColumn." + n + ".name", "");
	}

	public static boolean isUserColumnGroup(int n) {
		return getBoolean("userColumn." + n + ".group", false);
	}

	/** The saved pick list of a column (by its key), one value a line. */
	public static String getPickList(String key) {
		// An unset list gives an empty string, not null.
		return get("pickList." + key, "");
	}

	// preview and export preferences
	/** The preview directory, or null; the same String while it is unchanged. */
	public static String getPreviewDirectory() {
		return get("previewDirectory", null);
	}

	/** Preview movie width in pixels. */
	public static int getPreviewWidth() {
		// Falls back to 320 when unset or unparsable.
		return getInt("previewWidth", 320);
	}

	/** Built-in preview settings, 0 to 7 (8 with isPreviewPreset8()). */
	public static int getPreviewPreset() {
		return getInt("previewPreset", 0);
	}

	/** Own preview settings, kept in the form PreviewManager.encodeSettings writes; or null. */
	public static byte[] getPreviewSettings() {
		String s = get("previewSettings", null);
		// An unset key gives null without calling the parser.
		return s == null ? null : squarebox.catdv.$3.$2.PreviewManager.parseSettings(s);
	}

	/** Offers the ninth built-in preview setting. */
	public static boolean isPreviewPreset8() {
		return getBoolean("previewPreset8", false);
	}

	/** Exports use the selection (in2/out2) by default. */
	public static boolean autoSelectionOn() {
		return getBoolean("autoSelection", false);
	}

	/** Exports use the preview when the original is offline, by default. */
	public static boolean defaultUsePreview() {
		return getBoolean("defaultUsePreview", false);
	}
}
