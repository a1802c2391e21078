/* Stand-in for QuickTime for Java (not available): a component's type, subtype, maker, flags
   and name; with zeros it is a search key for ComponentIdentifier.find. */
package quicktime.std.comp;

import quicktime.util.QTUtils;

public class ComponentDescription {
	private final int type, subType, manufacturer, flags, mask;
	private final String name;

	public ComponentDescription(int type, int subType, int manufacturer, int flags, int mask) {
		this(type, subType, manufacturer, flags, mask, null);
	}

	public ComponentDescription(int type, int subType, int manufacturer, int flags, int mask, String name) {
		this.type = type;
		this.subType = subType;
		this.manufacturer = manufacturer;
		this.flags = flags;
		this.mask = mask;
		this.name = name;
	}

	public int getSubType() {
		return subType;
	}

	public int getFlags() {
		return flags;
	}

	public String getName() {
		return name;
	}

	// True when this component fits the search key (zero fields match anything).
	boolean matches(ComponentDescription key) {
		return (key.type == 0 || key.type == type) && (key.subType == 0 || key.subType == subType)
			&& (key.manufacturer == 0 || key.manufacturer == manufacturer)
			&& (flags & key.mask) == (key.flags & key.mask);
	}

	public String toString() {
		return "ComponentDescription[type=" + QTUtils.fromOSType(type) + ",subType="
			+ QTUtils.fromOSType(subType) + ",manufacturer=" + QTUtils.fromOSType(manufacturer)
			+ ",flags=0x" + Integer.toHexString(flags) + ",name=" + name + "]";
	}
}
