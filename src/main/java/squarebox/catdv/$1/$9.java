package squarebox.catdv.$1;

import java.util.EventObject;

/**
 * A catalog event. Ids: 1 clips inserted at index (-1 after a batch), 2 removed, 3 moved to
 * index, 4 one clip changed, 5 dirty state changed, 6 clips appended from index. The message
 * is not kept: nothing reads it.
 */
public class $9 extends EventObject {
	private int id;
	private $21 clip;
	private int index;

	public $9(Catalog source, int id, $21 clip, String msg, int index) {
		super(source);
		this.id = id;
		this.clip = clip;
		this.index = index;
	}

	public int getId() {
		return id;
	}

	public $21 getClip() {
		return clip;
	}

	public int getIndex() {
		return index;
	}
}
