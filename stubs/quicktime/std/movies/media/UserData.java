/* Stand-in for QuickTime for Java (not available): the user data of a movie, track or media: the
   items of its 'udta' atom (type and raw bytes), or, for a still image, its EXIF tags. */
package quicktime.std.movies.media;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import org.mp4parser.Box;
import org.mp4parser.boxes.iso14496.part12.UserDataBox;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public class UserData extends QTObject {
	private final Vector types = new Vector();	// Integer, in file order
	private final Vector items = new Vector();	// byte[]

	public UserData() {
	}

	/** Stand-in internal: the items of a 'udta' atom, each without its size and type. */
	public static UserData fromBox(UserDataBox udta) throws IOException {
		UserData ud = new UserData();
		for (Box b : udta.getBoxes()) {
			byte[] raw = Media.bytesOf(b);
			int header = raw.length >= 16 && raw[0] == 0 && raw[1] == 0 && raw[2] == 0 && raw[3] == 1 ? 16 : 8;
			if (raw.length >= header)
				ud.add(QTUtils.toOSType(b.getType()), Arrays.copyOfRange(raw, header, raw.length));
		}
		return ud;
	}

	/** Stand-in internal: adds an item. */
	public void add(int type, byte[] data) {
		types.addElement(type);
		items.addElement(data);
	}

	public static UserData fromMovie(Movie movie) throws QTException {
		return movie.getUserData();
	}

	public static UserData fromTrack(Track track) throws QTException {
		return track.getUserData();
	}

	public static UserData fromMedia(Media media) throws QTException {
		return media.getUserData();
	}

	/** The type after the given one (0 = the first), or 0 after the last. */
	public int getNextType(int type) throws QTException {
		Vector distinct = new Vector();
		for (int i = 0; i < types.size(); i++)
			if (!distinct.contains(types.elementAt(i)))
				distinct.addElement(types.elementAt(i));
		int i = type == 0 ? 0 : distinct.indexOf(type) + 1;
		if (type != 0 && i == 0)
			return 0;
		return i < distinct.size() ? (Integer) distinct.elementAt(i) : 0;
	}

	public int countType(int type) throws QTException {
		int n = 0;
		for (int i = 0; i < types.size(); i++)
			if ((Integer) types.elementAt(i) == type)
				n++;
		return n;
	}

	/** The index-th item (from 1) of a type. */
	public QTHandle getData(int type, int index) throws QTException {
		for (int i = 0; i < types.size(); i++)
			if ((Integer) types.elementAt(i) == type && --index == 0)
				return new QTHandle((byte[]) items.elementAt(i));
		throw new QTException("No user data item " + QTUtils.fromOSType(type), -2026);
	}
}
