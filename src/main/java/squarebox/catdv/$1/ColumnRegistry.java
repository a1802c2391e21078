/*
 * Holds the column constants, each an anonymous Column that reads one clip property; the editable
 * ones also override setValue(). Fixed columns sit in FIXED in their default order. User columns
 * are made on first request and cached by number, so each number keeps one instance, which
 * identity comparison of columns relies on. The static caches are shared by every caller, so the
 * methods that fill them are synchronized.
 */
package squarebox.catdv.$1;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import squarebox.catdv.Prefs;

/**
 * The columns a view can show, one instance each. Media columns read the clip's source media;
 * user columns are numbered 1..n and named in the preferences (userColumn.n.name); a user
 * column used for grouping is a pick list.
 */
public class ColumnRegistry
{
	public static final Column NAME = new Column("name", "Name", 1, 24, String.class, true) {
		public Object valueFor(BaseClip c) { return c.getName(); }
		public void setValue(BaseClip c, Object v) { c.setName(v == null ? null : v.toString()); }
	};
	/**
	 * In, out and duration are kind 2 and do not override setValue(), so editing them falls
	 * through to FieldDef and throws.
	 */
	public static final Column IN = new Column("in", "In", 2, 11, squarebox.$0.Timecode.class, false) {
		public Object valueFor(BaseClip c) { return c.getIn(); }
	};
	public static final Column OUT = new Column("out", "Out", 2, 11, squarebox.$0.Timecode.class, false) {
		public Object valueFor(BaseClip c) { return c.getOut(); }
	};
	public static final Column DURATION = new Column("duration", "Duration", 2, 11, squarebox.$0.Timecode.class, false) {
		public Object valueFor(BaseClip c) { return c.getLength(); }
	};
	public static final Column TAPE = new Column("tape", "Tape", 4, 12, Tape.class, false) {
		public Object valueFor(BaseClip c) { return c.getTape(); }
	};
	public static final Column NOTES = new Column("notes", "Notes", 1, 30, String.class, true) {
		public Object valueFor(BaseClip c) { return c.getNotes(); }
		public void setValue(BaseClip c, Object v) { c.setNotes(v == null ? null : v.toString()); }
	};
	public static final Column TYPE = new Column("type", "Type", 4, 8, BaseClip.Kind.class, false) {
		public Object valueFor(BaseClip c) { return c.getKind(); }
	};
	public static final Column TYPE_ICON = new Column("typeIcon", "Media type", 5, 3, ImageIcon.class, false) {
		public Object valueFor(BaseClip c) { return iconFor(c.getKind()); }
	};
	public static final Column MEDIA = new Column("media", "Media file", 4, 20, CatdvMedia.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia(); }
	};
	public static final Column IMPORT_SOURCE = new Column("importSource", "Import source", 4, 20, ImportSource.class, false) {
		public Object valueFor(BaseClip c) { return c.getImportSource(); }
	};
	/**
	 * Each media column checks getMedia() first, so a clip without media gives null and shows as
	 * empty text.
	 */
	public static final Column FORMAT = new Column("format", "Format", 1, 30, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getFormatSummary(null); }
	};
	public static final Column VIDEO = new Column("video", "Video", 1, 24, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getVideo(); }
	};
	public static final Column AUDIO = new Column("audio", "Audio", 1, 24, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getAudio(); }
	};
	public static final Column COMPRESSION = new Column("compression", "Compression", 1, 16, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getCompression(); }
	};
	public static final Column DATA_RATE = new Column("dataRate", "Data rate", 1, 10, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getRateString(); }
	};
	public static final Column SIZE = new Column("size", "Size", 1, 8, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getSizeString(); }
	};
	public static final Column EXIF = new Column("exif", "EXIF", 1, 30, String.class, false) {
		public Object valueFor(BaseClip c) { return c.getMedia() == null ? null : c.getMedia().getExifSummary(); }
	};

	/**
	 * This array fixes the default column order and is the set forKey() searches, so a fixed
	 * column left out of it cannot be found by key.
	 */
	private static final Column[] FIXED = { NAME, IN, OUT, DURATION, TAPE, NOTES, TYPE, TYPE_ICON, MEDIA, IMPORT_SOURCE,
		FORMAT, VIDEO, AUDIO, COMPRESSION, DATA_RATE, SIZE, EXIF };
	/**
	 * Maps an Integer column number to its one Column instance.
	 */
	private static Hashtable userColumns = new Hashtable();
	/**
	 * Maps a clip kind to its icon; the shown code only adds entries and never removes them.
	 */
	private static Hashtable icons = new Hashtable();

	/** A blank icon per clip kind, described by the kind's name. */
	static synchronized ImageIcon iconFor(Object kind)
	{
		// A clip without a kind gets no icon, so the type-icon cell stays empty.
		if (kind == null)
			return null;
		ImageIcon icon = (ImageIcon) icons.get(kind);
		if (icon == null) {
			// A new 16×16 ARGB image is fully transparent, so the icon carries only the kind's
			// text as its description.
			icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), kind.toString());
			icons.put(kind, icon);
		}
		return icon;
	}

	/** User column n (1-based), the same instance each time. */
	public static synchronized Column userColumn(final int n)
	{
		Column col = (Column) userColumns.get(new Integer(n));
		if (col == null) {
			// Label and kind are worked out on every call from the preferences, so renaming a user
			// column or flagging it for grouping takes effect on the cached instance.
			col = new Column("user" + n, "User " + n, 1, 20, String.class, true) {
				public String getLabel() {
					String name = Prefs.getUserColumnName(n);
					return (name == null || name.length() == 0) ? label : name;
				}
				public int getKind() {
					// Kind 4 turns the user column into a pick list, which also makes
					// getCatalogFields() include it.
					return Prefs.isUserColumnGroup(n) ? 4 : 1;
				}
				public Object valueFor(BaseClip c) { return c.getUserField(n); }
				public void setValue(BaseClip c, Object v) {
					c.setUserField(n, v == null ? null : v.toString());
					// Only non-null values of a grouping column are remembered; setting null
					// clears the clip's field but leaves the saved pick list as it was.
					if (getKind() == 4 && v != null)
						PickListStore.addValue(this, v);
				}
			};
			userColumns.put(new Integer(n), col);
		}
		return col;
	}

	/** Every column that can be added to a view, in default order; user columns that have a name. */
	public static Column[] getDefaultColumns()
	{
		Vector v = new Vector();
		for (int i = 0; i < FIXED.length; i++)
			v.addElement(FIXED[i]);
		// User columns 1..count are offered only when named. With count 3 and only column 2 named,
		// the result is the seventeen fixed columns followed by user2.
		int count = Prefs.getUserColumnCount();
		for (int n = 1; n <= count; n++) {
			String name = Prefs.getUserColumnName(n);
			if (name != null && name.length() > 0)
				v.addElement(userColumn(n));
		}
		Column[] cols = new Column[v.size()];
		v.copyInto(cols);
		return cols;
	}

	/** The column kept under key, or null. */
	public static Column forKey(String key)
	{
		// Everything after the first four characters must be a decimal number, or parseInt throws.
		// "user7" gives user column 7 even when it has no name.
		if (key.startsWith("user"))
			return userColumn(Integer.parseInt(key.substring(4)));
		// Fixed keys are matched exactly, case included, by a linear search in FIXED order.
		for (int i = 0; i < FIXED.length; i++)
			if (FIXED[i].getKey().equals(key))
				return FIXED[i];
		return null;
	}
}
