/*
 * Keeps a per-tape catalogue of compressed preview movie files under the preferred preview
 * directory. It works out which parts of a clip's in/out range are already covered, builds the
 * missing parts with a QuickTime movie exporter, and joins covering files into one movie for
 * playback. findPreviews is the hub: it loads and caches each tape folder's records, sorted by
 * start and then longest first, and both buildMovie (through appendSegments and addSegment) and
 * createPreviews (through buildPreview) start from its answer. The static cache is shared by
 * findPreviews, storePreview and createPreviews, and is dropped when the preview directory
 * preference changes. Export settings come from preferences or from a lazily parsed table of
 * encoded presets, and parseSettings and encodeSettings convert between that text form and bytes.
 */
package squarebox.catdv.$3.$2;

import com.apple.mrj.MRJFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

import squarebox.$0.Timecode;
import squarebox.$0.Util;
import squarebox.$0.ProgressMonitor;
import squarebox.catdv.$1.BaseClip;

/**
 * Manages the preview movies kept in the preview directory.
 */
public class PreviewManager implements StdQTConstants {
	
	
	/**
	 * Maps a tape folder name (the preview owner with '/' replaced by '_') to a Vector of
	 * PreviewRecords, kept in compareTo order by insertSorted. findPreviews fills it lazily from
	 * disk, and storePreview and createPreviews extend it.
	 */
	private static Hashtable cache = new Hashtable(); // dir -> Vector
	/**
	 * The preview directory seen on the previous findPreviews call; folder names only mean
	 * something relative to one directory, so a change empties the cache.
	 */
	private static String cachedDir;

	/**
	 * Returns null when the range is not fully covered, or for stills, audio, an unset directory
	 * or a clip with no preview owner. Otherwise it returns a new movie whose timeline starts at
	 * time 0 and runs through the joined segments.
	 */
	static Movie buildMovie(BaseClip tape, Timecode in, Timecode out)
		throws Exception
	{
		// Passing false asks for the covering records, which findPreviews returns only when
		// nothing is missing.
		Vector v = findPreviews(tape, in, out, false);
			
		// Build a movie with all the segments, starting at 0:00
		if(v == null) return null;

		Movie mdst = new Movie();
		// A destination offset of 0 makes the first addSegment adopt the source file's timescale
		// for mdst.
		appendSegments(v, in, out, mdst, 0);
		return mdst;
	}

	/**
	 * Appends the preview segments for an in/out to a movie.
	 */		
	private static int addSegments(BaseClip tape, Timecode in, Timecode out, Movie mdst, int dest)
		throws Exception
	{
		Vector v = findPreviews(tape, in, out, false);
			
		// -1 tells the caller that coverage is incomplete and nothing was appended; otherwise the
		// result is the movie-time duration added at dest.
		if(v == null) return -1;
		
		return appendSegments(v, in, out, mdst, dest);
	}
	
	/**
	 * Appends the segments to a movie.
	 */
	private static int appendSegments(Vector v, Timecode in, Timecode out, Movie mdst, int dest)
		throws Exception
	{
		// Walks the records in sorted order, keeping pos as the first timecode not yet appended;
		// each record that straddles pos supplies from pos up to its own out point or the
		// requested out, whichever is earlier. Example: in 10, out 50, records [0,30) and [30,60):
		// the first gives 10 to 30, the second starts at 30 and is clamped to 50, leaving pos
		// equal to out.
		Timecode pos = in;
		int total = 0;
		
		// We will append the required portion of each
		// preview file to the movie.
		for(int i=0; i<v.size(); ++i) {
			PreviewRecord pr = (PreviewRecord)v.elementAt(i);
			// Records that start after pos are skipped rather than ending the loop; a hole there
			// leaves pos short of out and triggers the exception below.
			if(pr.in().compareWith(pos) > 0) continue; // starts after pos
			// Also skips records lying wholly before pos, including a shorter record that sorts
			// after a longer one with the same start.
			if(pr.out().compareWith(pos) <= 0) continue; // finishes before pos
			
			// Overlap!
			Timecode end = pr.out().compareWith(out) > 0 ? out : pr.out();
			
			// dest and total are in the timescale set on mdst by the first segment, which
			// addSegment requires every later file to share.
			int dur = addSegment(pr, pos, end, mdst, dest);
			// A non-positive duration leaves pos where it was, so a later record has to fill that
			// stretch.
			if(dur > 0) {
				dest += dur;
				total += dur;
				pos = end;				
			}
		}
		
		// Check we got a solid range
		if(pos.equals(out) == false) {
			// Thrown when the records run out before pos reaches out; segments already inserted
			// stay in mdst.
			throw new RuntimeException("Preview error!");
		}		
		
		return total;
	}
		
	/**
	 * Opens the record's file in the preview directory, converts start and end into that file's
	 * time units, moves them to sample boundaries with MovieUtils, inserts that span into mdst at
	 * dest and returns the inserted duration.
	 */
	private static int addSegment(PreviewRecord pr, Timecode start, Timecode end, Movie mdst, int dest)
		throws Exception
	{
		// The path is rebuilt from the current preference, so a record is only reachable while the
		// directory it was read from is still the preferred one.
		File dir = new File(squarebox.catdv.Prefs.getPreviewDirectory(), pr.dir());
		File f = new File(dir, pr.fileName());
		
		QTFile qtf = new QTFile(f);
		OpenMovieFile omf = OpenMovieFile.asRead(qtf);
		Movie msrc = Movie.fromFile(omf);
		
		// Get in/out in timescale
		int ts = msrc.getTimeScale();
		// pr.in() is passed as the reference point because each file holds only the range
		// beginning at its record's in point.
		int tstart = MovieUtils.timecodeToTime(start, ts, pr.in());
		int tend = MovieUtils.timecodeToTime(end, ts, pr.in());
		
		int in = MovieUtils.snapToSampleStart(msrc, tstart);
		int out = MovieUtils.snapToSampleEnd(msrc, tend);
		
		int duration = out - in;
		// A zero-length span is widened to one time unit so the caller's dur > 0 test still
		// advances pos past this record.
		if(duration == 0) duration = 1;
				
		if(squarebox.catdv.Prefs.isDebug())
			System.out.println("addSegment: " + qtf.getName() + " ts=" + ts + " in=" + start + "=" + in + " out=" + end + " duration=" + duration + " dest=" + dest);

		// The first segment (dest 0) sets the destination timescale; a later file with a different
		// timescale would make the dest offsets inconsistent, so it is rejected.
		if(dest == 0) mdst.setTimeScale(ts);
		else if(mdst.getTimeScale() != ts) {
			throw new RuntimeException("Incompatible timescales");
		}
				
		// Insert the part we want
		msrc.insertSegment(mdst, in, duration, dest);
		
		omf.close();
		
		// The duration is in the shared timescale, ready for the caller to add to dest.
		return duration;
	}	

	/**
	 * Checks whether the specified range is fully covered by previews,
	 * and if so returns the covering preview records.
	 * If toCreate is set, returns instead the records for the
	 * parts that are missing and need to be built.
	 */
	public static Vector findPreviews(BaseClip tape, Timecode start, Timecode end,
		boolean toCreate)
	{
		if(squarebox.catdv.Prefs.isDebug())
			System.out.println("checkPreview " + tape + " start=" + start + " end=" + end + " toCreate=" + toCreate);
		
		// Get the preview directory, dropping the cache if it changed
		String dirname = squarebox.catdv.Prefs.getPreviewDirectory();
		
		// Compared by reference with the previous value; a change clears every tape's records so
		// that they are re-read from the new folder.
		if(dirname != cachedDir) cache.clear();
		cachedDir = dirname;
		
		// Stills and audio clips never get previews, so the result is null whatever toCreate is.
		if(tape.getKind() == BaseClip.STILL
			|| tape.getKind() == BaseClip.AUDIO
			|| dirname == null) return null;

		Object name = tape.getPreviewOwner();
		if(name == null) return null;
				
		// Slashes in the owner name would create nested folders, so they become underscores;
		// storePreview derives the folder name the same way, which keeps cache keys and folders in
		// step.
		String tapeDir = name.toString().replace('/', '_');
		
		// Get the preview records for this tape,
		// reading from disk if they aren't cached
		Vector v = (Vector)cache.get(tapeDir);
		// Only the first lookup per tape lists the folder; after that the cached vector is used as
		// is, and files added on disk by other means are not seen until the directory preference
		// changes.
		if(v == null) {
			File dir = new File(dirname, tapeDir);
			// list() gives null when the folder does not exist yet; the loop guard treats that as
			// no files, so an empty vector is cached.
			String[] names = dir.list();
			
			v = new Vector();
			for(int i=0; names != null && i<names.length; ++i) {
				try {
					// Names that do not parse as timescale,in,out throw in the constructor and are
					// skipped with a message; the temp$mov file that buildPreview writes before
					// renaming is one example.
					PreviewRecord pr = new PreviewRecord(tapeDir, names[i]);
					insertSorted(v, pr);
				} catch(Exception e) {
					System.out.println("Skipping preview '" + names[i] + "': " + e);
				}
			}
			
			cache.put(tapeDir, v);
		}
		
		// Build the stuff we want to add
		Timecode pos = start;
		Vector vpres = null;	// preview records present
		Vector vneed = null;	// preview records to add

		// Step through our ranges, checking overlap
		for(int i=0; i<v.size() && pos.compareWith(end) < 0; ++i) {
			PreviewRecord pr = (PreviewRecord)v.elementAt(i);
						
			// Sorted by in point
			if(pr.in().compareWith(end) >= 0) break;
			
			// Preview covers the current position?
			if(pr.in().compareWith(pos) <= 0 && pr.out().compareWith(pos) > 0) {
				// Already got this, so append to the
				// result vector & advance
				if(vpres == null) vpres = new Vector();
				// Only records that straddle pos are collected; those ending at or before pos pass
				// both tests below and are skipped.
				vpres.addElement(pr);
				// Moving to this record's out point means an overlapping later record counts only
				// for what lies past it.
				pos = pr.out();
			}
			
			// There's a gap before the start of this preview, so
			// make a range to add & move on to end of this preview
			else if(pr.in.compareWith(pos) > 0) {
				if(vneed == null) vneed = new Vector();
				// The missing range runs from pos up to this record's in point, with a file name
				// built from the current size preferences.
				vneed.addElement(new PreviewRecord(pos, pr.in(), tapeDir));
				// After a gap, pos jumps past this record without adding it to vpres; vpres is
				// returned only when vneed stays null, so the results are unaffected.
				pos = pr.out();
			}
		}		

		// Get anything after the last preview				
		if(pos.compareWith(end) < 0) {
			if(vneed == null) vneed = new Vector();
			// Covers the trailing gap from pos to end; it is also the only missing range when the
			// tape has no records at all.
			vneed.addElement(new PreviewRecord(pos, end, tapeDir));			
		}		
		
		// If nothing is missing, flag the tape and return the
		// preview vector; otherwise return what has to be added
		if(vneed == null) {
			// Full coverage marks the clip as previewed on both paths. When start is not before
			// end the loop never runs, vpres stays null, and null is returned either way.
			tape.setPreviewed(true);
			return toCreate ? null : vpres;
		}
		else return toCreate ? vneed : null;
	}

	/**
	 * Moves a built preview file into the preview directory
	 * and records it in the cache vector.
	 */
	static void storePreview(File file, BaseClip tape, int smallSize) {
		// Called first because it needs a valid preview directory: previewDirectory throws before
		// anything is moved when the preference is unset or is not a folder.
		writeReadMe();
		
		Object name = tape.getPreviewOwner();
		if(name == null) throw new NullPointerException("Tape is null");
		String tapeDir = name.toString().replace('/', '_');
		
		// The width is rounded down to a multiple of 40 and scaled by 8/40: smallSize 320 gives
		// 320 / 40 * 8 = 64 and a size token of "64x", and 330 also gives 64.
		int ptysize = (smallSize / 40) * 8;
		
		// The record spans the clip's whole in/out range, so the moved file is recorded as holding
		// exactly that range.
		PreviewRecord pr = new PreviewRecord(
			tape.getIn(),
			tape.getOut(), tapeDir,
			ptysize + "x");
		
		// Find the vector or create a new one
		Vector v = (Vector)cache.get(tapeDir);
		// When the tape had no cache entry, this fresh vector becomes that entry, and later
		// findPreviews calls use it instead of listing the folder.
		if(v == null) {
			v = new Vector();
			cache.put(tapeDir, v);
		}
		
		File dir = new File(previewDirectory(), pr.dir());
		if(dir.exists() == false) dir.mkdir();
		
		File preview = new File(dir, pr.fileName());				
		// renameTo can return false, for instance when moving across file systems; the source file
		// then stays where it was.
		boolean ok = file.renameTo(preview);			
		System.out.println("Rename " + file + " to " + preview + " " + ok);
		// Only a preview that was moved into place is recorded.
		if(ok) {
			insertSorted(v, pr);
			System.out.println("added " + pr);
		}
	}
	
	/**
	 * A linear scan finds the first record not less than pr; inserting there keeps the vector in
	 * compareTo order, with a new record placed ahead of any equal ones.
	 */
	private static void insertSorted(Vector v, PreviewRecord pr) {
		int i = 0;
		for(; i<v.size(); ++i) {
			PreviewRecord pr2 = (PreviewRecord)v.elementAt(i); 
			if(pr2.compareTo(pr) >= 0) break;
		}
		v.insertElementAt(pr, i);			
	}

	/**
	 * One preview file: the tape timecode range it covers, the tape folder it lives in, and a file
	 * name whose first three comma-separated fields hold the timescale and the in and out frame
	 * counts.
	 */
	static class PreviewRecord {
		private Timecode in;
		private Timecode out;
		private String dir; 
		private String fileName;
		
		/**
		 * Parses a name such as 25,124,554,64x.mov into timescale 25, in frame 124 and out frame
		 * 554; the size token and extension are ignored. A missing or non-numeric field makes
		 * nextToken or parseInt throw, and findPreviews catches that.
		 */
		public PreviewRecord(String dir, String fileName) {
			// File names have the form "timescale,in,out,size.mov"
			StringTokenizer st = new StringTokenizer(fileName, ".,");
			// A timescale above 32767 wraps when cast to short.
			short timeScale = (short)Integer.parseInt(st.nextToken());
			int in = Integer.parseInt(st.nextToken());
			int out = Integer.parseInt(st.nextToken());
			
			this.dir = dir;
			this.fileName = fileName;
			this.in = new Timecode(in, timeScale);
			this.out = new Timecode(out, timeScale);
		}
		
		/**
		 * Builds a record for a range that still has to be created; the size token comes from
		 * current preferences, so the name reflects the settings the new file will be built with.
		 */
		public PreviewRecord(Timecode in, Timecode out, String dir) {
			this.in = in;
			this.out = out;
			this.dir = dir;
			
			// Example: getPreviewWidth() of 320 and getPreviewPreset() of 2 give 320 / 40 * 8 + 2 = 66.
			// When getPreviewSettings() is non-null the size becomes 320 / 5 + "c", that is "64c".
			String size = String.valueOf(squarebox.catdv.Prefs.getPreviewWidth() / 40 * 8 + squarebox.catdv.Prefs.getPreviewPreset());
			if(squarebox.catdv.Prefs.getPreviewSettings() != null) size = (squarebox.catdv.Prefs.getPreviewWidth() / 5) + "c";
			
			// Only the in point's format is written, and parsing applies it to both frame counts,
			// so in and out are assumed to share one timescale.
			fileName = in.getFormat() + "," + in.getFrames() + "," + out.getFrames() + "," + size + ".mov"; 
		}

		/**
		 * Used by storePreview, which supplies its own size token.
		 */
		public PreviewRecord(Timecode in, Timecode out, String dir, String size) {
			this.in = in;
			this.out = out;
			this.dir = dir;
			fileName = in.getFormat() + "," + in.getFrames() + "," + out.getFrames() + "," + size + ".mov"; 
		}
		
		public Timecode in() { return in; }
		public Timecode out() { return out; }
		public String fileName() { return fileName; }
		public String dir() { return dir; }
		
		/**
		 * Comparator to get start times in order,
		 * longer records first for equal start times.
		 */
		public int compareTo(PreviewRecord pr) {
			// For equal in points the order is by descending out, so the longer record sorts
			// first: [10,50) comes before [10,30), and appendSegments then skips the shorter one.
			if(in.equals(pr.in)) return -out.compareWith(pr.out);
			return in.compareWith(pr.in);
		}

		public String toString() {
			return "PreviewRecord[dir=" + dir + ",file=" + fileName
				+ ",in=" + in + ",out=" + out + "]";
		}
	}
	
	/**
	 * Writes an explanatory text file at the top of the preview directory once and leaves an
	 * existing one alone. previewDirectory runs outside the try, so an invalid directory aborts
	 * the caller, while write errors are only printed.
	 */
	private static void writeReadMe() {
		String dir = previewDirectory();
		File f = new File(dir, "Read Me.txt");
		if(f.exists()) {
			return;
		}
		
		try {
			System.out.println("Creating " + f);
			PrintStream ps = new PrintStream(new FileOutputStream(f));
			ps.println("CatDV Preview Directory");
			ps.println();
			ps.println("**IMPORTANT**");
			ps.println();
			ps.println("CatDV manages the contents of this directory based on the folder names exactly");
			ps.println("matching the tape names for clips. Do not move or rename any files or folders");
			ps.println("in this directory or previews will stop working!");
			ps.println();
			ps.println("Also, do not try to access the preview movies directly! They are PRIVATE to CatDV,");
			ps.println("this is why they have obscure names like 25,124,554,64x.mov. Instead, please use the");
			ps.println("Export As Movie(s) command to export any previews you require without recompressing.");
			ps.println();

			ps.println("The ONLY things you should do directly with this directory are to delete entire");
			ps.println("subfolders (if you no longer require previews for a particular tape), or move the");
			ps.println("preview directory as a whole to a new location! If you need to move the previews to");
			ps.println("another location copy or move the preview directory in its entirety, then update the");
			ps.println("location in Preferences, quit and relaunch CatDV (previews are checked once on launch).");
			ps.close();
			
			// Tags the file with the type and creator codes from Dialogs through MRJFileUtils; a
			// failure here is caught with the rest of the block.
			MRJFileUtils.setFileType(f, squarebox.catdv.Dialogs.TEXT_FILE_TYPE);
			MRJFileUtils.setFileCreator(f, squarebox.catdv.Dialogs.TEXT_FILE_CREATOR);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns the preference only when it names an existing directory; a null or non-directory
	 * value raises an exception with a message for the user, which createPreviews and storePreview
	 * rely on to stop early.
	 */
	public static String previewDirectory() {
		String dirname = squarebox.catdv.Prefs.getPreviewDirectory();
		File f = dirname == null ? null : new File(dirname);
		if(f != null && f.isDirectory()) {
			return dirname;
		}
		
		throw new RuntimeException("You must first set a valid preview directory in Preferences");
	}	
	
	/**
	 * Creates a preview, returning how many segments were created.
	 */
	public static int createPreviews(
		BaseClip tape,
		squarebox.catdv.ProgressWindow prog)
		throws Exception
	{
		// Validates the directory before any work, so a bad preference fails before anything is
		// built.
		String dirname = previewDirectory();
		writeReadMe();
		
		Timecode start = tape.getIn();
		Timecode end = tape.getOut();
		
		// With toCreate true only the missing ranges come back, already named with the current
		// size settings. Null means the range is fully covered, or that the clip is a still or
		// audio or has no preview owner.
		Vector v = findPreviews(tape,
			start, end,
			true);
			
		if(v == null) {
			return 0;
		}
	
		for(int i=0; i<v.size(); ++i) {
			PreviewRecord pr = (PreviewRecord)v.elementAt(i);
			
			// Progress shows which file, out of how many, is being built.
			prog.setItem(pr.fileName(), i, v.size());
			buildPreview(
				new File(dirname, pr.dir()),
				pr.fileName(),
				tape,
				pr.in(),
				pr.out(),
				prog);

			// Add to the in-memory records.
			Vector prv = (Vector)cache.get(pr.dir());
			// findPreviews cached a vector under this folder name earlier in this call, so prv is
			// found unless the cache was cleared in between. The record is added only after
			// buildPreview returned without throwing.
			System.out.println("adding " + pr + " to vector of " + prv.size());
			insertSorted(prv, pr);
		}
				
		// The count is of ranges built; an exception part-way leaves the earlier files in place
		// and recorded.
		return v.size();
	}
	
	private static void buildPreview(
		File dir,
		String name,
		BaseClip tape,
		Timecode start,
		Timecode end,
		ProgressMonitor prog)
		throws Exception
	{
		// Exports the start to end range of the clip into a QuickTime movie named name in dir,
		// writing a temporary file first and renaming it into place only after the export
		// finishes.
		if(dir.exists() == false) dir.mkdir();
		
		File file = new File(dir, name);
		// A fixed temporary path, so two builds in the same tape folder would share it; the name
		// does not parse as a record, so findPreviews ignores a leftover copy.
		File tmpDir = new File(dir, "temp$mov");
		
		System.out.println("buildPreview file=" + file);
		
		// Refuses to overwrite a finished preview of the same name.
		if(file.exists()) {
			throw new RuntimeException("Preview already exists!");
		}
		
		prog.report("Initialising", 0, 1);
		
		Util.startTimer();

		// Get the source movie
		Movie msrc = MovieUtils.openClipRange(tape, start, end,
			256);
		// A null from openClipRange is reported as the media being offline.
		if(msrc == null)
			throw new RuntimeException("Movie offline");

		// Set size
		int byteSize = squarebox.catdv.Prefs.getPreviewWidth();
		// The height is three quarters of the width, so 320 gives a 320 by 240 box.
		QDRect r = new QDRect(byteSize, byteSize * 3 / 4);
		msrc.setBox(r);		
					
		prog.report("Getting settings", 0, 1);
					
		// Get a movie exporter
		byte[] settings = defaultSettings();
		MovieExporter me = new MovieExporter(1299148630); // 'MooV'
	
		// Stored settings are loaded into the exporter so that no dialog is needed.
		if(settings != null) {
			me.setExportSettingsFromAtomContainer(
				AtomContainer.fromQTHandle(
					  new QTHandle(settings)));
		}
		
		// If no preferred settings, get them from user
		if(settings == null) {
			// A true result from doUserDialog is treated as cancel, which aborts the build.
			if(me.doUserDialog(msrc, null, 0, msrc.getDuration())) {
				throw new RuntimeException("Cancelled by user");
			}
			QTHandleRef qthr = (QTHandleRef)me.getExportSettingsFromAtomContainer();
			settings = qthr.getBytes();
			// The captured settings are printed in the text form that parseSettings reads.
			System.out.println("Settings = \"" + encodeSettings(settings) + "\";");
		}
				
		Util.logElapsed("setup");
		
		prog.report("Creating movie", 0, 1);
					
		// Create file ('TVOD' creator, replacing any existing file)
		QTFile qtf = new QTFile(tmpDir);
		int flags = -1879048192;
		// The movie file is created at the temporary path, not at the final name.
		qtf.createMovieFile(1414942532, flags);
		
		// Set progress proc
		me.setProgressProc(new MovieProgressAdapter(prog));

		Util.logElapsed("movie creation");

		// Export to file
		prog.report("Preparing to export", 0, 1);
		
		msrc.setPlayHints(1048576, 1048576);
		
		// Exports from time 0 for the full duration of the source movie.
		me.toFile(qtf, msrc, null, 0, msrc.getDuration());
							
		Util.logElapsed("compression");

		// Move the finished file into place
		file.delete();
		// Any file at the target path is deleted first so the rename can take its place; a failed
		// rename throws and leaves the temporary file behind.
		if(!tmpDir.renameTo(file)) throw new RuntimeException("Can't rename " + tmpDir + " to " + file);
					
		System.gc();		
	}

	// ****** Utilities ******
	
	/**
	 * Utility routine to run the export dialog and return the resulting settings
	 */
	public static byte[] exportSettings(byte[] settings, Movie m) throws QTException {
		// Get a movie exporter
		MovieExporter me = new MovieExporter(1299148630); // 'MooV'
	
		// Seeds the dialog with the given settings when there are any.
		if(settings != null) {
			me.setExportSettingsFromAtomContainer(
				AtomContainer.fromQTHandle(
					  new QTHandle(settings)));
		}
		
		// Ask the user, keeping the old settings on cancel
		if(me.doUserDialog(m, null, 0, m == null ? 0 : m.getDuration())) {
			// On cancel the caller's settings come back unchanged, which may be null.
			return settings; // cancel
		}

		QTHandleRef qthr = (QTHandleRef)me.getExportSettingsFromAtomContainer();
		return qthr.getBytes();
	}
	
	/**
	 * Preference settings take precedence; otherwise the preset index from preferences selects a
	 * table entry, and an index at or beyond the table length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] defaultSettings() {
		byte[] settings = squarebox.catdv.Prefs.getPreviewSettings();
		if(settings != null) return settings;
		
		if(settingsTable == null) initSettings();
		return settingsTable[squarebox.catdv.Prefs.getPreviewPreset()];
	}
	
	/**
	 * Either accessor builds the table on first use; i must be below 8, or below 9 when
	 * isPreviewPreset8 is set.
	 */
	public static byte[] settingsAt(int i) {
		if(settingsTable == null) initSettings();
		return settingsTable[i];
	}
	
	/**
	 * Presets decoded by parseSettings; null until initSettings runs.
	 */
	private static byte[][] settingsTable;
	private static void initSettings() {
		// all has nine slots while the table has eight or nine, so the last slot is used only when
		// isPreviewPreset8 is set.
		String[] all = new String[9];
		
		settingsTable = new byte[squarebox.catdv.Prefs.isPreviewPreset8() ? 9 : 8][];


		// Only entry 0 depends on the QuickTime major version; the other entries are the same for
		// all versions.
		if(QTSession.getMajorVersion() < 5) {
			// Pre-QT5 settings
			all[0] = "+++++++++++%01++%02Osean+++%01+++%05+++++++%EDvide+++%01+++%08+++++++%22sptl+++%01++++++++SVQ%31+++++%18++%01%9A+++%20tprl+++%01++++++++++%03%FF+%08+++++%18+++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++SVis+++%14clut+++%01+++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%D0soun+++%01+++%06+++++++%18ssct+++%01++++++++Qclp+++%18ssrt+++%01++++++++V%22+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++Dcdec+++%01+++++++++++%0CfrmaQclp+++%14Qclp+++%0CFclp+++++++%08+++++++++%0A+V+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++Tsave+++%01+++%03+++++++%15fast+++%01++++++++%01+++%15cmpm+++%01++++++++%01+++%16ssty+++%01+++++++++%02";
		
		} else {
			// QT5 Settings 		
			all[0] = "+++++++++++%01++%04%8Fsean+++%01+++%05++++++%03%25vide+++%01+++%09+++++++%22sptl+++%01++++++++SVQ%33+++++%20++%01%97+++%20tprl+++%01++++++++++%03%FF+%08+++++%18+++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++SMI%20+++%14clut+++%01++++++++++%02%38cdec+++%01++++++++++%02%24++++++%05%91+++++++%01+++++++%01+++%02+++%01+++%32+++%01++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++%40%A0+++++++++%01++++++++++++%40D++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++%FF++++++%01+++++++++++%0A%32++++++%03+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++%1Cvers+++%01+++++++++%03+%15+++++++%15trnc+++%01++++++++++++%D8soun+++%01+++%06+++++++%18ssct+++%01++++++++Qclp+++%18ssrt+++%01++++++++V%22+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++Lcdec+++%01+++++++++++%0CfrmaQclp+++%14Qclp+++%0CFclp+++++++%08+++++++++%0A+V++++++%80++++%1Cvers+++%01+++++++++%03+%0D+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++Tsave+++%01+++%03+++++++%15fast+++%01++++++++++++%15cmpm+++%01++++++++%01+++%16ssty+++%01+++++++++%02";
		}		
		
		all[1] = "+++++++++++%01++%02isean+++%01+++%05++++++%01%60vide+++%01+++%09+++++++%22sptl+++%01++++++++mjpa+++++%18++%01++++%20tprl+++%01+++++++++++++%06+++++++++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++appl+++%14clut+++%01+++++++++++scdec+++%01+++++++++++++++++++++++Ssean+++%01+++%03+++++++%15fiel+++%01++++++++%01+++%15fdom+++%01++++++++%01+++%15rtpj+++%01++++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%8Csoun+++%01+++%05+++++++%18ssct+++%01++++++++ima%34+++%18ssrt+++%01++++++++%2B%11+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		all[2] = "+++++++++++%01++%02Jsean+++%01+++%05+++++++%EDvide+++%01+++%08+++++++%22sptl+++%01++++++++SVQ%31+++++%18++%01%9A+++%20tprl+++%01++++++++++%03%FF+%0C%80++++%28+++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++SVis+++%14clut+++%01+++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%E0soun+++%01+++%06+++++++%18ssct+++%01++++++++QDM%32+++%18ssrt+++%01++++++++V%22+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++Tcdec+++%01+++++++++++%0CfrmaQDM%32+++%24QDCA+++%01+++%01++V%22++%5D%C0++%08++++%80++%01%16+++%08++++++++%17%AC%C3%E0+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		all[1 + 2] = "+++++++++++%01++%02isean+++%01+++%05++++++%01%60vide+++%01+++%09+++++++%22sptl+++%01++++++++mjpa+++++%18++%02++++%20tprl+++%01+++++++++++++%08+++++++++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++appl+++%14clut+++%01+++++++++++scdec+++%01+++++++++++++++++++++++Ssean+++%01+++%03+++++++%15fiel+++%01++++++++%01+++%15fdom+++%01++++++++%01+++%15rtpj+++%01++++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%8Csoun+++%01+++%05+++++++%18ssct+++%01++++++++ima%34+++%18ssrt+++%01++++++++V%22+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		all[4] = "+++++++++++%01++%02Jsean+++%01+++%05+++++++%EDvide+++%01+++%08+++++++%22sptl+++%01++++++++SVQ%31+++++%18+++%7B+++%20tprl+++%01++++++++++%03%FF+%06+++++%18+++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++SVis+++%14clut+++%01+++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%E0soun+++%01+++%06+++++++%18ssct+++%01++++++++QDM%32+++%18ssrt+++%01++++++++V%22+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++Tcdec+++%01+++++++++++%0CfrmaQDM%32+++%24QDCA+++%01+++%01++V%22++%3E%80++%08++++%80+++%B8+++%08++++++++%17%B2%8C%40+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		all[1 + 4] = "+++++++++++%01++%02isean+++%01+++%05++++++%01%60vide+++%01+++%09+++++++%22sptl+++%01++++++++mjpa+++++%18+++++++%20tprl+++%01+++++++++++++%05+++++++++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++appl+++%14clut+++%01+++++++++++scdec+++%01+++++++++++++++++++++++Ssean+++%01+++%03+++++++%15fiel+++%01++++++++%01+++%15fdom+++%01++++++++%01+++%15rtpj+++%01++++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%8Csoun+++%01+++%05+++++++%18ssct+++%01++++++++ima%34+++%18ssrt+++%01++++++++%2B%11+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		all[2 + 4] = "+++++++++++%01++%02Jsean+++%01+++%05+++++++%EDvide+++%01+++%08+++++++%22sptl+++%01++++++++SVQ%31+++++%18++%01R+++%20tprl+++%01++++++++++%03%FF+%08+++++%18+++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++SVis+++%14clut+++%01+++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%E0soun+++%01+++%06+++++++%18ssct+++%01++++++++QDM%32+++%18ssrt+++%01++++++++V%22+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++Tcdec+++%01+++++++++++%0CfrmaQDM%32+++%24QDCA+++%01+++%01++V%22++%3E%80++%08++++%80+++%B8+++%08++++++++%17%B7%97%10+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";
		
		all[1 + 2 + 4] = "+++++++++++%01++%02%BDsean+++%01+++%05++++++%01%60vide+++%01+++%09+++++++%22sptl+++%01++++++++mjpa+++++%18++%01++++%20tprl+++%01+++++++++++++%08+++++++++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++appl+++%14clut+++%01+++++++++++scdec+++%01+++++++++++++++++++++++Ssean+++%01+++%03+++++++%15fiel+++%01++++++++%01+++%15fdom+++%01++++++++%01+++%15rtpj+++%01++++++++++++%1Cvers+++%01+++++++++%03+%12+++++++%15trnc+++%01++++++++++++%E0soun+++%01+++%06+++++++%18ssct+++%01++++++++QDM%32+++%18ssrt+++%01++++++++%2B%11+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%01+++Tcdec+++%01+++++++++++%0CfrmaQDM%32+++%24QDCA+++%01+++%01++%2B%11++%5D%C0++%04++++%40++%01%16+++%08++++++++%17%B3U%C0+++%1Cvers+++%01+++++++++%03+%0A+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		all[8] = "+++++++++++%01++%02%3Fsean+++%01+++%05++++++%01%36vide+++%01+++%09+++++++%22sptl+++%01++++++++jpeg+++++%18++%02++++%20tprl+++%01+++++++++++++++++++++++%24drat+++%01++++++++++++%FF%FF%80+++%01+++%01++++%16cflg+++%01+++++++++D+++%18cmfr+++%01++++++++appl+++%14clut+++%01+++++++++++Icdec+++%01+++++++++++++++++++++++%29sean+++%01+++%01+++++++%15rtpj+++%01++++++++++++%1Cvers+++%01+++++++++%03+%15+++++++%15trnc+++%01++++++++++++%8Csoun+++%01+++%05+++++++%18ssct+++%01++++++++raw%20+++%18ssrt+++%01++++++++%BB%80+++++%16ssss+++%01+++++++++%10+++%16sscc+++%01+++++++++%02+++%1Cvers+++%01+++++++++%03+%0D+++++++%15envi+++%01++++++++%01+++%15enso+++%01++++++++%01+++%3Fsave+++%01+++%02+++++++%15fast+++%01++++++++++++%16ssty+++%01+++++++++%01";

		// Parse all the settings
		for(int i=0; i<settingsTable.length; ++i) {
			// Only the first settingsTable.length entries are decoded.
			settingsTable[i] = parseSettings(all[i]);
		}
	}
	
	/**
	 * Decodes a settings string: '+' is a zero byte, '%' starts
	 * a one or two digit hex byte, anything else is taken as is.
	 */
	public static byte[] parseSettings(String s) {
		// Each input character yields at most one byte, so x is sized to s.length() and trimmed to
		// xx bytes at the end.
		byte[] x = new byte[s.length()];
		int xx = 0;
		for(int i=0; i<s.length(); ++i) {
			char c = s.charAt(i);
			if(c == '+') {
				x[xx++] = 0;	
			}
			else if(c == '%') {
				// A '%' as the last character makes charAt(i+1) throw
				// StringIndexOutOfBoundsException.
				char c1 = s.charAt(i+1);
				char c2 = (i+2) < s.length() ? s.charAt(i+2) : ' ';
				
				// The first digit is taken as hex without checking; only uppercase letters give
				// values 10 to 15.
				int c3 = c1 >= 'A' ? c1 - 'A' + 10 : c1 - '0';
				
				i+= 2;
				
				// For "%2B", c1 gives 2 and c2 'B' gives 2 * 16 + 11 = 43. When c2 is not a hex
				// digit, i is stepped back so that character is read again as its own byte: "%5z"
				// gives bytes 5 and 'z'.
				if(c2 >= '0' && c2 <= '9') {
					c3 = c3 * 16 + c2 - '0';
				}
				else if(c2 >= 'A' && c2 <= 'F') {
					c3 = c3 * 16 + c2 - 'A' + 10;
				}
				else {
					i--;
				}
				// Convert to signed byte
				x[xx++] = (byte)c3;				
			}
			else {
				// Any other character is kept as its low eight bits, so letters pass through as
				// ASCII.
				x[xx++] = (byte)c;
			}
		}
		
		byte[] y = new byte[xx];
		System.arraycopy(x, 0, y, 0, xx);
		
		return y;
	}
	/**
	 * Prints an atom tree to standard output. Each atom starts with a 20-byte header read as
	 * big-endian ints: length, a four-character type, id, child count and a reserved field.
	 * Returns the atom's length, or -1 when fewer than 20 bytes remain after from.
	 */
	private static int dumpAtom(byte[] b, int from, int indent) {
		if(from > b.length - 20) return -1;
		
		int len = readInt(b, from);
		readInt(b, from + 4);
		int id = readInt(b, from + 8);
		int count = readInt(b, from + 12);
		int reserved = readInt(b, from + 16);

		StringBuffer sb = new StringBuffer();
		for(int i=0; i<indent; ++i) {
			sb.append("  ");
		}
		// The type is printed as the four raw header bytes at offsets 4 to 7.
		for(int i=4; i<8; ++i) sb.append((char)(b[from+i]));
		sb.append(" [id=");
		sb.append(id);
		sb.append(" cnt=");
		sb.append(count);
		sb.append(" len=");
		sb.append(len);
		sb.append(" res=");
		sb.append(reserved);			
		sb.append("]");
		System.out.println(sb);
		
		// Special treatment for "ssty" atom
		int offset = 0;
		
		// When the int at offset 16 matches the constant, dumping restarts 16 bytes in and treats
		// the rest as a nested atom.
		if(count == 0 && len > 32
			&& readInt(b, from+offset+16) == 1936023918) {
			dumpAtom(b, from + offset + 16, indent+1);

		} else {

			// A count of 0 marks a leaf: the bytes after the header are printed in hex, along with
			// runs of printable characters joined by '.'. That text is shown only if it keeps at
			// least four characters after a trailing '.' is trimmed.
			if(count == 0) {
				boolean lastc = false;
				StringBuffer readable = new StringBuffer();
								
				// Print the text content in hex
				sb.setLength(0);
				for(int i=0; i<indent+1; ++i) {
					sb.append("  ");
				}
				for(int i=20; i<len; ++i) {
					int c = b[from+i];
					if(c < 0) c += 256;
					sb.append(Util.toHex(c, 2));
					sb.append(" ");			
					
					// Track to see if it looks printable.
					
					if(c >= 0x20 && c <= 0x7F) {
						lastc = true;
						readable.append((char)c);
					} else {
						if(lastc) readable.append('.');
						lastc = false;
					}				
				}
				
				// Cut off the . at the end if present...
				int rr = readable.length();
				if(rr > 0 && readable.charAt(rr-1) == '.') --rr; 
					
				// Add to output if long enough to be likely
				if(rr >= 4) {
					readable.setLength(rr);
					sb.append(" \"");
					sb.append(readable);
					sb.append("\"");
				}
				
				System.out.println(sb);
				
				// Content is not sub-atoms
				return len;
			}
			
			// Children follow the header back to back, and each recursive call returns its child's
			// length. A result of -1 or 0 aborts the whole dump with -1, so a zero length cannot
			// loop forever.
			for(; offset < len && count > 0; --count) {
				int used = dumpAtom(b, from + 20 + offset, indent+1);
				if(used <= 0) return -1;
				offset += used;
			}
		}
		
		return len;
	}
	/**
	 * Reads four bytes big-endian, making each byte unsigned first: 00 00 01 02 gives 258. A
	 * leading byte of 0x80 or more wraps to a negative int.
	 */
	public static int readInt(byte[] b, int from) {
		int x = 0;
		for(int i=0; i<4; ++i) {
			int y = b[from+i];
			if(y < 0) y+= 256;
			x = x * 256 + y;
		}
		return x;
	}	
	
	
	/**
	 * The reverse mapping of parseSettings: zero bytes become '+', ASCII letters are kept, and
	 * every other byte becomes '%' followed by two hex digits from Util.toHex. This is the text
	 * form buildPreview prints.
	 */
	public static String encodeSettings(byte[] b) {
		StringBuffer sb = new StringBuffer();
		
		for(int i=0; i<b.length; ++i) {
			char c = (char)(b[i]);
			// Byte -1 becomes char 0xFFFF; adding 256 wraps it to 0x00FF and the mask keeps 0xFF.
			// A non-negative byte such as 10 ends up as 10.
			c = (char)(c + 256);
			c = (char)(c & 0xFF);
			if(c == 0) sb.append('+');
			else if((c>='a' && c<='z') || (c>='A' && c<='Z')) {
				sb.append(c);
			}
			else {
				sb.append('%');
				sb.append(Util.toHex(c, 2));
			}
		}
		
		return sb.toString();
	}
}
