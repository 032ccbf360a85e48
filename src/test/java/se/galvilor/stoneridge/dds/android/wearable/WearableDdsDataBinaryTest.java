/*
 * Checks the fixed-size binary record that WearableDdsDataBinaryWriter fills and
 * WearableDdsDataBinaryReader parses. Every field must survive a write and a read, including the
 * NO_LONG_VALUE and NO_INT_VALUE markers and negative ints. The writer replaces the given time
 * stamp with the current clock, and the reader marks a record whose stamp is more than 63 seconds
 * old as invalid and rejects a status outside 0 to 9. The later tests patch bytes at fixed
 * offsets, so they also pin down the layout.
 */
package se.galvilor.stoneridge.dds.android.wearable;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WearableDdsDataBinaryTest {

    @Test
    public void everyFieldSurvivesTheRoundTripAndTheRecordIsStampedWhenWritten() {
        WearableDdsData in = new WearableDdsData();
        // Each long field gets a distinct value so that swapped offsets would show; the time stamp
        // of 5 is set only to be overwritten.
        in.setCurrentDdsTime(1000000000001L);
        in.setBreakTime(1000000000002L);
        in.setDailyRestTime(WearableDdsData.NO_LONG_VALUE);
        in.setWeeklyRestTime(1000000000004L);
        in.setTimeStamp(5L);
        in.setCurrentActivityRemainingTime(-5);
        in.setCurrentActivityStatus(9);
        in.setNextActivityStatus(8);
        in.setCurrentActivityDuration(7);
        in.setWarningCode(-162);
        in.setDriveSession(11);
        in.setDriveDaily(12);
        in.setDriveWeekly(13);
        in.setWorkSession(14);
        in.setWorkWeekly(15);
        in.setBreakDuration(16);
        in.setDailyRestDuration(WearableDdsData.NO_INT_VALUE);
        in.setWeeklyRestDuration(18);
        in.setTachographVersion75(false);
        in.setInDemoMode(true);

        byte[] bytes = new byte[WearableDdsData.SERIALIZED_SIZE];
        // Taken before writing, so a stamp set by the writer is at least this value.
        long before = System.currentTimeMillis();
        new WearableDdsDataBinaryWriter().write(in, bytes);
        WearableDdsData out = new WearableDdsData();
        new WearableDdsDataBinaryReader().read(out, bytes);

        // The offsets patched in the other tests depend on this 94-byte layout.
        assertEquals(94, WearableDdsData.SERIALIZED_SIZE);
        assertEquals(1000000000001L, out.getCurrentDdsTime());
        assertEquals(1000000000002L, out.getBreakTime());
        assertEquals(WearableDdsData.NO_LONG_VALUE, out.getDailyRestTime());
        assertEquals(1000000000004L, out.getWeeklyRestTime());
        // The read stamp is the writer's clock, not the 5 set above.
        assertTrue(out.getTimeStamp() >= before);
        // Valid because the record was stamped a moment ago.
        assertTrue(out.isValid());
        assertEquals(-5, out.getCurrentActivityRemainingTime());
        assertEquals(9, out.getCurrentActivityStatus());
        assertEquals(8, out.getNextActivityStatus());
        assertEquals(7, out.getCurrentActivityDuration());
        assertEquals(-162, out.getWarningCode());
        assertEquals(11, out.getDriveSession());
        assertEquals(12, out.getDriveDaily());
        assertEquals(13, out.getDriveWeekly());
        assertEquals(14, out.getWorkSession());
        assertEquals(15, out.getWorkWeekly());
        assertEquals(16, out.getBreakDuration());
        assertEquals(WearableDdsData.NO_INT_VALUE, out.getDailyRestDuration());
        assertEquals(18, out.getWeeklyRestDuration());
        assertFalse(out.isTachographVersion75());
        assertTrue(out.isInDemoMode());
    }

    @Test
    public void aRecordOlderThan63SecondsIsInvalid() {
        byte[] bytes = new byte[WearableDdsData.SERIALIZED_SIZE];
        new WearableDdsDataBinaryWriter().write(new WearableDdsData(), bytes);
        // Offset 32 follows four longs and holds the time stamp; 64 seconds back is one second
        // past the limit.
        ByteBuffer.wrap(bytes).putLong(32, System.currentTimeMillis() - 64000);
        WearableDdsData out = new WearableDdsData();
        new WearableDdsDataBinaryReader().read(out, bytes);
        assertFalse(out.isValid());
        // The shared NULL record counts as valid.
        assertTrue(WearableDdsData.NULL.isValid());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aStatusOutsideZeroToNineIsRejected() {
        byte[] bytes = new byte[WearableDdsData.SERIALIZED_SIZE];
        new WearableDdsDataBinaryWriter().write(new WearableDdsData(), bytes);
        // Offset 44 follows the stamp and one int, where the current activity status sits; 10 is
        // just outside 0 to 9, so read must throw.
        ByteBuffer.wrap(bytes).putInt(44, 10);
        new WearableDdsDataBinaryReader().read(new WearableDdsData(), bytes);
    }
}
