package se.galvilor.stoneridge.protocols;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DataTypeUtility {

	private static final String LOG_TAG = "DataTypeUtility";
    /**
     * Sentinel meaning "no date". BatchCommand uses it to carry a null date through a Parcel.
     */
    public static final Date UNDEFINED_DATE = new Date(Long.MIN_VALUE);
    public static final long MILLISECONDS_IN_SECOND = 1000L;
    
	private DataTypeUtility() {
	    // Private constructor to restrict instantiation to this class.
	}

	public static int byteToInt(final byte val) {
		// The mask gives 0..255 instead of a sign-extended value. For example, (byte) 0xF0 becomes
		// 240, not -16.
		return val & 0xFF; 
	}

	public static int twoBytesToInt(final byte[] buffer, final int offset) {
		// Big-endian: bytes {0x12, 0x34} give 0x1234 = 4660.
		return byteToInt(buffer[offset]) << 8 | byteToInt(buffer[offset + 1]);
	}

	public static int bytesToInt(final byte[] buffer, final int offset, final int length) {
		// Length must be 1 to 4, but the assert only runs when assertions are enabled. With length
		// 4 and the top bit set, the result is negative. Bytes {0x01, 0x02, 0x03} with length 3
		// give 0x010203 = 66051.
		assert length > 0 && length < 5;

		int val = 0x00;

		for (int i = 0; i < length; i++) {
			val |= byteToInt(buffer[offset + i]) << (8 * (length - i - 1));
		}

		return val;
	}

	public static boolean isBitSet(final byte b, final int bit) {
		return (b & (1 << bit)) != 0;
	}

	/**
	 * Maps a date and time record to the number of milliseconds since the
	 * epoch, January 1, 1970, using the time zone offset contained in the
	 * record.
	 *
	 * @param buffer
	 * @return date and time
	 */
	public static long parseDateTime(final byte[] buffer, final int valueOffset) {
		// Seconds and day are stored as the raw byte divided by 4; for example, raw 40 gives 10.
		final int sec = byteToInt(buffer[valueOffset]) / 4;
		final int min = byteToInt(buffer[valueOffset + 1]);
		final int hr = byteToInt(buffer[valueOffset + 2]);
		final int mon = byteToInt(buffer[valueOffset + 3]);
		final int day = byteToInt(buffer[valueOffset + 4]) / 4;
		final int year = byteToInt(buffer[valueOffset + 5]) + 1985; // reported
		                                                             // year is
		                                                             // years
		                                                             // after 1985.
		final int timeZoneMin = byteToInt(buffer[valueOffset + 6]) - 125; // offset
		                                                                  // by 125.
		final int timeZoneHrs = byteToInt(buffer[valueOffset + 7]) - 125; // offset
		                                                                  // by 125.
		return new DateTime(year, mon, day, hr, min, sec,
		        DateTimeZone.forOffsetHoursMinutes(timeZoneHrs, timeZoneMin)).getMillis();
	}

	/**
	 * Maps four bytes in byte array from given position in big-endian order to
	 * standard Java Date object.
	 * 
	 * @param buffer
	 *            byte array containing encoded date
	 * @param offset
	 *            position in byte array from which to start processing
	 * @return date if value is not -1. Otherwise null is returned.
	 */
	public static Date binaryToDate(final byte[] buffer, final int offset) {
		if(buffer == null) {
			throw new IllegalArgumentException("buffer cannot be null.");
		}
		
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(
					LOG_TAG, 
					String.format("Converting 4 bytes to integer: %1$x%2$x%3$x%4$x",
						buffer[offset],
						buffer[offset + 1],
						buffer[offset + 2],
						buffer[offset + 3])
			);
		}
		
		// The big-endian value is signed, so inputs of 0x80000000 and above give dates before
		// 1970. 0xFFFFFFFF (-1) means "no date" and yields null.
		final int resultInt = byteToInt(buffer[offset]) << 24 | 
		                      byteToInt(buffer[offset + 1]) << 16 | 
		                      byteToInt(buffer[offset + 2]) << 8 | 
		                      byteToInt(buffer[offset + 3]);

		Date d = null;
		
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "Result integer: "+ resultInt+ " (seconds)");
		}
		
		if(resultInt != -1) {
			// The long constant keeps the multiplication in long; int arithmetic would overflow past about
			// 24 days.
			d = new Date(resultInt * MILLISECONDS_IN_SECOND);
			
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Result date: "+ d.toGMTString());
			}
		}
		
		return d;
	}
	
	/**
	 * Transforms Java date object into standard integer representation of date.
	 * Integer value contain a number of seconds since from midnight 1/1/1970 
	 * and date provided as a parameter.
	 * @param value Java Date object for conversion.
	 * @return integer representation of date.
	 */
	public static int dateToInt(final Date value) {
        // The value must be non-null. Sub-second millis are truncated, and only the upper bound of
        // Integer.MAX_VALUE seconds is checked.
        long time = value.getTime() / MILLISECONDS_IN_SECOND;
        
        if (time > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format(
                    "Date value too big. Maximal supported date is %s.", 
                    new Date(Integer.MAX_VALUE * MILLISECONDS_IN_SECOND).toGMTString()));
        }
            
        return (int) time;
	}

	/**
	 * Converts three bytes in big-endian order (odometer short) to an
	 * odometer value.
	 * 
	 * @param buffer
	 * @param offset
	 * @return odometer value.
	 */
	public static int odometerShortToInt(final byte[] buffer, final int offset) {
		if(buffer == null) {
			throw new IllegalArgumentException("buffer cannot be null.");
		}

		// The result ranges from 0 to 16777215 (0xFFFFFF).
		return byteToInt(buffer[offset]) << 16 | byteToInt(buffer[offset + 1]) << 8 |
	           byteToInt(buffer[offset + 2]);
	}

	/**
	 * Helper method to round up calendar instance to day, i.e. setting time to
	 * 0:0:0.000.
	 * 
	 * @param calendar
	 */
	public static void roundUpCalendarToDay(final Calendar calendar) {

		/*
		 * Set the hour of day to 0, then subtract the other time-of-day fields, to reach midnight.
		 */
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		// The date stays the same and only the time becomes midnight, also on a day when the clocks
		// change. For example, 14:35:20.500 becomes 00:35:20.500, then 00:00:00.000.
		calendar.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
		calendar.add(Calendar.SECOND, -calendar.get(Calendar.SECOND));
		calendar.add(Calendar.MILLISECOND, -calendar.get(Calendar.MILLISECOND));
	}
}
