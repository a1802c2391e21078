/*
 * Applies one field value to every clip in a list model, taking a snapshot of the list first.
 */
package squarebox.catdv.$1;

import java.util.Vector;

import javax.swing.ListModel;

/*
	Writes an edited field value to the clips of a list (the clips of the chosen group).
 */

public class ValueSaver {
	private ListModel clips;

	public ValueSaver(ListModel clips) {
		this.clips = clips;
	}

	public void save(FieldDef field, Object value) {
		// copied first: the list changes as the clips do
		Vector v = new Vector();
		for (int i = 0; i < clips.getSize(); i++)
			v.addElement(clips.getElementAt(i));
		// A field without a setValue() override throws on the first clip, leaving the remaining
		// clips unchanged.
		for (int i = 0; i < v.size(); i++)
			field.setValue((BaseClip) v.elementAt(i), value);
	}
}
