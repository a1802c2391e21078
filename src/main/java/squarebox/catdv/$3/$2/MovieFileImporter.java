/*
 * Opens a movie through QuickTime for Java, either from a file or from a passed clip, and the
 * constructor runs analyze. analyze reads every track, the user data and, optionally, a
 * Purple-style file name into format, frame-rate, timecode and warning fields. For DV video,
 * scanFrames and scanSegment binary-search per-frame timecodes and recording dates to split the
 * media into Segments that hold Scenes; otherwise one segment is built, which the scene scanner
 * may split. buildClips turns segments and scenes into catalog clips with media records and
 * thumbnails, or builds one whole-movie clip. buildClips reads fields that release clears, so
 * release comes last.
 */
package squarebox.catdv.$3.$2;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDDimension;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeBase;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.std.movies.Movie;
import quicktime.std.movies.StatusInfo;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.FlashDescription;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaHandler;
import quicktime.std.movies.media.MusicDescription;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.SpriteMedia;
import quicktime.std.movies.media.StreamMedia;
import quicktime.std.movies.media.TextDescription;
import quicktime.std.movies.media.TimeCodeMedia;
import quicktime.std.movies.media.UserData;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCodeDescription;
import quicktime.std.qtcomponents.TimeCodeInfo;
import quicktime.std.qtcomponents.TimeCoder;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

import squarebox.catdv.$1.BaseClip;
import squarebox.catdv.$1.ImportSource;
import squarebox.catdv.$1.Tape;
import squarebox.catdv.$1.CatdvMedia;
import squarebox.catdv.QTLibrary;

/**
  * Reads a movie file and extracts its time base, duration, creation
  * date, frame rate, timecode base, etc.
  */
public class MovieFileImporter implements StdQTConstants {

	/**
	 * Null when the movie is opened through a clip instead of a file. parseFileName, the MIF
	 * lookup and the new source record in buildClips all depend on it.
	 */
	private File file;
	/**
	 * Set only when a file is given. analyze puts it in place of a movie creation date that is not
	 * earlier than nowTime.
	 */
	private squarebox.$0.DateTime fileModified;

	/**
	 * Starts as the file name without its extension, or as the clip's name. A MIF file or fileInfo
	 * may replace it later. It names the whole-movie and segment clips and is the base for some
	 * scene name styles.
	 */
	private String clipName;

	/**
	 * Null for a clip movie. analyze and detectScenes test it to tell the two ways of opening
	 * apart.
	 */
	private QTFile      qtFile;
	/**
	 * Owned by this object and disposed in release. analyze, the scene scanner and thumbnail
	 * creation all read it.
	 */
	private Movie      movie;
	/**
	 * Set only when a file was opened. release closes it before disposing the movie.
	 */
	private OpenMovieFile      openMovieFile;

	// File/entry scan results
	private squarebox.$0.DateTime nowTime;

	/**
	 * Read only when no clip is passed. buildClips takes the reel, clip name, alternative creation
	 * date, keywords and display name from it, and addMovieClip takes its notes and orientation.
	 */
	private squarebox.catdv.$3.$1.FileInfo fileInfo; // File data
	/**
	 * Taken from fileInfo or the passed clip in buildClips. A Purple project name becomes the only
	 * keyword when none are set.
	 */
	private String[] keywords;
	/**
	 * Movie time units. They default to 0 and the movie duration when there is no clip.
	 */
	private int startLimit, endLimit; // Limiting media offsets from the clip
	/**
	 * useScan gates the timecode and date scan in scanFrames and gives SECTION scene kinds when it
	 * is off. strict only decides whether detectScenes runs; the strict-mode branches elsewhere
	 * read Prefs.isImportStrict directly.
	 */
	private boolean useScan, strict; // Should we scan for breaks, and strict
	// Movie/media scan results
	private squarebox.$0.DateTime	   creation;
	private TimeBase timeBase;
	/**
	 * Movie time units per second. Most time-to-frame conversions and the seconds in the track
	 * summary divide by it.
	 */
	private int               timeScale; // Of the movie
	/**
	 * Starts equal to timeScale, and readVideoTrack may raise it to the end timecode's format.
	 * Frame counts computed from duration divide by this value rather than by timeScale.
	 */
	private int               mediaTimeScale;
	/**
	 * Movie duration in movie time units. A zero duration skips the data rate, and the duration
	 * becomes the end limit when no clip is passed.
	 */
	private int               duration;

	/**
	 * Starts as MOVIE in analyze, and many later steps overwrite it, giving ERROR, AUDIO,
	 * INTERACTIVE, TIMECODE_BREAK, STILL or the DV edge kinds. Each clip gets the value current at
	 * the moment it is built.
	 */
	private BaseClip.Kind    kind;

	/**
	 * Set from the last video or visual track read. analyze compares these with the audio values
	 * to warn about a length difference, and a zero videoMediaDuration means segment thumbnails
	 * are not made.
	 */
	private int videoMediaDuration, videoTrackDuration, videoTimeScale;

	/**
	 * Set from the last sound track read. Zero means no sound track, which skips the audio/video
	 * length check.
	 */
	private int audioMediaDuration, audioTrackDuration, audioTimeScale;

	/**
	 * Movie data size per second of movie time, rounded. It stays 0 when the duration is 0 or the
	 * size comes back as Integer.MAX_VALUE.
	 */
	private int               dataRate;

	/**
	 * Sample rate of the last sound track. It is compared with the DV frame audio rate, and a
	 * difference above 100 gives a warning.
	 */
	private float sampleRate;

	/**
	 * Newline-separated "name = value" lines from user data, plus any non-identity matrix. It is
	 * copied as metadata text onto every clip built.
	 */
	private String info;
	/**
	 * The earliest date from the three date tags, or a track creation date from readVideoTrack.
	 * analyze clears it whenever DV media was scanned, and fileInfo may set it again in
	 * buildClips.
	 */
	private squarebox.$0.DateTime	   altCreation;
	/**
	 * True when a GraphicsImporter could be built on the file. Together with the importer name, it
	 * decides whether analyze adds a single video segment.
	 */
	private boolean		haveGraphicsImporter = false;

	/**
	 * scanStart and scanDuration are in movie time units; frameCount is the number of frames found
	 * by the scan.
	 */
	private int		scanStart, scanDuration, frameCount;
	/**
	 * Computed as frameCount*timeScale/scanDuration by the last scan; it is only logged.
	 */
	private float		fpsRate;// The frame rate from the scan
	/**
	 * Follows tcFmt, except that 2997 maps to 29.97. Every nominal frame count multiplies a
	 * duration by it.
	 */
	private float		fps;		// Nominal frames per second
	/**
	 * Nominal frame count of the whole movie, recomputed whenever tcFmt changes. The default
	 * segment and the whole-movie clip's end timecode use it.
	 */
	private int		numFrames;	// Nominal number of frames

	/**
	 * Values set here include 1, 10, 25, 30, 100 and 2997, which is used for 29.97 fps. It starts
	 * at 10.
	 */
	private short tcFmt;
	/**
	 * Sample count of the last video track; other visual tracks set it to zero. A value of 1 with
	 * a duration under one second marks a still.
	 */
	private int		sampleCount;
	/**
	 * Average samples per second of the last video track, and 0 for other visual media.
	 */
	private float	rate;			// Frame rate of video (if appropriate)
	/**
	 * Four-character compression code of the last video track. The DV codes select frame-based
	 * scanning and the DV rate checks.
	 */
	private String	videoCode;
	/**
	 * Format name of the first video track. The box size and videoExtra are appended at the end of
	 * analyze, and null means no visual track was seen.
	 */
	private String	videoFmt;
	private boolean	multiVideo;		// Multiple video tracks
	private String	videoExtra;		// Extra details for the video format
	private boolean	qtvr;			// Got a QTVR track
	/**
	 * Holds "Movie", the importer component's name, or "Graphics" or "QuickTime" when no movie
	 * importer matched. "DV" lets scanFrames read the start timecode from frame 0 outside strict
	 * mode.
	 */
	private String	importer;

	/**
	 * Description of the first sound or audio-characteristic track, replaced by "Multiple audio
	 * tracks" once a second one appears.
	 */
	private String audioFmt;

	/**
	 * startFrame is the first frame number from the timecode track. tcNumFrames is the timecode
	 * track length, or the media length in frames for a Purple name.
	 */
	private int startFrame, tcNumFrames;

	/**
	 * Reel name from the timecode source data or a MIF file. fileInfo's reel overrides both, and
	 * buildClips looks up the tape by this name.
	 */
	private String reel;

	/**
	 * Start and end timecodes from the timecode track, a Purple name or DV frame 0. addMovieClip
	 * falls back to defaultTc and numFrames when they are null.
	 */
	private squarebox.$0.Timecode startTC, endTC;

	/**
	 * Name of the first *.project file in the movie's directory; only parseFileName sets it.
	 */
	private String project;

	// Clip scan results
	private static String lastDir, lastProject;
	/**
	 * If this is still null when clips are built, the movie becomes one clip (addMovieClip).
	 */
	private Vector		segments;
	/**
	 * Stays -1 until scanFrames runs with scanning on, then counts the scenes found.
	 */
	private int				sceneCount;
	/**
	 * True when the sample scan found exactly one run of equal sample durations.
	 */
	private boolean			singleSegment;
	/**
	 * Clips built by the last buildClips call; release drops it.
	 */
	private Vector		results;
	/**
	 * Frame info cache keyed by absolute frame, created in scanFrames.
	 */
	private Hashtable frameInfoCache;

	/**
	 * Set only by scanFrames for DV tracks. A non-null value is what enables frame info, the DV
	 * clip kinds and the scene edge checks.
	 */
	private Media media;
	/**
	 * The track that belongs to media; it is passed to the DV frame reader along with the media.
	 */
	private Track track;

	/**
	 * Newline-separated. Cleared after each clip is built.
	 */
	private String warnings;
	/**
	 * Set when the scanned length falls short of the nominal length. It forces TIMECODE_BREAK for
	 * DV segments and ERROR for others.
	 */
	private boolean incorrectLength;

    /**
     * One line per track, built in analyze and stored in every media record.
     */
    private StringBuffer trackSummary;

	/**
	 * Set by parseFileName for names ending in ".WAV". It hides the whole-movie clip or the
	 * segment clip.
	 */
	private boolean hide;
	
	/**
	 * May be null; every report call checks for that first.
	 */
	private squarebox.$0.ProgressMonitor progress;

	/**
	 * sceneScanOption and sceneThreshold are only passed to SceneScanner.findSceneChanges.
	 */
	private boolean sceneScanOption;
	private int sceneThreshold;

	/** Flags: scan for breaks, strict, option passed to the scene scanner, scan and strict. */

	public static final short 	FLAG_SCAN = 1,
								FLAG_STRICT = 2,
								FLAG_SCENE_OPTION = 4,
								FLAG_SCAN_STRICT = 3;

	/** MPEG data formats 'm1s ', 'm1v ' and 'm1a '. */

	public static final int 	MPEG1_SYSTEM = 1831957280,
								MPEG1_VIDEO =	1831958048,
								MPEG1_AUDIO =	1831952672;

	/** MPEG data formats 'm2s ', 'm2v ' and 'm2a '. */

	public static final int 	MPEG2_SYSTEM = 1832022816,
								MPEG2_VIDEO =	1832023584,
								MPEG2_AUDIO =	1832018208;

	/** Data type codes 'pano' (QTVR) and 'musi'. */

	public static final int 	QTVR_TYPE = 1885433455,
								MUSIC_TYPE = 1836413801;

	/** Timecode frame number of the first frame. */

	private int tcOffset;

	/** The timecodes around the most recent timecode break. */

	private squarebox.$0.Timecode  firstTc, lastTc;

	/** The Clip record that was passed in, if any. */

	private BaseClip clip;

	/** The source record. */

	private ImportSource sourceInfo;

	/** The default starting timecode if none is found. */

	private squarebox.$0.Timecode defaultTc;

	/** The tape record. */

	private Tape tapeInfo;

	/** The display name used for the clips. */

	private String displayName;

	/** The media record for this movie. */

	private CatdvMedia mediaRecord;

	/**
	  * Constructor that opens the movie.
	  */

	public MovieFileImporter(File      file, boolean      openClose,
					squarebox.$0.ProgressMonitor    progress,
					BaseClip     clip,
					short flags, int sceneThreshold)
			throws Exception {

		// Taken first, so creation dates from the movie can be compared with the time the import
		// started.
		nowTime = squarebox.$0.DateTime.now();

		this.file = file;
		this.progress = progress;
		this.clip = clip;
		trackSummary = new StringBuffer();

		// -1 tells analyze that scanFrames did no scanning, so the scene scanner may run.
		sceneCount = -1;
		
		// Scan and strict default to the global preferences. A passed clip overrides both with the
		// flag bits, where FLAG_SCAN_STRICT sets both.
		useScan = squarebox.catdv.Prefs.isImportScan();
		// Prefs.isImportStrict, not this strict field, selects the strict frame mapping used
		// elsewhere; the field only gates detectScenes.
		strict = squarebox.catdv.Prefs.isImportSceneDetect();
		
		if (clip != null) {
			useScan = (flags & FLAG_SCAN) != 0;
			strict = (flags & FLAG_STRICT) != 0;
		}
		
		// This flag and unknownInt are only passed on to the scene scanner.
		sceneScanOption = (flags & FLAG_SCENE_OPTION) != 0;
		this.sceneThreshold = sceneThreshold;
		
		// tcFmt and fps stay at 10 if no track sets a frame rate.
		tcFmt = 10; // default until a track sets it
		fps = tcFmt;
		
		// With a file, the movie is opened from disk. Without one, the clip's own movie is used
		// and file stays null.
		if (file != null) {
			// fileInfo is read only for new imports; a passed clip supplies those values itself in
			// buildClips.
			if (clip == null)
				fileInfo = squarebox.catdv.$3.$1.FileInfoReader.read(file);
			fileModified = new squarebox.$0.DateTime(file.lastModified());
			qtFile = new QTFile(file);
			// This name may still be replaced by MIF data in parseFileName or by fileInfo in
			// buildClips.
			clipName = squarebox.$0.Util.stripExtension(file.getName());
			
			System.out.println("====== Processing movie '"+file+"' strict="+squarebox.catdv.Prefs.isImportStrict()+" ======");
			if (progress != null)
				progress.report("Opening file...", 0, 0);
			try {
				// Built only to test whether a graphics importer accepts the file; the object
				// itself is discarded.
				new GraphicsImporter(qtFile);
				haveGraphicsImporter = true;
			}
			catch (Exception e) {
				System.out.println("Couldn't get graphics importer: " + e);
			}
			try {
				// The data reference is used only to find an importer; the movie is opened
				// separately below.
				DataRef ref = new DataRef(qtFile);
				String fileName = file.getName();
				// The file extension picks the importer. A name without a dot passes the whole
				// name, since lastIndexOf returns -1.
				MovieImporter importer = new MovieImporter(ref, 4,
					fileName.substring(fileName.lastIndexOf('.')+1));
				System.out.println(importer.getInfo());
				if (importer.getInfo().getSubType() == 1297045024) // 'MOV '
					this.importer = "Movie";
				else
					this.importer = importer.getInfo().getName();
			}
			catch (Exception e) {
				System.out.println("Couldn't check movie importer: "+e);
				// Without a movie importer, the name depends on whether a graphics importer opened
				// the file.
				this.importer = haveGraphicsImporter ? "Graphics" : "QuickTime";
			}
			try {
				// Opened read-only. With newMovieDontResolveDataRefs, the movie's data references
				// are not resolved while it opens.
				openMovieFile = OpenMovieFile.asRead(qtFile);
				movie = Movie.fromFile(openMovieFile, newMovieDontResolveDataRefs, null);
			}
			catch (QTException qte) {
				// An open failure becomes a warning only when openClose is set and getImportKeepUnopened() is
				// positive; handleOpenError may still rethrow. Either way analyze does not run.
				if (openClose && squarebox.catdv.Prefs.getImportKeepUnopened() > 0)
					handleOpenError(qte);
				else
					throw qte;
				// Returning here leaves movie and segments null, so buildClips goes straight to
				// addMovieClip with kind ERROR.
				return;
			}
		}
		else {
			System.out.println("====== Processing clip movie "+clip+" strict="+squarebox.catdv.Prefs.isImportStrict()+" ======");
			// A clip without a file is opened through the clip itself. A null movie means the
			// media is offline.
			movie = squarebox.catdv.$3.$2.MovieUtils.openClipMovie(clip, 5);
			if (movie == null)
				throw new NullPointerException("The movie is offline");
			qtFile = null;
			clipName = clip.getName();
		}

		// Now analyze the movie; on failure the opened file and movie are released
		try {
			analyze();
		}
		catch (Exception e) {
			// release frees whatever was opened before the exception propagates, so a failed
			// constructor leaves no open movie behind.
			release();
			throw e;
		}
	}

	/**
	  * Release various resources so that they get garbage-collected sooner.
	  */

	public void release() {
		// Closes the file before disposing the movie, media and track. The references are cleared
		// even if one of the QT calls throws.
		results = null;
		frameInfoCache = null;
		try {
			if (openMovieFile != null)
				openMovieFile.close();
			if (movie != null)
				movie.disposeQTObject();
			if (media != null)
				media.disposeQTObject();
			if (track != null)
				track.disposeQTObject();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The fields are cleared after the try, so a second call finds only nulls and disposes
		// nothing twice.
		openMovieFile = null;
		track = null;
		media = null;
		movie = null;
		// The clip, the records and the tape are dropped too, so buildClips must be called before
		// this.
		clip = null;
		sourceInfo = null;
		tapeInfo = null;
		mediaRecord = null;
	}

	/**
	  * Analyze the movie we just opened.
	  */

	private void analyze() throws QTException {

		// Get the user data (which may include a creation date).
		readUserData(movie);

		// Check movie characteristics
		StatusInfo status = movie.getStatus();
		// A non-null status only adds a warning; analysis goes on with the movie as opened.
		if (status != null) {
      addWarning("QT error " + status.getErr());
			System.out.println("*** Bad movie status "+status.getErr()+" on "+status.getProblemTrack()+" ***");
		}

		// The matrix text from its first '[' onward goes into info, on a new line if info already
		// holds user data.
		Matrix matrix = movie.getMatrix();
		if (!matrix.isIdentity()) {
			String str = matrix.toString();
			int i = str.indexOf('[');
			if (i < 0)
				i = 0;
			str = str.substring(i);
			if (info == null)
				info = "Matrix = "+str;
			else
				info += ("\nMatrix = "+str);
		}

		// These movie-level values seed the track readers, which may replace creation and raise
		// mediaTimeScale.
		timeBase = movie.getTimeBase();
		timeScale = movie.getTimeScale();
		mediaTimeScale = timeScale;
		duration = movie.getDuration();
		creation = squarebox.$0.DateTime.fromQuickTime(movie.getCreationTime());
		kind = BaseClip.MOVIE;

		if (duration > 0) {
			// Example: a size of 1200000 over 6000 units at time scale 600 gives 120000 per
			// second. The double keeps size*timeScale from overflowing int.
			int size = movie.getDataSize(0, duration);
			// An Integer.MAX_VALUE size leaves dataRate at zero.
			if (size != Integer.MAX_VALUE)
				dataRate = (int) (((double) size)*timeScale/duration+0.5);
			System.out.println("DataRate = "+dataRate+" = "+size+"*"+timeScale+"/"+duration);
		}

		// Analyze the tracks
		int nTracks = movie.getTrackCount();
		System.out.println("movieTimeScale="+timeScale+" movieDuration="+duration+" nTracks="+nTracks);

		// Look for a start/end limitation from the clip
		if (clip != null && clip.getMedia() != null) {
			// A passed clip's start and end are converted to movie time to limit segments. Without
			// a clip the limit is the whole movie.
			squarebox.catdv.$1.MovieRange clipTimeBase = clip.getMedia().bounds();
			// Both limits are in this movie's time units. Later in analyze, a movie opened from a
			// file has its segment clamped to them.
			startLimit = squarebox.catdv.$3.$2.MovieUtils.timecodeToTime(clip.getIn(), movie,
					clipTimeBase);
			endLimit = squarebox.catdv.$3.$2.MovieUtils.timecodeToTime(clip.getOut(), movie, clipTimeBase);
		}
		else {
			startLimit = 0;
			endLimit = duration;
		}

		new Vector();
		// QuickTime numbers tracks from 1, so the loop runs through nTracks inclusive.
		for (int i = 1; i <= nTracks; i++) {
			Track indTrack = movie.getIndTrack(i);
			Media trackMedia = Media.getTrackMedia(indTrack);
			MediaHandler mediaHandler = trackMedia.getHandler();
			System.out.println("== Track "+i+": Media="+trackMedia+" Handler="+mediaHandler+"\n"+
							   "Duration="+indTrack.getDuration()+" Count="+trackMedia.getSampleCount()+
							   " MediaDuration="+trackMedia.getDuration()+"/"+
							   trackMedia.getTimeScale()+" Name="+indTrack.getName()+" Size="+indTrack.getSize());
			String trackType = QTUtils.fromOSType(trackMedia.getHandlerDescription().subType);
			System.out.println("TrackType = "+trackType);
			// Disabled tracks still add a summary line and user data, but among them only timecode
			// tracks are read further.
			boolean enabled = indTrack.getEnabled();
			if (!enabled)
				System.out.println("Track disabled");

			int numSDs = trackMedia.getSampleDescriptionCount();
			// One summary line per track: type/codec, size, quoted name, then sample count and
			// seconds, or [disabled].
			if (trackSummary.length() > 0)
				trackSummary.append("\n");
			trackSummary.append(trackType);
            try {
            	// Track and media user data go into info the same way as the movie's, except that
            	// track "name" items are skipped.
            	readUserData(indTrack);
            	readUserData(trackMedia);

        		// This loop only logs every sample description.
        		for (int j = 1; j <= numSDs; j++) {
        			SampleDescription sd = trackMedia.getSampleDescription(j);
        			String codec = QTUtils.fromOSType(sd.getDataFormat());
        			System.out.println("SD="+sd+" DataFormat="+codec);
        		}

        		// An enabled track with no sample description gives the whole movie kind ERROR.
        		if (numSDs < 1) {
        			if (enabled) {
        				addWarning("Track "+trackType+" has no sample descs");
        				kind = BaseClip.ERROR;
        				if (trackMedia instanceof VideoMedia)
        					videoFmt = "Broken";
        			}
        		}
        		else {
        			// Only the first sample description picks the codec and the reader; extra
        			// descriptions just add a warning.
        			SampleDescription sd = trackMedia.getSampleDescription(1);
        			String codec = QTUtils.fromOSType(sd.getDataFormat());
        			trackSummary.append("/");
        			trackSummary.append(codec);

                    if (enabled) {
            			if (numSDs > 1)
            				addWarning("Track "+trackType+"/"+codec+" has "+numSDs+" sample descs");

            			// The reader is chosen by media class. Anything other than video, sound or
            			// timecode goes to readOtherTrack, which classifies it by its handler's
            			// characteristics.
            			if (trackMedia instanceof VideoMedia)
            				readVideoTrack(indTrack, (VideoMedia) trackMedia, (ImageDescription) sd);
            			else if (trackMedia instanceof SoundMedia)
            				readSoundTrack(indTrack, (SoundMedia) trackMedia, (SoundDescription) sd);
            			else if (trackMedia instanceof TimeCodeMedia)
            				readTimeCodeTrack(indTrack, (TimeCodeMedia) trackMedia, (TimeCodeDescription) sd);
            			else
            				readOtherTrack(indTrack, trackMedia, sd);
                    }
                    else {
            			// Disabled timecode tracks are still read, so their start timecode still
            			// applies.
            			if (trackMedia instanceof TimeCodeMedia)
            				readTimeCodeTrack(indTrack, (TimeCodeMedia) trackMedia, (TimeCodeDescription) sd);
                    }
        		} // SD's>0
            }
            catch (Exception qte) {
                // A failing track is marked with *** in the summary and warned about; the
                // remaining tracks are still read.
                qte.printStackTrace();
                trackSummary.append(" ***");
                addWarning("Error reading track");
            }
            
            // Size, name and sample counts are appended after any error marker, so the summary
            // line is still completed for a failing track.
            QDDimension size = indTrack.getSize();
            if (size != null && size.getWidth() > 0 && size.getHeight() > 0)
                trackSummary.append(" ").append(size.getWidth()).append("x").append(size.getHeight());
            
            String name = indTrack.getName();
            if (name != null && name.length() > 0)
                trackSummary.append(" \"").append(name).append('\"');
            
            if (enabled) {
                trackSummary.append(" (").append(trackMedia.getSampleCount()).append("/");
    			// Track length in tenths of a second, rounded. 7530 units at time scale 600 give
    			// 126, shown as "12.6s".
    			int trackDuration = (int) (10.0*indTrack.getDuration()/timeScale+0.5);
    			trackSummary.append(trackDuration/10).append(".").append(trackDuration%10).append("s)");

                // Zero sample descriptions also append a marker, for example " [0x]".
                if (numSDs != 1)
                    trackSummary.append(" [").append(numSDs).append("x]");
    			}
            else
                trackSummary.append(" [disabled]");
		} // track loop

		// Runs after all tracks, so a valid Purple name can replace the frame rate, numFrames and
		// timecodes that the tracks set.
		if (squarebox.catdv.Prefs.isImportPurpleNames())
			parseFileName();

		// Check that we got all the movie in
		if (frameCount > 1 && scanDuration != duration && numFrames != frameCount) {
			// Applies when more than one frame was scanned but the scanned span and frame count
			// both differ from the nominal length.
			incorrectLength = true;
			StringBuffer warning = new StringBuffer("Incorrect length (");

			if (tcFmt == 100) {
				// At tcFmt 100 the shortfall is shown as time: 600 missing units at time scale 600
				// give 100 hundredths. The long cast avoids overflow.
				int timeMissing = (int) (((long) (duration-scanDuration))*
										tcFmt/timeScale);
				warning.append(new squarebox.$0.Timecode(timeMissing, tcFmt));
			}
			else {
				// Example: numFrames 500 and frameCount 490 give "10 frames short of", followed by
				// a 500-frame timecode.
				warning.append(numFrames - frameCount);
				warning.append(" frames");
			}

			warning.append(" short of ");
			// The nominal length is shown as a timecode at the current tcFmt.
			warning.append(new squarebox.$0.Timecode(numFrames, tcFmt));
			warning.append(')');
			addWarning(warning.toString());
		}

		// isDV is true when the video format name contains "MPEG". That lets MPEG video get a
		// segment even without a scanned frame count.
		boolean isDV = videoFmt != null && videoFmt.indexOf("MPEG") >= 0;
		
		// Add the scene indices
		if (segments == null && (frameCount > 1 || isDV)) {
			// Reached only when scanFrames built no segments and either a scan counted frames or
			// the video is MPEG. startTime and endTime bound the single segment in movie time.
			int startTime, endTime;
			squarebox.$0.Timecode startTC = null;

			if (squarebox.catdv.Prefs.isImportStrict() && frameCount > 1) {
				// Strict mode takes the frame count from the scanned span rather than the full
				// duration.
				numFrames = (int) (((double) scanDuration)*fps/timeScale+0.5);
				startTime = scanStart;
				endTime = scanStart+scanDuration;
				System.out.println("strict 'numFrames'="+numFrames+" 'fps'="+fps+" (tcFmt)");
				// frameInfo returns null unless scanFrames stored DV media, so other formats get a
				// null start timecode here.
				DvFrameInfo frameInfo = frameInfo(0);
				startTC = frameInfo == null ? null : frameInfo.getTimecode();
			}
			else {
				startTime = 0;
				endTime = duration;
			}

			// Without a clip, the segment covers the frames from 0 to the nominal numFrames.
			int mediaStartFrame = 0, mediaNumFrames = numFrames;

			// If there's a limiting media interval from the clip, use it
			if (clip != null) {
				// Clip limits narrow the segment only when the movie was opened from a file, not
				// for a clip movie.
				if (qtFile != null) {
					if (startTime < startLimit)
						startTime = startLimit;
					if (endTime > endLimit)
						endTime = endLimit;
				}
				// With a clip, the frame numbers and start timecode come from the clip's own
				// range.
				mediaStartFrame = clip.getIn().getFrames();
				mediaNumFrames = clip.getDuration().getFrames();
				startTC = clip.getIn();
			}

			Segment movieSeg = new Segment(startTC, startTime, endTime-startTime,
					mediaStartFrame, mediaNumFrames);
			System.out.println("movie "+movieSeg);
			// sceneCount stays -1 unless scanFrames ran with scanning on. The scene scanner
			// therefore runs only in strict mode where no DV scan was done.
			if (sceneCount < 0 && strict)
				detectScenes(movieSeg);
			// With this single segment in place, the whole-video rule further down adds nothing.
			segments = new Vector();
			segments.addElement(movieSeg);
		}

		// Appends the movie box and details, giving for example "name (720x576 25.0fps)".
		if (videoFmt != null) {
			// When different video names were seen, the format name is replaced, and the extra
			// detail, which described one track only, is dropped.
			if (multiVideo) {
				videoFmt = qtvr ? "QTVR" : "Multiple video tracks";
				videoExtra = null;
			}
			// The movie box gives the size shown, for example "DV (720x576 25.0fps)".
			QDRect box = movie.getBox();
			videoFmt = videoFmt+" ("+(box.getWidth())+"x"+(box.getHeight());
			if (videoExtra != null)
				videoFmt = videoFmt+" "+videoExtra;
			videoFmt += ")";
		}

		// A movie with audio but no visual track becomes AUDIO, unless a broken track has already
		// made it ERROR.
		if (videoFmt == null && audioFmt != null &&
				kind != BaseClip.ERROR)
			kind = BaseClip.AUDIO;

		// Audio-only movies get a frame count from the duration at the current fps, which is 10
		// unless a track set it.
		if (audioFmt != null && numFrames == 0) {
			// Example: duration 6000 at mediaTimeScale 600 with the default fps of 10 gives 100
			// frames.
			numFrames = (int) (duration*fps/mediaTimeScale);
			System.out.println("audio 'numFrames'="+numFrames+" 'fps'="+fps+" (tcFmt)");
		}

		// Reached only when no reader set either format. Example: duration 6000 at time scale 600
		// with tcFmt 10 gives 100 frames; the long cast avoids overflow.
		if (videoFmt == null && audioFmt == null && numFrames == 0) {
			addWarning("No audio or video tracks recognised in movie");
			numFrames = (int) (((long) duration)*tcFmt/timeScale);
			System.out.println("default 'numFrames'="+numFrames+" 'fps'="+fps+" (tcFmt)");
			kind = BaseClip.ERROR;
		}

		System.out.println("videoFmt="+videoFmt+" audioFmt="+audioFmt+
			" importer=" + importer + " numFrames="+numFrames + " mediaFrames=" +
			frameCount +	" type="+kind+ " segments=" + (segments == null ? "null" : ""+segments.size()));

		// If there are no segments yet, treat the whole video as one
		if (segments == null && (squarebox.$0.Util.equal(importer, "QuickTime") ||
				!haveGraphicsImporter) && videoFmt != null) {
			// A single sample shorter than a second gets zero frames.
			Segment movieSeg = new Segment(null, 0, duration, 0,
					(sampleCount == 1 && duration < timeScale) ? 0 : numFrames);
			System.out.println("video "+movieSeg);
			// Applies only to video, only when no segment exists, and only when either no importer
			// of any kind accepted the file or no graphics importer did. Other graphics files end
			// up in addMovieClip instead.
			segments = new Vector();
			segments.addElement(movieSeg);
		}

		// Find the earliest date
		if (creation.compareWith(nowTime) >= 0)
			creation = fileModified;
		
		// Whenever scanFrames stored DV media, the alternative creation date is dropped, though
		// fileInfo may set one again in buildClips.
		if (media != null)
			altCreation = null;

		// Both a video and a sound track must have set a media duration; otherwise the check is
		// skipped.
		if (videoMediaDuration != 0 && audioMediaDuration != 0) {
			// vframes is the media length difference in frames. diff is the track length
			// difference in hundredths of a second: 6060 against 6000 at time scale 600 gives 10,
			// which warns.
			int vframes = (int) ((videoMediaDuration*rate/videoTimeScale)-
					(audioMediaDuration*rate/audioTimeScale));
			int diff = (videoTrackDuration-audioTrackDuration)*100/timeScale;
			System.out.println("VIDEO = "+videoMediaDuration+"/"+videoTimeScale+
				" AUDIO="+audioMediaDuration+"/"+audioTimeScale+" diff="+vframes);
			// Warns beyond one frame of difference, or at a tenth of a second or more.
			if (vframes < -1 || vframes > 1 || diff <= -10 || diff >= 10)
				addWarning("Video and Audio differ by "+((double) diff)/100+"s ("+vframes+" frames)");
		}
	}
	

	/**
	  * Scan a track for sample breaks, to determine segments and start/end time.
	  */

	private void scanTrack(Track      track, int mediaDuration, boolean frameBased) throws QTException {
		if (progress != null)
			progress.report("Checking file...", 0, 1);
		// Flag 16 steps through the track sample by sample
		TimeInfo ti = track.getNextInterestingTime(16, 0, 1);
		System.out.println("scanTrack: "+ti);

		// Samples counted in the current run of equal durations.
		int sampleLen = 0;
		// Sample duration of the current run; a sample with a different duration ends the run.
		int sampleGap = ti.duration;
		// Steps back one sample from the first sample boundary after time zero, so the loop starts
		// on the first sample.
		int startSample = ti.time-ti.duration;
		Vector scenes = new Vector();
		// scanStart is where the first sample begins, clamped at 0. Frame offsets and scanDuration
		// are measured from it.
		scanStart = ti.time-ti.duration;
		if (scanStart < 0)
			scanStart = 0;

		int numSamples = 0;
		ti.time = startSample;

		// A negative time from getNextInterestingTime means the last sample has passed, which ends
		// the loop.
		while (ti.time >= 0) {
			if (progress != null)
				progress.report("Checking file...", ti.time, duration);
			sampleLen++;
			numSamples++;
			// Steps forward one sample from the current time. A negative time comes back after the
			// last sample.
			ti = track.getNextInterestingTime(16, ti.time, 1);
			// Stops if stepping returns to the run start, which would otherwise loop forever.
			if (ti.time == startSample) {
				addWarning("Error stepping through movie");
				System.out.println(ti);
				break;
			}
			else if (ti.time < 0 || ti.duration != sampleGap) {
				// A run of equal-length samples ends here, and its start is stored as a frame
				// offset. startSample 1200 at time scale 600 and 25 fps is frame 50.
				int frameOffset = (int) ((startSample-scanStart)*fps/
						timeScale+0.5f);
				// Each run records its frame offset, start time, sample count and shared sample
				// duration.
				SampleRun run = new SampleRun(frameOffset, startSample, sampleLen, sampleGap);
				System.out.println(run);
				scenes.addElement(run);
				// The sample that broke the run starts the next run, with its own duration.
				sampleGap = ti.duration;
				startSample = ti.time;
				sampleLen = 0;
			}
		}

		if (progress != null)
			progress.report("Checking file...", 1, 1);
		// Compute total media and frame counts
		TimeInfo end = track.getNextInterestingTime(16,
				mediaDuration, -1);
		// The scan covers scanStart up to the end of the last sample, found by stepping back from
		// mediaDuration. It is capped at the movie duration.
		scanDuration = end.time+end.duration-scanStart;
		if (scanDuration > duration) {
			scanDuration = duration;
			System.out.println("*** mediaDuration too long, "+end);

		}
		// Frame-based DV counts frames from time at the nominal fps; other media count samples.
		if (frameBased)
			frameCount = (int) (scanDuration*fps/mediaTimeScale+0.5);
		else
			frameCount = numSamples;
		// Measured rate: 250 frames over 6000 units at time scale 600 give 25 fps. This is float
		// division, so a zero scanDuration yields infinity or NaN rather than an exception.
		fpsRate = (((float) frameCount)*timeScale)/scanDuration;
		System.out.println("media start="+scanStart+" duration="+scanDuration+" frames="+frameCount+
				" samples="+numSamples+" fps="+fpsRate);

		// Remember whether the track had a single run of equal samples
		singleSegment = scenes.size() == 1;

	}

	/**
	 * Used when an earlier video track already ran the scan. It treats the whole movie as one run
	 * at the nominal rate.
	 */
	private void revertScan() {
	  scanStart = 0;
	  scanDuration = duration;
    // Example: duration 6000 at mediaTimeScale 600 and 25 fps gives 250 frames and, at time scale
    // 600, an fpsRate of 25.
    frameCount = (int) (scanDuration*fps/mediaTimeScale+0.5);
    fpsRate = (((float) frameCount)*timeScale)/scanDuration;
    System.out.println("** Media Scan Invalid, reverting to start="+scanStart+
        " duration="+scanDuration+" frames="+frameCount+" fps="+fpsRate);
    // Setting this false lets scanFrames accept small positive timecode steps as glitches, as it
    // does for media with several sample runs.
    singleSegment = false;
	}


  /**
	  * Read movie and track specific properties for a video track.
	  */

	private void readVideoTrack(Track      track, VideoMedia media, ImageDescription sd) throws QTException {

		videoCode = QTUtils.fromOSType(sd.getCType());
		// Each video track replaces the movie's creation date with its media's creation date.
		creation = squarebox.$0.DateTime.fromQuickTime(media.getCreationTime());

		// If the track creation time is more than a minute less
		// than the media creation time, we'll record it as an alternative
		// creation date.

		if (track.getCreationTime() < media.getCreationTime()-60)
			altCreation = squarebox.$0.DateTime.fromQuickTime(track.getCreationTime());

		videoMediaDuration = media.getDuration();
		videoTrackDuration = track.getDuration();
		videoTimeScale = media.getTimeScale();
		if (videoMediaDuration != videoTrackDuration || videoTimeScale != timeScale)
			System.out.println("Either "+videoMediaDuration+"/"+videoTimeScale+
				" or "+videoTrackDuration+"/"+timeScale);
		sampleCount = media.getSampleCount();

		// A blank description name falls back to the four-character code.
		String name = sd.getName();
		if (name == null || name.trim().length() == 0)
			name = videoCode;

		// A PDF track counts its samples as pages and skips frame-rate detection, so tcFmt keeps
		// its earlier value.
		if (videoCode.equals("pdf ")) {
			name = "PDF";
			videoExtra = sampleCount+" pages";
		}
		else if (videoMediaDuration > 0) {
			
			// Average frame rate over the media. For example, 500 samples at time scale 600 over
			// duration 12000 give 25 fps.
			rate = (sampleCount*((float) videoTimeScale)/videoMediaDuration);
			// The tolerance is the rate error of one sample over the media, clamped to 0.01..1.
			// Time scale 600 over duration 12000 gives 0.05, so 25.04 fps still maps to 25.
			float accuracy = videoTimeScale/((float) videoMediaDuration);
			if (accuracy < 0.01f)
				accuracy = 0.01f;
			if (accuracy > 1)
				accuracy = 1;

			// tcFmt 2997 is used for 29.97 fps (see the fps line below). Any rate that matches
			// none of these falls back to 100.
			if (java.lang.Math.abs(rate-25) < accuracy)
				tcFmt = 25;
			else if (java.lang.Math.abs(rate-29.97f) < accuracy )
				tcFmt = 2997;
			else if (java.lang.Math.abs(rate-30) < accuracy )
				tcFmt = 30;
			else {
				System.out.println("Other rate "+rate+" fps = "+sampleCount+
					"*"+videoTimeScale+"/"+videoMediaDuration);
				tcFmt = 100;
			}

			if (sampleCount == 1)
				videoExtra = "still";
			else
				videoExtra = ((int) (rate*10+0.5))/10.0+"fps";
		}

		// The first video track names the format. A later track with a different name sets
		// multiVideo, and a track with the same name changes nothing.
		if (videoFmt == null || videoFmt.equals(name))
			videoFmt = name;
		else
			multiVideo = true;

		if (sampleCount > 1) {
			// The end timecode spans sampleCount frames at tcFmt.
			endTC = squarebox.$0.Timecode.addDuration(null,
					new squarebox.$0.Timecode(sampleCount, tcFmt));
			// A format above mediaTimeScale, other than 2997, raises mediaTimeScale. For example,
			// a format of 100 against a media time scale of 30 makes it 100, and later frame
			// counts divide by that.
			if (endTC.getFormat() > mediaTimeScale &&
					endTC.getFormat() != 2997) {
				System.out.println(mediaTimeScale+" -> "+endTC.getFormat());
				mediaTimeScale = endTC.getFormat();
			}
		}

		// DV frame rate checks
		if (videoCode.equals("dvc ") && (tcFmt != 2997 && tcFmt != 30)) {
			// Example: a rate of 24.999 is printed as 25.0 fps, rounded to two decimals.
			addWarning(new StringBuffer().append((int) (rate*100+0.5f)/100f)
					.append(" fps invalid for NTSC DV").toString());
			// An NTSC DV track with an unmatched rate gets 2997. A 25 fps match keeps 25, with
			// only the warning.
			if (tcFmt == 100)
				tcFmt = 2997;
		}
		// PAL DV is always set to 25 fps, whatever the measured rate.
		if (videoCode.equals("dvcp") && tcFmt != 25) {
			addWarning(new StringBuffer().append((int) (rate*100+0.5f)/100f)
					.append(" fps invalid for PAL DV").toString());
			tcFmt = 25;
		}

		// fps and numFrames follow tcFmt. Duration 12000 at mediaTimeScale 600 and 25 fps gives
		// 500 frames.
		fps = (tcFmt == 2997) ? 29.97f : tcFmt;
		numFrames = (int) (duration*fps/mediaTimeScale+0.5);
		System.out.println("nominal 'numFrames'="+numFrames+" 'fps'="+fps+" (tcFmt)");
		// Only these DV codes count frames from time, and only they go through scanFrames below.
		boolean frameBased = videoCode.equals("dvc ") || videoCode.equals("dvcp") ||
							 videoCode.equals("dvsd");

		// Only the first video track drives the sample scan. A later track resets the scan results
		// to the whole movie.
		if (frameCount == 0)
			scanTrack(track, videoTrackDuration, frameBased);
		else
		  revertScan();


		if (frameBased) // Works out media start/end etc
			scanFrames(media, track, sd);
	}

	/**
	 * Handles a track that is not video, sound or timecode by asking its media handler for
	 * characteristics. Audio sets audioFmt; visual media set videoFmt and the frame fields;
	 * interactive media or QTVR make the movie INTERACTIVE. A visual track also starts the sample
	 * scan when none has run yet.
	 */
	private void readOtherTrack(Track      track, Media media, SampleDescription sd) throws QTException {

		MediaHandler mediaHandler = media.getHandler();
		// 'actn' counts as both visual and interactive.
		boolean video = QTLibrary.hasCharacteristic(mediaHandler, 1702454643) ||	// 'eyes'
	 		 			QTLibrary.hasCharacteristic(mediaHandler, 1633907822);		// 'actn'
		boolean audio = QTLibrary.hasCharacteristic(mediaHandler, 1700885107);	// 'ears'
		boolean interactive = QTLibrary.hasCharacteristic(mediaHandler, 1633907822);
		// If the 'nonl' check throws, interactive keeps its earlier value.
		try {
			interactive = interactive ||
			         	  QTLibrary.hasCharacteristic(mediaHandler, 1852796524);	// 'nonl'
		}
		catch (QTException e) {
		}

		int dataType = sd.getDataFormat();
		// With no data format, the handler's component subtype names the media.
		if (dataType == 0)
			dataType = ((ComponentIdentifier) mediaHandler).getInfo().getSubType();
		String codecName = QTUtils.fromOSType(dataType);
		// This text is only printed; it never reaches the warnings.
		StringBuffer warning = new StringBuffer("*** Other ");
		if (interactive)
			warning.append("interactive ");
		if (audio)
			warning.append("audio ");
		if (video)
			warning.append("visual ");
		warning.append("media, type ").append(codecName).append(" ***");
		System.out.println(warning);

		// Interactive media and QTVR set the movie kind to INTERACTIVE.
		if (interactive || dataType == QTVR_TYPE)
			kind = BaseClip.INTERACTIVE;

		if (audio) {
			// A second audio source, found here or in readSoundTrack, collapses the name to
			// "Multiple audio tracks".
			if (audioFmt != null)
				audioFmt = "Multiple audio tracks";
			else if (dataType == MPEG1_SYSTEM || dataType == MPEG1_AUDIO)
				audioFmt = "MPEG1";
			else if (dataType == MPEG2_SYSTEM || dataType == MPEG2_AUDIO)
				audioFmt = "MPEG2";
			else if (sd instanceof MusicDescription)
				audioFmt = "Music";
			else if (sd instanceof FlashDescription)
				audioFmt = "Flash";
			else if (media instanceof StreamMedia)
				audioFmt = "Streaming";
			else
				audioFmt = codecName + " (unknown)";
		}

		// Non-visual media stop here, after any audio format has been set.
		if (!video)
			return;

		// Any earlier visual format sets multiVideo, even one with the same name.
		if (videoFmt != null)
			multiVideo = true;
		videoCode = QTUtils.fromOSType(dataType);

		videoMediaDuration = media.getDuration();
		videoTrackDuration = track.getDuration();
		videoTimeScale = media.getTimeScale();
		creation = squarebox.$0.DateTime.fromQuickTime(media.getCreationTime());
		// Counts left by an earlier video track are cleared, so the still rule in analyze does not
		// apply to this media.
		sampleCount = 0;
		rate = 0;
		// The frame count uses whatever fps an earlier track set, 10 by default.
		numFrames = (int) (duration*fps/mediaTimeScale+0.5);
		System.out.println("other 'numFrames'="+numFrames+" 'fps'="+fps+" (tcFmt)");
		movie.getBounds();

		if (dataType == MPEG1_SYSTEM || dataType == MPEG1_VIDEO)
			videoFmt = "MPEG1";
		else if (dataType == MPEG2_SYSTEM || dataType == MPEG2_VIDEO)
			videoFmt = "MPEG2";
		else if (dataType == QTVR_TYPE) {
			qtvr = true;
			videoFmt = "QTVR";
		}
		else if (sd instanceof TextDescription)
			videoFmt = "Text";
		else if (media instanceof SpriteMedia)
			videoFmt = "Sprite";
		else if (media instanceof StreamMedia)
			videoFmt = "Streaming";
		else if (sd instanceof FlashDescription) {
			FlashDescription flashInfo = (FlashDescription) sd;
			System.out.println("flash version="+flashInfo.getVersion()+ " codec=0x"+
				Integer.toHexString(flashInfo.getDecompressorType()));
			videoFmt = "Flash";
		}
		else
			videoFmt = "Unknown";
		
		// Scanned only when no earlier track ran the scan.
		if (frameCount == 0)
			scanTrack(track, videoTrackDuration, false);
	}

	/**
	 * Records the durations and sample rate of the last sound track. It sets audioFmt from
	 * describeSound, or to "Multiple audio tracks" when a format is already set.
	 */
	private void readSoundTrack(Track      track, SoundMedia media, SoundDescription sd) throws QTException {
		audioMediaDuration = media.getDuration();
		audioTrackDuration = track.getDuration();
		audioTimeScale = media.getTimeScale();
		sampleRate = sd.getSampleRate();

		// The local audioFmt shadows the field until the comparison below.
		String audioFmt = describeSound(media, sd);

		// A second audio track replaces the format with "Multiple audio tracks".
		if (this.audioFmt == null)
			this.audioFmt = audioFmt;
		else
			this.audioFmt = "Multiple audio tracks";
	}

	/**
	 * Builds "name (rate kHz, channels, bits)" from a sound sample description. The name comes
	 * from a matching sound component, is "Uncompressed" for the uncompressed format, or is the
	 * four-character format code.
	 */
	private static String describeSound(SoundMedia media, SoundDescription sd) {
		int numChannels = sd.getNumChannels();
		int sampleSize = sd.getSampleSize();
		float sampleRate = sd.getSampleRate();

		String name = null;
		int componentType = 1935896429;		// 'scom'
		int uncompressedFormat = 1953984371;	// 'twos'

		int dataFormat = sd.getDataFormat();
		
		try {
			// Looks for a sound compressor for this format, then for any component type. If
			// neither is found, getInfo below throws and the name falls back to the format code.
			ComponentIdentifier ident = ComponentIdentifier.find(new ComponentDescription(componentType, dataFormat, 0, 0, 0));
			if (ident == null) {
				ComponentDescription desc = new ComponentDescription(0, dataFormat, 0, 0, 0);
				System.out.println("try again with "+desc);
				ident = ComponentIdentifier.find(desc);
			}
			// If neither search matched, ident is null and this call throws; the catch below
			// leaves name null.
			ComponentDescription desc = ident.getInfo();
			System.out.println("desc="+desc);
			if (dataFormat == uncompressedFormat)
				name = "Uncompressed";
			else
				name = desc.getName();
		}
		catch (Throwable e) {
			System.out.println("Can't get audio format: "+e);
		}

		if (name == null)
			name = QTUtils.fromOSType(dataFormat);
		// For example, 48000 Hz, 2 channels and 16 bits give "(48.0 kHz, stereo, 16 bit)" after
		// the name.
		return name+" ("+(sampleRate/1000.0)+" kHz, "+
			(numChannels == 1 ? "mono" :
						   (numChannels == 2 ? "stereo" : numChannels+" chans"))+
			", "+sampleSize+" bit)";
	}

	/**
	 * Takes the start timecode, frame rate and reel from a timecode track. The handler's timecode
	 * at the track start is preferred; without it, the first sample's frame number is decoded. A
	 * rate that disagrees with tcFmt replaces it, and an invalid start clears both timecodes.
	 */
	private void readTimeCodeTrack(Track      track, TimeCodeMedia media,
			TimeCodeDescription sd) throws QTException {

		// The end TC is based on the track duration.

		TimeCoder timeCodeHandler = media.getTimeCodeHandler();
		// Stays null when the lookup fails, which selects the raw-sample path below.
		TimeCodeInfo timeCode = null;
		int mediaTime = 0;
		try {
			// Reads the timecode at the media time where the track starts.
			mediaTime = track.trackTimeToMediaTime(0);
			System.out.println("timeCode.getAt "+mediaTime);
			timeCode = timeCodeHandler.getAtTime(mediaTime);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Look for a user data atom holding the reel name
		try {
			// The source reference data is read as raw bytes. Any failure only logs, and reel
			// stays unchanged.
			byte[] data = ((QTHandleRef) timeCodeHandler.getSourceRef(sd)).getBytes();
			// Byte 17 holds the reel name length and the name starts at byte 20. The check
			// requires the whole name to fit.
			if (data.length > 17 && data.length >= 20+data[17])
				reel = new String(data, 20, data[17]);
		}
		catch (Exception e) {
			System.out.println("Can't read user data: "+e);
		}

		if (timeCode == null) {
			// Read the start frame from the first timecode sample
			try {
				QTHandleRef handle = (QTHandleRef) media.getSample(16, mediaTime, 1).data;
				byte[] data = handle.getBytes();
				System.out.println(squarebox.$0.Util.hexDump(data, 0, data.length));

				// Reset before decoding, so a failed read below leaves startFrame at 0 and startTC
				// unchanged.
				startFrame = 0;
				// Big-endian 32-bit frame number: bytes 00 00 01 2C give 300.
				for (int i = 0; i < 4; i++) {
					int next = data[i];
					if (next < 0)
						next += 256;
					startFrame = 256*startFrame+next;
				}

				// At tcFmt 100 frames are rescaled to hundredths of a second: 300 frames at 15 fps
				// give 2000.
				if (tcFmt == 100)
					startFrame = startFrame*tcFmt/(int) (rate+0.5);

				startTC = new squarebox.$0.Timecode(startFrame, tcFmt);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			System.out.println(timeCode);
			TimeCodeDef timeCodeDef = timeCode.definition;
			short tcFmtTmp = 0;
			// Flag 1 marks drop-frame timecode
			if ((timeCodeDef.getFlags() & 1) != 0 && timeCodeDef.getFramesPerSecond() == 30)
				tcFmtTmp = 2997;
			else if (timeCodeDef.getFramesPerSecond() == 30)
				tcFmtTmp = 30;
			else if (timeCodeDef.getFramesPerSecond() == 25)
				tcFmtTmp = 25;
			else {
				// Other rates come from time scale over frame duration in integer division.
				// 30000/1001 gives 29, which is recorded as 2997; unsupported results fall back to
				// 100.
				int fps = timeCodeDef.getTimeScale()/timeCodeDef.getFrameDuration();
				tcFmtTmp = (short) (fps == 29 ? 2997 : fps);
				if (!squarebox.$0.Timecode.isSupportedFormat(tcFmtTmp)) {
					addWarning("Timecode format " + tcFmtTmp + " fps is unsupported");
					tcFmtTmp = 100;
				}
			}
			
			// A timecode rate that differs from the video rate wins, and tcFmt, fps and numFrames
			// are recomputed from it.
			if (tcFmtTmp != tcFmt) {
				addWarning("Timecode format doesn't match frame rate");
				// A zero rate still warns but leaves tcFmt, fps and numFrames as the video set
				// them.
				if (tcFmtTmp != 0) {
					tcFmt = tcFmtTmp;
					fps = (tcFmt == 2997) ? 29.97f : tcFmt;
					numFrames = (int) (duration*fps/mediaTimeScale+0.5);
					System.out.println("mismatch 'numFrames'="+numFrames+" 'fps'="+fps+" (tcFmt)");
				}
			}

			// With a handler timecode, the start frame is the handler's frame number at tcFmt,
			// which may just have changed.
			startFrame = timeCode.frameNumber;
			startTC = new squarebox.$0.Timecode(startFrame, tcFmt);

			// Track duration in timecode frames. 6000 units at mediaTimeScale 600, with timecode
			// time scale 2500 and frame duration 100, give 250.
			tcNumFrames = (int) (((double) track.getDuration())*timeCodeDef.getTimeScale()/
						(((double) mediaTimeScale)*timeCodeDef.getFrameDuration()) + 0.5);
			// The end is the start frame plus the track length in timecode frames.
			endTC = new squarebox.$0.Timecode(startFrame+tcNumFrames, tcFmt);
			System.out.println("TimeCodeDef="+timeCodeDef+" Timescale="+timeCodeDef.getTimeScale()+
							   " / FrameDuration="+timeCodeDef.getFrameDuration());
		}
		
		// An invalid start timecode clears both the start and the end.
		if (startTC != null && !startTC.isValid()) {
			addWarning("Invalid QT timecode "+startTC);
			startTC = endTC = null;
		}

		System.out.println("StartFrame="+startFrame+" NumFrames="+tcNumFrames);

		System.out.println("Reel="+reel+" StartTC="+startTC+" EndTC="+endTC+
						   " Length="+new squarebox.$0.Timecode(tcNumFrames, tcFmt));
	}

	/**
	 * Runs only with the Purple-names preference and only for names in the fixed layout below. It
	 * sets startTC, endTC and tcNumFrames from the name and, outside strict mode, adopts the named
	 * end and frame rate. It then reads the clip name and reel from a MIF file beside the movie,
	 * finds the directory's project, and hides upper-case ".WAV" files.
	 */
	private void parseFileName() {

		try {
			// Clip movies have no file name to parse.
			if (file == null)
				return;

			// Check for a Purple file name: characters 0-7 hold the start TC,
			// 8 the format, 10-17 the end TC, 18 the format again.

			String name = file.getName();

			// A Purple name needs at least 25 characters, spaces at 9 and 19, and a '.' at 22. Any
			// other name is left alone.
			if (name.length() < 25 ||
					name.charAt(9) != ' ' ||
					name.charAt(19) != ' ' ||
					name.charAt(22) != '.')
				return;

			char type = name.charAt(8);
			if (type != 'P' && type != 'N' && type != 'D') // PAL, non-drop, drop
				return;
			// Both format letters must agree.
			if (name.charAt(18) != type)
				return;

			// P gives 25, D gives 2997 and N gives 30.
			int fps = (type == 'P') ? 25 : ((type == 'D') ? 2997 : 30);
			// Characters 0 to 7 are parsed as the start, at the frame rate chosen by the type
			// letter.
			startTC = new squarebox.$0.Timecode(name.substring(0, 8), (short) fps);
			// One frame is added to the named end, making claimedEnd exclusive so that it compares
			// with startTC plus a frame count.
			squarebox.$0.Timecode claimedEnd = squarebox.$0.Timecode.addFrames(new squarebox.$0.Timecode(name.substring(10, 18),
					(short) fps), 1);
			// The long cast keeps duration*fps from overflowing int. Drop-frame counts 30000/1001
			// frames a second.
			tcNumFrames = (int)(((long) duration)*(fps == 2997 ? 30000 : fps)/((fps == 2997 ? 1001L : 1L)*timeScale));
			// Example: duration 6000 at time scale 600 gives 250 frames for P and 299 for D, since
			// 300 times 1000/1001 is truncated.
			endTC = new squarebox.$0.Timecode(startTC.getFrames()+tcNumFrames, (short) fps);
			if (squarebox.catdv.Prefs.isDebug())
				System.out.println("claimed end "+claimedEnd+" actual "+endTC);

			// diff is the media end's frame number minus claimedEnd's. Below zero warns of short
			// media; above 4 warns of extra media.
			int diff = endTC.getFrames()-claimedEnd.getFrames();
			if (diff < 0)
	 	 		addWarning("Insufficient media (as per filename)");
			if (diff > 4)
				addWarning("Media duration too long (as per filename)");

			// Outside strict mode, media that is not short takes the end from the filename, so up
			// to a few extra frames are ignored.
			if (!squarebox.catdv.Prefs.isImportStrict() && diff >= 0) {
				endTC = claimedEnd;
				// numFrames becomes the named range; a start of 0 and a claimedEnd of 250 give 250
				// frames.
				numFrames = endTC.getFrames()-startTC.getFrames();
				tcFmt = (short) fps;
				this.fps = (fps == 2997) ? 29.97f : fps;
				System.out.println("purple 'numFrames'="+numFrames+" 'fps'="+this.fps+" (tcFmt)");
			}

			// Try to read MIF file properties
			String dirName = file.getParent();
			// The MIF name keeps the movie's full file name and adds ".mif".
			File dataFile = new File(dirName, name+".mif");
			if (dataFile.exists()) {
				FileInputStream in = new FileInputStream(dataFile);
				try {
					byte[] buffer = new byte[256];
					// MIF properties are used only when one read returns exactly 216 bytes: the
					// clip name at byte 4 and the reel at byte 132.
					if (in.read(buffer) == 216) {
						clipName = readString(buffer, 4);
						reel = readString(buffer, 132);
					}
				}
				finally {
					in.close();
				}
			}

			// lastDir and lastProject are static, so each directory is listed once across
			// instances. The project is the first *.project entry with its 8-character suffix
			// removed.
			if (!dirName.equals(lastDir)) {
				lastDir = dirName;
				lastProject = null;
				File dir = new File(dirName);
				String[] entries = dir.list();
				for (int i = 0; i < entries.length; i++) {
					if (entries[i].toLowerCase().endsWith(".project")) {
						lastProject = entries[i].substring(0,
							entries[i].length()-8);
						break;
					}
				}
			}
			// Every Purple file in the same directory gets the same project, taken from the static
			// cache.
			project = lastProject;

			// Case-sensitive: only names ending in upper-case ".WAV" are hidden.
			if (name.endsWith(".WAV"))
				hide = true;
			System.out.println("Purple: "+name+" StartTC="+startTC+" EndTC="+endTC+" Clip="+clipName+
							   " Tape="+reel+" Project="+project+" Hide="+hide);

		}
		catch (Exception e) {
			// Any error ends the Purple check but keeps the values already set.
			System.out.println("Purple: "+e);
		}
	}

	private void readDataRefs() {
	}

	/**
	 * Reads 16-bit little-endian characters from ptr until a zero character, or until fewer than
	 * three bytes remain. Bytes 41 00 give 'A'.
	 */
	private static String readString(byte[] buffer, int ptr) {
		StringBuffer str = new StringBuffer();
		while (ptr < buffer.length-2) {
			int hi = buffer[ptr];
			if (hi < 0)
		 		hi += 256;
			int lo = buffer[ptr+1];
			if (lo < 0)
		 		lo += 256;
			// Byte ptr is the low half of each character and byte ptr+1 the high half.
			char c = (char) ((lo<<8)+hi);
			ptr += 2;
			if (c == 0)
				break;
			str.append(c);
		}
		return str.toString();
	}

	/**
	 * One continuous run of the movie. Scene starts are frame offsets from startFrame.
	 */
	static class Segment {
		/**
		 * Start timecode of the segment, or null to derive it from the QuickTime timecode or the
		 * zero default when clips are built.
		 */
		squarebox.$0.Timecode startTC;
		int		startTime,			// offset from movie start in movie timescale
				duration,		// length in movie timescale
				startFrame,
				numFrames;		// frames in this segment
		/**
		 * Scene objects in order; empty when the segment becomes one clip only.
		 */
		Vector				scenes;
		/**
		 * Warnings gathered while scanning this segment; analyze(Catalog) adds them back when it
		 * builds the segment clip.
		 */
		String			warnings;

		Segment(squarebox.$0.Timecode startTC, int startTime, int duration, int startFrame, int numFrames) {
			this.startTC = startTC;
			this.startTime = startTime;
			this.duration = duration;
			this.startFrame = startFrame;
			this.numFrames = numFrames;
			scenes = new Vector();
		}

		public String toString() {
			return "MovieSegment[startTC=" + startTC + ",startTime=" + startTime + ",duration=" + duration +
					",startFrame=" + startFrame + ",numFrames=" + numFrames + "]";
		}
	}

	/**
	 * start is relative to the segment's startFrame. unstable means the first frame is trimmed
	 * when the clip is built.
	 */
	static class Scene {
		/**
		 * length counts frames from start.
		 */
		int				start, length;
		boolean	unstable;

		Scene(int start, int length, boolean unstable) {
			this.start = start;
			this.length = length;
			this.unstable = unstable;
		}
	}

	/**
	  * Add a warning to the list.
	  */

	private void addWarning(String warning) {
		// Null is ignored, so callers can pass the scene scanner's warnings without checking them
		// first.
		if (warning == null)
			return;
		System.out.println("** Import warning: "+warning);
		if (warnings == null)
			warnings = warning;
		else
			warnings += "\n"+warning;
	}

	//------------------------------------------------------ MovieClip building

	/**
	  * Builds the clip(s) from this movie file.
	  *
	  * @param sourceLibrary The source library that is importing the movie.
	  *
	  * @return A Vector containing the clips built from this movie.
	  */

	public Vector buildClips(squarebox.catdv.$1.Catalog sourceLibrary) {

		// If a clip record was passed in, use its data instead of the
		// information from the file.

		if (clip == null) {

			// Create a Source record
			sourceInfo = new ImportSource(sourceLibrary, file);

			// The directory's name is the display name when fileInfo gives none.
			File dir = new File(file.getParent());

			// These fileInfo values are applied only here, so they override the reel, clip name
			// and alternative date found during analysis.
			if (fileInfo != null && fileInfo.reel != null)
				reel = fileInfo.reel;
			if (fileInfo != null && fileInfo.clipName!= null)
				clipName = fileInfo.clipName;
			if (fileInfo != null && fileInfo.altCreationDate != null)
				altCreation = fileInfo.altCreationDate;

			if (fileInfo != null)
				keywords = fileInfo.keywords;

			displayName = fileInfo != null && fileInfo.displayName != null ? fileInfo.displayName : dir.getName();
			// Looked up by reel, which is null when no timecode track, MIF file or fileInfo named
			// one.
			tapeInfo = sourceLibrary.tapeByName(reel);
		}
		else {
			// With a passed clip, the source, display name, tape and keywords all come from that
			// clip.
			sourceInfo = clip.getImportSource();
			displayName = clip.getImportNote();
			tapeInfo = clip.getTape();
			keywords = clip.getKeywords();
		}

		if (project != null && keywords == null)
			keywords = new String[] {project};

		// Analyze the segments and generate a vector of clip objects
		analyze(sourceLibrary);
		return results;
	}

	/**
	  * Builds a clip for each segment and scene found in the movie.
	  */

	private void analyze(squarebox.catdv.$1.Catalog sourceLibrary) {
		// results and mediaRecord are reset, so each call builds a fresh list.
		results = new Vector();
		// defaultTc is zero at the final tcFmt; it stands in whenever no start timecode is known.
		defaultTc = new squarebox.$0.Timecode(0, tcFmt);
		mediaRecord = null;

		// Without segments, the whole movie becomes one clip through addMovieClip after this
		// block.
		if (segments != null && segments.size() != 0) {
			String baseName = clipName == null ? "?" : squarebox.$0.Util.stripParenSuffix(clipName);
			String prefix = null;
			int sceneNumber = 0;
			boolean numbered = false;
			// Style 1 names every scene after the clip and, like any unlisted value, sets no
			// prefix here.
			switch (squarebox.catdv.Prefs.getImportSceneNames()) {
				case 0:
					prefix = "(Scene ";
					break;
				case 2:
					prefix = "("+baseName+" #";
					break;
				case 3:
					prefix = "("+baseName+"-";
					break;
				case 4:
					prefix = "("+baseName+".";
					break;
				case 5:
					prefix = "(Scene ";
					numbered = true;
					break;
				case 6:
					prefix = tapeInfo != null ? "("+tapeInfo+" #" : "(#";
					numbered = true;
					break;
				case 7:
					prefix = "("+displayName+" #";
					numbered = true;
					break;
				default:
					break;
			}
			// Numbered styles continue from the library's count for this prefix.
			if (numbered)
				sceneNumber = sourceLibrary.maxNumberFor(prefix);

			// One progress slot per segment plus one per scene.
			int totalScenes = 0;
			// Example: two segments with three scenes and none give 5 progress slots.
			for (int i = 0; i < segments.size(); i++)
				totalScenes += ((Segment) segments.elementAt(i)).scenes.size()+1;

			// thumbIndex counts thumbnail progress across all segments.
			int thumbIndex = 0;
			for (int segNum = 0; segNum < segments.size(); segNum++) {
				Segment segment = (Segment) segments.elementAt(segNum);
				System.out.println(segment);
				if (segments.size() == 1 && segment.numFrames != numFrames)
					System.out.println("** Warning numFrames not "+numFrames);
				// Segment warnings join the current warnings, so they land on this segment's clip.
				if (segment.warnings != null)
					addWarning(segment.warnings);

				// qtTC is the QuickTime timecode at the segment start. segStart prefers the
				// segment's own timecode, then qtTC, then the zero default offset by startTime.
				squarebox.$0.Timecode qtTC = startTC == null ? null :
						squarebox.$0.Timecode.addMovieTime(segment.startTime, timeScale, startTC);
				squarebox.$0.Timecode segStart = segment.startTC != null ? segment.startTC :
						qtTC != null ? qtTC : squarebox.$0.Timecode.addMovieTime(segment.startTime, timeScale, defaultTc);
				squarebox.$0.Timecode segEnd = squarebox.$0.Timecode.addFrames(segStart, segment.numFrames);
				if (qtTC != null && !qtTC.equals(segStart))
					addWarning("Timecode differs (QT="+qtTC+")");

				String segNumber = null;
				int numScenes = segment.scenes.size();
				boolean hasScenes = numScenes > 0;
				// A segment number is set only when there will be several clips. It is padded from
				// the count of clips already built.
				if (segments.size() > 1 || hasScenes) {
					int count = results.size();
					// Three-digit number from the clip count so far: 7 gives "007" and 42 gives
					// "042". Counts of 1000 and up are not padded.
					segNumber = (count < 10 ? "00" : count < 100 ? "0" : "")+count;
				}
				System.out.println("SEGMENT "+segNum+" of "+segments.size()+" numScenes="+numScenes);

				DvFrameInfo frame = null;
				squarebox.catdv.$1.Thumbnail thumbnail = null;
				// Frame-based kinds apply only when DV media was scanned, or when the passed clip
				// reports that it has frames.
				boolean haveFrames = media != null;
				if (clip == null) {
					// A new media record is built for each segment, spanning that segment's movie
					// time and frame range.
					mediaRecord = new CatdvMedia(sourceLibrary, file, creation, file.length(), tapeInfo, segStart, segEnd,
							videoFmt, audioFmt, trackSummary.toString(), importer, dataRate, false,
							segment.startTime, segment.duration, segment.startFrame, segment.numFrames, qtTC);
					if (media != null) {
						frame = frameInfo(segment.startFrame);
						// Once set, TIMECODE_BREAK is kept. An incorrect length or several segments also give
						// TIMECODE_BREAK; otherwise the kind is SEGMENT with scenes or SCENE without.
						kind = kind != BaseClip.TIMECODE_BREAK && !incorrectLength && segments.size() <= 1
								? (hasScenes ? BaseClip.SEGMENT : BaseClip.SCENE) : BaseClip.TIMECODE_BREAK;
					}
					else if (incorrectLength)
						kind = BaseClip.ERROR;

					if (frame == null)
						System.out.println("startTC="+segStart+" format="+mediaRecord.getFormatSummary((DvFrameInfo) null));
					else {
						if (frame.getTimecode() != null && !frame.getTimecode().equals(segStart))
							addWarning("Timecode differs (DV="+frame.getTimecode()+")");
						System.out.println("startTC="+segStart+" dvtc="+frame.getTimecode()+" exp="+frame.toString()+
								" fmt="+frame.getVideoSystem()+" date="+frame.getRecDate()+" err="+frame.getError());
						if (frame.getError() != null)
							addWarning(frame.getError());
						if (kind == BaseClip.SCENE && frame.isRecStart())
							kind = BaseClip.RECORDING_START;
						// Example: a 48000 Hz track against 32000 Hz frame audio differs by more
						// than 100 and warns.
						if (frame.getAudioRate() > 0 && sampleRate > 0 && Math.abs((int) sampleRate-frame.getAudioRate()) > 100)
							addWarning("Audio sample rate mismatch");
					}

					// If the last frame has isRecEnd(), edge kinds move on: RECORDING_START becomes SHOT and SCENE
					// becomes RECORDING_END.
					DvFrameInfo lastFrame = frameInfo(segment.startFrame+segment.numFrames-1);
					if (lastFrame != null && lastFrame.isRecEnd()) {
						if (kind == BaseClip.RECORDING_START)
							kind = BaseClip.SHOT;
						else if (kind == BaseClip.SCENE)
							kind = BaseClip.RECORDING_END;
					}

					if (progress != null)
						progress.report("Extracting thumbnails...", thumbIndex, totalScenes);
					// complete is false when the segment has scenes, so only its poster is made
					// then. thumbIndex advances only when thumbnails are made.
					if (videoMediaDuration > 0)
						thumbnail = makeThumbnails(sourceLibrary, mediaRecord, 0, segment.numFrames, thumbIndex++,
								totalScenes, !hasScenes, (short) 0);

					String name = clipName;
					if (segments.size() > 1)
						name = name+" #"+(segNum+1);
					squarebox.catdv.$1.Clip segClip = new squarebox.catdv.$1.Clip(name, tapeInfo, displayName,
							segStart, segEnd, null, null, sourceInfo, kind, segNumber, null, null, keywords, false,
							null, (short) 0, frame, warnings, mediaRecord, thumbnail, null);
					segClip.setMetadataText(info);
					segClip.setAltCreation(altCreation);
					// The segment clip is hidden when scenes stand for it, or when hide is set.
					if (numScenes > 0 || hide)
						segClip.setHidden(true);
					System.out.println("Adding "+segClip);
					results.addElement(segClip);
				}
				else {
					// A passed clip gets no segment clip; its media record and frame flag are
					// reused for the scene clips.
					mediaRecord = clip.getMedia();
					haveFrames = clip.hasFrames();
				}
				// Warnings are cleared after each clip so that each clip carries only its own.
				warnings = null;
				System.out.println("");

				for (int sc = 0; sc < numScenes; sc++) {
					Scene scene = (Scene) segment.scenes.elementAt(sc);
					// Scene timecodes are the segment start plus the scene's frame offset and
					// length.
					squarebox.$0.Timecode sceneStart = squarebox.$0.Timecode.addFrames(segStart, scene.start);
					squarebox.$0.Timecode sceneEnd = squarebox.$0.Timecode.addFrames(sceneStart, scene.length);
					System.out.println("start = "+segStart+" + "+scene.start+" -> "+sceneStart);
					int count = results.size();
					// Each scene's number is the count of clips built before it, padded to three
					// digits.
					String sceneTapeNumber = (count < 10 ? "00" : count < 100 ? "0" : "")+count;
					if (media != null)
						frame = frameInfo(mediaRecord, scene.start);
					if (frame != null && frame.getTimecode() != null && !frame.getTimecode().equals(sceneStart))
						addWarning("Timecode differs (DV="+frame.getTimecode()+")");
					if (startTC != null) {
						squarebox.$0.Timecode qtSceneTC = squarebox.$0.Timecode.addMovieTime(squarebox.catdv.$3.$2.MovieUtils.frameToTime(scene.start,
								timeScale, mediaRecord.bounds()), timeScale, startTC);
						if (!qtSceneTC.equals(sceneStart))
							addWarning("Timecode differs (QT="+qtSceneTC+")");
					}

					// A scene starts at an edge when its first frame starts a recording. It ends
					// at one when its last frame ends a recording or the next frame starts one.
					boolean startEdge = frame != null && frame.isRecStart();
					DvFrameInfo lastSceneFrame = frameInfo(mediaRecord, scene.start+scene.length-1);
					boolean endEdge = lastSceneFrame != null && lastSceneFrame.isRecEnd();
					if (!endEdge) {
						DvFrameInfo nextFrame = frameInfo(mediaRecord, scene.start+scene.length);
						endEdge = nextFrame != null && nextFrame.isRecStart();
					}
					System.out.println("start="+startEdge+" end="+endEdge+" unstable="+scene.unstable);

					int sceneFrame = scene.start;
					int sceneLength = scene.length;
					// An unstable scene drops its first frame here, undoing the widening done by
					// scanSegment.
					if (scene.unstable) {
						addWarning("Unstable frame at start");
						sceneFrame++;
						sceneLength--;
						frame = frameInfo(mediaRecord, sceneFrame);
					}
					if (frame != null) {
						if (frame.getError() != null)
							addWarning(frame.getError());
						if (frame.getAudioRate() > 0 && sampleRate > 0 && Math.abs((int) sampleRate-frame.getAudioRate()) > 100)
							addWarning("Audio sample rate mismatch");
					}
					// Scenes after the first always start at an edge, and scenes before the last
					// always end at one.
					if (sc > 0)
						startEdge = true;
					if (sc < numScenes-1)
						endEdge = true;

					// Kinds in priority order: CUT without frames, SECTION without scanning, then
					// SHOT, RECORDING_START, RECORDING_END or SCENE according to the edges.
					BaseClip.Kind sceneKind = !haveFrames ? BaseClip.CUT
							: !useScan ? BaseClip.SECTION
							: startEdge && endEdge ? BaseClip.SHOT
							: startEdge ? BaseClip.RECORDING_START
							: endEdge ? BaseClip.RECORDING_END : BaseClip.SCENE;
					// The frame is scaled by mediaTimeScale/timeScale in integer division: 50 with
					// 2500 over 600 gives 208.
					squarebox.catdv.$1.Thumbnail sceneThumb = makeThumbnails(sourceLibrary, mediaRecord,
							sceneFrame*mediaTimeScale/timeScale, sceneLength, thumbIndex++, totalScenes, true, (short) 0);

					// Numbers continue across segments, and in the numbered styles they start from
					// the library's maximum.
					sceneNumber++;
					String sceneName;
					switch (squarebox.catdv.Prefs.getImportSceneNames()) {
						case 1:
							sceneName = clipName;
							break;
						default:
							if (numbered) {
								StringBuffer buffer = new StringBuffer(prefix);
								// Zero-pads to three digits, so scene 7 becomes "(Scene 007)".
								if (sceneNumber < 100)
									buffer.append('0');
								if (sceneNumber < 10)
									buffer.append('0');
								buffer.append(sceneNumber);
								buffer.append(')');
								sceneName = buffer.toString();
							}
							else
								sceneName = prefix+sceneNumber+")";
							break;
					}

					// Optionally extend an existing clip on the same tape instead
					boolean extended = false;
					// With isImportExtendClips() set, a scene of kind RECORDING_END may extend a RECORDING_START clip on the same tape
					// object instead of adding a new clip.
					if (squarebox.catdv.Prefs.isImportExtendClips() && sceneKind == BaseClip.RECORDING_END) {
						for (int c = 0; c < sourceLibrary.clipCount(); c++) {
							BaseClip other = sourceLibrary.clipAt(c);
							// A match is a RECORDING_START clip on the same tape object whose out
							// point lies within this scene, from the scene's start up to but not
							// including its end.
							if (tapeInfo != null && tapeInfo == other.getTape() && other.getKind() == BaseClip.RECORDING_START
									&& sceneStart.compareWith(other.getOut()) <= 0 && sceneEnd.compareWith(other.getOut()) > 0) {
								System.out.println("Extending "+other+" to "+sceneEnd);
								other.extendTo(sceneKind, sceneEnd);
								extended = true;
								break;
							}
						}
					}
					if (!extended) {
						squarebox.catdv.$1.Clip sceneClip = new squarebox.catdv.$1.Clip(sceneName, tapeInfo,
								displayName, sceneStart, sceneEnd, null, null, sourceInfo, sceneKind, sceneTapeNumber,
								null, null, keywords, false, null, (short) 0, frame, warnings, mediaRecord,
								sceneThumb, null);
						sceneClip.setMetadataText(info);
						sceneClip.setAltCreation(altCreation);
						System.out.println("Adding "+sceneClip);
						results.addElement(sceneClip);
					}
					// Warnings are cleared for every scene, including a scene merged into an
					// existing clip.
					warnings = null;
					System.out.println("");
				}
			}
			// Returning here means that even an empty set of scene results never falls back to
			// addMovieClip.
			return;
		}
		addMovieClip(sourceLibrary);
	}

	/**
	  * Builds a single clip for the whole movie.
	  */

	private void addMovieClip(squarebox.catdv.$1.Catalog sourceLibrary) {

		if (squarebox.catdv.Prefs.isDebug())
        	System.out.println("Non-movie clip");
		// A passed clip produces no new clip here, so results stays empty.
		if (clip != null)
			return;
	 	// A missing start falls back to the zero default; a missing end is the start plus
	 	// numFrames.
	 	squarebox.$0.Timecode startTC = this.startTC != null ? this.startTC : defaultTc;
    	squarebox.$0.Timecode endTC = this.endTC != null ? this.endTC :
				squarebox.$0.Timecode.addFrames(startTC, numFrames);
		// trustDates carries fileInfo's orientation, or 0 without file info, into the thumbnail
		// and the clip.
		short trustDates = fileInfo == null ? 0 : fileInfo.orientation;

		// The media record covers the scanned range with frameCount frames; both values are 0 when
		// no scan ran.
		mediaRecord = new CatdvMedia(sourceLibrary, file, creation, file.length(),
			tapeInfo, startTC, endTC, videoFmt, audioFmt, trackSummary.toString(), importer, dataRate,
			false, scanStart, scanDuration, 0, frameCount, null);

		// Without audio, and unless the kind is already ERROR, the clip becomes kind STILL with a
		// zero-length timecode at tcFmt 1.
		if (audioFmt == null && kind != BaseClip.ERROR) {
			kind = BaseClip.STILL;
			tcFmt = 1;
			mediaRecord.setStill(true);
			startTC = new squarebox.$0.Timecode(0, tcFmt);
			endTC = startTC;
		}

		// Make the master thumbnail, for the base clip
		squarebox.catdv.$1.Thumbnail masterThumbnail = videoFmt == null ? null :
				makeThumbnail(sourceLibrary, mediaRecord, 0, true, trustDates);

		// Construct the base movie clip itself
		squarebox.catdv.$1.Clip sourceClip = new squarebox.catdv.$1.Clip(clipName,
			tapeInfo, displayName, startTC, endTC, null, null, sourceInfo,
			kind, null, null, fileInfo == null ? null : fileInfo.notes, keywords, false, null, trustDates,
			null, warnings, mediaRecord, masterThumbnail, null);
		// The whole-movie clip is hidden only through a Purple ".WAV" name.
		sourceClip.setHidden(hide);
		sourceClip.setMetadataText(info);
		sourceClip.setAltCreation(altCreation);

		System.out.println("Adding "+sourceClip);
		results.addElement(sourceClip);
	}

	/**
	  * Handle a failure to open the movie file.
	  */

	private void handleOpenError(Exception qte) throws Exception {
		// A missing or empty file, or one with no importer, rethrows. Otherwise the failure
		// becomes a warning and kind ERROR.
		if (!file.exists() || file.length() <= 0 || importer == null)
			throw qte;
		// The error is kept as a warning on the clip that addMovieClip later builds.
		qte.printStackTrace();
		addWarning("Failed to open movie:\n"+qte.toString());
		kind = BaseClip.ERROR;
	}

	//----------------------------------------------- Additional analysis

	/**
	  * Runs the scene change scanner over a segment and records the scenes found.
	  */

	private void detectScenes(Segment segment) throws QTException {
		System.out.println("Analyzing "+segment);
		// The scanner covers only the segment's movie time range.
		SceneScanner scanner = new SceneScanner(movie, progress, segment.startTime, segment.duration);
		// Changes come back as Integer movie times.
		Vector changes = scanner.findSceneChanges(sceneScanOption, sceneThreshold);

		// prevFrame is the start of the scene being closed, in the same frame numbering as vframe.
		int prevFrame = segment.startFrame;
		for (int i = 0; i < changes.size(); i++) {
			int mt = ((Integer) changes.elementAt(i)).intValue();
			// frame only feeds the log line below.
			int frame = (int) (((long) (mt-scanStart))*frameCount/scanDuration);
			// Movie time to a frame within the segment, rounded: 3000 units into a 6000-unit
			// segment of 250 frames gives 125.
			int vframe = (int) (((double) (mt-scanStart))*segment.numFrames/segment.duration+0.5);
			// A clip movie uses absolute frames, so the segment start frame is added.
			if (qtFile == null)
				vframe += segment.startFrame;

			System.out.println("mt="+mt+" frame="+frame+" vframe="+vframe+" "+
				new squarebox.$0.Timecode(vframe, tcFmt));
			// Each change closes the scene begun at the previous change.
			segment.scenes.addElement(new Scene(prevFrame-segment.startFrame, vframe-prevFrame, false));

			prevFrame = vframe;
		}

		// The last scene runs to the segment end. With no changes no scenes are added, and the
		// segment stays whole.
		if (changes.size() > 0)
			segment.scenes.addElement(new Scene(prevFrame-segment.startFrame,
					segment.numFrames-(prevFrame-segment.startFrame), false));
		addWarning(scanner.getWarnings());

		scanner.release();
	}

	/**
	  * Returns information about a frame of the media, cached.
	  */

	private DvFrameInfo frameInfo(int absFrame) {
		// media is set only by scanFrames, so only DV tracks give frame info.
		if (media == null)
			return null;

		// Results are cached by absolute frame. Null results are not cached and are looked up
		// again.
		Integer frameObj = new Integer(absFrame);
		DvFrameInfo info = (DvFrameInfo) frameInfoCache.get(frameObj);
		if (info == null) {
			// Strict mode maps frames through the scanned range; otherwise frames are placed at
			// the nominal rate on the movie time scale.
			if (squarebox.catdv.Prefs.isImportStrict())
				info = squarebox.catdv.$3.$2.DvFrameReader.readScannedFrame(media, track, absFrame, scanStart, scanDuration, frameCount, tcFmt);
			else
				info = squarebox.catdv.$3.$2.DvFrameReader.readNominalFrame(media, track, absFrame, tcFmt, timeScale);
			if (info != null)
				frameInfoCache.put(frameObj, info);
		}
		squarebox.$0.Timecode tc = info == null ? null : info.getTimecode();
		// Frame 0 also records tcOffset from its timecode, or 0 when it has none.
		if (absFrame == 0)
			tcOffset = tc == null ? 0 : tc.getFrames();
		return info;
	}

	/**
	  * Returns information about a frame relative to the media record's start.
	  */

	private DvFrameInfo frameInfo(CatdvMedia clipRecord, int vFrame) {
		// Without a record vFrame is absolute; with one it is offset by the record's startFrame().
		return frameInfo(clipRecord == null ? vFrame : clipRecord.startFrame()+vFrame);
	}

	//----------------------------------------------- Specialized analysis

	/**
	  * For DV files, scan the frames for timecode breaks and split the media
	  * into segments.
	  */

	private void scanFrames(Media        media, Track track, ImageDescription sd) throws QTException {

		// Storing media and track turns on frameInfo, and the cache starts empty for each scan.
		this.media = media;
		this.track = track;
		this.frameInfoCache = new Hashtable();

		// First grab the base timecode information
		if (!squarebox.catdv.Prefs.isImportStrict() && startTC == null &&
					squarebox.$0.Util.equal(importer, "DV")) {
			// Outside strict mode, a DV importer takes the start timecode from frame 0.
			startTC = frameInfo(0).getTimecode();
		}
		
		// Without scanning, segments stays null and analyze builds a single segment.
		if(!useScan)
			return;

		// A non-null segments list makes analyze skip its own segment, even if no segment gets
		// added here.
		segments = new Vector();
		// 0 rather than -1 stops analyze from running the scene scanner.
		sceneCount = 0;

		firstTc = null;
		lastTc = null;
		// startf is the first frame of the current segment; base is the last frame known to be
		// continuous with it.
		int startf = 0;
		squarebox.$0.Timecode startDate = null;
		int base = startf;
		while (startf < frameCount) {
			startDate = frameInfo(startf).getTimecode();
			squarebox.$0.Timecode dateB = frameInfo(base).getTimecode();
			System.out.println("-- Timecode scan from "+startf+" "+startDate+
				" ("+base+" "+dateB+") --");

			// Each search starts with the whole remaining media, from base to the last frame.
			int gap = frameCount-1;
			squarebox.$0.Timecode gapDate = frameInfo(gap).getTimecode();
			// The deficit is how far gap's timecode runs ahead of a frame-by-frame count from
			// base. For example, base 0 at frame 100 and gap 99 at frame 205 give 205-100-99 = 6.
			// It is 0 when neither frame has a timecode, and 999999 when only one does.
			int deficit = dateB == null && gapDate == null ? 0 :
					dateB != null && gapDate != null ? gapDate.getFrames()-dateB.getFrames()-(gap-base) :
					999999;
			System.out.println("Between "+base+" and "+gap+" deficit="+deficit);
			// Binary search for the first break in the timecode
			while (deficit != 0 && gap > base+1) {
				// Binary search for the first timecode break: base only moves to frames whose
				// timecode advances in step with dateB, and gap only moves to frames that do not.
				// The loop stops when the deficit is zero or the two frames are adjacent.
				int test = base+(gap-base)/2;
				squarebox.$0.Timecode testDate = frameInfo(test).getTimecode();
				if (testDate == null && dateB == null ||
					(testDate != null && dateB != null && testDate.getFrames()-dateB.getFrames() == test-base)) {
					base = test;
					dateB = testDate;
				}
				else {
					gap = test;
					gapDate = testDate;
				}
				deficit = dateB == null && gapDate == null ? 0 :
						dateB != null && gapDate != null ? gapDate.getFrames()-dateB.getFrames()-(gap-base) :
						999999;
			}

			// No break between base and gap. In strict mode that run becomes a segment, and
			// scanning resumes after gap.
			if (deficit == 0) {
				System.out.println("Timecode continuous between "+base+" and "+gap+
					", "+dateB+" and "+gapDate+", base="+startf);
				if (squarebox.catdv.Prefs.isImportStrict())
					scanSegment(media, track, sd, startf, gap+1-startf, startDate);
				startf = gap+1;
				base = startf;
				continue;
			}

			System.out.println("Timecode break between "+base+" and "+gap+
				", "+dateB+" and "+gapDate+", base="+startf+", deficit="+deficit);

			// In strict mode, a break found within two frames of the segment start is skipped as
			// unstable start frames instead of splitting the segment.
			if (base <= startf+2 && squarebox.catdv.Prefs.isImportStrict()) {
				startf = base+1;
				base = startf;
				addWarning("Skipping unstable frame(s) at "+dateB);
				continue;
			}

			// Raw timecode step across the break. It is -1 when only one side has a timecode, and
			// -1 never passes the range check below.
			int delta = gapDate == null && dateB == null ? 0 :
					gapDate != null && dateB != null ? gapDate.getFrames()-dateB.getFrames() : -1;
			// A step of 0 to 10 frames is read as repeated or dropped frames inside one recording.
			// A step above zero is accepted only when the sample scan found more than one run of
			// sample durations.
			if (delta >= 0 && delta <= 10 && (delta <= 0 || !singleSegment)) {
				if (firstTc == null)
					firstTc = dateB;
				if (gapDate != null)
					lastTc = gapDate;
				String warning;
				if (delta == 0 && gapDate != null) {
					// Moves gap past every frame that repeats dateB, so the warning counts the
					// whole repeat.
					while (gap < frameCount-1) {
						gap++;
						squarebox.$0.Timecode gapTc = frameInfo(gap).getTimecode();
						if (gapTc == null || !gapTc.equals(dateB))
							break;
					}
					// Example: base 100, frames 101 to 103 repeating its timecode and gap stopping
					// at 104 give "Repeated 3 frame(s)".
					warning = "Repeated "+(gap-base-1)+" frame(s) at "+dateB;
				}
				else {
					squarebox.$0.Timecode next = squarebox.$0.Timecode.addFrames(dateB, 1);
					// Example: a step of 3 reports 2 dropped frames at the timecode after dateB.
					warning = "Dropped "+(delta-1)+" frame(s) at "+next;
				}
				if (squarebox.catdv.Prefs.isImportStrict())
					System.out.println(warning);
				else
					addWarning(warning);
				// Searches on from the far side of the glitch. startf is unchanged, so no new
				// segment starts.
				base = gap;
				continue;
			}

			// Any other break closes the current segment at base, and the next segment starts at
			// base+1.
			kind = BaseClip.TIMECODE_BREAK;
			// Here a step of 1 to 9 can only come with a single-run sample scan and is reported as
			// dropped frames; any other step is reported as a jump.
			if (delta > 0 && delta < 10)
				addWarning("Dropped "+(delta-1)+" frame(s) at "+
					squarebox.$0.Timecode.addFrames(dateB, 1));
			else
				addWarning("Timecode jump ("+dateB+" to "+gapDate+")");
			lastTc = null;
			firstTc = null;
			if (squarebox.catdv.Prefs.isImportStrict())
				scanSegment(media, track, sd, startf, base+1-startf, startDate);
			startf = base+1;
			base = startf;
		}

		// Last scene
		if (!squarebox.catdv.Prefs.isImportStrict())
			scanSegment(media, track, sd, 0, numFrames, startTC);
		else if (startf < frameCount)
			scanSegment(media, track, sd, startf, frameCount-startf, startDate);
	}

	/**
	  * Scan this DV data segment for scenes, using the recording dates.
	  */

	private void scanSegment(Media        media, Track track, ImageDescription sd, int startf, int lenf, squarebox.$0.Timecode base)
			throws QTException {
		System.out.println("Segment startf="+startf+" lenf="+lenf);

		// Segments of one or two frames are skipped as unstable, except the first segment.
		if (lenf <= 2 && startf > 0) {
    		addWarning("Skipping "+lenf+" unstable frame(s) at "+base);
            return;
        }

        int skipped = 0;
        // Trims up to four leading frames that lack hasRecDate() from segments longer than five frames. If
        // four are skipped without finding one, nothing is trimmed.
        while (lenf > 5  && skipped < 4) {
            // A null frame result counts the same as a frame without a recording date.
            DvFrameInfo frameInfo = frameInfo(startf+skipped);
            if (frameInfo == null || !frameInfo.hasRecDate()) {
                skipped++;
                continue;
            }
            if (skipped > 0) {
                startf += skipped;
                lenf -= skipped;
          		addWarning("Skipping "+skipped+" unstable frame(s) at "+base);
                // The start timecode follows the trim: it is taken from the first kept frame, or
                // advanced by the skipped count.
                if (base == null)
                    base = frameInfo.getTimecode();
                else
                    base = squarebox.$0.Timecode.addFrames(base, skipped);
            }
            break;
        }

		// startTC is the segment's start, possibly moved by the trim above.
		squarebox.$0.Timecode startTC = base;
		squarebox.$0.Timecode frameTC = frameInfo(startf+lenf-1).getTimecode();
		if (startTC != null && frameTC != null) {
			// Same rule as the timecode search. A positive value means the end timecode is ahead
			// of the frame count (dropped frames); a negative value means it is behind (repeated
			// frames).
			int deficit = frameTC.getFrames()-startTC.getFrames()-(lenf-1);
			if (deficit != 0) {
				kind = BaseClip.TIMECODE_BREAK;
				String warning;
				// Example: a start of 100, a last frame at 204 and 100 frames give deficit 5,
				// reported as 5 dropped frames.
				if (deficit < 0)
					warning = "Repeated "+(-deficit)+" frame(s)";
				else
					warning = "Dropped "+deficit+" frame(s)";
				// firstTc and lastTc hold the glitches that scanFrames passed over inside this
				// run, and they place the warning.
				if (firstTc != null && lastTc != null)
					warning += (" between "+firstTc+" and "+lastTc);
				else if (firstTc != null)
					warning += (" at "+firstTc);
				else if (lastTc != null)
					warning += (" at "+lastTc);
				addWarning(warning);
			}
		}
		// Cleared so that the next segment's warning does not reuse this run's glitch timecodes.
		firstTc = null;
		lastTc = null;

		// Frames map to movie time linearly across the scan. For example, startf 1000 of
		// frameCount 1500 over scanDuration 600000 starts at scanStart+400000. The long cast keeps
		// startf*scanDuration from overflowing int.
		Segment segment = new Segment(startTC,
									  (int) (scanStart+(((long) startf)*scanDuration)/frameCount),
									  (int) ((((long) lenf)*scanDuration)/frameCount),
									  startf, lenf);

		// Outside strict mode every segment spans the whole movie time but keeps its own frame
		// range.
		if (!squarebox.catdv.Prefs.isImportStrict()) {
			segment.startTime = 0;
			segment.duration = duration;
		}

		// Added before the scene search, so the segment exists even when no scene qualifies.
		segments.addElement(segment);

		System.out.println("Scanning segment "+startf+"+"+lenf);

		int length;
		boolean unstable = false;
		// Each pass takes one scene. length is at least 1 because startGop and endGop never fall
		// below i, so the loop always advances.
		for (int i = startf; i < startf+lenf; i += length) {
			if (progress != null)
				progress.report("Identifying scenes...", i, frameCount);
			DvFrameInfo startFrame = frameInfo(i);

			// A frame without isStable() is treated as unstable, and the scene starts one frame later,
			// when the next frame has isStable(), or when the next frame has hasRecDate() and this one lacks it.
			if (!startFrame.isStable() && i < frameCount-1 &&
					(frameInfo(i+1).isStable() || (frameInfo(i+1).hasRecDate() && !startFrame.hasRecDate()))) {
				System.out.println("Unstable frame at "+i);
				unstable = true;
				i++;
				startFrame = frameInfo(i);
			}

			// Binary search for a break in the recording dates
			int start = i, startGop = i;
			DvFrameInfo startGopFrame = startFrame;
			int end = startf+lenf-1, endGop = end;
			DvFrameInfo endGopFrame = frameInfo(end);

			// Binary search for the end of a scene. It looks for the last frame whose getRecTimeSeconds() value
			// advances with the frame count from start, allowing up to fps frames of slack, and
			// runs only while either end has hasRecDate() set.
			while (end > start+1 && (startGopFrame.hasRecDate() ||
					endGopFrame.hasRecDate())) {
				// Converts the getRecTimeSeconds() difference into frames by multiplying by fps. A zero delta
				// means no change across the range, so the range is one scene.
				int delta = (int) ((endGopFrame.getRecTimeSeconds() -
						   startGopFrame.getRecTimeSeconds())*fps);
				if (delta == 0 || (startGopFrame.hasRecDate() &&
					 			   endGopFrame.hasRecDate() &&
								   java.lang.Math.abs(delta-(endGop-start)) <= fps))
					break;
				int test = start+(end-start)/2;
				DvFrameInfo middleGopFrame = frameInfo(test);
				int diff = (int) ((middleGopFrame.getRecTimeSeconds() -
								   startGopFrame.getRecTimeSeconds())*fps);
				// The middle frame joins the scene when its date has not moved, when neither it
				// nor the start has a date, or when both have dates within fps frames of the
				// expected step.
				if (diff == 0 ||
					(!middleGopFrame.hasRecDate() &&
					 !startGopFrame.hasRecDate()) ||
					(middleGopFrame.hasRecDate() &&
					 startGopFrame.hasRecDate() &&
				 	 java.lang.Math.abs(diff-
				 	 				 (test-start)) <= fps)) {
					// Sequential date
					start = test;
					startGop = test;
					startGopFrame = middleGopFrame;
				}
				else {
					end = test;
					endGop = test;
					endGopFrame = middleGopFrame;
				}
			}

			// If start and end are still apart, the search stopped on continuity and the scene
			// runs to endGop. Otherwise the break lies between startGop and end.
			if (end > start+1) {
				System.out.println("Date continuous between "+i+" and "+endGop+
					", "+startFrame.getRecDate()+" and "+endGopFrame.getRecDate());
				// A continuous range makes the whole stretch up to endGop one scene.
				length = endGop+1-i;
			}
			else {
				System.out.println("Date break between "+startGop+" and "+end+
					", "+startGopFrame.getRecDate()+" and "+endGopFrame.getRecDate());
				// At a break, the scene ends at startGop and the next pass starts just after it.
				length = startGop+1-i;
			}

			// Runs shorter than 10 frames are dropped unless their first frame has isStable(). A single
			// frame never becomes a scene.
			if (length < 10 && !startFrame.isStable())
					addWarning("Skipping "+length+" unstable frame(s) at "+startFrame.getTimecode());
			else if (length > 1 && i < frameCount) {
				System.out.println("Scene base="+i+" startf="+startf+" sceneLength="+length+" lenf="+lenf+" unstable="+unstable);
				// An unstable scene is widened back by one frame so the skipped frame stays inside
				// it. Clip building trims that first frame again.
				Scene scene = unstable ?
					new Scene(i-1-startf, length+1, unstable) :
					new Scene(i-startf, length, unstable);
				segment.scenes.addElement(scene);
				sceneCount++;
			}
			else {
				System.out.println("Ignoring odd frame at "+i);
			}
			// Cleared so that only the scene directly after a skipped frame is widened.
			unstable = false;
		}

		// Warnings gathered while scanning belong to this segment. analyze re-adds them when it
		// builds the segment's clips.
		segment.warnings = warnings;
		warnings = null;
	}

	/**
	  * Makes a thumbnail for the given frame.
	  */

	private squarebox.catdv.$1.Thumbnail makeThumbnail(squarebox.catdv.$1.Catalog library, CatdvMedia record, int vFrame,
			DvFrameInfo frameInfo, boolean thumb, short trustDates) {
		// localTc stays null if the movie time conversion fails, which the failure log then shows.
		squarebox.$0.Timecode localTc = null;
		try {
			squarebox.catdv.$1.MovieRange bounds = record.bounds();
			// The frame is turned into movie time within the record's bounds, then into a local
			// timecode for Thumbnail.create.
			int mt = squarebox.catdv.$3.$2.MovieUtils.frameToTime(vFrame, movie, bounds, thumb);
			localTc = squarebox.catdv.$3.$2.MovieUtils.timeToTimecode(mt, movie, bounds);

			System.out.println("makeThumbnail "+localTc+" "+thumb+" "+vFrame+
				" -> "+mt+" "+record.describe());
			return squarebox.catdv.$1.Thumbnail.create(library, record, localTc, frameInfo, false, movie, null, trustDates);
		}
		catch (Exception qte) {
			// Any failure is logged and returns null, so the clip is built without a thumbnail.
			System.out.println("Failed to make thumbnail(5) at ("+record+","+localTc+"): "+qte);
			return null;
		}
	}

	private squarebox.catdv.$1.Thumbnail makeThumbnail(squarebox.catdv.$1.Catalog library, CatdvMedia record, int vFrame, boolean thumb, short trustDates) {
		// Frame info is looked up relative to the record before the thumbnail is made.
		return makeThumbnail(library, record, vFrame, frameInfo(record, vFrame), thumb, trustDates);
	}

  /**
	  * Makes up to three thumbnails for a scene, depending on its length.
	  */

	private squarebox.catdv.$1.Thumbnail makeThumbnails(squarebox.catdv.$1.Catalog library, CatdvMedia record, int vFrame,
			int vLength, int scene, int sceneCount, boolean complete, short trustDates) {
		// With isImportInsetThumbnails() the thumbnails sit at 1/20, 1/2 and 19/20 of the scene; otherwise at the first,
		// middle and last frame. vLength 200 from 0 gives 10, 100, 190, or 0, 100, 199.
		int eighth = squarebox.catdv.Prefs.isImportInsetThumbnails() ? vFrame+vLength/20 : vFrame;
		int quarter = vFrame+vLength/2;
		int seven8ths = squarebox.catdv.Prefs.isImportInsetThumbnails() ? vFrame+(vLength*19)/20 : vFrame+vLength-1;
		int first = squarebox.catdv.Prefs.isImportMidPoster() ? quarter : eighth;

		// Progress uses three units per scene plus one.
		int maxFrames = 3*(sceneCount+1)+1;
		if (progress != null)
			progress.report(null, 3*scene+1, maxFrames);

		// thumb is true only when the poster sits on the scene's first frame.
		squarebox.catdv.$1.Thumbnail thumbnail = makeThumbnail(library, record, first, first == vFrame, trustDates);
		if (!complete)
			return thumbnail;

		boolean longEnough;
		// The second thumbnail needs 12 s with isImportMidPoster(), otherwise more than 2 s: at 25 fps that is 300
		// frames, or over 50. The third thumbnail always needs 12 s.
		if (squarebox.catdv.Prefs.isImportMidPoster())
			longEnough = vLength >= 12.0f*fps;
		else
			longEnough = vLength > 2.0f*fps;
		if (longEnough) {
			if (progress != null)
				progress.report(null, 3*scene+2, maxFrames);
			// With a mid poster, the second image is the early one; otherwise it is the last.
			int vOffset = first == quarter ? eighth : seven8ths;
			makeThumbnail(library, record, vOffset, false, trustDates);
		}
		if (vLength >= 12.0f*fps) {
			if (progress != null)
				progress.report(null, 3*scene+3, maxFrames);
			// The third image fills the remaining position; neither extra result is kept here.
			int vOffset = first == quarter ? seven8ths : quarter;
			makeThumbnail(library, record, vOffset, false, trustDates);
		}

		if (progress != null)
			progress.report(null, 3*scene+4, maxFrames);
		return thumbnail;
	}

	/**
	  * Makes the poster thumbnail for an existing clip.
	  */

	public static void makePosterThumbnail(BaseClip clip, squarebox.$0.ProgressMonitor progress) throws Exception {
		CatdvMedia record = clip.getMedia();
		squarebox.catdv.$1.Catalog library = clip.getCatalog();
		squarebox.$0.Timecode tc = clip.getPosterTimecode();
		squarebox.catdv.$1.Thumbnail thumbnail = clip.getThumbnail();
		// frameInfo is always null here, so poster thumbnails carry no DV frame data.
		DvFrameInfo frameInfo = null;
		if (record == null)
			throw new NullPointerException("No source media record");
		if (progress != null)
			progress.report("Extracting thumbnails...", 0, 1);
		// When the current thumbnail is at another timecode, a thumbnail is first created at the
		// poster timecode without a movie. The poster below then uses the old thumbnail's
		// timecode.
		if (thumbnail != null && !thumbnail.getTimecode().equals(tc)) {
			squarebox.catdv.$1.Thumbnail.create(library, record, tc, frameInfo, true, null, null, clip.getOrientation());
			if (progress != null)
				progress.report(null, 1, 2);
			tc = thumbnail.getTimecode();
		}
		Movie movie = null;
		// A movie is opened through the clip only when there is no thumbnail and
		// record.openQtFile() returns null; it is disposed right after use.
		if (thumbnail == null && record.openQtFile() == null)
			movie = squarebox.catdv.$3.$2.MovieUtils.openClipMovie(clip, 10);
		clip.setPoster(squarebox.catdv.$1.Thumbnail.create(library, record, tc, frameInfo, true, movie, null, clip.getOrientation()));
		if (movie != null)
			movie.disposeQTObject();
	}

	//------------------------------------------ Media record creation

	/**
	  * Returns a media record for the specified file, with its video and
	  * audio formats and start/end timecodes.
	  */

	public static CatdvMedia createMediaRecord(squarebox.catdv.$1.Catalog sourceLibrary, File        file,
			Tape tapeInfo, short tcFmt) throws QTException {
		String videoFmt = null;
		String audioFmt = null;
		boolean isStill = false;

		DvFrameInfo frame = null;

		// Opens its own movie, apart from any instance; it is closed and disposed after the track
		// loop.
		OpenMovieFile openMovieFile = OpenMovieFile.asRead(new QTFile(file));
		Movie movie = Movie.fromFile(openMovieFile, newMovieDontResolveDataRefs, null);
		QDRect box = movie.getBox();
		int timeScale = movie.getTimeScale();
		int duration = movie.getDuration();

		// Only the first sample description of each track is read, and a later track of the same
		// kind overwrites an earlier one.
		for (int i = 1; i <= movie.getTrackCount(); i++) {
			Track track = movie.getIndTrack(i);
			Media media = Media.getTrackMedia(track);
			media.getHandler();
			SampleDescription sampleDesc = media.getSampleDescription(1);

			if (sampleDesc instanceof ImageDescription) {
				ImageDescription desc = (ImageDescription) sampleDesc;
				String codecName = QTUtils.fromOSType(desc.getCType());
				// The name includes the movie box size, as in "name (720x576)".
				videoFmt = desc.getName() + " (" +
					(box.getWidth())+"x" + (box.getHeight()) + ")";

				// Check for DV timecode
				if (codecName.startsWith("dvc")) {
					// DV start timecode: dvcp uses 25, and any other dvc code uses 2997.
					tcFmt = codecName.equals("dvcp") ? (short) 25 : (short) 2997;
					frame = squarebox.catdv.$3.$2.DvFrameReader.readNominalFrame(media, track, 0, tcFmt,
							timeScale);
				}

				// A single sample shorter than a second counts as a still.
				isStill = duration < timeScale &&
						media.getSampleCount() == 1;

			}

			if (media instanceof SoundMedia) {
				SoundMedia soundMedia = (SoundMedia) media;
				SoundDescription sd = (SoundDescription) sampleDesc;
				audioFmt = describeSound(soundMedia, sd);
			}
		}

		openMovieFile.close();
		movie.disposeQTObject();

		// Without a DV timecode the start is zero at tcFmt, and the end adds the movie duration.
		squarebox.$0.Timecode startTimecode = frame != null ? frame.getTimecode() : null;
		if (startTimecode == null)
			startTimecode = new squarebox.$0.Timecode(0, tcFmt);
		// The end is the start plus the movie duration, converted at the movie time scale.
		squarebox.$0.Timecode endTimecode = squarebox.$0.Timecode.addMovieTime(duration, timeScale, startTimecode);
		return new CatdvMedia(sourceLibrary, file, tapeInfo, startTimecode, endTimecode, videoFmt, audioFmt, isStill);
	}

	//-------------------------------- User data and other metadata tags

	/**
	  * Read all user data items from a QT object (movie, track or media) and
	  * add them to the info text.
	  */

	private void readUserData(QTObject qt) {
		try {
			UserData userData;
			// A UserData object is read directly; media, tracks and movies have theirs fetched
			// first; any other object is ignored.
			if (qt instanceof UserData)
				userData = (UserData) qt;
		    else if (qt instanceof Media)
		        userData = UserData.fromMedia((Media) qt);
			else if (qt instanceof Track)
			    userData = UserData.fromTrack((Track) qt);
			else if (qt instanceof Movie)
			    userData = UserData.fromMovie((Movie) qt);
			else
				return;

          	// getNextType(0) gives the first type and returns 0 after the last one. Items of each
          	// type are numbered from 1.
          	int type = 0;
            int numItems = 0;
            while (true) {
            	type = userData.getNextType(type);
				if (type == 0)
					break;
				int numThisType = userData.countType(type);
				for (int i = 1; i <= numThisType; i++) {
					QTHandle h = userData.getData(type, i);
					String[] decoded = decodeTag(type, ((QTHandleRef) h).getBytes());
					// The handle is disposed as soon as its bytes have been read.
					h.disposeQTObject();
                    if (decoded != null && decoded[1] != null) {
						// Track names are not included
                        if (qt instanceof Track && decoded[0].equals("name"))
							continue;
						if (info == null)
							info = "";
						else
							info += "\n";
						info += (decoded[0] + " = " + decoded[1]);
                    }
                    // Counts decoded and undecodable items, but not the skipped track names.
                    numItems++;
                }
			}

			if (numItems > 0)
				System.out.println("Read "+numItems+" user data items from "+
								   qt.getClass().getName());

			userData.disposeQTObject();
		}
		catch (Exception e) {
			// Any failure is printed, and the info lines added so far are kept.
			e.printStackTrace();
		}
	}

	/**
	 * Turns one user data item into a name and text pair using TAGS, falling back to the
	 * four-character code and a guessed text or hex display. The three date tags also update
	 * altCreation. It returns null on any decoding error, and the text is null for international
	 * text that is not mostly printable; readUserData skips both cases.
	 */
	private String[] decodeTag(int type, byte[] value) {

		try {
			String tagName = null;
			// TYPE_UNKNOWN goes to the default branch, which guesses text or hex.
			short tagType = TagDef.TYPE_UNKNOWN;
			String text = null;

			for (int i = 0; i < TAGS.length; i++) {
				// The first matching entry wins. A null name falls back below to the
				// four-character code but keeps the listed type.
				if (TAGS[i].osType == type) {
					tagName = TAGS[i].name;
					tagType = TAGS[i].type;
					break;
				}
			}

			if (tagName == null) {
				tagName = QTUtils.fromOSType(type);
				// Unlisted codes starting with "ex" are shown as the hex of their low 16 bits.
				if (tagName.startsWith("ex"))
					tagName = Integer.toHexString(type&0xFFFF);
			}

			String line;
			switch (tagType) {

				case TagDef.TYPE_TEXT:
				case TagDef.TYPE_DATE: {
					// Text and date tags decode with no header; a mostly unprintable value is
					// shown as hex.
					String str = decodeText(value, false);
					if (str == null) {
						line = squarebox.$0.Util.hexDump(value, 0, value.length);
						break;
					}
					line = '"'+str+'"';
					break;
				}

				case TagDef.TYPE_RATIONAL:
				case TagDef.TYPE_SRATIONAL:
					// Eight big-endian bytes: numerator, then denominator. 28/10 shows as 2.8,
					// while 1/3 and any zero denominator stay as fractions. Other lengths fall
					// through to the integer case.
					if (value.length == 8) {
						int num = 0;
						int denom = 0;
						for (int j = 0; j < 4; j++)
							num = num*256+(value[j] < 0 ? 256+value[j] : value[j]);
						for (int j = 4; j < 8; j++)
							denom = denom*256+(value[j] < 0 ? 256+value[j] : value[j]);
						if (denom != 1 && denom != 10 && denom != 100) {
							line = num+"/"+denom;
							break;
						}
						line = String.valueOf(((float) num)/denom);
						break;
					}
					// otherwise fall through to an integer value

				case TagDef.TYPE_SHORT:
				case TagDef.TYPE_LONG:
				case TagDef.TYPE_INTEGER:
				case TagDef.TYPE_BYTE:
					// Lengths of 1, 2, 4 or 8 bytes are read as big-endian unsigned bytes; other
					// lengths fall through to hex.
					if (value.length == 1 || value.length == 2 ||
							value.length == 4 || value.length == 8) {
						long x = 0;
						for (int j = 0; j < value.length; j++)
							x = 256*x+(value[j] < 0 ? 256+value[j] : value[j]);
						line = String.valueOf(x);
						break;
					}
					// otherwise fall through to the hex display

				case TagDef.TYPE_RAW:
					line = squarebox.$0.Util.hexDump(value, 0, value.length);
					break;

				case TagDef.TYPE_INTL_TEXT:
					// International text skips a 4-byte header, and is null when it is not mostly
					// printable.
					line = decodeText(value, true);
					if (line != null)
						line = '"'+line+'"';
					break;

				case TagDef.TYPE_POINT: {
					long x1 = 0, y1 = 0;
					int j;
					// The first half of the bytes is x and the second half y: 00 0A 00 14 gives
					// (10,20).
					for (j = 0; j < value.length/2; j++)
						x1 = 256*x1+(value[j] < 0 ? 256+value[j] : value[j]);
					for (; j < value.length; j++)
						y1 = 256*y1+(value[j] < 0 ? 256+value[j] : value[j]);
					line = "("+x1 + "," +y1 + ")";
					break;
				}

				case TagDef.TYPE_OSTYPE:
					// A four-byte OSType shows as four characters when readable, and as hex
					// otherwise.
					if (value.length == 4)
						line = decodeText(value, false);
					else
						line = null;
					if (line == null)
						line = squarebox.$0.Util.hexDump(value, 0, value.length);
					break;

				// For unlisted types, text is used only when bytes 0-1 give a big-endian length
				// equal to the bytes after the first four, bytes 2-3 are zero and byte 4 is
				// printable; for example 00 05 00 00 followed by five characters. Otherwise the
				// value is shown as hex.
				default:
					// Looks like a length-prefixed text item
					if (value.length > 4 && value[2] == 0 && value[3] == 0 &&
							(value[0] < 0 ? 256+value[0] : value[0])*256+
							(value[1] < 0 ? 256+value[1] : value[1]) == value.length-4 &&
							value[4] >= 32)
						text = decodeText(value, true);
					if (text != null) {
						line = '"'+text+'"';
						break;
					}
					line = squarebox.$0.Util.hexDump(value, 0, value.length);
					break;
			}

			// Date tags take the text between the first two quotes; hex lines have no quotes, fail
			// and are ignored. The date replaces altCreation when none is set or the compareWith comparison
			// is positive.
			if (tagName.equals("DateTimeOriginal") || tagName.equals("CreationDate") ||
							tagName.equals("DateTimeDigitized")) {
				try {
					squarebox.$0.DateTime date = squarebox.$0.DateTime.parseExif
						(line.substring(1,line.indexOf('\"', 1)));
					if (altCreation == null || altCreation.compareWith(date) > 0)
						altCreation = date;
				}
				catch (Exception e) {
				}
			}

			return new String[] { tagName, line };
		}
		catch (Exception e) {
			System.out.println("** Error decoding 0x"+Integer.toHexString(type)+
							   ": "+e);
			return null;
		}
	}

	/**
	 * Renders bytes as text, escaping control and high bytes as a backslash and two hex digits. It
	 * returns null unless readable characters outnumber escapes.
	 */
	private static String decodeText(byte[] value, boolean offset) {
		StringBuffer buffer = new StringBuffer(value.length);
		int puncts = 0, letters = 0;
		int i = 0;
		int len = value.length;
		// Trailing zero bytes are ignored.
		while (len > 0 && value[len-1] == 0)
			len--;
		// The international form skips a four-byte header.
		if (offset)
			i = 4;
		while (i < len) {
			char next = (char) value[i++];
			// Bytes 0x80 and up sign-extend to chars above 127, so they are escaped too.
			if (next < ' ' || next > 127) {
				buffer.append('\\').append
					(squarebox.$0.Util.toHex(next, 2));
				puncts++;
			}
			else {
				buffer.append(next);
				letters++;
			}
		}

		// Returned only when printable characters outnumber escapes: "AB" plus one control byte
		// passes, 2 to 1.
		if (letters > puncts)
			return buffer.toString();
		return null;
	}

	/**
	 * Maps a user data type code to a display name and a decoding type.
	 */
	private static class TagDef {

		/**
		 * The four-character type code, held as an int.
		 */
		int osType;
		/**
		 * Display name, or null to show the type code itself.
		 */
		String name;
		/**
		 * One of the TYPE_ constants; it selects the decoding branch in decodeTag.
		 */
		short type;

		/**
		 * TYPE_UNKNOWN is never used in TAGS; decodeTag starts with it for unlisted codes.
		 */
		static final short  TYPE_UNKNOWN = -1;
		static final short  TYPE_TEXT = 0;
		static final short  TYPE_SHORT = 1;
		static final short  TYPE_RATIONAL = 2;
		static final short  TYPE_LONG = 3;
		static final short  TYPE_DATE = 4;
		static final short  TYPE_INTEGER = 5;
		static final short  TYPE_INTL_TEXT = 6;
		static final short  TYPE_SRATIONAL = 7;
		static final short  TYPE_BYTE = 8;
		static final short  TYPE_RAW = 9;
		static final short  TYPE_POINT = 10;
		static final short  TYPE_OSTYPE = 11;

		public TagDef(int osType, String name, short type) {
			this.osType = osType;
			this.name = name;
			this.type = type;
		}

		/**
		 * The string form packs four characters into the code with QTUtils.toOSType.
		 */
		public TagDef(String osType, String name, short type) {
			this.osType = QTUtils.toOSType(osType);
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * Searched in order, so a duplicated code would use its first entry.
	 */
	private static TagDef[] TAGS = {
		new TagDef("ctyp", "ControllerType", TagDef.TYPE_OSTYPE),
		new TagDef("name", "name", TagDef.TYPE_TEXT),
		new TagDef("\u00A9aut", "Author",		 TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9cmt", "Comment",      TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9cpy", "Copyright",    TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9day", "CreationDate", TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9des", "Description",  TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9dir", "Director",     TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9dis", "Disclaimer",   TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9nam", "Title",        TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9hst", "HostComputer", TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9inf", "Information",  TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9key", "Keywords",     TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9mak", "Make",         TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9mod", "Model",        TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9fmt", "OriginalFormat", TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9src", "OriginalSource", TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9prf", "Performers",   TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9prd", "Producer",     TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9PRD", "Product",      TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9swr", "Software",     TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9req", "PlaybackRequirements", TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9wrn", "Warning",      TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00A9wrt", "Writer",       TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9ed1", "EditDate1",    TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9chp", "Chapter",      TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9ART", "Artist",       TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9trk", "Track",        TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9alb", "Album",        TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9enc", "Encoder",      TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9Tim", "CreationTime", TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9gen", "Genre",        TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9url", "URL",          TagDef.TYPE_INTL_TEXT),
		new TagDef("\u00a9dsa", "DisplaySourceAs", TagDef.TYPE_INTL_TEXT),
		new TagDef("nsav", "NoSave",            TagDef.TYPE_RAW),
		new TagDef("WLOC", "WindowLocation",    TagDef.TYPE_POINT),
		new TagDef("MCPS", null,	TagDef.TYPE_TEXT),
		new TagDef("Name", null,				TagDef.TYPE_TEXT),
		new TagDef("aset", null,				TagDef.TYPE_INTL_TEXT),

		// Exif tags
		new TagDef(1702400000, "ExifVersion",          TagDef.TYPE_TEXT),
		new TagDef(1702404096, "FlashPixVersion",      TagDef.TYPE_TEXT),
		new TagDef(1702404097, "ColorSpace",           TagDef.TYPE_SHORT),
		new TagDef(1702400257, "ComponentsConfiguration", TagDef.TYPE_RAW),
		new TagDef(1702400258, "CompressedBitsPerPixel", TagDef.TYPE_RATIONAL),
		new TagDef(1702404098, "PixelXDimension",      TagDef.TYPE_LONG),
		new TagDef(1702404099, "PixelYDimension",      TagDef.TYPE_LONG),
		new TagDef(1702400636, "MakerNote",            TagDef.TYPE_TEXT),
		new TagDef(1702400646, "UserComment",          TagDef.TYPE_TEXT),
		new TagDef(1702404100, "RelatedSoundFile",     TagDef.TYPE_TEXT),
		new TagDef(1702400003, "DateTimeOriginal",     TagDef.TYPE_DATE),
		new TagDef(1702400004, "DateTimeDigitized",    TagDef.TYPE_DATE),
		new TagDef(1702400656, "SubSecTime",		TagDef.TYPE_TEXT),
		new TagDef(1702400657, "SubSecTimeOriginal",	TagDef.TYPE_TEXT),
		new TagDef(1702400658, "SubSecTimeDigitized", 	TagDef.TYPE_TEXT),
		new TagDef(1702404101, "InteroperabilityIFDPtr", TagDef.TYPE_RAW),
		new TagDef(1702396570, "ExposureTime",         TagDef.TYPE_RATIONAL),
		new TagDef(1702396573, "FNumber",              TagDef.TYPE_RATIONAL),
		new TagDef(1702397986, "ExposureProgram",      TagDef.TYPE_SHORT),
		new TagDef(1702397988, "SpectralSensitivity",  TagDef.TYPE_TEXT),
		new TagDef(1702397991, "ISOSpeedRating",       TagDef.TYPE_SHORT),
		new TagDef(1702397992, "OptoelectricConversionFactor", TagDef.TYPE_RAW),
		new TagDef(1702400513, "ShutterSpeed",       TagDef.TYPE_SRATIONAL),
		new TagDef(1702400514, "Aperture",             TagDef.TYPE_RATIONAL),
		new TagDef(1702400515, "Brightness",           TagDef.TYPE_SRATIONAL),
		new TagDef(1702400516, "ExposureBias",         TagDef.TYPE_SRATIONAL),
		new TagDef(1702400517, "MaxAperture",          TagDef.TYPE_RATIONAL),
		new TagDef(1702400518, "SubjectDistance",      TagDef.TYPE_RATIONAL),
		new TagDef(1702400519, "MeteringMode",         TagDef.TYPE_SHORT),
		new TagDef(1702400520, "LightSource",          TagDef.TYPE_SHORT),
		new TagDef(1702400521, "Flash",				TagDef.TYPE_SHORT),
		new TagDef(1702400522, "FocalLength",          TagDef.TYPE_RATIONAL),
		new TagDef(1702404619, "FlashEnergy",			TagDef.TYPE_RATIONAL),
		new TagDef(1702404620, "SpatialFrequencyResponse", TagDef.TYPE_RAW),
		new TagDef(1702404622, "FocalPlaneXResolution", TagDef.TYPE_RATIONAL),
		new TagDef(1702404623, "FocalPlaneYResolution", TagDef.TYPE_RATIONAL),
		new TagDef(1702404624, "FocalPlaneResolutionUnit", TagDef.TYPE_SHORT),
		new TagDef(1702404628, "SubjectLocation",		TagDef.TYPE_RATIONAL),
		new TagDef(1702404629, "ExposureIndex",		TagDef.TYPE_RATIONAL),
		new TagDef(1702404631, "SensingMethod",        TagDef.TYPE_SHORT),
		new TagDef(1702404864, "FileSource",           TagDef.TYPE_BYTE),
		new TagDef(1702404865, "SceneType",            TagDef.TYPE_BYTE),
		new TagDef(1702404866, "CFAPattern",	        TagDef.TYPE_RAW)
	};
}
