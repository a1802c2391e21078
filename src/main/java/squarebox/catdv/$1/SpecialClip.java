package squarebox.catdv.$1;

/*
	A special kind of clip, drawn on its own background by the cell renderer. Nothing in this
	program creates one.
 */

public abstract class SpecialClip extends BaseClip {
}
