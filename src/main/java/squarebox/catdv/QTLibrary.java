/*
 * Decides a characteristic from a fixed table of media subtypes, keyed by the handler's subtype
 * rather than by querying the handler.
 */
package squarebox.catdv;

import quicktime.QTException;
import quicktime.std.movies.media.MediaHandler;
import quicktime.util.QTUtils;

/**
 * QuickTime helpers.
 */
public class QTLibrary {

	/**
	 * Whether a media handler has a characteristic: 'eyes' visual, 'ears' audible, 'actn' has
	 * actions, 'nonl' non-linear. Decided by the handler's media type.
	 */
	public static boolean hasCharacteristic(MediaHandler handler, int characteristic) throws QTException {
		String type = QTUtils.fromOSType(handler.getInfo().getSubType());
		String types;
		switch (characteristic) {
			case 1702454643: // 'eyes'
				types = "vide text sbtl subt clcp sprt flsh MPEG qtvr pano";
				break;
			case 1700885107: // 'ears'
				types = "soun musi MPEG strm";
				break;
			case 1633907822: // 'actn'
				types = "sprt flsh";
				break;
			case 1852796524: // 'nonl'
				types = "qtvr pano";
				break;
			default:
				return false;
		}
		// The space padding matches whole words only, so "soun" is found but "sou" is not. trim
		// drops trailing blanks from the subtype.
		return (" "+types+" ").indexOf(" "+type.trim()+" ") >= 0;
	}
}
