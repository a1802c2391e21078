/*
 * Holds a sequence's usages in order and passes binding and copying on to each one. bind() returns
 * true when the base bind or any usage's bind does. copyTo() gives the copy its own list of copied
 * usages.
 */
package squarebox.catdv.$1;

import java.util.Vector;

import org.xml.sax.AttributeList;

/*
	A sequence: an ordered list of clip usages (ProgramClip), written as a SEQUENCE element
	holding CLIPUSAGE elements.
 */

public class Sequence extends BaseClip {
	private Vector usages = new Vector();

	public Sequence(String name, String importNote, ImportSource source) {
		this.name = name;
		this.importNote = importNote;
		this.source = source;
	}

	public Sequence(AttributeList attrs) {
		super(attrs);
	}

	public void addUsage(ProgramClip usage) {
		usages.addElement(usage);
		changed();
	}

	public int clipCount() {
		return usages.size();
	}

	public ProgramClip clipAt(int i) {
		return (ProgramClip) usages.elementAt(i);
	}

	public boolean bind(Catalog c) {
		boolean missing = super.bind(c);
		// |= calls every usage's bind even after one has returned true, so all usages get bound.
		for (int i = 0; i < usages.size(); i++)
			missing |= clipAt(i).bind(c);
		return missing;
	}

	public BaseClip copyTo(Catalog target) {
		Sequence s = (Sequence) super.copyTo(target);
		// The copy gets a new Vector of usage copies, so changing either sequence's usages leaves
		// the other's alone.
		s.usages = new Vector();
		for (int i = 0; i < usages.size(); i++)
			s.usages.addElement(clipAt(i).copyTo(target));
		return s;
	}

	public squarebox.$0.XmlElement toXml() {
		return toXml("SEQUENCE");
	}
}
