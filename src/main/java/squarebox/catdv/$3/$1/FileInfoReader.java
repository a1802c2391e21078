/*
 * Walks a JPEG's marker segments up to the start of scan, looking for the EXIF block, and turns
 * its orientation tag into degrees. A FileInfo comes back only for a nonzero rotation. Read errors
 * are printed and treated as no information, and the stream is closed either way.
 */
package squarebox.catdv.$3.$1;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads per-file information. The one source it reads is the orientation tag (0x112) of a JPEG
 * file's EXIF block, which gives the picture's rotation; other files give nothing.
 */
public class FileInfoReader {

	/** The file's information, or null when there is none. */
	public static FileInfo read(File file) throws Exception {
		short degrees = 0;
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			if (in.readUnsignedShort() == 0xFFD8) {
				while (true) {
					int marker = in.readUnsignedShort();
					if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA) // start of scan
						break;
					// The segment length counts its own two bytes, so two are subtracted before
					// the body is read.
					byte[] b = new byte[in.readUnsignedShort()-2];
					in.readFully(b);
					if (marker == 0xFFE1 && b.length > 14 && b[0] == 'E' && b[1] == 'x' && b[4] == 0) {
						// The TIFF header starts six bytes into the EXIF segment, after its
						// identifier.
						degrees = orientation(b, 6);
						break;
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println("No file info for "+file+": "+e);
		}
		finally {
			in.close();
		}
		if (degrees == 0)
			return null;
		FileInfo info = new FileInfo();
		info.orientation = degrees;
		return info;
	}

	/** The orientation entry of the first TIFF directory at base, in degrees. */
	private static short orientation(byte[] b, int base) {
		boolean le = b[base] == 'I';
		// Byte order "II" means little endian, else big; the directory offset counts from the
		// start of the TIFF header.
		int dir = base+readInt(b, base+4, 4, le);
		int n = readInt(b, dir, 2, le);
		for (int i = 0; i < n; i++) {
			int entry = dir+2+12*i;
			if (readInt(b, entry, 2, le) == 0x112) {
				int v = readInt(b, entry+8, 2, le);
				return (short) (v == 3 ? 180 : v == 6 ? 90 : v == 8 ? 270 : 0);
			}
		}
		return 0;
	}

	private static int readInt(byte[] b, int off, int len, boolean le) {
		int v = 0;
		// E.g. bytes 01 02 give 0x0102 (258) big endian and 0x0201 (513) little endian.
		for (int i = 0; i < len; i++)
			v = (v<<8)|(b[le ? off+len-1-i : off+i]&0xFF);
		return v;
	}
}
