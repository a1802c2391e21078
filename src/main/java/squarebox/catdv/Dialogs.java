/*
 * warn, error and fatalError all pass a message type to show, which picks a dialog or standard
 * error. The clipboard is one static Vector for the whole program. setClipboard also caches each
 * clip's thumbnail JPEGs.
 */
package squarebox.catdv;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JOptionPane;

import com.apple.mrj.MRJOSType;

/**
 * Application-wide messages, the clip clipboard and platform flags. Messages show a JOptionPane,
 * or go to standard error when the JVM is headless.
 */
public class Dialogs {
	/** Mac file type and creator of catalog files. */
	public static final MRJOSType FILE_TYPE = new MRJOSType("Ctlg");
	public static final MRJOSType FILE_CREATOR = new MRJOSType("MCtl");
	/** Mac file type of text files the program writes, with the program as creator. */
	public static final MRJOSType TEXT_FILE_TYPE = new MRJOSType("TEXT");
	public static final MRJOSType TEXT_FILE_CREATOR = FILE_CREATOR;

	/**
	 * Null stands for an empty clipboard; setClipboard never stores an empty Vector.
	 */
	private static Vector clipboard;

	public static void warn(String title, String msg) {
		show(null, title, msg, JOptionPane.WARNING_MESSAGE);
	}

	public static void error(String title, String msg) {
		show(null, title, msg, JOptionPane.ERROR_MESSAGE);
	}

	/** Reports a fatal error. */
	public static void fatalError(Component parent, Throwable t) {
		// The stack trace goes to standard error before any dialog opens.
		t.printStackTrace();
		show(parent, "Error", String.valueOf(t), JOptionPane.ERROR_MESSAGE);
	}

	static void show(Component parent, String title, String msg, int type) {
		if (GraphicsEnvironment.isHeadless())
			System.err.println(title + ": " + msg);
		else
			JOptionPane.showMessageDialog(parent, msg, title, type);
	}

	/** The clips on the clipboard, or null when it is empty. */
	public static Vector getClipboard() {
		return clipboard;
	}

	public static void setClipboard(Vector clips) {
		// Null and empty both clear the clipboard, so getClipboard returns null rather than an
		// empty Vector.
		clipboard = (clips == null || clips.isEmpty()) ? null : clips;
		// keeps the thumbnails' JPEG bytes, for a paste after the source catalog closed
		for (int i = 0; clipboard != null && i < clipboard.size(); i++) {
			// Every element must be a BaseClip, or the cast throws.
			squarebox.catdv.$1.Thumbnail[] t = ((squarebox.catdv.$1.BaseClip) clipboard.elementAt(i)).getThumbnails();
			for (int j = 0; j < t.length; j++)
				t[j].cacheJpegBytes();
		}
	}

	/** True on Mac OS X, where a missing file may be found again under /Volumes. */
	public static boolean isMacOSX() {
		// The empty default keeps startsWith from seeing null when os.name is unset.
		return System.getProperty("os.name", "").startsWith("Mac OS X");
	}

	/** True while thumbnails are not to be decoded; the placeholder icon is shown instead. */
	public static boolean isThumbnailDecodingDisabled() {
		// This always returns false.
		return false;
	}
}
