/*
 * Checks that DataTypeUtility.roundUpCalendarToDay moves a calendar to 00:00 of its own local day
 * in its own zone, even on a day that is only 23 hours long.
 */
package se.galvilor.stoneridge.protocols;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class DataTypeUtilityTest {

	@Test
	public void roundsToLocalMidnightOnTheDayTheClocksChange() {
		// Summer time begins at 02:00 on this day in Sweden, so it has 23 hours.
		final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Stockholm"));
		// clear zeroes every field, so the set calls below fix an exact moment, down to the
		// milliseconds.
		calendar.clear();
		calendar.set(2026, Calendar.MARCH, 29, 15, 20, 10);
		calendar.set(Calendar.MILLISECOND, 500);
		DataTypeUtility.roundUpCalendarToDay(calendar);
		final Calendar midnight = new GregorianCalendar(TimeZone.getTimeZone("Europe/Stockholm"));
		midnight.clear();
		// The expected value is built the same way, so both sides use the zone's own midnight.
		midnight.set(2026, Calendar.MARCH, 29);
		assertEquals(midnight.getTime(), calendar.getTime());
	}
}
