package squarebox.catdv.$1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;

import squarebox.$0.$15;
import squarebox.$0.$16;
import squarebox.$0.$18;

/*
	A clip of a catalog: a named range (in to out) of some source media, with its tape, import
	source, kind, poster thumbnail, notes and user fields. References to the catalog's tapes,
	media, import sources and thumbnails are written by index and key, and read back by $1(Catalog).
 */

public class $21 implements CatalogItem, Cloneable {

	/** The kind of a clip. The kinds are the constants below, compared with ==. */
	public static final class _0 {
		private static Hashtable byName = new Hashtable();
		private final String name;

		private _0(String name) {
			this.name = name;
			byName.put(name, this);
		}

		public String toString() {
			return name;
		}
	}

	public static final _0 MOVIE = new _0("Movie");
	public static final _0 ERROR = new _0("Error");
	public static final _0 AUDIO = new _0("Audio");
	public static final _0 INTERACTIVE = new _0("Interactive");
	public static final _0 STILL = new _0("Still");
	public static final _0 TIMECODE_BREAK = new _0("Timecode break");
	public static final _0 SEGMENT = new _0("Segment");
	public static final _0 SCENE = new _0("Scene");
	public static final _0 RECORDING_START = new _0("Recording start");
	public static final _0 RECORDING_END = new _0("Recording end");
	public static final _0 SHOT = new _0("Shot");
	public static final _0 CUT = new _0("Cut");
	public static final _0 SECTION = new _0("Section");

	private static int instances;

	protected Catalog catalog;
	protected String name, importNote, notes, number, warnings;
	protected Tape tape;
	protected CatdvMedia media;
	protected ImportSource source;
	protected _0 kind;
	protected $18 in, out, selIn, selOut;
	protected Thumbnail poster;
	protected String[] keywords;
	protected short orientation;
	protected boolean hidden, previewed, frames;
	protected $15 altCreation;
	private Hashtable userFields = new Hashtable();
	private $21 parent;
	private Vector children = new Vector();

	// read from XML, resolved by $1(Catalog)
	private int tapeIndex = -1, mediaIndex = -1, sourceIndex = -1;
	private String posterKey;

	protected $21() {
		instances++;
	}

	/** Reads the attributes a clip element was written with (see toXml). */
	protected $21(AttributeList a) {
		this();
		name = a.getValue("NAME");
		importNote = a.getValue("NOTE");
		notes = a.getValue("NOTES");
		number = a.getValue("NUMBER");
		warnings = a.getValue("WARNINGS");
		tapeIndex = intValue(a, "TAPE");
		mediaIndex = intValue(a, "MEDIA");
		sourceIndex = intValue(a, "SOURCE");
		posterKey = a.getValue("POSTER");
		String s = a.getValue("KIND");
		kind = s == null ? null : (_0) _0.byName.get(s);
		s = a.getValue("TCFMT");
		short fmt = s == null ? 25 : Short.parseShort(s);
		in = $18.parseOrNull(a.getValue("IN"), fmt);
		out = $18.parseOrNull(a.getValue("OUT"), fmt);
		selIn = $18.parseOrNull(a.getValue("SELIN"), fmt);
		selOut = $18.parseOrNull(a.getValue("SELOUT"), fmt);
		s = a.getValue("KEYWORDS");
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, "\n");
			keywords = new String[st.countTokens()];
			for (int i = 0; i < keywords.length; i++)
				keywords[i] = st.nextToken();
		}
		orientation = (short) Math.max(0, intValue(a, "ORIENTATION"));
		hidden = "true".equals(a.getValue("HIDDEN"));
		frames = "true".equals(a.getValue("FRAMES"));
		altCreation = $15.fromString(a.getValue("CREATED"));
		for (int i = 0; i < a.getLength(); i++) {
			String n = a.getName(i);
			if (n.startsWith("USER"))
				userFields.put(Integer.valueOf(n.substring(4)), a.getValue(i));
		}
	}

	private static int intValue(AttributeList a, String name) {
		String s = a.getValue(name);
		return s == null ? -1 : Integer.parseInt(s);
	}

	public squarebox.$0.$16 toXml() {
		return toXml("CLIP");
	}

	protected $16 toXml(String tag) {
		$16 e = new $16(tag);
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
	public $21 copyTo(Catalog target) {
		$21 c;
		try {
			c = ($21) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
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
		if (media != null && in != null && out != null)
			media.collectClips(v, in, out);
		if (poster != null && !v.contains(poster))
			v.addElement(poster);
		Thumbnail[] a = new Thumbnail[v.size()];
		v.copyInto(a);
		return a;
	}

	// A clip accepts another that is the same range of the same media (a repeated import).
	public boolean accepts($21 other) {
		return other != this && media != null && media.equals(other.media)
			&& squarebox.$0.$3.equal(in, other.in) && squarebox.$0.$3.equal(out, other.out);
	}

	public void addChild($21 child) {
		children.addElement(child);
	}

	public void setParent($21 parent) {
		this.parent = parent;
	}

	/** Extends the clip to end with a following scene of the given kind. */
	public void extendTo(_0 k, $18 end) {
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
		if (v == null || v.length() == 0)
			userFields.remove(Integer.valueOf(n));
		else
			userFields.put(Integer.valueOf(n), v);
		changed();
	}

	/** The timecode format of the clip. */
	public short tcFormat() {
		return in != null ? in.getFormat() : media != null ? media.tcFormat() : 25;
	}

	public $18 getSelectionIn() {
		return selIn;
	}

	public $18 getSelectionOut() {
		return selOut;
	}

	public void setSelection($18 in2, $18 out2) {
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

	public _0 getKind() {
		return kind;
	}

	public $18 getIn() {
		return in;
	}

	public $18 getOut() {
		return out;
	}

	public $18 getDuration() {
		return in == null || out == null ? null : $18.duration(out, in);
	}

	public $18 getLength() {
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

	public $18 getPosterTimecode() {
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
