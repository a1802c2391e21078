/*
 * Holds one media file's catalog-server record as plain public fields; only ID is set by the
 * constructor, and the caller fills in the rest.
 */
package squarebox.catdv.shared;

/** A media record of the shared catalog server. Absent times and timecodes are -1. */
public class SSourceMedia {
	public int ID;
	public String file;
	public long mtime;
	public long size;
	public String tape;
	public short tcFmt;
	public int start, end, qttc;
	public String video, audio, tracks, userData;
	public int dataRate;
	public boolean still;
	public int movieStart, movieDuration, startFrame, movieFrames;

	public SSourceMedia(int id) {
		ID = id;
	}
}
