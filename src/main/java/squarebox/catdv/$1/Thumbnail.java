package squarebox.catdv.$1;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.xml.sax.AttributeList;

import quicktime.std.movies.Movie;

import squarebox.catdv.shared.SThumbnail;

/**
 * Represents a video thumbnail - jpeg data and details of the source media frame
 */
public class Thumbnail implements squarebox.$0.Ordered, squarebox.$0.Marker {

	private static boolean USE_QT = false;
	private static boolean MIN_CACHE = !squarebox.catdv.Prefs.isThumbnailsCacheIcons(); 
	
	static {
		System.out.println("Thumbnails UseQT="+USE_QT+" MinCache="+MIN_CACHE);
	}
	
	/**
	 * The media and frame from which this thumbnail was taken
	 */
	private CatdvMedia									item;
	private int									frame;
	private squarebox.$0.Timecode 	timecode;
	private squarebox.catdv.$3.$2.ThumbnailStore 				store;
	private squarebox.catdv.$3.$2.DvFrameInfo 				info;
	private short 										orientation;
	private int									cachedHash;
	private int									id = -1;
	private int									width = -1;
	private int									height = -1;
	private squarebox.catdv.$3.$2.JpegImageProducer				jpegSource;
	
	/**
	 * The original image if loaded, or a scaled version
	 */
	private Image								image;
	
	/**
	 * Cache of icons
	 */
	private ImageIcon fullIconCache;
	private ImageIcon largeIconCache;
	private ImageIcon mediumIconCache;
	private ImageIcon smallIconCache;
	private ImageIcon tinyIconCache;
		
	private byte[] 								jpegBytes;
	private static ImageIcon					placeholderIcon = new ImageIcon(ClassLoader.getSystemResource("prev6.gif"));
	
	
	/**
	 * Constructor
	 */
	private Thumbnail(
		squarebox.catdv.$3.$2.ThumbnailStore store,
		CatdvMedia 			item,
		int 			frame,
		squarebox.catdv.$3.$2.DvFrameInfo				info
	) {
		this.item		= item;
		this.frame		= frame;
		// The inverse of the restore constructor: the timecode is derived from the item's start
		// plus the frame offset.
		this.timecode 	= squarebox.$0.Timecode.addFrames(item.start(), frame);
		this.store		= store;
		this.info		= info;
		// Live-instance count, decremented in finalize and reported by getInstanceCount().
		synchronized (Thumbnail.class) { instances++; }
	}

	/**
	 * Constructor used in thumbnail restore
	 */
	private Thumbnail(
		squarebox.catdv.$3.$2.ThumbnailStore store,
		CatdvMedia 			item,
		squarebox.$0.Timecode		timecode,
		squarebox.catdv.$3.$2.DvFrameInfo				info
	) {
		this.item		= item;
		this.frame		= timecode.getFrames();
		// Turns an absolute timecode into a frame offset from the item's start. Timecode frame
		// 1000 with a start at 900 gives frame 100. Without a start value the timecode frame is
		// used as is.
		if (item.start() != null) {
			this.frame -= item.start().getFrames();
		}
		this.timecode 	= timecode;
		this.store		= store;
		this.info		= info;
		synchronized (Thumbnail.class) { instances++; }
	}
	
	/**
	 * Factory for creating a thumbnail from a frame of some media.
	 * Only one Thumbnail instance is associated with the frame, so this
	 * method may return a pre-existing Thumbnail if it exists, otherwise
	 * it returns a newly created instance.
	 *
	 * If the thumbnail is a newly created Thumbnail instance, it is saved
	 * into the thumbnails table (so the next time this method is called it
	 * will return the existing Thumbnail) and its jpeg data is generated
	 * from the movie frame or poster.
	 *
	 * @param item the media from which to take the frame, must be a video
	 */
	public static Thumbnail create(
		Catalog	store,
		CatdvMedia 			item,
		squarebox.$0.Timecode		timecode,
		squarebox.catdv.$3.$2.DvFrameInfo				info,
		boolean 						poster,
		Movie 							cachedMovie,
		squarebox.$0.Timecode		posterTC,
		short 							orientation
	) throws Exception {
		
		squarebox.catdv.$3.$2.ThumbnailStore ts = store.getThumbnails();
		Thumbnail newThumb = new Thumbnail(ts, item, timecode, info);
		Thumbnail existingThumb = ts.intern(newThumb);
		// Runs before the early return, so an existing thumbnail without info picks up the
		// caller's info even when it is returned unchanged.
		existingThumb.setInfoIfAbsent(info);
		
		// If the thumbnail already exists return it, unless a poster thumbnail is wanted
		if (existingThumb != newThumb && !poster) {
			return existingThumb;
		}
		
		// Construct jpegData from thumbnail frame or poster
		if (cachedMovie == null && item.openQtFile() == null) {
			throw new RuntimeException("movie off-line");
		}
		// Poster requests fall through to here. From this point the fresh instance is used,
		// whatever the table returned, and it gets the new jpeg and orientation.
		existingThumb = newThumb;
		existingThumb.orientation = orientation;
		ts.grabJpeg(existingThumb, poster, cachedMovie, posterTC);
		item.addClip(existingThumb);
		return existingThumb;
	}
	
	public static Thumbnail createWithBytes(
		Catalog	store,
		CatdvMedia 			item,
		squarebox.$0.Timecode		timecode,
		squarebox.catdv.$3.$2.DvFrameInfo				info,
		byte[] 							jpeg
	) {
		squarebox.catdv.$3.$2.ThumbnailStore ts = store.getThumbnails();
		Thumbnail newThumb = new Thumbnail(ts, item, timecode, info);
		Thumbnail existingThumb = ts.intern(newThumb);
		existingThumb.setInfoIfAbsent(info);
		ts.setJpeg(existingThumb, jpeg);
		item.addClip(existingThumb);
		return existingThumb;
	}
	
	public Thumbnail copy(Catalog store) {
		squarebox.catdv.$3.$2.ThumbnailStore ts = store.getThumbnails();
		if (ts.contains(this)) {
			return ts.intern(this);
		}
		// Prefer the bytes held by this thumbnail's own store. Fall back to the copy kept by
		// cacheJpegBytes(). Without either, no copy is made or registered and null is returned.
		byte[] srcJpegBytes = this.store.getJpeg(this);
		if (srcJpegBytes == null) {
			srcJpegBytes = jpegBytes; // this is either null, EMPTY_BYTES, or valid
		}
		if (srcJpegBytes == null) {
			System.out.println("** Can't clone "+this+", missing jpegdata **");
			return null;
		}
		Thumbnail newThumb = new Thumbnail(ts, item.intern(store), timecode, info);
		// The earlier check found no equal thumbnail in the target store, so this lookup must
		// register newThumb itself.
		if (ts.intern(newThumb) != newThumb) {
			throw new RuntimeException();	// cant happen :-)
		}
		System.out.println("Cloning "+this);
		ts.setJpeg(newThumb, srcJpegBytes);
		return newThumb;
	}
	
	public void cacheJpegBytes() {
		jpegBytes = store.getJpeg(this);
	}
	
	public static Thumbnail fromKey(Catalog loadFilters, String key) {
		// The key has the form "mediaID:frame", matching key(). Without a ':', substring(0, -1)
		// throws; non-numeric parts throw NumberFormatException.
		int p = key.indexOf(':');
		int mediaID = Integer.parseInt(key.substring(0, p));
		int frame = Integer.parseInt(key.substring(p+1));
		CatdvMedia item = loadFilters.sourceMediaAt(mediaID);
		squarebox.catdv.$3.$2.ThumbnailStore ts = loadFilters.getThumbnails();
		Thumbnail thumbnail = new Thumbnail(ts, item, frame, null);
		if (ts.contains(thumbnail)) {
			return ts.intern(thumbnail);
		}
		throw new RuntimeException("No thumbnail '"+key+"'");
	}

	
	/**
	 * Factory for creating a thumbnail based on existing SThumbnail data.
	 * The thumbnail may already exist in the 'thumbnails' table
	 * in which case we just return the existing thumbnail. Note this means
	 * that while DVInfo, record date and orientation etc may all have been
	 * updated, we are ignoring this new data and returning exactly the same
	 * thumbnail jpeg data.
	 */
	public static Thumbnail fromThumbnail(ServerCatalog loader, SThumbnail dbThumbnail) {
		squarebox.catdv.$3.$2.ThumbnailStore ts = loader.getThumbnails();
		CatdvMedia mediaItem = (CatdvMedia)loader.mediaForId(dbThumbnail.mediaID);
		if (mediaItem == null) { 	
			System.out.println("Discarding "+dbThumbnail);
			return null;
		}
		
		squarebox.$0.DateTime 			recDate = squarebox.$0.DateTime.fromMillis(dbThumbnail.recDate);
		squarebox.$0.Timecode 			tc		= squarebox.$0.Timecode.fromFrames(dbThumbnail.tcFrame, dbThumbnail.tcFmt);
		squarebox.catdv.$3.$2.DvFrameInfo 				info	= squarebox.catdv.$3.$2.DvFrameInfo.fromDvInfo(dbThumbnail.dvInfo, tc, recDate, null, null, null);
		
		Thumbnail newThumb = new Thumbnail(ts, mediaItem, dbThumbnail.mediaFrame, info);
		newThumb.orientation = dbThumbnail.orientation;
		
		Thumbnail existingThumb = ts.intern(newThumb);
		// An equal thumbnail already registered wins. Its jpeg and id are kept, and only missing
		// info is filled in.
		if (existingThumb != newThumb) {
			System.out.println("Making duplicate thumbnail "+newThumb);
			existingThumb.setInfoIfAbsent(info);
			return existingThumb;
		}
		
		ts.setJpeg(existingThumb, dbThumbnail.jpegData);
		mediaItem.addClip(existingThumb);
		existingThumb.id = dbThumbnail.ID;
		return existingThumb;
	}

	/**
	 * Shared sentinel for a registered thumbnail whose jpeg has not been supplied. Every check
	 * uses ==, so this instance must be reused, never a new empty array.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];
	
	public static Thumbnail fromXml(Catalog store, AttributeList xml) {
		
		int frame = Integer.parseInt(xml.getValue("FRAME"));
		int mediaID = Integer.parseInt(xml.getValue("MEDIA"));
		CatdvMedia mediaItem = store.sourceMediaAt(mediaID);
		if (mediaItem == null) {
			System.out.println("Failed to load thumbnail, frame "+frame+", missing media "+mediaItem);
			return null;
		}
		
		// DVTC is preferred because toElement writes it only when the info timecode differs from
		// the thumbnail timecode. Otherwise TC holds the same value.
		String tcString = xml.getValue("DVTC");
		if (tcString == null) {
			tcString = xml.getValue("TC");
		}
		squarebox.$0.Timecode 	tc = null;
		try {
			if (tcString != null) {
				tc = new squarebox.$0.Timecode(tcString, mediaItem.tcFormat());
			}
		}
		catch(Exception e) {
			// An unparseable timecode becomes frame 0 rather than failing the whole thumbnail.
			tc = new squarebox.$0.Timecode(0, mediaItem.tcFormat());
			System.out.println("Failed to parse timecode "+tcString+" "+mediaItem);
		}
		
		String recDateStr = xml.getValue("RECDATE");
		squarebox.$0.DateTime recDate = (recDateStr == null) ? null : squarebox.$0.DateTime.fromString(recDateStr);
		String expStr = xml.getValue("EXPOSURE");
		String dvInfo = xml.getValue("DVINFO");
		
		String wideStr = xml.getValue("WIDE");
		String aspectRatio = null;
		if ((wideStr != null) && wideStr.equals("true")) {
			aspectRatio = "16:9";
		}
		
		squarebox.catdv.$3.$2.DvFrameInfo info = squarebox.catdv.$3.$2.DvFrameInfo.fromDvInfo(dvInfo, tc, recDate, null, expStr, aspectRatio);
		String orientationStr = xml.getValue("ORIENTATION");
		short orientation = (orientationStr == null) ? 0 : Short.parseShort(orientationStr);
		
		squarebox.catdv.$3.$2.ThumbnailStore ts = store.getThumbnails();
		Thumbnail newThumb = new Thumbnail(ts, mediaItem, frame, info);
		newThumb.orientation = orientation;
		
		Thumbnail existingThumb = ts.intern(newThumb);
		if (existingThumb != newThumb) {
			System.out.println("Making duplicate thumbnail "+newThumb);
			existingThumb.setInfoIfAbsent(info);
			return existingThumb;
		}
		
		// Registered with the empty sentinel, so hasJpeg() stays false until real bytes arrive.
		ts.setJpeg(existingThumb, EMPTY_BYTES);
		return existingThumb;
	}
	
	
	public static boolean restore(Catalog store, String mediaIDandFrame, byte[] jpegData, String name) {
		if (mediaIDandFrame == null) {
			System.out.println("*** Discarding thumbnail "+ name);
			return false;
		}
		int p = mediaIDandFrame.indexOf(':');
		int mediaID = Integer.parseInt(mediaIDandFrame.substring(0, p));
		int frame = Integer.parseInt(mediaIDandFrame.substring(p+1));
		CatdvMedia mediaItem = store.sourceMediaAt(mediaID);
		if (mediaItem == null) {
			System.out.println("*** Discarding thumbnail "+ name+" id="+mediaIDandFrame);
			return false;
		}
		squarebox.catdv.$3.$2.ThumbnailStore ts = store.getThumbnails();
		Thumbnail newThumb = new Thumbnail(ts, mediaItem, frame, null);
		Thumbnail existingThumb = ts.intern(newThumb);
		mediaItem.addClip(existingThumb);
		ts.setJpeg(existingThumb, jpegData);
		// Returns true only when an equal thumbnail was already present. The jpeg bytes are
		// applied in both cases.
		if (existingThumb == newThumb) {
			return false;
		}
		return true;
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public void setInfoIfAbsent(squarebox.catdv.$3.$2.DvFrameInfo info) {
		if (this.info == null) {
			this.info = info;
		}
	}
	
	/**
	 * Returns the media from which this thumbnail was taken
	 */
	public CatdvMedia getMedia() {
		return item;
	}

	/**
	 * Returns frame number of thumbnail - 0-based from start of media
	 */
	public int getFrame() {
		return frame;
	}

	/**
	 * Returns the flag reported by the info, or false if there is no info
	 */
	public boolean isWide() {
		return (info == null) ? false : info.isWide();
	}
	
	/**
	 * Returns whether metadata has been provided for this thumbnail
	 */
	public boolean hasInfo() {
		return (info != null);
	}
	
	/**
	 * Returns the angle of video orientation this thumbnail is 
	 * based on, eg 0, 90, 180 or 270
	 */
	public short getOrientation() {
		return orientation;
	}

	/**
	 * Returns timecode this thumbnail is based on
	 */
	public squarebox.$0.Timecode getTimecode() {
		return timecode;
	}

	/**
	 * Returns the date/time this thumbnail is based on
	 */
	public squarebox.$0.DateTime getDate() {
		return (info == null) ? null : info.getRecDate();
	}

	/**
	 * Returns the info for this thumbnail
	 */
	public squarebox.catdv.$3.$2.DvFrameInfo getInfo() {
		return info;
	}

	public String getExposure() {
		return (info == null) ? null : info.getExposure();
	}
	
	
	int id() {
		return id;
	}
	
	void writeTo(SThumbnail thumbnail) {
		// The database id is taken from the record being written, linking this instance to that
		// row.
		id = thumbnail.ID;
		thumbnail.mediaID = item.getId();
		thumbnail.mediaFrame = frame;
		thumbnail.orientation = orientation;
		thumbnail.jpegData = store.getJpeg(this);
		if (info != null) {
			// Absent values are written as -1, and a missing timecode also gets format 1.
			thumbnail.recDate = (info.getRecDate() == null) ? -1L : info.getRecDate().getMillis();
			thumbnail.tcFrame = (info.getTimecode() == null) ? -1 : info.getTimecode().getFrames();
			thumbnail.tcFmt = (info.getTimecode() == null) ? (short)1 : info.getTimecode().getFormat();
			thumbnail.dvInfo = info.toDvInfo();
		}
	}
	
	
	/**
	 * Get image icon of the required size
	 * 
	 * @see #smallIcon
	 * @see #mediumIcon
	 * @see #largeIcon
	 * @see #fullSizeIcon
	 */
	public ImageIcon iconForSize(int size) {
		switch (size) {
		case SIZE_TINY:
			return tinyIcon();
		case SIZE_SMALL:	
			return smallIcon();
		case SIZE_MEDIUM:
			return mediumIcon();
		case SIZE_LARGE:
			return largeIcon();
		// Any size other than the four listed, including SIZE_FULL, gives the full-size icon.
		default:
			return fullSizeIcon();
		}
	}
	
	public static final int SIZE_TINY   = 0;
	
	public static final int SIZE_SMALL  = 1;
	
	public static final int SIZE_MEDIUM = 2;
	
	public static final int SIZE_LARGE  = 3;
	
	public static final int SIZE_FULL   = 4;
	
	/**
	 * This describes the dimensions of each thumbnail size
	 */
	public static Dimension dimensionForSize(int size) {
		switch (size) {
		case SIZE_TINY:
			return new Dimension(24, 16);
		case SIZE_SMALL:
			return new Dimension(64, 48);
		case SIZE_MEDIUM:
			return new Dimension(128, 96);
		case SIZE_LARGE:
			return new Dimension(192, 144);
		case SIZE_FULL:
			return new Dimension(256, 192);
		default:
			throw new IllegalArgumentException("t"+size);
		}
	}

	/**
	 * Returns image width for the full-size thumbnail, 
	 * in pixels, or -1 if not available
	 */
	public int width() {
		if (width < 0) {
			loadSize();
		}
		return width;
	}
	
	/**
	 * Returns image height for the full-size thumbnail, 
	 * in pixels, or -1 if not available
	 */
	public int height() {
		if (height < 0) {
			loadSize();
		}
		return height;
	}
	
	private void loadSize() {
		if (image != null || !USE_QT) {
			if (ensureImage() == null) {
				return;
			}
			height = image.getHeight(null);
			width =  image.getWidth(null);
			// AWT images load asynchronously, and getWidth/getHeight return -1 until the size is
			// known. Building an ImageIcon waits for loading, so its size is used instead.
			if (height < 0 || width < 0) {
				loadFullIcon();
				if (fullIconCache == null) {
					System.out.println("Can't determine thumbnail size!");
				} else {
					height = fullIconCache.getIconHeight();
					width =  fullIconCache.getIconWidth();
				}
			}
		} else {
			byte[] jpegData = store.getJpeg(this);
			// EMPTY_BYTES is checked by identity. Only that exact array means "no jpeg yet"; any
			// other zero-length array counts as data.
			if (jpegData == null || jpegData == EMPTY_BYTES) {
				return;
			}
			jpegSource = new squarebox.catdv.$3.$2.JpegImageProducer(jpegData);
			width = jpegSource.getWidth();
			height = jpegSource.getHeight();
		}
	}
	
	private Image ensureImage() {
		if (image != null) {
			return image;
		}
		if (!USE_QT) {
			byte[] jpegData = store.getJpeg(this);
			if (jpegData == null || jpegData == EMPTY_BYTES) {
				return null;
			}
			image = Toolkit.getDefaultToolkit().createImage(jpegData);
			
		} else {
			if (jpegSource == null) {
				byte[] jpegData = store.getJpeg(this);
				if (jpegData == null || jpegData == EMPTY_BYTES) {
					return null;
				}
				jpegSource = new squarebox.catdv.$3.$2.JpegImageProducer(jpegData);
				width = jpegSource.getWidth();
				height = jpegSource.getHeight();
			}
			image = Toolkit.getDefaultToolkit().createImage(jpegSource);
		}
		return image;
	}
	
	private boolean hasJpeg() {
		// A loaded image counts as having a jpeg even if the store no longer returns bytes.
		if (image != null) {
			return true;
		}
		byte[] jpegData = store.getJpeg(this);
		return (jpegData != null && jpegData != EMPTY_BYTES);
	}
	
	public ImageIcon loadFullIcon() {
		if (fullIconCache != null) {
			return fullIconCache;
		}
		ensureImage();
		if (image == null) {
			return null;
		}
		// release all thumbnail icons before creating new one
		if (MIN_CACHE) {
			flushIcons();
		}
		// When this holds, the placeholder is returned and nothing is cached, so the check repeats
		// on every request.
		if (squarebox.catdv.Dialogs.isThumbnailDecodingDisabled()) {
			return placeholderIcon;
		}
		fullIconCache = new ImageIcon(image);
		width = fullIconCache.getIconWidth();
		height = fullIconCache.getIconHeight();
		// The size is taken before this check, so width and height are set even when loading
		// failed and an exception follows.
		if (fullIconCache.getImageLoadStatus() != MediaTracker.COMPLETE) {
			System.out.println("Error loading " + this);
			System.out.println("free="+Runtime.getRuntime().freeMemory()+" total="+Runtime.getRuntime().totalMemory());
			throw new RuntimeException(
				"Problem loading image " + fullIconCache.getImageLoadStatus()
			);
		}
		return fullIconCache;
	}
	
	
	private static int instances;

	/**
	 * Create a proportionally scaled version of the current icon which fits
	 * inside the target rect as large as possible while proportion is preserved
	 */
	private ImageIcon scaledIcon(int wConstraint, int hConstraint) {

		// Scale height and width down until larger one fits constraints
		int height = height();
		int width = width();
		
		// Release all thumbnail icons before creating new one
		if (MIN_CACHE) {
			flushIcons();
		}

		Image scaledImage = null;
		ImageIcon result;
		if (height > hConstraint || width > wConstraint) {
		
			// Fit the height first, then shrink again if the width still overflows. For 320x180
			// into 64x48: width = 320*48/180 = 85 and height = 48. Since 85 > 64, height =
			// 48*64/85 = 36 and width = 64. Integer division truncates.
			width = width * hConstraint / height;
			height = hConstraint;
			if (width > wConstraint) {
				height = height * wConstraint / width;
				width = wConstraint;
			}
			// Truncation can reach 0 for very thin images, and a zero dimension cannot be scaled,
			// so both sides are floored at 1.
			if (width < 1) { width = 1; }
			if (height < 1) { height = 1; }
			
			scaledImage = scaledImage(width, height);
			result = new ImageIcon(scaledImage);
			
			// In minimal-cache mode the source image is dropped once a scaled copy exists. The
			// next full-size request decodes the jpeg again.
			if (MIN_CACHE) {
				image = null;
			}
			
		} else {
			
			result = loadFullIcon();
		}
		
		if (result.getImageLoadStatus() != MediaTracker.COMPLETE) {
			System.out.println("target=" + wConstraint + ","
				+ hConstraint + " actual=" + width + "," + height);
			System.out.println(
				"*** Failed to create scaled icon from " + item + ", status="
				+ result.getImageLoadStatus()
			);
		}
		return result;
	}
	
	private Image scaledImage(int w, int h) {
		if (USE_QT) {
			byte[] jpegData = store.getJpeg(this);
			if (jpegData == null || jpegData == EMPTY_BYTES) {
				return null;
			}
			squarebox.catdv.$3.$2.JpegImageProducer jpegSource = new squarebox.catdv.$3.$2.JpegImageProducer(jpegData, w, h);
			return Toolkit.getDefaultToolkit().createImage(jpegSource);
			
		} else {
			ensureImage();
			return image.getScaledInstance(w, h, Image.SCALE_DEFAULT);
		}
	}
	
	public ImageIcon fullSizeIcon() {
		return loadFullIcon();
	}
	
	public ImageIcon largeIcon() {
		// When no jpeg is available, the cache stays null and null is returned.
		if (largeIconCache == null && hasJpeg()) {
			if (squarebox.catdv.Dialogs.isThumbnailDecodingDisabled()) {
				return placeholderIcon;
			}
			largeIconCache = scaledIcon(192, 144);
		}
		return largeIconCache;
	}
	
	public ImageIcon mediumIcon() {
		if (mediumIconCache == null && hasJpeg()) {
			if (squarebox.catdv.Dialogs.isThumbnailDecodingDisabled()) {
				return placeholderIcon;
			}
			mediumIconCache = scaledIcon(128, 96);
		}
		return mediumIconCache;
	}

	public ImageIcon smallIcon() {
		if (smallIconCache == null && hasJpeg()) {
			if (squarebox.catdv.Dialogs.isThumbnailDecodingDisabled()) {
				return placeholderIcon;
			}
			smallIconCache = scaledIcon(64, 48);
		}
		return smallIconCache;
	}

	public ImageIcon tinyIcon() {
		if (tinyIconCache == null && hasJpeg()) {
			if (squarebox.catdv.Dialogs.isThumbnailDecodingDisabled()) {
				return placeholderIcon;
			}
			tinyIconCache = scaledIcon(24, 16);
		}
		return tinyIconCache;
	}

	
	/**
	 * Hashcode derived from the store's string form and the timecode
	 */
	@Override
	public int hashCode() {
		// A computed value of 0 is stored but still looks uncomputed, so such a thumbnail rescans
		// the string on every call.
		if (cachedHash != 0) { // zero means not yet computed
			return cachedHash;
		}
		
		int result = 0;
		int bank = 0;
		String id = store.toString();
		
		for (int i = 0; i < id.length(); i++) {
			char ch = id.charAt(i);
			switch (ch) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				result += ch;
				break;
			// A separator scales the running value by 19, adds its position, and records that
			// position in bank so the next character can be checked against it.
			case ':':
			case ';':
			case '.':
				result = result * 19 + i;
				bank = i;
				break;
			case '@':
				if (bank < 0) {
					result = timecode.hashValue();
				}
				break;
			default:
				result += ch;
				// A character straight after a separator, other than 'T' or '$', sets bank to -1.
				// A '@' seen later then replaces the whole result with timecode.hashValue().
				if (i == bank+1 && ch != 'T' && ch != '$') {
					bank = -1;
				} else if (bank > 0) {
					bank = 0;
				}
				break;
			}
		}
		
		// This hash mixes only the store's string form and the timecode; the item comes in solely
		// through the stills fallback below. So thumbnails of different items at the same timecode
		// in one store share a hash. Multiplication binds tighter than ^, so this is
		// (result*bank*17) ^ timecode.getFrames(). If bank ends at 0, the hash is just timecode.getFrames();
		// for example, 250 gives 250.
		cachedHash = result * bank * 17 ^ timecode.getFrames();
		
		// For stills fall back to the item's hashcode when the computed value is zero
		if (cachedHash == 0) {
			if (item.isStill()) {
				cachedHash = item.hashCode();
			}
		}
		
		return cachedHash;
	}

	/**
	 * Returns aspect ratio of the thumbnail, ie height/width, or width/height if
	 * the orientation is 90 or 270 degrees.
	 */
	public float aspectRatio() {
		try {
			boolean pivot = (this.orientation == 90 || this.orientation == 270);
			float w = width();
			float h = height();
			if (w < 0 || h < 0) {
				return 0f;
			}
			// For 256x192 this gives 0.75, or 1.333 when rotated by 90 or 270. It returns 0 while
			// the size is unknown.
			return (pivot) ? (w / h) : (h / w);
			
		}
		catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Thumbnails are equal when they have the same timecode and media
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Thumbnail)) {
			return false;
		}
		Thumbnail t = (Thumbnail)obj;
		if (!timecode.equals(t.timecode)) {
			return false;
		}
		// When item.getTape() is non-null, items match by that value alone; otherwise by item
		// equality.
		if (item.getTape() != null) {
			return item.getTape().equals(t.item.getTape());
		}
		return item.equals(t.item);
	}
	
	/**
	 * Returns display string
	 */
	@Override
	public String toString() {
		return item + ":" + frame + " " + timecode;
	}


	/**
	 * Frees up the Image resources of this thumbnail so that we don't
	 * run out of memory.
	 * 
	 * @return true if anything was actually cleared
	 */
	public boolean releaseImages() {
		if (image == null && fullIconCache == null && mediumIconCache == null && largeIconCache == null && smallIconCache == null && tinyIconCache == null) {
			return false;
		}
		flushIcons();
		if (image != null) {
			image.flush();
		}
		image = null;
		return true;
	}

	/**
	 * Discard any icons made from the source image for this thumbnail. The
	 * next time an icon is requested it will be regenerated from the source
	 * image.
	 */
	private void flushIcons() {
		if (tinyIconCache != null) { tinyIconCache.getImage().flush(); }
		if (mediumIconCache != null) { mediumIconCache.getImage().flush(); }
		if (largeIconCache != null) { largeIconCache.getImage().flush(); }
		if (fullIconCache != null) { fullIconCache.getImage().flush(); }
		if (smallIconCache != null) { smallIconCache.getImage().flush(); }
		
		tinyIconCache = null;
		mediumIconCache = null;
		largeIconCache = null;
		fullIconCache = null;
		smallIconCache = null;
		// Also drops the decoded jpeg source, so a later size or image request reads the store
		// again.
		jpegSource = null;
	}


	public String key() {
		return item.getIndex() + ":" + frame;
	}

	public String sourceName() {
		StringBuffer sb = new StringBuffer();
		if (!item.isStill()) {
			// Slashes become underscores so the item name forms a single path level.
			sb.append(((item.getTape() != null) ? item.getTape().toString() : item.toString()).replace('/', '_'));
			sb.append("/");
			// Timecode separators become underscores so the timecode can be used in a file name.
			sb.append(timecode.toString().replace(':', '_').replace(';', '_'));
			sb.append(".jpg");
			
		} else {
			sb.append("still/");
			String id = item.toString();
			String menc = item.getDirectory();
			if (menc != null) {
				int hc = 0;
				// Hashes the chars from last to first, then folds a negative result to positive
				// and writes it in base 36 as a directory name.
				for (int i = menc.length()-1; i >= 0; --i) {
					hc = (31 * hc) + menc.charAt(i);
				}
				if (hc < 0) { hc = -hc; }
				sb.append(Integer.toString(hc, 36));
				sb.append("/");
			}
			sb.append(id.replace('/', '_'));
			// Strips ".JPG" so that ".jpg" is appended instead. For example, "IMG_1.JPG" becomes
			// "IMG_1.jpg".
			if (id.endsWith(".JPG")) {
				sb.setLength(sb.length() - 4);
			}
			if (!id.endsWith(".jpg")) {
				sb.append(".jpg");
			}
		}
		return sb.toString();
	}
	
	public squarebox.$0.XmlElement toElement() {
		squarebox.$0.XmlElement e = new squarebox.$0.XmlElement("THUMBNAIL", key());
		e.addAttribute("SRC", sourceName());
		e.addAttribute("DVINFO", info);
		e.addAttribute("ORIENTATION", (long)orientation);
		e.addAttribute("RECDATE", getDate());
		e.addAttribute("MEDIA", item.getIndex());
		e.addAttribute("FRAME", (long)frame);
		e.addAttribute("TC", timecode);
		// the info timecode is written separately when it differs from the thumbnail timecode
		if (info != null && !timecode.equals(info.getTimecode())) {
			e.addAttribute("DVTC", info.getTimecode());
		}
		return e;
	}

	protected void finalize() {
		synchronized (Thumbnail.class) { instances--; }
	}
	public static int getInstanceCount() {
		return instances;
	}

	public int jpegLength() {
		byte[] jpeg = store.getJpeg(this);
		return jpeg == null ? 0 : jpeg.length;
	}

	/**
	 * Orders thumbnails by the size of their stored jpeg, smallest first.
	 */
	public int compareWith(Object o) {
		Thumbnail t = (Thumbnail)o;
		return jpegLength() - t.jpegLength();
	}

	// =================================================================================================

	// Image statistics

	private long 		sumRed;
	private long 		sumGreen;
	private long 		sumBlue;
	private long 		sumLuma;
    private long 		sumSquares;
    private int  		pixelCount;
    private int			minLuma;
    private int			maxLuma;
	private int  		meanLuma;
	private int  		contrast;
    private float		hsb[];

	public int meanLuma() {
		// pixelCount stays 0 until stats have been gathered, so it doubles as the "not yet
		// computed" flag.
		if (pixelCount == 0) { computeStats(); }
		return meanLuma;
	}
	
	public int contrast() {
		if (pixelCount == 0) { computeStats(); }
		return contrast;
	}
    
	/** Returns hue as integer percentage */ 
	public int hue() {
		if (pixelCount == 0) { computeStats(); }
		return hsb == null ? 0 : (int)(hsb[0]*100f);
	}
	
	/** Computes brightness, contrast and average colour from the image pixels */
	private synchronized void computeStats() {
		ensureImage();
		if (image == null) {
			return;
		}
		sumSquares = 0;
		sumBlue = 0;
		sumRed = 0;
		sumGreen = 0;
		sumLuma = 0;
		java.awt.image.PixelGrabber grabber = new java.awt.image.PixelGrabber(image, 0, 0, -1, -1, true);
		try { if (!grabber.grabPixels()) return; } catch (InterruptedException e) { return; }
		final ImageProducer producer = new java.awt.image.MemoryImageSource(grabber.getWidth(), grabber.getHeight(), (int[]) grabber.getPixels(), 0, grabber.getWidth());
		ImageConsumer consumer = new ImageConsumer() {
			
			public void setHints (int hintflags) {
			}
			
			public void setDimensions (int width, int height) {
			}
	    
			public void setPixels (int x, int y, int w, int h,ColorModel model, byte pixels[], int off, int scansize) {
			}
	    
			public void setPixels (int x, int y, int w, int h,ColorModel model, int pixels[], int off, int scansize){
				for (int i = x; i < x+w; ++i) {
					for (int j = y; j < y+h; ++j) {
						// Pixels are laid out row by row with stride scansize, the block's first
						// pixel (x, y) at off, so (i, j) maps to (j-y)*scansize + (i-x) + off.
						int p = ((j - y) * scansize) + (i - x) + off;
						int r = (pixels[p] >> 16) & 0xFF;
				        int g = (pixels[p] >>  8) & 0xFF;
				        int b = (pixels[p]      ) & 0xFF;
				        // Weights 3+5+2 sum to 10, so luma runs from 0 to 2550, not 0 to 255.
				        // meanLuma, minLuma and maxLuma are on that scale, and white gives 2550.
				        int luma = (3*r + 5*g + 2*b);

				        if (pixelCount == 0 || luma < minLuma) {
				        	minLuma = luma;
				        }
				        if (pixelCount == 0 || luma > maxLuma) {
				        	maxLuma = luma;
				        }
				        sumLuma += luma;
				        sumSquares += luma*luma;
				        
				        sumRed += r;
				        sumGreen += g;
				        sumBlue += b;
				        ++pixelCount;
					}
				}
			}
			
			public void setProperties(Hashtable<?, ?> properties) {
			}
		    
			public void setColorModel (ColorModel model) {
			}
		   
			@SuppressWarnings("synthetic-access")
			public  void imageComplete (int status) {
				producer.removeConsumer(this);
			}
		};
		producer.startProduction(consumer);
		
		if (pixelCount > 0) {
			meanLuma = (int)(sumLuma / pixelCount);
			// Standard deviation computed as sqrt(E[luma²] - mean²). Squares reach at most 2550² =
			// 6502500, which fits an int; the running sum is a long.
			contrast = (int)Math.sqrt((sumSquares/pixelCount) - (meanLuma*meanLuma));
			
			int avgR = (int)(sumRed / pixelCount);
			int avgG = (int)(sumGreen / pixelCount);
			int avgB = (int)(sumBlue / pixelCount);
			if (avgR < 0) { avgR = 0; } if (avgR > 255) { avgR = 255; }
			if (avgG < 0) { avgG = 0; } if (avgG > 255) { avgG = 255; }
			if (avgB < 0) { avgB = 0; } if (avgB > 255) { avgB = 255; }
			hsb = Color.RGBtoHSB(avgR, avgG, avgB, null);
			System.out.println(this + " brightness=" + meanLuma +" min=" + minLuma+ " max=" + maxLuma + " contrast="+contrast+" pixels=" + pixelCount+" h="+hsb[0]+" s="+hsb[1]+" b="+hsb[2]);
		}
	}

}
