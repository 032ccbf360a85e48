/*
 * Checks that DDSTimeUtil.diffMinutes clamps to the int range instead of wrapping, and truncates
 * the millisecond span as a whole.
 */
package se.galvilor.stoneridge.dds.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class DDSTimeUtilTest {

	@Test
	public void minutesSaturateForTheOpenSpanOfAFreshActivity() {
		// Long.MAX_VALUE minus Long.MIN_VALUE overflows a long, yet the expected result is still
		// the int maximum.
		assertEquals(Integer.MAX_VALUE, DDSTimeUtil.diffMinutes(new Date(Long.MIN_VALUE), new Date(Long.MAX_VALUE)));
		assertEquals(Integer.MAX_VALUE, DDSTimeUtil.diffMinutes(new Date(0), new Date(Long.MAX_VALUE)));
		// The reversed span clamps at the other end.
		assertEquals(Integer.MIN_VALUE, DDSTimeUtil.diffMinutes(new Date(Long.MAX_VALUE), new Date(Long.MIN_VALUE)));
		// The span is truncated, not each end: 89.999 s is one minute.
		assertEquals(1, DDSTimeUtil.diffMinutes(new Date(30_000), new Date(119_999)));
	}
}
