/*
 * Plain holder of one run's position and sizes, with package-visible fields that other classes
 * here may change.
 */
package squarebox.catdv.$3.$2;

/**
 * A run of samples of equal duration found while stepping through a track.
 */
class SampleRun {
	int frameOffset, startTime, sampleCount, sampleDuration;

	SampleRun(int frameOffset, int startTime, int sampleCount, int sampleDuration) {
		this.frameOffset = frameOffset;
		this.startTime = startTime;
		this.sampleCount = sampleCount;
		this.sampleDuration = sampleDuration;
	}

	/**
	 * Prints all four fields, for example SampleRun[frame=0,start=600,samples=25,duration=24].
	 */
	public String toString() {
		return "SampleRun[frame="+frameOffset+",start="+startTime+",samples="+sampleCount+
				",duration="+sampleDuration+"]";
	}
}
