package squarebox.catdv.$1;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;

import quicktime.io.QTFile;

import squarebox.catdv.shared.SSourceMedia;

public class CatdvMedia
{
	private File file;
	private squarebox.$0.DateTime mtime;
	private long size;
	private QTFile qtFile;
	private Vector clips;
	private Tape tape;
	private squarebox.$0.Timecode start, end, duration;
	private String video, audio;
	private Catalog list;
	private String sizeStr, rateStr;
	private boolean offline;
	private String formatSummary;
	private float aspect;
	private String tracks, userData, importer;
	private int dataRate, movieStart, movieDuration, startFrame, movieFrames;
	private squarebox.$0.Timecode qttc;
	private String compression;
	private boolean still;

	private SSourceMedia sourceMedia;
	private boolean dirty;

	private MovieRange bounds = new MovieRange() {
		public squarebox.$0.Timecode getStartTimecode()
		{
			return CatdvMedia.this.start();
		}
		
		public int getMovieStart()
		{
			return CatdvMedia.this.boundsMovieStart();
		}
		
		public int getMovieDuration()
		{
			return CatdvMedia.this.boundsMovieDuration();
		}
		
		public int getFrameCount()
		{
			return CatdvMedia.this.movieFrames();
		}
	};
	
	public MovieRange bounds()
	{
		return bounds;
	}
	
	private static int instances;
	
	// A reference to the class of this class' instances.
	private static Class classRef;
	
	public static Class classObject()
	{
		if (classRef == null) {
			classRef = new CatdvMedia().getClass();
		}
		return classRef;
	}

	private CatdvMedia()
	{
		super();
		
		synchronized (CatdvMedia.class) { instances++; }
	}
	
	// Construct CatdvMedia from an SSourceMedia object.
	CatdvMedia(ServerCatalog list, SSourceMedia sourceMedia)
	{
		this.list = list;
		file = sourceMedia.file == null ? null : new File(sourceMedia.file);
		mtime = squarebox.$0.DateTime.fromMillis(sourceMedia.mtime);
		size = sourceMedia.size;
		clips = new Vector();

		tape = list.tapeByName(sourceMedia.tape);
		start = squarebox.$0.Timecode.fromFrames(sourceMedia.start,
			sourceMedia.tcFmt);
		end = squarebox.$0.Timecode.fromFrames(sourceMedia.end,
			sourceMedia.tcFmt);
		video = sourceMedia.video;
		audio = sourceMedia.audio;
		tracks = sourceMedia.tracks;
		dataRate = sourceMedia.dataRate;
		userData = sourceMedia.userData;
		still = sourceMedia.still;
		this.sourceMedia = sourceMedia;
		qttc = squarebox.$0.Timecode.fromFrames(sourceMedia.qttc,
			sourceMedia.tcFmt);
		movieStart = sourceMedia.movieStart;
		movieDuration = sourceMedia.movieDuration;
		startFrame = sourceMedia.startFrame;
		movieFrames = sourceMedia.movieFrames;
		
		if (tape != null) {
			tape.addMedia(this);
		}
		list.addSourceMedia(this);
		
		synchronized (CatdvMedia.class) { instances++; }
	}
	
	public CatdvMedia(Catalog list,
		File file, squarebox.$0.DateTime mtime, long size, Tape tape,
		squarebox.$0.Timecode start, squarebox.$0.Timecode end, String video,
		String audio, String tracks, String importer, int dataRate,
		boolean still, int movieStart, int movieDuration, 
		int startFrame, int movieFrames, squarebox.$0.Timecode qttc)
	{
		this.list = list;
		this.file = file;
		this.mtime = mtime;
		this.size = size;
		clips = new Vector();
		this.tape = tape;
		this.start = start;
		this.end = end;
		this.video = video;
		this.audio = audio;
		this.tracks = tracks;
		this.importer = importer;
		this.dataRate = still ? 0 : dataRate;
		this.still = still;
		this.movieStart = movieStart;
		this.movieDuration = movieDuration;
		this.startFrame = startFrame;
		this.movieFrames = movieFrames;
		this.qttc = qttc;
		
		if (this.start == null) {
			throw new NullPointerException();
		}
		if (tape != null) {
			tape.addMedia(this);
		}
		list.addSourceMedia(this);
		
		synchronized (CatdvMedia.class) { instances++; }
	}
	
	public CatdvMedia(Catalog list,
		File file, Tape tape, squarebox.$0.Timecode start, squarebox.$0.Timecode end,
		String video, String audio, boolean still)
	{
			this(list, file, null, 0, tape, start, end, video, audio, null, null, 0,
				still, 0, 0, 0, 0, null);
		
		if (file == null || !file.exists()) {
			System.out.println("SourceMedia: " + file + " offline");
			offline = true;
		}
		else {
			mtime = new squarebox.$0.DateTime(file.lastModified());
			size = file.length();
		}
	}

	// Construct SourceMedia without a file, and only optional tape 
	// (i.e. not on spreadsheet).
	public CatdvMedia(Catalog list, Tape tape, String id)
	{
			this(list, null, squarebox.$0.DateTime.now(), 0, tape,
				squarebox.$0.Timecode.ZERO, null, id, id, null, null, 0, false, 0, 0, 0, 0, null);
	}
	
	// Construct CatdvMedia from XML attributes.
	public CatdvMedia(Catalog list, AttributeList attrs)
	{
		this.list = list;
		String s = attrs.getValue("FILE");
		file = s == null ? null : new File(s);
		mtime = squarebox.$0.DateTime.fromString(attrs.getValue("MTIME"));
		size = new Long(attrs.getValue("SIZE")).longValue();
		clips = new Vector();

		s = attrs.getValue("TAPE");
		tape = s == null ? null : list.tapeAt(Integer.parseInt(s));
		s = attrs.getValue("TCFMT");
		String t = attrs.getValue("START");
		start = s == null ? squarebox.$0.Timecode.parseDetectingFormat(t) :
			new squarebox.$0.Timecode(t, Short.parseShort(s));
		// Without a format attribute, END and QTTC are read in the format START was read in.
		if (s == null && start != null)
			s = Short.toString(start.getFormat());
		t = attrs.getValue("END");
		end = t == null ? null :
			new squarebox.$0.Timecode(t, Short.parseShort(s));
		video = attrs.getValue("VIDEO");
		audio = attrs.getValue("AUDIO");
		tracks = attrs.getValue("TRACKS");
		userData = attrs.getValue("USERDATA");
		importer = attrs.getValue("IMPORTER");
		t = attrs.getValue("DATARATE");
		dataRate = t == null ? 0 : Integer.parseInt(t);
		t = attrs.getValue("STILL");
		still = t == null ? false : Boolean.valueOf(t).booleanValue();
		t = attrs.getValue("MSTART");
		movieStart = t == null ? 0 : Integer.parseInt(t);
		t = attrs.getValue("MLENGTH");
		movieDuration = t == null ? 0 : Integer.parseInt(t);
		t = attrs.getValue("STARTFRAME");
		startFrame = t == null ? 0 : Integer.parseInt(t);
		t = attrs.getValue("MFRAMES");
		movieFrames = t == null ? 0 : Integer.parseInt(t);
		t = attrs.getValue("QTTC");
		qttc = t == null ? null :
			squarebox.$0.Timecode.parseOrNull(t, Short.parseShort(s));

		if (tape != null) {
			tape.addMedia(this);
		}
		list.addSourceMedia(this);
		
		synchronized (CatdvMedia.class) { instances++; }
	}
	
	public void setMetadata(String tracks, String userData, String importer)
	{
		if (tracks != null) {
			this.tracks = tracks;
		}
		if (userData != null) {
			this.userData = userData;
		}
		if (importer != null) {
			this.importer = importer;
		}
	}

/**
 *	Find the matching media in the list, or create a new one.
**/
	
	public CatdvMedia intern(Catalog list)
	{
		int cnt = list.sourceMediaCount();
		for (int i = 0; i < cnt; i++) {
			CatdvMedia media = list.sourceMediaAt(i);
			if (squarebox.$0.Util.equal(file, media.file)
				&& squarebox.$0.Util.equal(start, media.start)
				&& (tape == media.tape ||
				tape != null && media.tape != null &&
				tape.getName().equals(
				media.tape.getName())))
			{
				return media;
			}
		}
		return new CatdvMedia(list, file, mtime, size,
			tape == null ? null : list.tapeByName(tape.getName()), start, end,
			video, audio, tracks, importer, dataRate, still,
			movieStart, movieDuration, startFrame, movieFrames,
			qttc);
	}
	
	protected void finalize()
	{
		synchronized (CatdvMedia.class) { --instances; }
	}
	
	public static int instanceCount()
	{
		return instances;
	}
	
	public File getFile()
	{
		return file;
	}

	public void setFile(File f)
	{
		System.out.println("setMovieFile " + f + " on " + describe());
		file = f;
		if (file.exists()) {
			mtime = new squarebox.$0.DateTime(f.lastModified());
			size = f.length();
		}
		qtFile = null;
		offline = false;
		dirty = true;
		list.setDirty(true);
	}
	
/**
 *	Check whether the given file matches, allowing for renamed files.
 *	@param file the file pointed to by this media row
 *	@param mtime the modification time in the media row
 *	@param size the size in the media row
**/
	
	public boolean matches(File file, long size, squarebox.$0.DateTime mtime)
	{
		if (this.size != size)
			return false;
		return this.file.getPath().equals(file.getPath())
			|| this.file.getName().equals(file.getName())
			&& squarebox.$0.Util.equal(this.mtime, mtime);
	}
	
	public boolean isStill()
	{
		return still;
	}
	
	public void setStill(boolean still)
	{
		this.still = still;
		if (still)
			dataRate = 0;
	}
	
	public String getImporter()
	{
		return importer;
	}
	
	private String exifSummary;
	private boolean exifParsed;
	private Float exifEv;
	
	public Float getExifEv()
	{
		return exifEv;
	}
	
	public String getExifSummary()
	{
		if (!exifParsed) {
			exifParsed = true;
			if (userData == null
				|| userData.indexOf("ExifVersion") < 0)
			{
				return exifSummary;
			}
			
			// Parse metadata.
			StringTokenizer st = new StringTokenizer(userData, "\n");
			StringBuffer sb = new StringBuffer();
			float xcrop = 0;
			String fnumber = null, expprog = null, exptime = null;
			boolean flash = false;
			float focalLength = 0, exptV = 0, fnumberV = 0;
			float focalRes = 0, focalUnit = 25.4f, brightnessV = 0;
			String brightness = null;
			int w = 0;
			boolean dcr_pc101 = false;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int eq = token.indexOf(" = ");
				if (eq < 0)
					continue;
				String k = token.substring(0, eq);
				String v = token.substring(eq + 3);
				int slash = v.indexOf('/');
				int n = 0, d = 0;
				float fv = 0;
				try {
					if (slash > 0) {
						n = Integer.parseInt(v.substring(0, slash));
						d = Integer.parseInt(v.substring(slash + 1));
						if (d > 0)
							fv = (float)n / d;
					}
					else if (v.indexOf('.') > 0)
						fv = Float.valueOf(v).floatValue();
				} catch (Exception ne) {
					// these errors are ok, just won't be able to parse
					// some of the values but it's not a problem.
				}
				
				if (k.equals("Model")) {
					if (v.startsWith("\"DCR-PC101"))
						dcr_pc101 = true;
					else if (v.equals("\"CYBERSHOT\""))
						// Crop factor for the CYBERSHOT.
						xcrop = 5.5f;
				}
				else if (k.equals("FNumber")) {
					fnumberV = fv;
					if (fv > 0 && v.length() > 3)
						fnumber = String.valueOf((int)(fv * 10
							+ 0.5f) * 0.1f);
					else
						fnumber = v;
				}
				else if (k.equals("FocalPlaneResolutionUnit")) {
					if (v.equals("3"))
						// Centimeters.
						focalUnit = 10f;
					else if (v.equals("4"))
						// Millimeters.
						focalUnit = 1f;
					else if (v.equals("5"))
						// Micrometers.
						focalUnit = 0.001f;
					else
						// Inches.
						focalUnit = 25.4f;
				}
				else if (k.equals("FocalPlaneXResolution"))
					focalRes = fv;
				else if (k.equals("Brightness")) {
					brightnessV = fv;
					brightness = v;
				}
				else if (k.equals("PixelXDimension")) {
					try {
						w = Integer.parseInt(v);
					} catch (Exception ne) {
					}
				}
				else if (k.equals("ExposureTime")) {
					exptime = v;
					exptV = fv;
					if (!exptime.startsWith("1/") && fv > 0
						&& fv < 0.5f)
					{
						exptime = "1/" + (int)(1f / fv + 0.5f);
					}
				}
				else if (k.equals("Flash")) {
					if (!v.equals("0"))
						flash = true;
				}
				else if (k.equals("FocalLength"))
					focalLength = fv;
				else if (k.equals("ExposureProgram")) {
					if (v.equals("1"))
						expprog = "manual";
					else if (!v.equals("2"))
						expprog = "special";
				}
			}
			if (w > 0 && focalRes > 0 && focalUnit > 0)
				xcrop = 35f * (focalRes / (w * focalUnit));
			
			// Format parameters.
			if (fnumber != null)
				sb.append("f").append(fnumber);
			else
				sb.append("?");
			
			if (brightness != null) {
				sb.append(", B").append(brightness);
				exifEv = new Float(brightnessV + 6f);
			}
			
			if (exptime != null)
				sb.append(", ").append(exptime).append("s");
			
			if (focalLength > 0) {
				sb.append(", ");
				if (dcr_pc101) {
					// Adjust to 35mm equivalent.
					try {
						double l = Math.log(focalLength / 3.3);
						sb.append((int)(42f * (float)Math.exp(
							0.827 * l) + 0.5f))
							.append("mm(eq)");
					} catch (Exception ne) {
						// do nothing
					}
				}
				else if (xcrop == 0)
					sb.append(focalLength).append("mm");
				else
					sb.append((int)(focalLength * xcrop + 0.5f))
						.append("mm(eq)");
			}
			
			if (flash)
				sb.append(", flash");
			
			// Compute EV from exposure time and f-number.
			// EV = log2(N^2/t) where N is the f-number and t the time.
			if (fnumberV > 0 && exptV > 0) {
				try {
					float ev = (float)(Math.log(fnumberV
						* fnumberV / exptV)
						/ Math.log(2));
					exifEv = new Float(ev);
					sb.append(", EV").append((int)(ev + 0.5f));
				}
				catch (Exception ne)
				{
					ne.printStackTrace();
				}
			}
			
			if (expprog != null)
				sb.append(", ").append(expprog);

			exifSummary = sb.toString();
		}
		return exifSummary;
	}

/**
 *	If the Format is non-null, this method always updates formatSummary
 *	even if already set.
**/
	
	public String getFormatSummary(squarebox.catdv.$3.$2.DvFrameInfo format)
	{
		if (formatSummary == null || format != null)
			formatSummary = describeFormat(format);
		return formatSummary;
	}
	
/**
 *	Summarize the format to a length suitable for the data screen.
 *	The returned string is not null: the worst case result is "Unknown".
 *	@param format the Format that's probably associated with this,
 *	or null if none or not available.
**/
	
	private String describeFormat(squarebox.catdv.$3.$2.DvFrameInfo format)
	{
		if (format != null) {
			// Short-circuit if we have a Format.
			String s = format.getVideoSystem();
			if (squarebox.$0.Util.equal(importer, "DV"))
				formatSummary = "DV Stream (" + s + ")";
			else if (squarebox.$0.Util.equal(importer, "OMF"))
				formatSummary = "OMF Movie (" + s + ")";
			else
				formatSummary = "DV Movie (" + s + ")";
			return formatSummary;
		}
		
		// QTVR is checked ahead of MPEG.
		if (userData != null
			&& (userData.indexOf("ControllerType = STpn") >= 0
			|| userData.indexOf("ControllerType = qtvr") >= 0))
		{
			return "QTVR Movie";
		}

		if (tracks != null && !still) {
			if (tracks.indexOf("vide/mp1") >= 0)
				return "MPEG1 Movie";
			else if (tracks.indexOf("vide/mp2") >= 0)
				return "MPEG2 Movie";
			else if (tracks.indexOf("vide/mp4") >= 0)
				return "MPEG4 Movie";
		}
		
		if (video != null) {
			if (video.startsWith("MPEG")) {
				// Keep just the MPEG<n> part.
				int j = video.indexOf(' ');
				if (j < 0)
					j = 4;
				return video.substring(0, j) +" Movie";
			}
			
			if (video.startsWith("PDF "))
				return "PDF Document";
			
			if (video.startsWith("QTVR "))
				return "QTVR Movie";
			
			if (video.indexOf("DV") >= 0) {
				if (video.indexOf("PAL") >= 0)
					return "DV Movie (PAL)";
				if (video.indexOf("NTSC") >= 0)
					return "DV Movie (NTSC)";
			}
			
			StringBuffer sb = new StringBuffer();
			
			int i = video.indexOf(" (");
			String code = i >= 0 ? video.substring(0, i) : video;
			
			if (still && !squarebox.$0.Util.equal(importer,
				"QuickTime"))
			{
				// These are descriptions for video format codes, not 
				// file formats.
				sb.append("Still ");
				
				if (code.equals("Photo - JPEG"))
					code = "JPEG";
				else if (code.equals("QuickDraw"))
					code = "Pict";
				else if (code.equals("Planar RGB"))
					code = "Photoshop";

				String rez = dimensions();
				try {
					int e = rez.indexOf('x');
					int w = Integer.parseInt(rez.substring(0, e));
					int h = Integer.parseInt(rez.substring(e + 1));
					
					// Compute space taken by still as fraction
					// of uncompressed 24-bit storage.
					if (size > 0) {
						float pct = (int)(1000f * size / (3f * w
							* h) + 0.5f) / 10f;
						compression = String.valueOf(pct) + '%';
					}
					
					// Size in hundredths of a megapixel.
					int d = (int)(w * h / 10485.761f + 0.5f);
					if (d >= 10) {
						d += 5;
						sb.append(d / 100);
						sb.append('.');
						sb.append(d % 100 / 10);
					}
					else {
						sb.append("0.");
						if (d < 10)
							sb.append("0");
						sb.append(d);
					}
					sb.append("M");
				 }
				 catch (Exception ne) {
				 	System.out.println("getFormatSummary: " + ne);
				 	sb.append(rez);
				 }
			}
			else if (importer == null
				|| importer.equals("QuickTime")
				|| importer.equals("Movie"))
			{
				sb.append("QT Movie");
			}
			else if (importer.endsWith(" Movie Importer")) {
				sb.append(importer.substring(0,
					importer.length() - 9));
			}
			else
			{
				sb.append(importer).append(" Movie");
				if (importer.equals(code))
					return sb.toString();
			}

			sb.append(" (").append(code).append(")");
			
			return sb.toString();
		}
		
		// Check for sound only, when video is null.
		if (tracks != null
			&& (tracks.startsWith("soun/ms\u0000U") ||
			tracks.startsWith("soun/.mp3")))
		{
			return "MP3 Audio";			
		}
		
		// Must be sound recording only.
		if (audio != null) {
			StringBuffer sb = new StringBuffer("QT Audio (");
			int i = audio.indexOf(" (");
			sb.append(i > 0 ? audio.substring(0, i) : audio)
				.append(")");
			return sb.toString();
		}
		
		return "Unknown";
	}
	
	public String getCompression()
	{
		if (compression == null && size > 0) {
			try {
				String rez = dimensions();
				int e = rez.indexOf('x');
				int w = Integer.parseInt(rez.substring(0, e));
				int h = Integer.parseInt(rez.substring(e + 1));
				
				int f = movieFrames;
				duration();
				if (f == 0 && duration != null)
					f = duration.getFrames();
				if (f == 0 || still)
					f = 1;
				
				int pct = (int)(1000f * size / (3f * w * h * f)
					+ 0.5f);
				StringBuffer sb = new StringBuffer();
				sb.append(pct / 10);
				sb.append('.');
				sb.append(pct % 10);
				sb.append('%');
				compression = sb.toString();
			}
			catch (Exception ne) {
				System.out.println("getCompression: " + ne);
				compression = "?";
			}
			return compression;
		}
		
		// Either pre-computed or still null.
		return compression;
	}
	
	public String dimensions()
	{
		if (video == null)
			return null;
		int i = video.lastIndexOf('(');
		if (i < 0)
			return null;
		int j = video.indexOf(' ', i);
		if (j < 0) {
			j = video.length() - 1;
		}
		return video.substring(i + 1, j);
	}
	
	// Return the width/height ratio from the "wxh" dimensions.
	// Return 0 for errors.
	public float getAspect()
	{
		if (aspect == 0) {
			String rez = dimensions();
			if (rez == null)
				return 0;
			
			try {
				int e = rez.indexOf('x');
				int w = Integer.parseInt(rez.substring(0, e));
				int h = Integer.parseInt(rez.substring(e + 1));
				aspect = (float)w / h;
			}
			catch (Exception ne)
			{
				// Errors will just prevent aspect
				// from being set and thus we'll keep trying.
			}
		}
		return aspect;
	}
	
	public int getIndex()
	{
		return list.indexOfSourceMedia(this);
	}
	
	public int getId()
	{
		if (sourceMedia == null)
			// index starts at 0
			return -100 - getIndex();
		return sourceMedia.ID;
	}
	
	public squarebox.$0.Timecode start()
	{
		return start;
	}

/**
 *	Return the start frame in the movie.
**/

	public int startFrame()
	{
		return startFrame;
	}
	
	public squarebox.$0.Timecode end()
	{
		return end;
	}
	
	public squarebox.$0.Timecode duration()
	{
		if (duration == null && end != null && start != null) {
			duration = squarebox.$0.Timecode.duration(end, start);
		}
		return duration;
	}
	
	public short tcFormat()
	{
		return start.getFormat();
	}
	
	public void setStart(squarebox.$0.Timecode tc)
	{
		start = tc;
		duration = null;
	}
	
	public void setEnd(squarebox.$0.Timecode tc)
	{
		System.out.println("setEnd " + tc + " on " + this);
		end = tc;
		duration = null;
		list.setDirty(true);
	}
	
	public void setMovieRange(int movieStart, int movieDuration)
	{
		this.movieStart = movieStart;
		this.movieDuration = movieDuration;
		importer = "OMF";
	}
	
	public boolean isOmf()
	{
		return squarebox.$0.Util.equal(importer, "OMF");
	}
	
	public int movieStart()
	{
		return movieStart;
	}
	
	public int movieDuration()
	{
		return movieDuration;
	}
	
	public int boundsMovieStart()
	{
		return isOmf() ? 0 : movieStart;
	}
	
	public int boundsMovieDuration()
	{
		return isOmf() ? 0 : movieDuration;
	}
	
	public int movieFrames()
	{
		return movieFrames;
	}
	
	public int offsetFrom(squarebox.$0.Timecode tc)
	{
		return tc.getFrames() - start.getFrames();
	}
	
	public squarebox.$0.Timecode qttc()
	{
		return qttc;
	}
	
	public Tape getTape()
	{
		return tape;
	}
	
	public void setTape(Tape set)
	{
		if (set == tape) {
			return;
		}
		if (tape != null) {
			tape.removeMedia(this);
		}
		tape = set;
		if (tape != null) {
			tape.addMedia(this);
		}
		dirty = true;
	}
	
/**
 *	Return the modification time reported by the OS for the file,
 *	or null if unknown.
**/

	public squarebox.$0.DateTime getMtime()
	{
		return mtime;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public String getSizeString()
	{
		if (sizeStr == null)
		{
			if (size == 0)
				sizeStr = "";
			else if (size < 1048576)
				sizeStr = "" + (int)(size / 1024.0 + 0.5) + " K";
			else
				sizeStr = "" + (int)(size / 1024 / 102.4 + 0.5)
					/ 10.0 + " MB";
		}
		return sizeStr;
	}
	
	public String getRateString()
	{
		if (rateStr == null && dataRate > 0) {
			if (dataRate < 1048576)
				rateStr = (int)(dataRate / 1024.0 + 0.5) + " KB/s";
			else
				rateStr = (int)(dataRate / 1024 / 102.4 + 0.5)
					/ 10.0 + " MB/s";
		}
		if (rateStr == null && size > 0 && end != null && start != null) {
			double dur = squarebox.$0.Timecode.secondsBetween(end, start);
			if (dur > 0.1) {
				double rate = size / dur;
				if (rate < 1048576)
					rateStr = "~ " + (int)(rate / 1024.0 + 0.5)
						+ " KB/s";
				else
					rateStr = "~ " + (int)(rate / 1024.0 / 102.4
						+ 0.5)
						/ 10.0 + " MB/s";
			}
		}
		return rateStr;
	}
	
	public String getVideo()
	{
		return video;
	}
	
	public String getAudio()
	{
		return audio;
	}
	
	public String getTracks()
	{
		return tracks;
	}
	
	public String getUserData()
	{
		return userData;
	}
	
	public void setUserData(String s)
	{
		userData = s;
		dirty = true;
	}
	
	public Enumeration getClips()
	{
		return clips.elements();
	}
	
/**
 *	Collect clips that start within a given range.
**/
	
	public void collectClips(Vector vector, squarebox.$0.Timecode start, squarebox.$0.Timecode end)
	{
		Enumeration e = clips.elements();
		while (e.hasMoreElements()) {
			Thumbnail clip = (Thumbnail)e.nextElement();
			if (clip.getTimecode().compareWith(start) >= 0
				&& clip.getTimecode().compareWith(end) < 0)
			{
				vector.addElement(clip);
			}
		}
	}
	
	public String getDirectory()
	{
		return file == null ? null : file.getParent();
	}
	
	public void addClip(Thumbnail clip)
	{
		// Keep them in sorted time order.
		int j = 0;
		while (j < clips.size()) {
			Thumbnail curClip = (Thumbnail)clips.elementAt(j);
			if (curClip.equals(clip)) {
				// replace the existing one
				clips.setElementAt(clip, j);
				return;
			}
			if (curClip.getTimecode().compareWith(clip.getTimecode()) > 0)
				break;
			j++;
		}
		clips.insertElementAt(clip, j);
	}
	
/**
 *	Return true if this already represents clips within the given time span.
**/

	public boolean covers(squarebox.$0.Timecode start, squarebox.$0.Timecode end)
	{
		if (clips.size() == 0)
			return false;
		Thumbnail first = (Thumbnail)clips.elementAt(0);
		if (first.getTimecode().compareWith(end) >= 0)
			return false;
		Thumbnail last = (Thumbnail)clips.elementAt(clips.size() - 1);
		if (last.getTimecode().compareWith(start) < 0)
			return false;
		return true;
	}
	
/**
 *	Return a file pointer we can use to open this media.
 *	If the normal file doesn't exist, try it under /Volumes.
**/
	
	public QTFile openQtFile()
	{
		if (!offline && qtFile == null && file != null) {
			// Try using the given file.
			if (file.exists()) {
				qtFile = new QTFile(file);
			}
			
			// Otherwise try adding the /Volumes prefix.
			else if (squarebox.catdv.Dialogs.isMacOSX()) {
				qtFile = new QTFile("/Volumes" + file);
				if (!qtFile.exists()) {
					qtFile = null;
				}
			}
		}

		// Only look once until reset.
		offline = true;
		return qtFile;
	}
	
	public void resetQtFile(boolean yorn)
	{
		qtFile = null;
		offline = yorn;
	}
	
	public int hashCode()
	{
		return file == null ? super.hashCode()
			: file.getName().hashCode();
	}
	
	public boolean equals(Object that)

	{
		if (that instanceof CatdvMedia) {
			CatdvMedia media = (CatdvMedia)that;
			if (this == that) {
				return true;
			}
			if (movieStart != media.movieStart) {
				return false;
			}
			if (file != null && media.file != null) {
				return file.getPath().equals(media.file.getPath());
			}
		}
		return false;
	}
	
	public int compareTo(CatdvMedia that)
	{
		return (tape != null ? tape + "\0" + start
			: (Object)file + "\0" + start)
			.compareTo(that.tape != null ?
			that.tape + "\0" + that.start
			: that.file + "\0" + that.start);
	}
	
	// Used for labels etc. on screen.
	public String toString()
	{
		if (file != null) {
			return file.getName();
		}
		if (tape != null) {
			return tape.getName();
		}
		if (importer != null)
			return importer;
		return "??";
	}
	
	public String describe()
	{
		String filename = file == null ? null : file.getName();
		return "SourceMedia['" + filename + "',"
			+ "start=" + this.start + ","
			+ "end=" + end + ","
			+ "video=" + video + ","
			+ "audio=" + audio + ","
			+ "still=" + still + ","
			+ "numFrames=" + movieFrames + "]";
	}
	
/**
 *	Convert to a MEDIA element.
**/
	
	public squarebox.$0.XmlElement toElement()
	{
		squarebox.$0.XmlElement element = new squarebox.$0.XmlElement("MEDIA",
			getIndex());
		// FILE, MTIME, SIZE
		element.addAttribute("FILE", file);
		element.addAttribute("MTIME", mtime);
		element.addAttribute("SIZE", size);
		// TAPE, START
		if (tape != null)
			element.addAttribute("TAPE", tape.getIndex());
		element.addAttribute("TCFMT", (long)tcFormat());
		element.addAttribute("START", start);
		element.addAttribute("END", end);
		// VIDEO, AUDIO, TRACKS, DATARATE
		element.addAttribute("VIDEO", video);
		element.addAttribute("AUDIO", audio);
		element.addAttribute("TRACKS", tracks);
		element.addAttribute("USERDATA", userData);
		element.addAttribute("DATARATE", (long)dataRate);
		element.addAttribute("IMPORTER", importer);
		// STILL, MSTART, MLENGTH, STARTFRAME, MFRAMES, QTTC
		element.addAttribute("STILL", still);
		element.addAttribute("MSTART", (long)movieStart);
		element.addAttribute("MLENGTH", (long)movieDuration);
		element.addAttribute("STARTFRAME", (long)startFrame);
		element.addAttribute("MFRAMES", (long)movieFrames);
		element.addAttribute("QTTC", qttc);
		return element;
	}
	
	public boolean isDirty()
	{
		return dirty || sourceMedia == null;
	}

	public SSourceMedia toSourceMedia()
	{
		if (sourceMedia == null) {
			sourceMedia = new SSourceMedia(getId());
		}
		sourceMedia.tape = tape == null ? null : tape.toString();
		sourceMedia.file = file == null ? null : file.toString();
		sourceMedia.userData = userData;
		sourceMedia.mtime = mtime == null ? -1 : mtime.getMillis();
		sourceMedia.size = size;
		sourceMedia.tcFmt = tcFormat();
		sourceMedia.start = start == null ? -1 : start.getFrames();
		sourceMedia.end = end == null ? -1 : end.getFrames();
		sourceMedia.video = video;
		sourceMedia.audio = audio;
		sourceMedia.tracks = tracks;
		sourceMedia.dataRate = dataRate;
		sourceMedia.still = still;
		sourceMedia.qttc = qttc == null ? -1 : qttc.getFrames();
		sourceMedia.movieStart = movieStart;
		sourceMedia.movieDuration = movieDuration;
		sourceMedia.startFrame = startFrame;
		sourceMedia.movieFrames = movieFrames;
		dirty = false;
		return sourceMedia;
	}
}
