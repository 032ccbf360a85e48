/*
 * Checks that Utility.getNextMondayTimeMills returns the next Monday 00:00 UTC after a given
 * moment, whatever zone the calendar uses, and that the cached Monday passed as the last argument
 * is returned only while it still lies after that moment; Long.MIN_VALUE as the cache always
 * forces a fresh result.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class UtilityTest {

	/**
	 * Turns an ISO-8601 instant ending in Z into epoch milliseconds.
	 */
	private static long utc(String instant) {
		return Instant.parse(instant).toEpochMilli();
	}

	@Test
	public void nextMondayIsTheStartOfTheNextUtcWeekWhateverTheLocalZone() {
		final Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		// A Tuesday morning maps to the Monday six days on.
		assertEquals(utc("2012-04-30T00:00:00Z"), Utility.getNextMondayTimeMills(tokyo, utc("2012-04-24T09:00:00Z"), Long.MIN_VALUE));
		// Already Monday in Tokyo, still Sunday in UTC.
		assertEquals(utc("2012-04-30T00:00:00Z"), Utility.getNextMondayTimeMills(tokyo, utc("2012-04-29T23:59:00Z"), Long.MIN_VALUE));
		// Monday 00:00 opens the new week, so the next boundary is a week later.
		assertEquals(utc("2012-05-07T00:00:00Z"), Utility.getNextMondayTimeMills(tokyo, utc("2012-04-30T00:00:00Z"), Long.MIN_VALUE));
	}

	@Test
	public void cachedMondayIsKeptOnlyWhileItLiesAhead() {
		final Calendar calendar = Calendar.getInstance();
		final long monday = utc("2012-04-30T00:00:00Z");
		// The cached Monday is still 12 hours ahead, so it is returned unchanged.
		assertEquals(monday, Utility.getNextMondayTimeMills(calendar, utc("2012-04-29T12:00:00Z"), monday));
		// Six hours past the cached Monday it is stale, so the Monday a week later is computed.
		assertEquals(utc("2012-05-07T00:00:00Z"), Utility.getNextMondayTimeMills(calendar, utc("2012-04-30T06:00:00Z"), monday));
	}
}
