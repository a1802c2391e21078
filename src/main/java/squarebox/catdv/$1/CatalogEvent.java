/*
 * Carries a catalog change to listeners: the catalog as source, an id for what happened, the clip
 * concerned if there is one, and an index whose meaning depends on the id.
 */
package squarebox.catdv.$1;

import java.util.EventObject;

/**
 * A catalog event. Ids: 1 clips inserted at index (-1 after a batch), 2 removed, 3 moved to
 * index, 4 one clip changed, 5 dirty state changed, 6 clips appended from index. The message
 * is not kept: nothing reads it.
 */
public class CatalogEvent extends EventObject {
	private int id;
	private BaseClip clip;
	private int index;

	public CatalogEvent(Catalog source, int id, BaseClip clip, String msg, int index) {
		super(source);
		this.id = id;
		this.clip = clip;
		this.index = index;
	}

	public int getId() {
		return id;
	}

	public BaseClip getClip() {
		return clip;
	}

	public int getIndex() {
		return index;
	}
}
