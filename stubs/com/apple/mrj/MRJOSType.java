/* Stand-in for Apple's MRJ Toolkit (not available): a four-character Mac OS type code. */
package com.apple.mrj;

public class MRJOSType {
	private final String code;

	public MRJOSType(String code) {
		this.code = code;
	}

	public String toString() {
		return code;
	}
}
