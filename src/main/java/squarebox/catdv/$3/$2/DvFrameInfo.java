/*
 * Carries one DV frame's facts between DvFrameReader, which builds it from frame data, and storage
 * as text kept beside a timecode, date, exposure and aspect. toDvInfo writes the text form and
 * fromDvInfo reads it back, so a new field needs a token in both.
 */
package squarebox.catdv.$3.$2;

import java.util.StringTokenizer;

import squarebox.$0.DateTime;
import squarebox.$0.Timecode;

/*
	What a DV frame tells: its timecode and recording date, the video system, the audio sample
	rate, wide screen, exposure, and whether the frame starts or ends a recording. The text form
	(toString, toDvInfo) is "SYSTEM;audio=RATE[;wide][;start][;end][;stable][;exp=TEXT][;err=TEXT]", which
	the factory fromDvInfo reads back.
 */

public class DvFrameInfo {
	private Timecode tc;
	private DateTime recDate;
	private String system, exposure, error;
	private int audioRate;
	private boolean wide, startEdge, endEdge, stable;

	public DvFrameInfo(String system, Timecode tc, DateTime recDate, int audioRate, boolean wide, String exposure,
		boolean startEdge, boolean endEdge, boolean stable, String error)
	{
		this.system = system;
		this.tc = tc;
		this.recDate = recDate;
		this.audioRate = audioRate;
		this.wide = wide;
		this.exposure = exposure;
		this.startEdge = startEdge;
		this.endEdge = endEdge;
		this.stable = stable;
		this.error = error;
	}

	/**
	 * Frame info from its text form plus the values kept beside it; exposure and aspect
	 * ("16:9" = wide) given here override the text. Null when there is nothing to tell.
	 */
	public static DvFrameInfo fromDvInfo(String dvInfo, Timecode tc, DateTime recDate, Object unused, String exposure,
		String aspect)
	{
		// With nothing to describe, no object is made; any one of the three is enough to build
		// one.
		if (dvInfo == null && exposure == null && aspect == null)
			return null;
		// Aspect "16:9" sets wide here; a "wide" token can also set it, but nothing in the text
		// clears it.
		DvFrameInfo f = new DvFrameInfo(null, tc, recDate, 0, "16:9".equals(aspect), exposure, false, false, false, null);
		if (dvInfo != null) {
			StringTokenizer st = new StringTokenizer(dvInfo, ";");
			// The first token is always taken as the system, whatever it says.
			if (st.hasMoreTokens())
				f.system = st.nextToken();
			// A separately kept exposure wins: e.g. "PAL;audio=48000;exp=1/50" read with exposure
			// "1/100" keeps "1/100".
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				// An audio value that is not a number makes parseInt throw, and the exception
				// reaches the caller.
				if (s.startsWith("audio="))
					f.audioRate = Integer.parseInt(s.substring(6));
				else if (s.equals("wide"))
					f.wide = true;
				else if (s.equals("start"))
					f.startEdge = true;
				else if (s.equals("end"))
					f.endEdge = true;
				else if (s.equals("stable"))
					f.stable = true;
				else if (s.startsWith("exp=") && exposure == null)
					f.exposure = s.substring(4);
				else if (s.startsWith("err="))
					f.error = s.substring(4);
			}
		}
		return f;
	}

	public String toDvInfo() {
		// A null system is written as the text "null", which fromDvInfo reads back as that string.
		StringBuffer sb = new StringBuffer(String.valueOf(system));
		sb.append(";audio=").append(audioRate);
		if (wide)
			sb.append(";wide");
		if (startEdge)
			sb.append(";start");
		if (endEdge)
			sb.append(";end");
		if (stable)
			sb.append(";stable");
		// Semicolons become commas so the text cannot split into extra tokens; the commas remain
		// after reading back.
		if (exposure != null)
			sb.append(";exp=").append(exposure.replace(';', ','));
		if (error != null)
			sb.append(";err=").append(error.replace(';', ','));
		return sb.toString();
	}

	public String toString() {
		return toDvInfo();
	}

	/** DV timecode of the frame, or null. */
	public Timecode getTimecode() {
		return tc;
	}

	/** Recording date, or null. */
	public DateTime getRecDate() {
		return recDate;
	}

	public boolean hasRecDate() {
		return recDate != null;
	}

	/** Recording time in seconds. */
	public double getRecTimeSeconds() {
		// Zero when there is no date, else milliseconds over 1000, e.g. 1500 ms gives 1.5.
		return recDate == null ? 0 : recDate.getMillis() / 1000.0;
	}

	/** The video system, e.g. "PAL" or "NTSC". */
	public String getVideoSystem() {
		return system;
	}

	public int getAudioRate() {
		return audioRate;
	}

	public boolean isWide() {
		return wide;
	}

	public String getExposure() {
		return exposure;
	}

	/** Start of a recording. */
	public boolean isRecStart() {
		return startEdge;
	}

	/** End of a recording. */
	public boolean isRecEnd() {
		return endEdge;
	}

	public boolean isStable() {
		return stable;
	}

	/** What was wrong with the frame, or null. */
	public String getError() {
		return error;
	}
}
