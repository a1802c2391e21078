/* Stand-in for QuickTime for Java (not available): the timecode at a media time, as its
   definition and frame number. */
package quicktime.std.qtcomponents;

public class TimeCodeInfo {
	public TimeCodeDef definition;
	public int frameNumber;

	public TimeCodeInfo(TimeCodeDef definition, int frameNumber) {
		this.definition = definition;
		this.frameNumber = frameNumber;
	}

	public String toString() {
		return "TimeCodeInfo[" + definition + ",frameNumber=" + frameNumber + "]";
	}
}
