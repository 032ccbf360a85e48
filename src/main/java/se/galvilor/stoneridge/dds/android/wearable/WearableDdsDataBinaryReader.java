/*
 * Decodes the 94-byte binary form of WearableDdsData into an existing instance, reading the fields
 * big-endian in the same order the binary writer emits them. One reader reuses a single buffer and
 * stream for every call, so each read overwrites the previous bytes and calls must not overlap.
 */
package se.galvilor.stoneridge.dds.android.wearable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class WearableDdsDataBinaryReader
{
    /**
     * The stream wraps this array once, so filling the array in place is how new input reaches the
     * stream.
     */
    private final byte[] mBuffer = new byte[WearableDdsData.SERIALIZED_SIZE];
    private final DataInputStream mDataInputStream =
            new DataInputStream(new ByteArrayInputStream(mBuffer));

    public void read(WearableDdsData output, byte[] input)
    {
        // Only the first SERIALIZED_SIZE bytes are used. Input shorter than that throws
        // IndexOutOfBoundsException before any field is set.
        System.arraycopy(input, 0, mBuffer, 0, WearableDdsData.SERIALIZED_SIZE);

        try
        {
            // Rewinds the ByteArrayInputStream to its mark, which is position 0 since no mark is
            // set. Without this, each call would continue after the previous read and hit end of
            // stream.
            mDataInputStream.reset();

            output.setCurrentDdsTime(mDataInputStream.readLong());
            output.setBreakTime(mDataInputStream.readLong());
            output.setDailyRestTime(mDataInputStream.readLong());
            output.setWeeklyRestTime(mDataInputStream.readLong());
            // This is the sender's write time stamped by the writer, so isValid measures the age
            // since serialization.
            output.setTimeStamp(mDataInputStream.readLong());
            output.setCurrentActivityRemainingTime(mDataInputStream.readInt());
            // An out-of-range status throws IllegalArgumentException, which passes the IOException
            // handler and leaves output with only the earlier fields updated.
            output.setCurrentActivityStatus(mDataInputStream.readInt());
            output.setNextActivityStatus(mDataInputStream.readInt());
            output.setCurrentActivityDuration(mDataInputStream.readInt());
            output.setWarningCode(mDataInputStream.readInt());
            output.setDriveSession(mDataInputStream.readInt());
            output.setDriveDaily(mDataInputStream.readInt());
            output.setDriveWeekly(mDataInputStream.readInt());
            output.setWorkSession(mDataInputStream.readInt());
            output.setWorkWeekly(mDataInputStream.readInt());
            output.setBreakDuration(mDataInputStream.readInt());
            output.setDailyRestDuration(mDataInputStream.readInt());
            output.setWeeklyRestDuration(mDataInputStream.readInt());
            output.setTachographVersion75(mDataInputStream.readBoolean());
            output.setInDemoMode(mDataInputStream.readBoolean());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void close()
    {
        try
        {
            mDataInputStream.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
