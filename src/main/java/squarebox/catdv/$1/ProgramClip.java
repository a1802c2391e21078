/*
 * Represents a clip usage that names a catalog clip. bind() resolves that name once, then copies
 * tape, media, import source and import note from the resolved clip. The copy made by copyTo()
 * drops the resolved clip, so its next bind looks the name up in the target catalog.
 */
package squarebox.catdv.$1;

import org.xml.sax.AttributeList;

/*
	A use of a catalog clip in a sequence (CLIPUSAGE, or the old PROGCLIP): its own range of the
	clip named by the CLIP attribute, whose tape, media and import source it takes when bound
	while the catalog loads.
 */

public class ProgramClip extends BaseClip {
	private String clipName;
	private BaseClip clip;

	public ProgramClip(AttributeList attrs) {
		super(attrs);
		clipName = attrs.getValue("CLIP");
	}

	public boolean bind(Catalog c) {
		boolean missing = super.bind(c);
		// Looked up only while unresolved, so later binds reuse the first match; an unknown name
		// leaves the usage's own tape and media untouched.
		if (clip == null && clipName != null)
			clip = c.clipByName(clipName);
		if (clip != null) {
			tape = clip.getTape();
			media = clip.getMedia();
			source = clip.getImportSource();
			importNote = clip.getImportNote();
		}
		return missing;
	}

	public BaseClip copyTo(Catalog target) {
		ProgramClip p = (ProgramClip) super.copyTo(target);
		p.clip = null;
		return p;
	}

	public squarebox.$0.XmlElement toXml() {
		squarebox.$0.XmlElement e = toXml("CLIPUSAGE");
		e.addAttribute("CLIP", clipName);
		return e;
	}
}
