/*
 * Encodes a WearableDdsData into its fixed 94-byte big-endian form, mirroring the binary reader's
 * field order, and copies the result into a caller-supplied array. The byte stream and its buffer
 * are reused across calls, and reset rewinds the write position each time.
 */
package se.galvilor.stoneridge.dds.android.wearable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class WearableDdsDataBinaryWriter
{
    /**
     * Sized to SERIALIZED_SIZE so the 94 written bytes fit without the buffer growing.
     */
    private final AccessibleByteArrayOutputStream mOutputStream =
            new AccessibleByteArrayOutputStream();
    private final DataOutputStream mDataOutputStream = new DataOutputStream(mOutputStream);

    public void write(WearableDdsData input, byte[] output)
    {
        // Sets the count back to 0 so this write overwrites the previous one instead of appending
        // after it. Without it, the copy below would keep returning the first snapshot's bytes.
        mOutputStream.reset();

        try
        {
            mDataOutputStream.writeLong(input.getCurrentDdsTime());
            mDataOutputStream.writeLong(input.getBreakTime());
            mDataOutputStream.writeLong(input.getDailyRestTime());
            mDataOutputStream.writeLong(input.getWeeklyRestTime());
            // The input's own timeStamp is ignored. The stamp is the moment of writing, which the
            // receiving side's isValid compares against its clock.
            mDataOutputStream.writeLong(System.currentTimeMillis());
            mDataOutputStream.writeInt(input.getCurrentActivityRemainingTime());
            mDataOutputStream.writeInt(input.getCurrentActivityStatus());
            mDataOutputStream.writeInt(input.getNextActivityStatus());
            mDataOutputStream.writeInt(input.getCurrentActivityDuration());
            mDataOutputStream.writeInt(input.getWarningCode());
            mDataOutputStream.writeInt(input.getDriveSession());
            mDataOutputStream.writeInt(input.getDriveDaily());
            mDataOutputStream.writeInt(input.getDriveWeekly());
            mDataOutputStream.writeInt(input.getWorkSession());
            mDataOutputStream.writeInt(input.getWorkWeekly());
            mDataOutputStream.writeInt(input.getBreakDuration());
            mDataOutputStream.writeInt(input.getDailyRestDuration());
            mDataOutputStream.writeInt(input.getWeeklyRestDuration());
            mDataOutputStream.writeBoolean(input.isTachographVersion75());
            mDataOutputStream.writeBoolean(input.isInDemoMode());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        // Copies straight from the internal buffer, avoiding the extra array that toByteArray
        // would allocate. output must hold at least 94 bytes, or the copy throws
        // IndexOutOfBoundsException.
        System.arraycopy(mOutputStream.getBuffer(), 0, output, 0, WearableDdsData.SERIALIZED_SIZE);
    }

    public void close()
    {
        try
        {
            mDataOutputStream.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Exposes ByteArrayOutputStream's protected buf. Its contents are meaningful only up to the
     * bytes written since the last reset.
     */
    private static final class AccessibleByteArrayOutputStream extends ByteArrayOutputStream
    {
        private AccessibleByteArrayOutputStream()
        {
            super(WearableDdsData.SERIALIZED_SIZE);
        }

        private byte[] getBuffer()
        {
            return buf;
        }
    }
}
