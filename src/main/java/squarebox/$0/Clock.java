/*
 * Singleton that gives today's local calendar date as a whole-day count from a fixed base day: the
 * base day itself is 0 and the day after it is 1.
 */
package squarebox.$0;

import java.time.LocalDate;

/** The current date in whole days since 2000-01-01. */
public class Clock {
	private static final Clock instance = new Clock();
	private static final long BASE = LocalDate.of(2000, 1, 1).toEpochDay();

	public static Clock instance() {
		return instance;
	}

	public int now() {
		return (int)(LocalDate.now().toEpochDay() - BASE);
	}
}
