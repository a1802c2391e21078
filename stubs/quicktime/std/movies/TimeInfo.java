/* Stand-in for QuickTime for Java (not available): a time and a duration, the answer of
   Track.getNextInterestingTime (time -1 when there is none). */
package quicktime.std.movies;

public class TimeInfo {
	public int time;
	public int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}

	public String toString() {
		return "TimeInfo[time=" + time + ",duration=" + duration + "]";
	}
}
