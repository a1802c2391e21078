/* Stand-in for QuickTime for Java (not available): a movie's time base. Nothing plays in the
   stand-in, so it carries nothing. */
package quicktime.std.clocks;

public class TimeBase {
}
