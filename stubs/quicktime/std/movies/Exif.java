/* Stand-in for QuickTime for Java (not available): the EXIF tags of a JPEG file (the TIFF IFDs
   in its APP1 'Exif' segment: IFD0 and the Exif IFD) as user data items of type
   ('e'<<24)|('x'<<16)|tag holding the value bytes, big-endian, as QuickTime's graphics importer
   gives them. */
package quicktime.std.movies;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import quicktime.std.movies.media.UserData;

class Exif {
	private final byte[] b;
	private final int base;
	private final boolean intel;

	private Exif(byte[] b, int base) {
		this.b = b;
		this.base = base;
		this.intel = b[base] == 'I';
	}

	static UserData read(File file) {
		UserData ud = new UserData();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			if (in.readUnsignedShort() != 0xFFD8)
				return ud;
			while (true) {
				int marker = in.readUnsignedShort();
				int len = in.readUnsignedShort();
				if (marker == 0xFFDA || (marker & 0xFF00) != 0xFF00 || len < 2)
					break;
				byte[] seg = new byte[len - 2];
				in.readFully(seg);
				if (marker == 0xFFE1 && seg.length > 14 && new String(seg, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
					Exif exif = new Exif(seg, 6);
					exif.ifd(exif.u32(4), ud, true);
					break;
				}
			}
		}
		catch (IOException | RuntimeException e) {
			// what was read so far is kept
		}
		return ud;
	}

	private void ifd(int at, UserData ud, boolean follow) {
		int n = u16(at);
		for (int k = 0; k < n; k++) {
			int e = at + 2 + 12 * k;
			int tag = u16(e), type = u16(e + 2), count = u32(e + 4);
			int unit = type == 3 || type == 8 ? 2 : type == 4 || type == 9 || type == 11 || type == 5 || type == 10 ? 4 : type == 12 ? 8 : 1;
			int size = count * (type == 5 || type == 10 ? 8 : unit);
			int from = size <= 4 ? base + e + 8 : base + u32(e + 8);
			if (size < 0 || from + size > b.length)
				continue;
			byte[] value = new byte[size];
			for (int i = 0; i < size; i++)
				value[i] = b[intel ? from + (i / unit) * unit + unit - 1 - i % unit : from + i];
			ud.add(0x65780000 | tag, value);
			if (tag == 0x8769 && follow)
				ifd(u32(e + 8), ud, false);
		}
	}

	// Offsets from the TIFF header, in its byte order.
	private int u16(int at) {
		int x = b[base + at] & 0xFF, y = b[base + at + 1] & 0xFF;
		return intel ? y << 8 | x : x << 8 | y;
	}

	private int u32(int at) {
		return intel ? u16(at + 2) << 16 | u16(at) : u16(at) << 16 | u16(at + 2);
	}
}
