/*
 * JList over a DefaultListModel that, when built as ordered, moves its selected rows one step up
 * or down. It does this by removing and reinserting each row in the model, then reselecting the
 * shifted indices.
 */
package squarebox.$0;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/** A list over a DefaultListModel whose selected items can be moved up and down when ordered. */
public class ViewList extends JList {
	private final DefaultListModel model;
	private final boolean ordered;

	public ViewList(DefaultListModel model, boolean ordered) {
		super(model);
		this.model = model;
		this.ordered = ordered;
	}

	public void moveUp() {
		move(-1);
	}

	public void moveDown() {
		move(1);
	}

	/** Moves each selected item one place, keeping them selected; a block at the end stays. */
	private void move(int step) {
		int[] sel = getSelectedIndices();
		if (!ordered || sel.length == 0)
			return;
		// The outermost selected row in the direction of travel decides. If it would leave the
		// list, nothing moves, not even rows away from it, so {0, 3} moving up stays put.
		int edge = sel[step < 0 ? 0 : sel.length - 1] + step;
		if (edge < 0 || edge >= model.getSize())
			return;
		for (int k = 0; k < sel.length; k++) {
			// Rows move starting from the edge side, so each lands in a slot already vacated: {2,
			// 3} moving up puts 2 at 1, then 3 at 2.
			int i = sel[step < 0 ? k : sel.length - 1 - k];
			Object o = model.remove(i);
			model.add(i + step, o);
		}
		for (int k = 0; k < sel.length; k++)
			sel[k] += step;
		setSelectedIndices(sel);
		// edge is now the leading moved row, so scrolling to it keeps the block in view.
		ensureIndexIsVisible(edge);
	}
}
