/*
 * Holds one snapshot of driver activity and time counters for a wearable, plus the status codes,
 * sentinel values and data-layer paths that both sides share. The binary reader and writer fill
 * and drain an instance field by field in the order SERIALIZED_SIZE lists. The reader also sets
 * the time stamp that isValid later checks for freshness. NULL is a shared instance whose fields
 * hold the NO_*_VALUE sentinels, and its sentinel setters throw instead of changing it. Instances
 * are mutable and unsynchronized.
 */
package se.galvilor.stoneridge.dds.android.wearable;

public class WearableDdsData
{
    /**
     * Activity codes stored in currentActivityStatus and nextActivityStatus. The status setters
     * accept exactly 0 through 9, which is STATUS_UNKNOWN up to STATUS_FERRY_REST, so they reject
     * any code above 0x09.
     */
    public static final int STATUS_WORK = 0x01;
    public static final int STATUS_DRIVE = 0x02;
    public static final int STATUS_BREAK = 0x03;
    public static final int STATUS_REST = 0x04;
    public static final int STATUS_AVAILABLE = 0x05;
    public static final int STATUS_FERRY_DRIVE = 0x06;
    public static final int STATUS_FERRY_AVAILABLE = 0x07;
    public static final int STATUS_FERRY_WORK = 0x08;
    public static final int STATUS_FERRY_REST = 0x09;

    /**
     * Sentinels for a missing value, used by NULL for its int and long fields. Compare against
     * them before doing arithmetic: for example, NO_INT_VALUE - 1 overflows to Integer.MAX_VALUE.
     */
    public static final int NO_INT_VALUE = Integer.MIN_VALUE;
    public static final long NO_LONG_VALUE = Long.MIN_VALUE;
    /**
     * Zero is also the initial value of both status fields and of warningCode, so a freshly
     * constructed instance reports an unknown status.
     */
    public static final int STATUS_UNKNOWN = 0x00;

    /**
     * Data-layer paths. The keep-alive and quit paths nest under the data path, giving
     * "/sr-dds/alive" and "/sr-dds/quit".
     */
    public static final String DDS_DATA_PATH = "/sr-dds";
    public static final String DDS_KEEP_ALIVE_PATH = DDS_DATA_PATH + "/alive";
    public static final String DDS_QUIT_PATH = DDS_DATA_PATH + "/quit";
    /**
     * A single instance built at class load. The setters of its sentinel fields throw, so callers
     * cannot overwrite those values through it.
     */
    public static final WearableDdsData NULL = new NullWearableDdsData();

    /**
     * Maximum age in milliseconds (63 s) that isValid allows between timeStamp and the current
     * clock.
     */
    public static final long VALID_DELAY = 63000L;
    /**
     * Byte length of the binary form: five longs (40) plus thirteen ints (52) plus two one-byte
     * booleans (2) gives 94. The reader and writer size their buffers from this and copy exactly
     * this many bytes, so this list's order and sizes must stay in step with both.
     */
    public static final int SERIALIZED_SIZE =
            8 + // long currentDdsTime
            8 + // long breakTime
            8 + // long dailyRestTime
            8 + // long weeklyRestTime
            8 + // long timeStamp
            4 + // int currentActivityRemainingTime
            4 + // int currentActivityStatus
            4 + // int nextActivityStatus
            4 + // int currentActivityDuration
            4 + // int warningCode
            4 + // int driveSession
            4 + // int driveDaily
            4 + // int driveWeekly
            4 + // int workSession
            4 + // int workWeekly
            4 + // int breakDuration
            4 + // int dailyRestDuration
            4 + // int weeklyRestDuration
            1 + // boolean isTachographVersion75
            1;  // boolean isInDemoMode

    private long currentDdsTime;

    public boolean isTachographVersion75()
    {
        return isTachographVersion75;
    }

    public void setTachographVersion75(boolean tachographVersion75)
    {
        isTachographVersion75 = tachographVersion75;
    }

    private boolean isTachographVersion75;

    public boolean isInDemoMode()
    {
        return isInDemoMode;
    }

    public void setInDemoMode(boolean inDemoMode)
    {
        isInDemoMode = inDemoMode;
    }

    private boolean isInDemoMode;
    private long timeStamp;

    public long getCurrentDdsTime()
    {
        return currentDdsTime;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void setCurrentDdsTime(long time)
    {
        currentDdsTime = time;
    }

    public int getCurrentActivityRemainingTime()
    {
        return currentActivityRemainingTime;
    }

    public void setCurrentActivityRemainingTime(int currentActivityRemainingTime)
    {
        this.currentActivityRemainingTime = currentActivityRemainingTime;
    }

    public int getCurrentActivityDuration()
    {
        return currentActivityDuration;
    }

    public int getNextActivityStatus()
    {
        return nextActivityStatus;
    }

    /**
     * Accepts 0 through STATUS_FERRY_REST. For example, 0x05 is stored, while -1 or 0x0A throws
     * IllegalArgumentException and keeps the old value.
     */
    public void setNextActivityStatus(int nextActivityStatus)
    {
        if (nextActivityStatus >= 0 && nextActivityStatus <= STATUS_FERRY_REST)
        {
            this.nextActivityStatus = nextActivityStatus;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported nextActivityStatus value");
        }
    }

    public void setCurrentActivityDuration(int currentActivityDuration)
    {
        this.currentActivityDuration = currentActivityDuration;
    }

    public int getWarningCode()
    {
        return warningCode;
    }

    public void setWarningCode(int warningCode)
    {
        this.warningCode = warningCode;
    }

    public int getCurrentActivityStatus()
    {
        return currentActivityStatus;
    }

    /**
     * Same 0 to 9 range as setNextActivityStatus. The binary reader calls this, so a received
     * status outside that range aborts the rest of the read.
     */
    public void setCurrentActivityStatus(int currentActivityStatus)
    {
        if (currentActivityStatus >= 0 && currentActivityStatus <= STATUS_FERRY_REST)
        {
            this.currentActivityStatus = currentActivityStatus;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported currentActivityStatus value");
        }
    }

    public int getDriveSession()
    {
        return driveSession;
    }

    public void setDriveSession(int driveSession)
    {
        this.driveSession = driveSession;
    }

    public int getDriveDaily()
    {
        return driveDaily;
    }

    public void setDriveDaily(int driveDaily)
    {
        this.driveDaily = driveDaily;
    }

    public int getDriveWeekly()
    {
        return driveWeekly;
    }

    public void setDriveWeekly(int driveWeekly)
    {
        this.driveWeekly = driveWeekly;
    }

    public int getWorkSession()
    {
        return workSession;
    }

    public void setWorkSession(int workSession)
    {
        this.workSession = workSession;
    }

    public int getWorkWeekly()
    {
        return workWeekly;
    }

    public void setWorkWeekly(int workWeekly)
    {
        this.workWeekly = workWeekly;
    }

    public long getBreakTime()
    {
        return breakTime;
    }

    public void setBreakTime(long breakTime)
    {
        this.breakTime = breakTime;
    }

    public int getBreakDuration()
    {
        return breakDuration;
    }

    public void setBreakDuration(int breakDuration)
    {
        this.breakDuration = breakDuration;
    }

    public long getDailyRestTime()
    {
        return dailyRestTime;
    }

    public void setDailyRestTime(long dailyRestTime)
    {
        this.dailyRestTime = dailyRestTime;
    }

    public int getDailyRestDuration()
    {
        return dailyRestDuration;
    }

    public void setDailyRestDuration(int dailyRestDuration)
    {
        this.dailyRestDuration = dailyRestDuration;
    }

    public long getWeeklyRestTime()
    {
        return weeklyRestTime;
    }

    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public void setWeeklyRestTime(long weeklyRestTime)
    {
        this.weeklyRestTime = weeklyRestTime;
    }

    public int getWeeklyRestDuration()
    {
        return weeklyRestDuration;
    }

    public void setWeeklyRestDuration(int weeklyRestDuration)
    {
        this.weeklyRestDuration = weeklyRestDuration;
    }

    /**
     * Fresh when no more than VALID_DELAY ms have passed since timeStamp. With timeStamp
     * 1,000,000, a clock of 1,063,000 gives a difference of 63,000 and true, while 1,063,001 gives
     * false. timeStamp starts at 0, so an instance that was never filled by the reader or
     * setTimeStamp counts as stale.
     */
    public boolean isValid()
    {
        return System.currentTimeMillis() - timeStamp <= VALID_DELAY;
    }

    private int currentActivityRemainingTime;
    private int currentActivityStatus = STATUS_UNKNOWN;
    private int currentActivityDuration;
    private int nextActivityStatus = STATUS_UNKNOWN;
    private int warningCode = STATUS_UNKNOWN;

    private int driveSession;
    private int driveDaily;
    private int driveWeekly;

    private int workSession;
    private int workWeekly;

    private long breakTime;
    private int breakDuration;

    private long dailyRestTime;
    private int dailyRestDuration;

    private long weeklyRestTime;
    private int weeklyRestDuration;

    /**
     * Backs NULL. The constructor calls the super setters explicitly because a plain call from a
     * constructor would dispatch to the overrides below, which throw.
     */
    private static final class NullWearableDdsData extends WearableDdsData
    {
        private NullWearableDdsData()
        {
            // The statuses go through the range-checked base setters, and STATUS_UNKNOWN (0)
            // passes their 0 to 9 check.
            super.setNextActivityStatus(STATUS_UNKNOWN);
            super.setCurrentActivityStatus(STATUS_UNKNOWN);
            super.setCurrentActivityDuration(NO_INT_VALUE);
            super.setCurrentActivityRemainingTime(NO_INT_VALUE);

            super.setWarningCode(NO_INT_VALUE);

            super.setDriveSession(NO_INT_VALUE);
            super.setDriveDaily(NO_INT_VALUE);
            super.setDriveWeekly(NO_INT_VALUE);

            super.setWorkSession(NO_INT_VALUE);
            super.setWorkWeekly(NO_INT_VALUE);

            super.setBreakTime(NO_LONG_VALUE);
            super.setBreakDuration(NO_INT_VALUE);

            super.setDailyRestTime(NO_LONG_VALUE);
            super.setDailyRestDuration(NO_INT_VALUE);

            super.setWeeklyRestTime(NO_LONG_VALUE);
            super.setWeeklyRestDuration(NO_INT_VALUE);

            super.setTachographVersion75(true);
            super.setInDemoMode(false);
        }

        @Override
        public void setInDemoMode(boolean inDemoMode)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setCurrentActivityDuration(int currentActivityDuration)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        /**
         * Throws even though the constructor stored NO_INT_VALUE, so code that may receive NULL
         * must not read its warning code. The binary writer does call this getter.
         */
        @Override
        public int getWarningCode()
        {
            throw new UnsupportedOperationException("NullWearableDdsData has no warning code");
        }

        @Override
        public void setWarningCode(int warningCode)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only");
        }

        @Override
        public void setTimeStamp(long timeStamp)
        {
            throw new UnsupportedOperationException("NullWearableDdsData has no time stamp");
        }

        /**
         * Throws rather than exposing the default 0. isValid is overridden to return true, because
         * the base check against a stamp of 0 would report NULL as stale.
         */
        @Override
        public long getTimeStamp()
        {
            throw new UnsupportedOperationException("NullWearableDdsData has no time stamp");
        }

        @Override
        public void setCurrentActivityRemainingTime(int currentActivityRemainingTime)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setNextActivityStatus(int nextActivityStatus)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setCurrentActivityStatus(int currentActivityStatus)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setDriveSession(int driveSession)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setDriveDaily(int driveDaily)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setDriveWeekly(int driveWeekly)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setWorkSession(int workSession)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setWorkWeekly(int workWeekly)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setBreakTime(long breakTime)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setBreakDuration(int breakDuration)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setDailyRestTime(long dailyRestTime)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setDailyRestDuration(int dailyRestDuration)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setWeeklyRestTime(long weeklyRestTime)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public void setWeeklyRestDuration(int weeklyRestDuration)
        {
            throw new UnsupportedOperationException("NullWearableDdsData is read-only.");
        }

        @Override
        public boolean isValid()
        {
            return true;
        }
    }
}
