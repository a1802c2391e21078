/*
 * Builds a catalog from media and thumbnail records fetched from the shared server. Each media
 * record is wrapped in CatdvMedia and indexed by its record ID, and Thumbnail.fromThumbnail
 * attaches each thumbnail. For saving, dirty media and every thumbnail are turned back into
 * records.
 */
package squarebox.catdv.$1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import squarebox.catdv.shared.SSourceMedia;
import squarebox.catdv.shared.SThumbnail;

/*
	A catalog made from the shared server's records: its media and thumbnails come from
	SSourceMedia and SThumbnail records, and are written back to records the same way.
 */

public class ServerCatalog extends Catalog {
	private Hashtable mediaById = new Hashtable();

	public ServerCatalog(SSourceMedia[] media, SThumbnail[] thumbnails) {
		// A later record with the same ID replaces the earlier one in the map.
		for (int i = 0; i < media.length; i++)
			mediaById.put(Integer.valueOf(media[i].ID), new CatdvMedia(this, media[i]));
		for (int i = 0; i < thumbnails.length; i++)
			Thumbnail.fromThumbnail(this, thumbnails[i]);
	}

	/** The media of the record with this id, or null. */
	public Object mediaForId(int id) {
		return mediaById.get(Integer.valueOf(id));
	}

	/** Records of the media that are new or changed. */
	public SSourceMedia[] getChangedMedia() {
		Vector v = new Vector();
		// Only media flagged dirty are turned into records, so unchanged ones are not sent back.
		for (int i = 0; i < sourceMediaCount(); i++) {
			if (sourceMediaAt(i).isDirty())
				v.addElement(sourceMediaAt(i).toSourceMedia());
		}
		SSourceMedia[] a = new SSourceMedia[v.size()];
		v.copyInto(a);
		return a;
	}

	/** Records of all thumbnails. */
	public SThumbnail[] getThumbnailRecords() {
		Vector v = new Vector();
		for (Enumeration e = getThumbnails().allThumbnails(); e.hasMoreElements(); ) {
			Thumbnail t = (Thumbnail) e.nextElement();
			SThumbnail r = new SThumbnail();
			// Each record takes the thumbnail's id first, and writeTo() then fills in the rest of
			// it.
			r.ID = t.id();
			t.writeTo(r);
			v.addElement(r);
		}
		SThumbnail[] a = new SThumbnail[v.size()];
		v.copyInto(a);
		return a;
	}
}
