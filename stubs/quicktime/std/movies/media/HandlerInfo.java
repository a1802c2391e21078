/* Stand-in for QuickTime for Java (not available): a media's handler description; subType is the
   media type ('vide', 'soun', 'tmcd'...). */
package quicktime.std.movies.media;

public class HandlerInfo {
	public int subType;
	public String name;

	public HandlerInfo(int subType, String name) {
		this.subType = subType;
		this.name = name;
	}
}
