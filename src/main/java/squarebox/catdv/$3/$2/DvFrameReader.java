/*
 * Finds one frame's sample in a QuickTime DV track and parses its DIF blocks into a DvFrameInfo.
 * Both public entry points turn a frame number into the time of the frame's middle, so truncation
 * cannot land on a neighbouring frame; any read failure gives null. parse walks the blocks once,
 * noting where each pack type first appears, then decodes from those first copies.
 */
package squarebox.catdv.$3.$2;

import java.util.Calendar;
import java.util.GregorianCalendar;

import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.util.QTHandleRef;

import squarebox.$0.DateTime;
import squarebox.$0.Timecode;

/**
 * Reads what a DV frame tells from its DIF data (IEC 61834): the video system from the header
 * block, the timecode pack (0x13) of the subcode, the recording date and time packs (0x62, 0x63),
 * the audio sample rate (0x50) and the recording start and end points (0x51) of the audio
 * auxiliary data, and the aspect ratio (0x61) of the video auxiliary data. A frame is stable when
 * it has a recording date and every copy of its timecode and date packs agrees.
 */
public class DvFrameReader {

	/** The frame absFrame of a scan that found frameCount frames over the scanned span. */
	public static DvFrameInfo readScannedFrame(Media media, Track track, int absFrame, int scanStart, int scanDuration,
			int frameCount, short tcFmt) {
		if (frameCount <= 0)
			return null;
		// The guard keeps the division from being by zero. E.g. scanStart 0, scanDuration 3000 and
		// 100 frames put frame 10 at 10.5*3000/100 = 315.
		return read(media, track, scanStart+(int) ((absFrame+0.5)*scanDuration/frameCount), tcFmt);
	}

	/** The frame absFrame at the nominal rate of tcFmt, in a movie of the time scale. */
	public static DvFrameInfo readNominalFrame(Media media, Track track, int absFrame, short tcFmt, int timeScale) {
		// E.g. if fps gives 25 and the time scale is 600, frame 2 is at 2.5*600/25 = 60.
		return read(media, track, (int) ((absFrame+0.5)*timeScale/MovieUtils.fps(tcFmt)), tcFmt);
	}

	/** The frame at a movie time (its middle), or null when it cannot be read. */
	private static DvFrameInfo read(Media media, Track track, int movieTime, short tcFmt) {
		try {
			if (movieTime < 0 || movieTime >= track.getDuration())
				return null;
			int mediaTime = track.trackTimeToMediaTime(movieTime);
			byte[] data = ((QTHandleRef) media.getSample(0, mediaTime, 1).data).getBytes();
			return parse(data, tcFmt);
		}
		catch (Exception e) {
			System.out.println("Can't read DV frame at "+movieTime+": "+e);
			return null;
		}
	}

	/** The frame info of a DIF frame, or null when it has no DIF header. */
	static DvFrameInfo parse(byte[] b, short tcFmt) {
		// Offset 0 means not seen: it is always a block's id byte, never a pack, since packs start
		// at least three bytes into a block.
		int[] first = new int[256]; // offset of the first pack of each type
		boolean agree = true, header = false, pal = false;
		for (int block = 0; block+80 <= b.length; block += 80) {
			int type = (b[block]&0xFF)>>5;
			if (type == 0 && !header) {
				header = true;
				// Only the first header block counts; bit 0x80 of its fourth byte set means PAL,
				// clear means NTSC.
				pal = (b[block+3]&0x80) != 0;
			}
			else if (type == 1) // subcode: six 8-byte sync blocks, each ending in a pack
				for (int i = 0; i < 6; i++)
					agree &= pack(b, block+6+8*i, first);
			else if (type == 2) // video auxiliary: fifteen packs
				for (int i = 0; i < 15; i++)
					agree &= pack(b, block+3+5*i, first);
			else if (type == 3) // audio: one pack
				agree &= pack(b, block+3, first);
		}
		if (!header)
			return null;

		Timecode tc = null;
		int p = first[0x13];
		// Bytes 4, 3, 2 and 1 of the pack are hours, minutes, seconds and frames; e.g. 01, 45, 23
		// and 10 give "01452310". Any non-decimal digit leaves the timecode null.
		if (p > 0 && bcd(b, p+1, 0x3F) >= 0 && bcd(b, p+2, 0x7F) >= 0 && bcd(b, p+3, 0x7F) >= 0 &&
				bcd(b, p+4, 0x3F) >= 0)
			tc = new Timecode(two(bcd(b, p+4, 0x3F))+two(bcd(b, p+3, 0x7F))+two(bcd(b, p+2, 0x7F))+
					two(bcd(b, p+1, 0x3F)), tcFmt);

		DateTime recDate = null;
		int d = first[0x62], t = first[0x63];
		if (d > 0 && t > 0) {
			int day = bcd(b, d+2, 0x3F), month = bcd(b, d+3, 0x1F), year = bcd(b, d+4, 0xFF);
			int hour = bcd(b, t+4, 0x3F), min = bcd(b, t+3, 0x7F), sec = bcd(b, t+2, 0x7F);
			if (day >= 1 && day <= 31 && month >= 1 && month <= 12 && year >= 0 && hour >= 0 &&
					hour < 24 && min >= 0 && min < 60 && sec >= 0 && sec < 60) {
				// Two-digit years below 75 count as 2000s (07 is 2007), others as 1900s (98 is
				// 1998); Calendar months start at 0, and the default time zone applies.
				Calendar cal = new GregorianCalendar(year < 75 ? 2000+year : 1900+year, month-1, day,
						hour, min, sec);
				recDate = new DateTime(cal.getTimeInMillis());
			}
		}

		int audioRate = 0;
		if (first[0x50] > 0) {
			int fs = (b[first[0x50]+4]>>3)&7;
			audioRate = fs == 0 ? 48000 : fs == 1 ? 44100 : fs == 2 ? 32000 : 0;
		}
		int control = first[0x51];
		// These count as set when their bit is clear: 0x80 for a start, 0x40 for an end.
		boolean startEdge = control > 0 && (b[control+2]&0x80) == 0;
		boolean endEdge = control > 0 && (b[control+2]&0x40) == 0;
		boolean wide = first[0x61] > 0 && (b[first[0x61]+2]&7) == 2;

		int frameSize = pal ? 144000 : 120000;
		// A sample that is not a whole number of frames, e.g. 150000 bytes of PAL, is flagged as
		// an error but still parsed.
		String error = b.length%frameSize != 0 ? "DV frame of "+b.length+" bytes" : null;
		return new DvFrameInfo(pal ? "PAL" : "NTSC", tc, recDate, audioRate, wide, null, startEdge, endEdge,
				agree && recDate != null, error);
	}

	/**
	 * Notes the pack at off. Returns false when it is a timecode or recording date pack that
	 * differs from the first copy of it in the frame.
	 */
	private static boolean pack(byte[] b, int off, int[] first) {
		int type = b[off]&0xFF;
		if (type == 0xFF)
			return true;
		if (first[type] == 0) {
			first[type] = off;
			return true;
		}
		// Only timecode and recording date and time packs are compared; later copies of any other
		// type are ignored.
		if (type != 0x13 && type != 0x62 && type != 0x63)
			return true;
		for (int i = 1; i < 5; i++)
			if (b[off+i] != b[first[type]+i])
				return false;
		return true;
	}

	/** The two-digit BCD value of a pack byte under the mask, or -1 when not decimal. */
	private static int bcd(byte[] b, int off, int mask) {
		int v = b[off]&mask;
		int tens = v>>4, units = v&15;
		// E.g. 0x59 gives 59, while 0x5A has a units digit of 10 and gives -1.
		return tens > 9 || units > 9 ? -1 : 10*tens+units;
	}

	private static String two(int v) {
		return (v < 10 ? "0" : "")+v;
	}
}
