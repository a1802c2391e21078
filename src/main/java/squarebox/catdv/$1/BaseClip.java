/*
 * Holds one catalog clip through its lifecycle: it is read from a clip element's attributes,
 * resolved against a catalog by bind, edited through setters that notify the catalog, written back
 * by toXml and copied between catalogs by copyTo. References to tapes, media, sources and
 * thumbnails are saved as positions or keys, so bind must run once those exist in the catalog.
 * Until a clip has a catalog, its changes fire no events.
 */
package squarebox.catdv.$1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;

import squarebox.$0.DateTime;
import squarebox.$0.XmlElement;
import squarebox.$0.Timecode;

/*
	A clip of a catalog: a named range (in to out) of some source media, with its tape, import
	source, kind, poster thumbnail, notes and user fields. References to the catalog's tapes,
	media, import sources and thumbnails are written by index and key, and read back by bind(Catalog).
 */

public class BaseClip implements CatalogItem, Cloneable {

	/** The kind of a clip. The kinds are the constants below, compared with ==. */
	public static final class Kind {
		/**
		 * Filled by each Kind's constructor, so a kind's saved name maps back to the same instance
		 * on reading; a name that isn't registered reads as null.
		 */
		private static Hashtable byName = new Hashtable();
		private final String name;

		private Kind(String name) {
			this.name = name;
			byName.put(name, this);
		}

		public String toString() {
			return name;
		}
	}

	public static final Kind MOVIE = new Kind("Movie");
	public static final Kind ERROR = new Kind("Error");
	public static final Kind AUDIO = new Kind("Audio");
	public static final Kind INTERACTIVE = new Kind("Interactive");
	public static final Kind STILL = new Kind("Still");
	public static final Kind TIMECODE_BREAK = new Kind("Timecode break");
	public static final Kind SEGMENT = new Kind("Segment");
	public static final Kind SCENE = new Kind("Scene");
	public static final Kind RECORDING_START = new Kind("Recording start");
	public static final Kind RECORDING_END = new Kind("Recording end");
	public static final Kind SHOT = new Kind("Shot");
	public static final Kind CUT = new Kind("Cut");
	public static final Kind SECTION = new Kind("Section");

	/**
	 * Raised by every constructor and by copyTo, and lowered by finalize, so it counts clips not
	 * yet collected rather than clips in use.
	 */
	private static int instances;

	protected Catalog catalog;
	protected String name, importNote, notes, number, warnings;
	protected Tape tape;
	protected CatdvMedia media;
	protected ImportSource source;
	protected Kind kind;
	protected Timecode in, out, selIn, selOut;
	protected Thumbnail poster;
	protected String[] keywords;
	protected short orientation;
	protected boolean hidden, previewed, frames;
	protected DateTime altCreation;
	/**
	 * Keys are Integers, written as USER plus the number (for example USER3) and read back by
	 * parsing that suffix.
	 */
	private Hashtable userFields = new Hashtable();
	private BaseClip parent;
	private Vector children = new Vector();

	// read from XML, resolved by bind(Catalog)
	private int tapeIndex = -1, mediaIndex = -1, sourceIndex = -1;
	/**
	 * Cleared by bind before the thumbnail lookup, so a missing thumbnail is reported once and the
	 * lookup is not retried.
	 */
	private String posterKey;

	protected BaseClip() {
		instances++;
	}

	/** Reads the attributes a clip element was written with (see toXml). */
	protected BaseClip(AttributeList a) {
		this();
		name = a.getValue("NAME");
		importNote = a.getValue("NOTE");
		notes = a.getValue("NOTES");
		number = a.getValue("NUMBER");
		warnings = a.getValue("WARNINGS");
		// A missing attribute gives -1, which bind treats as no reference; a value that isn't a
		// number throws NumberFormatException.
		tapeIndex = intValue(a, "TAPE");
		mediaIndex = intValue(a, "MEDIA");
		sourceIndex = intValue(a, "SOURCE");
		posterKey = a.getValue("POSTER");
		String s = a.getValue("KIND");
		kind = s == null ? null : (Kind) Kind.byName.get(s);
		s = a.getValue("TCFMT");
		// toXml writes TCFMT only when in is set, so a clip saved without an in point reads its
		// out and selection timecodes with format 25.
		short fmt = s == null ? 25 : Short.parseShort(s);
		in = Timecode.parseOrNull(a.getValue("IN"), fmt);
		out = Timecode.parseOrNull(a.getValue("OUT"), fmt);
		selIn = Timecode.parseOrNull(a.getValue("SELIN"), fmt);
		selOut = Timecode.parseOrNull(a.getValue("SELOUT"), fmt);
		s = a.getValue("KEYWORDS");
		if (s != null) {
			// StringTokenizer skips empty tokens, so blank keyword lines are dropped and an empty
			// attribute gives a zero-length array.
			StringTokenizer st = new StringTokenizer(s, "\n");
			keywords = new String[st.countTokens()];
			for (int i = 0; i < keywords.length; i++)
				keywords[i] = st.nextToken();
		}
		orientation = (short) Math.max(0, intValue(a, "ORIENTATION"));
		hidden = "true".equals(a.getValue("HIDDEN"));
		frames = "true".equals(a.getValue("FRAMES"));
		altCreation = DateTime.fromString(a.getValue("CREATED"));
		for (int i = 0; i < a.getLength(); i++) {
			String n = a.getName(i);
			// Every attribute named USER plus a number, such as USER12, becomes user field 12; a
			// suffix that isn't a number throws.
			if (n.startsWith("USER"))
				userFields.put(Integer.valueOf(n.substring(4)), a.getValue(i));
		}
	}

	private static int intValue(AttributeList a, String name) {
		String s = a.getValue(name);
		return s == null ? -1 : Integer.parseInt(s);
	}

	public squarebox.$0.XmlElement toXml() {
		return toXml("CLIP");
	}

	/**
	 * The import source index is asked of the catalog, so a clip that has a source must be bound
	 * before it is written. The previewed flag, the parent and the children are not written.
	 */
	protected XmlElement toXml(String tag) {
		XmlElement e = new XmlElement(tag);
		e.addAttribute("NAME", name);
		e.addAttribute("NOTE", importNote);
		if (tape != null)
			e.addAttribute("TAPE", tape.getIndex());
		if (media != null)
			e.addAttribute("MEDIA", media.getIndex());
		if (source != null)
			e.addAttribute("SOURCE", catalog.indexOfImportSource(source));
		if (poster != null)
			e.addAttribute("POSTER", poster.key());
		e.addAttribute("KIND", kind);
		if (in != null)
			e.addAttribute("TCFMT", in.getFormat());
		e.addAttribute("IN", in);
		e.addAttribute("OUT", out);
		e.addAttribute("SELIN", selIn);
		e.addAttribute("SELOUT", selOut);
		e.addAttribute("NUMBER", number);
		e.addAttribute("NOTES", notes);
		if (keywords != null)
			e.addAttribute("KEYWORDS", String.join("\n", keywords));
		e.addAttribute("ORIENTATION", orientation);
		e.addAttribute("HIDDEN", hidden);
		e.addAttribute("FRAMES", frames);
		e.addAttribute("WARNINGS", warnings);
		e.addAttribute("CREATED", altCreation);
		for (Enumeration k = userFields.keys(); k.hasMoreElements(); ) {
			Object n = k.nextElement();
			e.addAttribute("USER" + n, (String) userFields.get(n));
		}
		return e;
	}

	/**
	 * Binds the clip to its catalog, resolving what was read from XML. Returns true when its
	 * poster thumbnail is missing.
	 */
	public boolean bind(Catalog c) {
		catalog = c;
		if (tapeIndex >= 0)
			tape = c.tapeAt(tapeIndex);
		if (mediaIndex >= 0)
			media = c.sourceMediaAt(mediaIndex);
		if (sourceIndex >= 0)
			source = c.importSourceAt(sourceIndex);
		// Resetting the indices means a second bind leaves tape, media and source as they are;
		// these are resolved before the poster, so a missing thumbnail still leaves them bound.
		tapeIndex = mediaIndex = sourceIndex = -1;
		if (posterKey != null) {
			String key = posterKey;
			posterKey = null;
			try {
				poster = Thumbnail.fromKey(c, key);
			} catch (RuntimeException e) {
				System.out.println("Missing thumbnail " + key + " of " + this + ": " + e);
				return true;
			}
		}
		return false;
	}

	/** A copy of this clip in the target catalog, with its media, tape, source and thumbnails. */
	public BaseClip copyTo(Catalog target) {
		BaseClip c;
		try {
			// clone() copies fields by reference, so each part that must not be shared is replaced
			// below: a fresh child list, no parent, a copy of the user field table, media interned
			// in the target, the tape found there by name, and the source copied. Keywords and
			// timecodes stay the same objects in both clips.
			c = (BaseClip) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
		// Raised here because clone runs no constructor.
		instances++;
		c.catalog = target;
		c.parent = null;
		c.children = new Vector();
		c.userFields = (Hashtable) userFields.clone();
		if (media != null)
			c.media = media.intern(target);
		if (tape != null)
			c.tape = target.tapeByName(tape.getName());
		if (source != null)
			c.source = source.copyTo(target);
		c.poster = null;
		// Each thumbnail of the original is copied into the target and added to its media, and
		// copies that come back null are skipped. The copy made from the poster becomes the new
		// poster, so a poster that fails to copy leaves the copy with none.
		Thumbnail[] t = getThumbnails();
		for (int i = 0; i < t.length; i++) {
			Thumbnail copy = t[i].copy(target);
			if (copy == null)
				continue;
			copy.getMedia().addClip(copy);
			if (t[i] == poster)
				c.poster = copy;
		}
		return c;
	}

	protected void changed() {
		// Clips that are not in a catalog fire nothing.
		if (catalog != null)
			catalog.fireClipEvent(this);
	}

	protected void finalize() {
		instances--;
	}

	public static int getInstanceCount() {
		return instances;
	}

	/** The thumbnails of the clip: those of its media within in to out, and the poster. */
	public Thumbnail[] getThumbnails() {
		Vector v = new Vector();
		// Media thumbnails are gathered only when media, in and out are all set; the poster is
		// then appended unless it is already among them.
		if (media != null && in != null && out != null)
			media.collectClips(v, in, out);
		if (poster != null && !v.contains(poster))
			v.addElement(poster);
		Thumbnail[] a = new Thumbnail[v.size()];
		v.copyInto(a);
		return a;
	}

	// A clip accepts another that is the same range of the same media (a repeated import).
	public boolean accepts(BaseClip other) {
		// Never true for the clip itself or when it has no media.
		return other != this && media != null && media.equals(other.media)
			&& squarebox.$0.Util.equal(in, other.in) && squarebox.$0.Util.equal(out, other.out);
	}

	public void addChild(BaseClip child) {
		children.addElement(child);
	}

	public void setParent(BaseClip parent) {
		this.parent = parent;
	}

	/** Extends the clip to end with a following scene of the given kind. */
	public void extendTo(Kind k, Timecode end) {
		// A recording start followed by a recording end becomes a shot; any other pairing takes
		// the new kind, so a shot extended with a cut becomes a cut.
		kind = kind == RECORDING_START && k == RECORDING_END ? SHOT : k;
		out = end;
		changed();
	}

	public void setPoster(Thumbnail t) {
		poster = t;
		changed();
	}

	// the preview covers the whole clip
	public void setPreviewed(boolean b) {
		// Unlike the other setters, this fires no event.
		previewed = b;
	}

	public String getItemName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name = s;
		changed();
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String s) {
		notes = s;
		changed();
	}

	public String getUserField(int n) {
		return (String) userFields.get(Integer.valueOf(n));
	}

	public void setUserField(int n, String v) {
		// Null or empty removes the entry, so getUserField then gives null rather than an empty
		// string, and toXml writes no attribute for it.
		if (v == null || v.length() == 0)
			userFields.remove(Integer.valueOf(n));
		else
			userFields.put(Integer.valueOf(n), v);
		changed();
	}

	/** The timecode format of the clip. */
	public short tcFormat() {
		// Falls back from the in point's format to the media's, and then to 25, the same default
		// used when reading.
		return in != null ? in.getFormat() : media != null ? media.tcFormat() : 25;
	}

	public Timecode getSelectionIn() {
		return selIn;
	}

	public Timecode getSelectionOut() {
		return selOut;
	}

	public void setSelection(Timecode in2, Timecode out2) {
		selIn = in2;
		selOut = out2;
		changed();
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public CatdvMedia getMedia() {
		return media;
	}

	public Tape getTape() {
		return tape;
	}

	/** What previews are filed under: the tape, or else the media. */
	public Object getPreviewOwner() {
		return tape != null ? (Object) tape : media;
	}

	public ImportSource getImportSource() {
		return source;
	}

	public String getImportNote() {
		return importNote;
	}

	public Kind getKind() {
		return kind;
	}

	public Timecode getIn() {
		return in;
	}

	public Timecode getOut() {
		return out;
	}

	public Timecode getDuration() {
		return in == null || out == null ? null : Timecode.duration(out, in);
	}

	public Timecode getLength() {
		return getDuration();
	}

	public String[] getKeywords() {
		return keywords;
	}

	public boolean hasFrames() {
		return frames;
	}

	public short getOrientation() {
		return orientation;
	}

	public Thumbnail getThumbnail() {
		return poster;
	}

	public Thumbnail getPoster() {
		return poster;
	}

	public Timecode getPosterTimecode() {
		// Without a poster, the in point stands in as the poster's timecode.
		return poster != null ? poster.getTimecode() : in;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isPreviewed() {
		return previewed;
	}

	// short text at the side of a cell: the clip's number
	public String getNumber() {
		return number;
	}

	public String toString() {
		return name;
	}
}
