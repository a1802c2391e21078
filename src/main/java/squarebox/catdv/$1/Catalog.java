/*
 * Holds one catalog document in memory: an ordered list of clips, the derived tables of tapes,
 * source media and import sources, a thumbnail store, and creation and save metadata. Loading
 * calls readDbInfo, readFormatInfo and readUserColumns, then load (which builds a temporary name
 * index and binds each clip), optionally convertProgramClips, and finally afterLoad, which drops
 * that index. Edits to the clip list go through fireEvent or fireClipEvent, which mark the catalog
 * dirty and notify registered listeners unless a batch is open; endBatch then sends one summary
 * event. Saving refreshes the save stamp, prunes table entries and thumbnails that no clip
 * references, and hands the writing to CatalogIO. close releases the thumbnails and nulls the
 * collections, after which calls that touch the clip list or tables meet null fields.
 */
package squarebox.catdv.$1;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import squarebox.catdv.$0.ClipDetailsDialog;

/*
	A Catalog holds a vector of Clips of all types.

 */

public class Catalog {
	/**
	 * getValues stops collecting distinct values at this count and then appends ELLIPSIS after
	 * sorting, so a scanned value list has at most 101 entries.
	 */
	public static final int MAX_LIST_SIZE = 100;
	public static final String ELLIPSIS = "...";
	
	/**
	 * Top-level clips in display order; a clip's position here is the row used by clipAt, indexOf,
	 * addClip with an index, and moveClips. load replaces it with a copy of the loaded vector.
	 */
	private Vector clips = new Vector();

	// Editable Catalog info
	protected String creator = "unknown";
	/**
	 * savedBy and saved are stamped by updateSaveInfo, and extended by addClips.
	 */
	protected String savedBy;
	/**
	 * Set by the no-argument constructor or by readDbInfo, so a file-backed catalog has it only
	 * after its DBINFO has been read.
	 */
	protected squarebox.$0.DateTime created;
	protected squarebox.$0.DateTime extended;
	protected squarebox.$0.DateTime saved;
	protected String comment;
	protected String source;

	// Read-only Catalog info, reported by getInfo
	protected String formatInfo;
	/**
	 * Both strings are prebuilt text blocks; getInfo only appends them.
	 */
	protected String userColumns;
	
	/**
	 * addListener skips duplicates, so each listener gets one callback per event.
	 */
	private Vector listeners = new Vector();			// catalog listeners
	private squarebox.catdv.$3.$2.ThumbnailStore thumbnails;
	/**
	 * While true, fireEvent and fireClipEvent still set the dirty flag but skip listener
	 * callbacks; dirtyChanged from setDirty is never suppressed.
	 */
	private boolean batching;
	private File file;								// if null, untitled
	
	private boolean dirty;

	// derived info
	//
	private Vector tapes = new Vector();		// tapes
	/**
	 * The vector keeps order for index lookups; the map, keyed and valued by the same object, is
	 * used to check membership.
	 */
	private Vector sourceMedia = new Vector();
	private Hashtable sourceMediaMap = new Hashtable();
	private Hashtable importSourceMap = new Hashtable();
	private Vector importSources = new Vector();			// srcs

	// map of field -> java.util.Vector of Object
	private Hashtable kindLists = new Hashtable();

	// referencedThumbnails is set during pruneReferences
	private Vector referencedThumbnails;
	// Empty (unsaved catalog)
	public Catalog() {
		file = null;
		instanceCount++;
		// instanceCount has just been incremented, so the first catalog passes 1 to its thumbnail
		// store.
		thumbnails = new squarebox.catdv.$3.$2.ThumbnailStore(squarebox.catdv.Prefs.getThumbnailsCapacity(), instanceCount);
		creator = System.getProperty("user.name");
		created = squarebox.$0.DateTime.now();
	}

	// Catalog backed by an existing file
	Catalog(File file) {
		// creator keeps its default "unknown" and created stays null until readDbInfo fills them
		// from the file.
		this.file = file;
		instanceCount++;
		thumbnails = new squarebox.catdv.$3.$2.ThumbnailStore(squarebox.catdv.Prefs.getThumbnailsCapacity(), instanceCount);
	}

	public void close() {
		System.out.println("Closing " + getName());

		tapes = null;
		file = null;

		// Well, strictly speaking we don't need to null these
		// out for GC but it minimises the risk of mistakes
		listeners = null;
		clips = null;

		// The store is released before the reference is dropped.
		thumbnails.releaseAll();
		thumbnails = null;

		sourceMedia = null;
		importSources = null;
		sourceMediaMap = null;
		importSourceMap = null;
		kindLists = null;
		referencedThumbnails = null;
	}

	protected void finalize() {
		// The count falls only when a catalog is finalized, which is why describe requests a
		// collection before reading it.
		instanceCount--;
	}

	/**
	 * Shared by all catalogs: incremented in both constructors and reported by describe.
	 */
	private static int instanceCount;

	/**
	 * Absent attributes give null from getValue, so a missing CREATEDBY replaces the default
	 * creator with null.
	 */
	void readDbInfo(AttributeList attrs) {
		creator = attrs.getValue("CREATEDBY");
		savedBy = attrs.getValue("SAVEDBY");
		created = squarebox.$0.DateTime.fromString(attrs.getValue("CREATED"));
		extended = squarebox.$0.DateTime.fromString(attrs.getValue("EXTENDED"));
		saved = squarebox.$0.DateTime.fromString(attrs.getValue("SAVED"));
		comment = attrs.getValue("COMMENT");
		source = attrs.getValue("SOURCE");
	}

	/**
	 * Builds two lines of text, one from VERSION and one from CATDV; an absent attribute is
	 * appended as "null".
	 */
	void readFormatInfo(AttributeList attrs) {
		String ver = attrs.getValue("VERSION");
		String cdv = attrs.getValue("CATDV");
		StringBuffer sb = new StringBuffer();
		sb.append("Catalog File Format: v").append(ver).append("\n");
		sb.append("Saved By: CatDV ").append(cdv).append("\n");
		formatInfo = sb.toString();
	}

	void readUserColumns(AttributeList attrs) {
		int max = 0;
		for (int i=0; i<attrs.getLength(); i++) {
			String name = attrs.getName(i);
			if (name.startsWith("NAME")) {
				int n = Integer.parseInt(name.substring(4));
				if (n > max)
					max = n;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("User Defined Columns:\n");

		for (int i=1; i<=max; i++) {
			String label = attrs.getValue("NAME" + i);
			String g = attrs.getValue("GROUP" + i);
			sb.append(i).append("=").append(label);
			// Only the exact string "true" marks a grouped column.
			if (g != null && g.equals("true"))
				sb.append(" [Group]");
			sb.append("\n");
		}
		userColumns = sb.toString();
	}

	/**
	 * Uses the same attribute names that readDbInfo reads, so these fields survive a save and
	 * reload.
	 */
	squarebox.$0.XmlElement toDbInfo() {
		squarebox.$0.XmlElement ha = new squarebox.$0.XmlElement("DBINFO");
		ha.addAttribute("CREATEDBY", creator);
		ha.addAttribute("CREATED", created);
		ha.addAttribute("EXTENDED", extended);
		ha.addAttribute("SAVED", saved);
		ha.addAttribute("SAVEDBY", savedBy);
		ha.addAttribute("COMMENT", comment);
		ha.addAttribute("SOURCE", source);

		return ha;
	}
	
	// Bulk load
	void load(Vector clips, int unattached) {
		this.clips = (Vector) clips.clone();
		
		clipsByName = new Hashtable(clips.size() * 2 + 1, 0.5f);
		for (Enumeration e = clips.elements(); e.hasMoreElements(); ) {
			CatalogItem clip = (CatalogItem) e.nextElement();
			String nm = clip.getItemName();
			if (nm != null) {
				// When two clips share a name, the later one overwrites the earlier, so clipByName
				// returns the last.
				clipsByName.put(nm, clip);
			}
		}
		
		
		int nerrs = 0;
		int nmissingthumb = 0;
		// Each clip advances the progress by 3. An exception from one clip is logged and counted,
		// and the remaining clips are still bound.
		for (Enumeration e = clips.elements(); e.hasMoreElements(); ) {
			squarebox.catdv.$1.CatalogIO.advanceProgress(3);
			BaseClip clip = (BaseClip) e.nextElement();
			try {
				if (clip.bind(this))
					nmissingthumb++;
			} catch (Exception ex) {
				System.out.println("Error loading clip " + clip);
				ex.printStackTrace();
				nerrs++;
			}
		}
		System.out.println("loaded " + clips.size() + " clips");

		// Warns only when something went wrong; for example, 2 failures among 50 clips gives "The
		// catalog is partly corrupted." followed by "2 of 50 clips had errors."
		if (nerrs > 0 || unattached > 0 || nmissingthumb > 0) {
			String msg = "The catalog is partly corrupted.";
			if (nerrs > 0)
				msg += "\n" + nerrs + " of " + clips.size() + " clips had errors.";
			if (unattached > 0)
				msg += "\n" + unattached + " thumbnails couldn't be attached.";
			if (nmissingthumb > 0)
				msg += "\n" + nmissingthumb + " thumbnails were missing.";
			squarebox.catdv.Dialogs.warn("Open catalog", msg);
		}
	}
	
	// After loading old-style program clips, convert them into new sequence clips
	// Also display alert here
	void convertProgramClips(Vector pc) {
		Hashtable parents = new Hashtable();
		for (int i=0; i<pc.size(); i++) {
			ProgramClip clip = (ProgramClip) pc.elementAt(i);
			clip.bind(this);
			
			ImportSource is = clip.getImportSource();
			String importNote = clip.getImportNote();
			String key = is + " " + importNote;
			Sequence cs = ((Sequence) parents.get(key));
			if (cs == null) {
				cs = new Sequence(is == null ? "" : is.toString(), importNote, is);
				parents.put(key, cs);
				addClip(cs);
			}
			cs.addUsage(clip);
		}

		squarebox.catdv.Dialogs.warn("Open catalog",
			"Some old-style 'program' clips were converted to the new\n" +
			"'sequence' format. When you save this catalog it will no longer\n" +
			"be fully compatible with old versions of CatDV.");
	}
	
	/**
	 * clipByName works only between load and this call; afterwards the index is null.
	 */
	void afterLoad() {
		clipsByName = null;
		
		// When DBINFO had no SAVED value, the file's last-modified time is used instead.
		if (saved == null && file != null)
			saved = new squarebox.$0.DateTime(file.lastModified());
	}
	
	private Hashtable clipsByName;
	
	BaseClip clipByName(String name) {
		return ((BaseClip) clipsByName.get(name));
	}
	
	/**
	 * Leaves listeners, thumbnails and the dirty flag untouched and fires no event.
	 */
	void clear() {
		clips.removeAllElements();
		tapes.removeAllElements();
		sourceMedia.removeAllElements();
		sourceMediaMap.clear();
		importSources.removeAllElements();
		importSourceMap.clear();
	}


	// Getters & setters
	//
	public File getFile() {
		return file;
	}

	// return untitled or just the file name
	public String getName() {
		if (file == null)
			return "untitled";
		return file.getName();
	}

	public String getDisplayName() {
		return getName();
	}

	/**
	 * Unlike getName, this returns null for an untitled catalog.
	 */
	public String getFileName() {
		if (file == null)
			return null;
		return file.getName();
	}

	public void addListener(CatalogListener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}
	
	/**
	 * The null check lets removeListener run after close, where it does nothing.
	 */
	public void removeListener(CatalogListener l) {
		if (listeners != null)
			listeners.removeElement(l);
	}

	public boolean isDirty() {
		return dirty;
	}

	// ---------- end getters & setters



	public void setFile(File file) {
		// Compares by identity, so a different File object for the same path still counts as a
		// change; the catalog is then saved at once.
		boolean fileChanged = file != this.file;
		this.file = file;
		save(fileChanged);
	}

	/**
	 * The file is written even when pruning throws; the pruning exception is rethrown afterwards,
	 * so the dirty flag is cleared only when both steps succeed. An exception from CatalogIO.save
	 * also leaves the catalog dirty.
	 */
	public void save(boolean fileChanged) {
		// set saved, savedBy
		updateSaveInfo();

		RuntimeException oe = null;
		try {
			pruneReferences();
		} catch (RuntimeException e) {
			e.printStackTrace();
			oe = e;
		}

		squarebox.catdv.$1.CatalogIO.save(this, file, fileChanged);

		if (oe != null)
			throw oe;

		setDirty(false);
	}

	public void updateSaveInfo() {
		// Re-saving a clean, already-saved catalog keeps the previous stamp.
		if (isDirty() || saved == null) {
			savedBy = System.getProperty("user.name");
			saved = squarebox.$0.DateTime.now();
		}
	}

	/**
	 * Pruning changes the tables and thumbnail store, but neither the save stamp nor the dirty
	 * flag is touched here.
	 */
	public byte[] serialize() {
		pruneReferences();
		return squarebox.catdv.$1.CatalogIO.toBytes(this);
	}

	/**
	 * Each clip is placed top-level or under an accepting parent by attachClip, then bound. An
	 * empty vector throws only after extended has been stamped. The bulk-add event (id 6, first
	 * new row as index) fires only when the top-level list grew, so if every clip became a child,
	 * nothing is fired and the catalog is not marked dirty.
	 */
	public void addClips(Vector v) {
		int start = clips.size();
		int nhidden = 0;
		for(Enumeration e = v.elements(); e.hasMoreElements(); ) {
			BaseClip clip = (BaseClip) e.nextElement();
			attachClip(clip);
			clip.bind(this);
			if (clip.isHidden())
				nhidden++;
		}
		String msg = "Added " + v.size() + " clips, total " + clips.size();
		if (nhidden > 0)
			msg += " (some may be hidden)";
		System.out.println(msg);
		extended = squarebox.$0.DateTime.now();
		if (v.size() == 0)
			throw new RuntimeException("No clips added");
		if (clips.size() > start)
			fireEvent(6, msg, start);
	}

	public void addClip(BaseClip clip) {
		addClip(clip, -1);
	}

	/**
	 * A clip already in the list is ignored silently. A negative index appends; an index beyond
	 * the size makes Vector.insertElementAt throw.
	 */
	public void addClip(BaseClip clip, int reqindex) {
		if (!clips.contains(clip)) {
			int index;
			if (reqindex < 0) {
				index = clips.size();
			} else {
				index = reqindex;
			}
			clips.insertElementAt(clip, index);
			clip.bind(this);
			fireEvent(1, "Added clip", index);
		}
	}

	/**
	 * With attach-on-import off, or for a Sequence, the clip is appended top-level. Otherwise the
	 * first visible clip in list order whose accepts returns true becomes its parent, and if none
	 * accepts, it is appended.
	 */
	private void attachClip(BaseClip app) {
		if (!squarebox.catdv.Prefs.isImportAttach() || app instanceof Sequence) {
			clips.addElement(app);
		} else {
			// attach to the first visible clip that accepts it
			Enumeration e = clips.elements();
			while(e.hasMoreElements()) {
				BaseClip clip = (BaseClip) e.nextElement();
				if (!clip.isHidden() && clip.accepts(app)) {
					clip.addChild(app);
					app.setParent(clip);
					return;
				}
			}
			clips.addElement(app);
		}
	}
	
	void setDirty(boolean b) {
		// Setting false always fires dirtyChanged, even on a clean catalog; setting true fires
		// only when changing from clean.
		if (b != dirty || !b) {
			if (squarebox.catdv.Prefs.isDebug())
				new Throwable("DIRTY").printStackTrace();
			dirty = b;
			fireStateChanged();
		}
	}
	
	/**
	 * Ids used by callers: 1 added or pasted, 2 removed, 3 moved, 6 bulk add. The event carries no
	 * clip.
	 */
	void fireEvent(int id, String msg, int index) {
		setDirty(true);
		
		if (batching)
			return;
		
		CatalogEvent ce = new CatalogEvent(this, id, null, msg, index);
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			((CatalogListener) e.nextElement()).listChanged(ce);
		}
	}
	
	void fireClipEvent(BaseClip clip) {
		setDirty(true);

		if (batching)
			return;
		
		// Id 4 marks a change to a single clip's data, sent through clipChanged instead of
		// listChanged.
		CatalogEvent ce = new CatalogEvent(this, 4, clip, null, -1);
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			((CatalogListener) e.nextElement()).clipChanged(ce);
		}
	}

	void fireStateChanged() {
		// Id 5 is the dirty-state event; batching does not hold it back.
		CatalogEvent ce = new CatalogEvent(this, 5, null, null, -1);
		for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
			((CatalogListener) e.nextElement()).dirtyChanged(ce);
		}
	}

	
	public void startBatch() {

		// Batches do not nest: one flag, so the first endBatch ends any number of startBatch
		// calls.
		batching = true;
	}

	public void endBatch() {
		// Only an open batch produces the single "Batch completed" event, with index -1.
		if (batching) {
			batching = false;
			fireEvent(1, "Batch completed", -1);
		}
	}

	/**
	 * index refers to positions before removal; each moved clip sitting before it shifts it down
	 * by one. For example, moving B in A B C D E to 4 lowers index to 3, leaves A C D E, and
	 * inserts B at 3 to give A C D B E. A clip in v that was not in the catalog is inserted as
	 * well.
	 */
	public void moveClips(Vector v, int index) {
		// remove these elements
		Enumeration e = v.elements();
		while (e.hasMoreElements()) {
			BaseClip clip = (BaseClip) e.nextElement();
			int oldindex = clips.indexOf(clip);
			if (oldindex >= 0) {
				if (oldindex < index)
					index--;
				clips.removeElementAt(oldindex);
			}
		}

		// reinsert them
		int ix = index;
		e = v.elements();
		while (e.hasMoreElements()) {
			BaseClip app = (BaseClip) e.nextElement();
			if (!clips.contains(app)) {
				clips.insertElementAt(app, ix++);
			}
		}

		fireEvent(3, "Moved clips", index);
	}
	
	/**
	 * Clips not in the list are skipped, and the removal event fires even if nothing was removed.
	 */
	public void removeClips(Vector v) {
		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			BaseClip clip = (BaseClip) e.nextElement();
			clips.removeElement(clip);
		}
		
		fireEvent(2, "Removed clips", -1);
	}

	public void pasteClips(Vector v, int index) {
		int oldsize = clips.size();

		for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
			// copyTo makes a new clip for this catalog; copies are appended at the end, and the
			// event reports the old size as the first new row.
			BaseClip clip = ((BaseClip) e.nextElement())
				.copyTo(this);
			clips.addElement(clip);
		}

		fireEvent(1, "Pasted clips", oldsize);
	}

	public int indexOf(BaseClip clip) {
		return clips.indexOf(clip);
	}
	
	/**
	 * Vector.elementAt throws for a row outside 0 to clipCount()-1.
	 */
	public BaseClip clipAt(int row) {
		return (BaseClip) clips.elementAt(row);
	}
	
	public int clipCount() {
		return clips.size();
	}
	
	public squarebox.catdv.$3.$2.ThumbnailStore getThumbnails() {
		return thumbnails;
	}

	public int[] getThumbnailStats() {
		int[] sts = new int[4];
		// Only the first four entries of the store's stats are copied.
		int[] st = thumbnails.getStats();
		for (int i=0; i<4; i++) {
			sts[i] = st[i];
		}
		return sts;
	}

	// the CKSUM fields: no licence type, and the day of saving
	int[] checksumFields() {
		// Three zero fields followed by the current value from Clock.
		return new int[] {0, 0, 0, squarebox.$0.Clock.instance().now()};
	}


	// return the highest number that follows the given
	// root name in the file names of the clips
	public int maxNumberFor(String fileName) {
		int max = 0;
		int rootlen = fileName.length();
		for (Enumeration e = clips.elements(); e.hasMoreElements(); ) {
			BaseClip clip = (BaseClip) e.nextElement();
			String fn = clip.getName();
			if (fn.startsWith(fileName)) {
				int j = rootlen;
				int n = 0;
				while (j < fn.length()) {
					char c = fn.charAt(j++);
					if (Character.isDigit(c))
						n = (n * 10) + (c - '0');
					else
						break;
				}
				if (n > max)
					max = n;
			}
		}
		return max;
	}

	public Tape[] getTapes() {
		Tape[] ret = new Tape[tapes.size()];
		tapes.copyInto(ret);
		return ret;
	}

	/**
	 * Tries "(Program 1)", "(Program 2)", and so on, returning a new Tape with the first name no
	 * tape in the table uses.
	 */
	public Tape newTape() {
		// editable tape record
		int auto = 0;
		while (true) {
			auto++;
			String name = "(Program " + auto + ")";
			// is it unique?
			boolean conflict = false;
			Enumeration e = tapes.elements();
			while (!conflict && e.hasMoreElements()) {
				Tape tr = (Tape) e.nextElement();
				if (tr.getName().equals(name))
					conflict = true;
			}
			if (!conflict) {
				return new Tape(this, name);
			}
		}
	}

	/**
	 * Null or empty gives null. Searching from the end means the most recently added tape wins
	 * among equal names. If nothing matches, a new Tape is constructed.
	 */
	public Tape tapeByName(String tape) {
		if (tape == null || tape.length() == 0)
			return null;

		// search from the end
		for (int i=tapes.size()-1; i >=0; i--) {
			Tape tr = (Tape) tapes.elementAt(i);
			if (tr.getName().equals(tape))
				return tr;
		}

		// create a new one
		return new Tape(this, tape);
	}

	// tape is just a suggested name
	Tape uniqueTape(String tapeName) {
		int ix = 0;
		while (true) {
			String name = tapeName;
			if (ix > 0)
				name += "-" + ix;

			boolean clash = false;
			// search from the end
			for (int i=tapes.size()-1; i >=0 && !clash; i--) {
				Tape tr = (Tape) tapes.elementAt(i);
				if (tr.getName().equals(name)) {
					clash = true;
				}
			}

			// unique?
			if (!clash) {
				return new Tape(this, name);
			}

			System.out.println("Tape " + name + " already exists");
			ix++;
		}
	}

	public Tape tapeAt(int index) {
		if (index < 0) {
			return null;
		} else {
			// A negative index gives null; an index past the end makes elementAt throw.
			return (Tape) tapes.elementAt(index);
		}
	}

	public int tapeCount() {
		return tapes.size();
	}

	void addTape(Tape tr) {
		// Duplicates are detected by equals and rejected with an exception.
		if (tapes.contains(tr))
			throw new RuntimeException("Duplicate tape");
		tapes.addElement(tr);
	}

	public int indexOfTape(Tape tr) {
		return tapes.indexOf(tr);
	}

	// ---------- required
	public CatdvMedia[] getSourceMedia() {
		CatdvMedia[] a = new CatdvMedia[sourceMedia.size()];
		sourceMedia.copyInto(a);
		return a;
	}

	void addSourceMedia(CatdvMedia sm) {
		// A duplicate is only logged: it is still appended to the vector, so it can appear there
		// twice.
		if (sourceMediaMap.containsKey(sm))
			System.out.println("Duplicate of SourceMedia " + sm);
		sourceMediaMap.put(sm, sm);
		sourceMedia.addElement(sm);
	}

	public int indexOfSourceMedia(CatdvMedia media) {
		// Searches by identity first; the equals-based indexOf runs only if no identical object is
		// found.
		for (int i=0; i<sourceMedia.size(); i++) {
			if (sourceMedia.elementAt(i) == media)
				return i;
		}
		// just in case
		return sourceMedia.indexOf(media);
	}

	public int sourceMediaCount() {
		return sourceMedia.size();
	}

	public CatdvMedia sourceMediaAt(int index) {
		if (index < 0) {
			return null;
		} else {
			return (CatdvMedia) sourceMedia.elementAt(index);
		}
	}

	/**
	 * Returns the first entry in list order whose file and tape both match under Util.equal, or
	 * null if none match.
	 */
	public CatdvMedia findSourceMedia(File sf, Tape tr) {
		for (int i=0; i<sourceMedia.size(); i++) {
			CatdvMedia sm = (CatdvMedia) sourceMedia.elementAt(i);
			if (squarebox.$0.Util.equal(sf, sm.getFile())
			 && squarebox.$0.Util.equal(tr, sm.getTape()))
				return sm;
		}
		return null;
	}


	public ImportSource[] getImportSources() {
		ImportSource[] a = new ImportSource[importSources.size()];
		importSources.copyInto(a);
		return a;
	}

	void addImportSource(ImportSource is) {
		// Unlike source media, a duplicate import source throws.
		if (importSourceMap.containsKey(is))
			throw new RuntimeException();
		importSourceMap.put(is, is);
		importSources.addElement(is);
	}

	public int indexOfImportSource(ImportSource is) {
		return importSources.indexOf(is);
	}

	public int importSourceCount() {
		return importSources.size();
	}

	public ImportSource importSourceAt(int index) {
		if (index < 0) {
			return null;
		} else {
			return (ImportSource) importSources.elementAt(index);
		}
	}
	// ---------- end of required

	private Vector listFor(Column field) {
		Vector v = (Vector) kindLists.get(field);
		if (v == null) {
			if (field == ColumnRegistry.TAPE) {
				v = tapes; 
			} else if (field == ColumnRegistry.MEDIA) {
				v = sourceMedia;
			} else if (field == ColumnRegistry.IMPORT_SOURCE) {
				v = importSources;
			}
		}
		return v;
	}
	
	/**
	 * Table-backed columns are returned whole, with no size cap. Other columns collect distinct
	 * non-null values (compared with equals) from top-level clips, and a NullPointerException from
	 * valueFor skips that clip. Sorting happens before ELLIPSIS is appended, so the marker is
	 * always last.
	 */
	public Object[] getValues(Column field) {
		Vector v = listFor(field);
		boolean ellipsis = false;
		
		if (v == null) {
			v = new Vector();
			for (Enumeration e = clips.elements(); e.hasMoreElements(); ) {
				BaseClip clip = (BaseClip) e.nextElement();
				
				try {
					Object val = field.valueFor(clip);
					if (val != null && !v.contains(val))
						v.addElement(val);
					if (v.size() >= MAX_LIST_SIZE) {
						ellipsis = true;
						break;
					}
				} catch (NullPointerException ignore) {
				}
			}
		}

		Vector vs = new squarebox.$0.Sorter(v.elements()).sorted();
		
		if (ellipsis) {
			vs.addElement(ELLIPSIS);
		}
		
		Object[] oa = new Object[vs.size()];
		vs.copyInto(oa);
		return oa;
	}
	// ---------- derived data support
	public void pruneReferences() {
		System.out.println("Pruning references");

		Hashtable sm = new Hashtable(); // source media keys
		Hashtable tm = new Hashtable();
		Hashtable ct = new Hashtable();
		Hashtable im = new Hashtable();
		// build clip attribute maps
		Enumeration e = clips.elements();
		while (e.hasMoreElements()) {
			BaseClip clip = (BaseClip) e.nextElement();
			CatdvMedia csm = clip.getMedia();
			if (csm != null)
				sm.put(csm, csm);
			Tape tr = clip.getTape();
			if (tr != null)
				ct.put(tr, tr);
			ImportSource is = clip.getImportSource();
			if (is != null)
				im.put(is, is);

			Thumbnail[] clipThumbs =
			 clip.getThumbnails();
			for (int i=0; i<clipThumbs.length; i++) {
				Thumbnail t = clipThumbs[i];
				tm.put(t, t);
				CatdvMedia sm2 = t.getMedia();
				if (sm2 != null)
					sm.put(sm2, sm2);
			}
		}
		// Snapshot taken before clipboard thumbnails are added, so it holds only thumbnails from
		// catalog clips; the clipboard ones only protect their entries in the store.
		referencedThumbnails = new Vector();
		for (Enumeration et = tm.keys(); et.hasMoreElements(); ) {
			referencedThumbnails.addElement(et.nextElement());
		}

		// thumbnails of clips on the clipboard are kept too
		Vector clipboard = squarebox.catdv.Dialogs.getClipboard();
		if (clipboard != null) {
			for (Enumeration ecd = clipboard.elements(); ecd.hasMoreElements(); ) {
				BaseClip clip = (BaseClip) ecd.nextElement();
				Thumbnail[] clipThumbs = clip.getThumbnails();
				for (int j=0; j<clipThumbs.length; j++) {
					Thumbnail t = clipThumbs[j];
					tm.put(t, t);
				}
			}
		}

		// Walking backwards keeps the indexes of unvisited entries valid after each removal.
		for (int i=sourceMedia.size()-1; i>=0; i--) {
			Object val = sourceMedia.elementAt(i);
			if (!sm.containsKey(val)) {
				System.out.println("Unused SourceMedia: " + val);
				sourceMedia.removeElementAt(i);
				sourceMediaMap.remove(val);
			}
		}

		for (int i=tapes.size()-1; i>=0; i--) {
			Object val = tapes.elementAt(i);
			if (!ct.containsKey(val)) {
				System.out.println("Unused Tape: " + val);
				tapes.removeElementAt(i);
			}
		}

		for (int i=importSources.size()-1; i>=0; i--) {
			Object val = importSources.elementAt(i);
			if (!im.containsKey(val)) {
				System.out.println("Unused ImportSource: " + val);
				importSources.removeElementAt(i);
				importSourceMap.remove(val);
			}
		}

		// Only logs the unused thumbnails; retainOnly below does the dropping.
		for (Enumeration et = thumbnails.allThumbnails();
		 et.hasMoreElements(); ) {
			Object val = et.nextElement();
			if (!tm.containsKey(val)) {
				System.out.println("Unused Thumbnail: "
					+ val);
			}
		}

		thumbnails.retainOnly(tm.keys());
	}
	

	// Thumbs must be pruned before you call this
	public Enumeration getReferencedThumbnails() {
		// Null until pruneReferences has run, so an earlier call throws NullPointerException.
		return referencedThumbnails.elements();
	}

	/**
	 * Each line shows this catalog's figure followed by the class-wide instance count in
	 * parentheses; with a null catalog only the global counts appear. The collection is requested
	 * first so that released objects can leave the counts.
	 */
	public static String describe(Catalog catalog) {
		System.gc();
		StringBuffer sb = new StringBuffer();
		
		if (catalog != null) {
			sb.append("Catalog: ");
			sb.append(catalog.getName());
			sb.append("  (total ").append(instanceCount).append(")");
		} else
			sb.append("No Catalog Selected (total ").append(instanceCount).append(")");

		sb.append("\nNumber of clips: ");
		if (catalog != null) {
			sb.append(catalog.clips.size());
			sb.append("  (");
			sb.append(BaseClip.getInstanceCount());
			sb.append(")");
		} else
			sb.append(BaseClip.getInstanceCount());
		sb.append("\nViews: ");
		if (catalog != null) {
			sb.append(catalog.listeners.size());
			sb.append("  (");
			sb.append(ClipListModel.getInstanceCount());
			sb.append(")");
		} else
			sb.append(ClipListModel.getInstanceCount());
		
		sb.append("\nTape records: ");
		if (catalog != null) {
			sb.append(catalog.tapes.size());
			sb.append("  (");
			sb.append(Tape.getInstanceCount());
			sb.append(")");
		} else
			sb.append(Tape.getInstanceCount());
		sb.append("\nSource media records: ");
		if (catalog != null) {
			sb.append(catalog.sourceMedia.size());
			sb.append("  (");
			sb.append(CatdvMedia.instanceCount());
			sb.append(")");
		} else
			sb.append(CatdvMedia.instanceCount());
		sb.append("\nImport source records: ");
		if (catalog != null) {
			sb.append(catalog.importSources.size());
			sb.append("  (");
			sb.append(ImportSource.getInstanceCount());
			sb.append(")");
		} else
			sb.append(ImportSource.getInstanceCount());
		sb.append("\nClipboard: ");
		Vector cd = squarebox.catdv.Dialogs.getClipboard();
		if (cd == null) {
			sb.append("empty");
		} else {
			sb.append(cd.size()).append(cd.size() == 1 ? " clip" : " clips");
		}
		sb.append("\nDetail dialogs: ");
			sb.append(ClipDetailsDialog.getOpenCount());
		
		sb.append("\nThumbnails: ");
		if (catalog != null) {
			// sts[0] is printed as a count and sts[1] in whole kilobytes using integer division,
			// so 5000 bytes shows as 4k.
			int[] sts = catalog.thumbnails.getSizeStats();
			sb.append(sts[0]).append("; ");
			sb.append(sts[1] / 1024).append("k");
			sb.append("  (");
			sb.append(squarebox.catdv.$1.Thumbnail.getInstanceCount());
			sb.append(")");
		} else
			sb.append(squarebox.catdv.$1.Thumbnail.getInstanceCount());
		
		sb.append("\nJava heap: ");
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		// Used heap is total minus free, reported in whole kilobytes.
		sb.append((total - free) / 1024).append("k used, ");
		sb.append(total / 1024).append("k total");
		
		return sb.toString();
	}
	
	// ---------- getters & setters
	// 
	public String getComment() {
		return comment;
	}

	public void setComment(String text) {
		// Whitespace-only text is stored as null, and the catalog is marked dirty only when the
		// value actually changes.
		if (text != null && text.trim().length() == 0)
			text = null;
		if (!squarebox.$0.Util.equal(text, comment)) {
			comment = text;
			setDirty(true);
		}
	}


	public String getCreator() {
		return creator;
	}

	public squarebox.$0.DateTime getCreated() {
		return created;
	}

	public String getSavedBy() {
		return savedBy;
	}

	public squarebox.$0.DateTime getSaved() {
		return saved;
	}

	public String getInfo() {
		StringBuffer sb = new StringBuffer();

		if (file != null) {
			// Shows the folder that holds the file, not the full path.
			sb.append("Location: ").append(file.getParent())
				.append("\n");
		} else
			sb.append("Never saved.\n");

		if (formatInfo != null)
			sb.append(formatInfo);
		if (userColumns != null)
			sb.append(userColumns);

		return sb.toString();
	}

}
