/* Stand-in for QuickTime for Java (not available): an installed component. The stand-in's only
   searchable components are the movie exporters it can write ('spit' 'MooV' QuickTime movie and
   'spit' 'mpg4' MPEG-4, see MovieExporter); media handlers describe their media type. */
package quicktime.std.comp;

import quicktime.QTException;

public class ComponentIdentifier {
	private static final int APPL = 0x6170706C; // 'appl'

	/** The exporters, as MovieExporter writes them: 'spit' components that export files with a
	    settings dialog (canMovieExportFiles 0x10 | hasMovieExportUserInterface 0x20). */
	private static final ComponentIdentifier[] INSTALLED = {
		new ComponentIdentifier(new ComponentDescription(0x73706974, 0x4D6F6F56, APPL, 0x30, 0, "QuickTime Movie")),
		new ComponentIdentifier(new ComponentDescription(0x73706974, 0x6D706734, APPL, 0x30, 0, "MPEG-4")),
	};

	private final ComponentDescription info;

	public ComponentIdentifier(ComponentDescription info) {
		this.info = info;
	}

	public static ComponentIdentifier find(ComponentDescription desc) {
		return find(null, desc);
	}

	/** The next installed component after previous (null = from the start) fitting desc, or null. */
	public static ComponentIdentifier find(ComponentIdentifier previous, ComponentDescription desc) {
		int i = 0;
		if (previous != null)
			while (i < INSTALLED.length && INSTALLED[i++] != previous)
				;
		for (; i < INSTALLED.length; i++)
			if (INSTALLED[i].info.matches(desc))
				return INSTALLED[i];
		return null;
	}

	public ComponentDescription getInfo() throws QTException {
		return info;
	}

	public String toString() {
		return getClass().getName() + "[" + info + "]";
	}
}
