/* Stand-in for Apple's MRJ Toolkit (not available): a four-character Mac OS type code. Nothing
   is set with it (see MRJFileUtils), so the code is not kept. */
package com.apple.mrj;

public class MRJOSType {
	public MRJOSType(String code) {
	}
}
