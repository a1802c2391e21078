package squarebox.catdv.$3.$2;

/**
 * A run of samples of equal duration found while stepping through a track.
 */
class $8 {
	int frameOffset, startTime, sampleCount, sampleDuration;

	$8(int frameOffset, int startTime, int sampleCount, int sampleDuration) {
		this.frameOffset = frameOffset;
		this.startTime = startTime;
		this.sampleCount = sampleCount;
		this.sampleDuration = sampleDuration;
	}

	public String toString() {
		return "SampleRun[frame="+frameOffset+",start="+startTime+",samples="+sampleCount+
				",duration="+sampleDuration+"]";
	}
}
