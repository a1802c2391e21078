/* Stand-in for QuickTime for Java (not available): a media handler, the component that handles a
   media type; its description's subtype is the media's handler type and its name the handler
   name in the file. */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.util.QTUtils;

public class MediaHandler extends ComponentIdentifier {
	public MediaHandler(Media media) {
		super(describe(media));
	}

	private static ComponentDescription describe(Media media) {
		try {
			HandlerInfo h = media.getHandlerDescription();
			return new ComponentDescription(QTUtils.toOSType("mhlr"), h.subType, 0, 0, 0, h.name);
		}
		catch (QTException e) {
			throw new IllegalStateException(e);
		}
	}
}
