/* Stand-in for Apple's MRJ Toolkit (not available): Mac file type and creator, which other
   systems do not have, so nothing is set. */
package com.apple.mrj;

import java.io.File;
import java.io.IOException;

public class MRJFileUtils {
	public static void setFileTypeAndCreator(File file, MRJOSType type, MRJOSType creator) throws IOException {
	}

	public static void setFileType(File file, MRJOSType type) throws IOException {
	}

	public static void setFileCreator(File file, MRJOSType creator) throws IOException {
	}
}
