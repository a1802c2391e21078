/* Stand-in for QuickTime for Java (not available): a timecode definition (flags, time scale,
   frame duration, frames per second), from the timecode sample description. */
package quicktime.std.qtcomponents;

public class TimeCodeDef {
	private final int flags, timeScale, frameDuration, framesPerSecond;

	public TimeCodeDef(int flags, int timeScale, int frameDuration, int framesPerSecond) {
		this.flags = flags;
		this.timeScale = timeScale;
		this.frameDuration = frameDuration;
		this.framesPerSecond = framesPerSecond;
	}

	/** Bit 0 (1) = drop frame, bit 1 (2) = 24 hour maximum, bit 2 (4) = negative times OK. */
	public int getFlags() {
		return flags;
	}

	public int getTimeScale() {
		return timeScale;
	}

	public int getFrameDuration() {
		return frameDuration;
	}

	public int getFramesPerSecond() {
		return framesPerSecond;
	}

	public String toString() {
		return "TimeCodeDef[flags=" + flags + ",timeScale=" + timeScale + ",frameDuration=" + frameDuration
			+ ",framesPerSecond=" + framesPerSecond + "]";
	}
}
