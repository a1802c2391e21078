/*
 * Gives the base clip its two ways of being built: from a saved element's attributes, or field by
 * field from an import. It also lets the importer attach metadata text, an alternative creation
 * date and the hidden flag.
 */
package squarebox.catdv.$1;

import org.xml.sax.AttributeList;

import squarebox.$0.DateTime;
import squarebox.$0.Timecode;

/*
	A plain clip: read from a CLIP element, or built by the movie importer.
 */

public class Clip extends BaseClip {

	public Clip(AttributeList attrs) {
		super(attrs);
	}

	/**
	 * The importer's clip. The arguments it always passes as null or false (6, 7, 11, 14, 15,
	 * 21) are not kept.
	 */
	public Clip(String name, Tape tape, String importNote, Timecode in, Timecode out, Object unused6,
		Object unused7, ImportSource source, Kind kind, String number, Object unused11, String notes,
		String[] keywords, boolean unused14, Object unused15, short orientation,
		squarebox.catdv.$3.$2.DvFrameInfo frame, String warnings, CatdvMedia media, Thumbnail poster,
		Object unused21)
	{
		// Fields are set directly without changed(), so no event fires; the clip has no catalog
		// until bind, and the implicit base constructor still counts the instance.
		this.name = name;
		this.tape = tape;
		this.importNote = importNote;
		this.in = in;
		this.out = out;
		this.source = source;
		this.kind = kind;
		this.number = number;
		this.notes = notes;
		this.keywords = keywords;
		this.orientation = orientation;
		// Only whether frame info was given is kept, not the info itself.
		this.frames = frame != null;
		this.warnings = warnings;
		this.media = media;
		this.poster = poster;
	}

	// user data and metadata text of the movie, kept by its media record
	public void setMetadataText(String info) {
		if (media != null)
			media.setMetadata(null, info, null);
	}

	// alternative creation date
	public void setAltCreation(DateTime date) {
		altCreation = date;
	}

	/**
	 * Unlike setAltCreation, this fires a clip event once the clip is in a catalog.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		changed();
	}
}
