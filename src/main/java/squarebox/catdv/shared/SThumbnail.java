/*
 * Carries one thumbnail as public fields: the media ID and frame it belongs to, its JPEG bytes and
 * its timecode data; toString shows ID, media and frame.
 */
package squarebox.catdv.shared;

/** A thumbnail record of the shared catalog server. Absent dates and timecodes are -1. */
public class SThumbnail {
	public int ID;
	public int mediaID;
	public int mediaFrame;
	public short orientation;
	public byte[] jpegData;
	public long recDate = -1;
	public int tcFrame = -1;
	public short tcFmt;
	public String dvInfo;

	public String toString() {
		return "SThumbnail[" + ID + " media " + mediaID + ":" + mediaFrame + "]";
	}
}
