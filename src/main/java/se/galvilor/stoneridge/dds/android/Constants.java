package se.galvilor.stoneridge.dds.android;

import java.util.Date;

/**
 * Durations here are mostly in minutes. Only the MILLS_ values are in milliseconds, and they are
 * long so products with them stay in long arithmetic.
 */
public final class Constants {
    private Constants() {}
    /**
     * Milliseconds in one day
     */
    public static final long MILLS_IN_ONE_DAY = 24L * 60L * 60L * 1000L;
    /**
     * Milliseconds in one week
     */
    public static final long MILLS_IN_ONE_WEEK = MILLS_IN_ONE_DAY * 7;
    /**
     * Milliseconds in one hour
     */
    public static final long MILLS_IN_ONE_HOUR = 60L * 60L * 1000L;
    /**
     * Milliseconds in one minute
     */
    public static final long MILLS_IN_ONE_MINUTE = 60L * 1000L;
    /**
     * Milliseconds in one second
     */
    public static final long MILLS_IN_ONE_SECOND = 1L * 1000L;
    /**
     * Seconds in a minute
     */
    public static final int SECONDS_IN_MINUTE = 60;
    /**
     * Minutes in a hour
     */
    public static final int MINUTES_IN_HOUR = 60;
    /**
     * Minutes in a day
     */
    public static final int MINUTES_IN_DAY = 1440;



    /**
     * 720 minutes, half of MINUTES_IN_DAY.
     */
    public static final int HALF_DAY = 720;
    /**
     * 15 min
     */
    public static final int SHORT_BREAK_PART_1 = 15;
    /**
     * 30 min
     */
    public static final int SHORT_BREAK_PART_2 = 30;
    /**
     * 45 min
     */
    public static final int NORMAL_BREAK = 45;

    /**
     * Normal daily rest duration in minutes
     */
    public static final int NORMAL_DAILY_REST_DURATION = 660;
    /**
     * Reduced daily rest duration in minutes
     */
    public static final int REDUCED_DAILY_REST_DURATION = 540;
    /**
     * Normal weekly rest duration in minutes
     */
    public static final int NORMAL_WEEKLY_REST_DURATION = 2700;
    /**
     * Reduced weekly rest duration in minutes
     */
    public static final int REDUCED_WEEKLY_REST_DURATION = 1440;
    /**
     * Reduction for weekly rest
     */
    public static final int WEEKLY_REST_DURATION_DIFF = NORMAL_WEEKLY_REST_DURATION- REDUCED_WEEKLY_REST_DURATION;
    /**
     * Reduction for daily rest
     */
    public static final int DAILY_REST_DURATION_DIFF = NORMAL_DAILY_REST_DURATION-REDUCED_DAILY_REST_DURATION;

    /**
     * 360 minutes = 6 hours
     */
    public static final int MAX_CONTINUOUS_WORK_TIME = 360;


    /**
     * 270 minutes = 4.5 hours.
     */
    public static final int MAX_DRIVE_TIME = 270;

    /**
     * 600 minutes = 10 hours
     */
    public static final int EXTENDED_ONE_DAY_DRIVE = 600;
    /**
     * 540 minutes = 9 hours
     */
    public static final int NORMAL_ONE_DAY_DRIVE = 540;

    /**
     * 5400 minutes = 2 week maximum
     */
    public static final int MAX_2_WEEK_DRIVE_TIME = 5400;
    /**
     * 3360 minutes = 1 week maximum
     */
    public static final int MAX_1_WEEK_DRIVE_TIME = 3360;
    /**
     * 3600 minutes = 1 week maximum
     */
    public static final int MAX_WEEKLY_WORK_TIME = 3600;
    /**
     * Can drive for extended 2 days
     */
    public static final int MAX_EXTENDED_DRIVE_DAYS = 2;

    /**
     * Can had 3 reduced rests
     */
    public static final int MAX_REDUCED_REST_DAYS = 3;
    /**
     * Maximum ferry or train interruption in minutes
     */
    public static final int MAX_FERRY_TRAIN_INTERRUPTION = 60;

    /**
     * 15 min
     */
    public static final int REST_BREAK_15_MINUTES = 15;
    /**
     * 30 min
     */
    public static final int REST_BREAK_30_MINUTES = 30;
    /**
     * 45 min
     */
    public static final int REST_BREAK_45_MINUTES = 45;

    /**
     * Code of a warning indicates no messages
     */
    public static final int WARNING_CODE_NONE = 0;

    /**
     * Drive time pre-warning
     */
    public static final int WARNING_DRIVE_TIME_PRE_WARNING = 1;
    /**
     * Drive time warning
     */
    public static final int WARNING_DRIVE_TIME = 2;

    /**
     * Daily drive time pre-warning
     */
    public static final int WARNING_DAILY_DRIVE_TIME_PRE_WARNING = 3;
    /**
     * Daily drive time warning
     */
    public static final int WARNING_DAILY_DRIVE_TIME_WARNING = 4;

    /**
     * Daily/weekly rest pre-warning
     */
    public static final int WARNING_DAILY_WEEKLY_REST_PRE_WARNING = 5;
    /**
     * Daily/weekly rest warning
     */
    public static final int WARNING_DAILY_WEEKLY_REST_WARNING = 6;
    /**
     * Weekly drive time pre-warning
     */
    public static final int WARNING_WEEKLY_DRIVE_TIME_PRE_WARNING = 7;
    /**
     * Weekly drive time warning
     */
    public static final int WARNING_WEEKLY_DRIVE_TIME_WARNING = 8;
    /**
     * 2 week drive time pre-warning
     */
    public static final int WARNING_2WEEK_DRIVE_TIME_PRE_WARNING = 9;
    /**
     * 2 week drive time warning
     */
    public static final int WARNING_2WEEK_DRIVE_TIME_WARNING = 10;
    /**
     * Driver 1 card expiry warning
     */
    public static final int WARNING_DRIVER1_CARD_EXPIRY = 11;
    /**
     * No code 13 is defined, so the positive codes are not a contiguous range.
     */
    public static final int WARNING_DRIVER1_MANDATORY_DOWNLOAD = 12;
    public static final int WARNING_ERROR = 14;

    /**
     * These codes are negative, apart from the positive ones, and each must stay distinct from
     * every other WARNING_ value.
     */
    public static final int WARNING_BLUETOOTH_NOT_AVAILABLE = -162;
    public static final int WARNING_CANNOT_CONNECT_DONGLE = -161;
    public static final int WARNING_WTD_6h_PRE_WARNING = -163;
    public static final int WARNING_WTD_6h_WARNING = -164;
    public static final int WARNING_WTD_60h_PRE_WARNING = -165;
    public static final int WARNING_WTD_60h_WARNING = -166;
    public static final int WARNING_BREAK_PRE_WARNING = -167;
    public static final int WARNING_BREAK_WARNING = -168;

    /**
     * Short rest
     */
    public static final int REST_TYPE_BREAK = 17;
    /**
     * Daily rest
     */
    public static final int REST_TYPE_DAILY_REST = 18;
    /**
     * Waiting for UTC week
     */
    public static final int REST_TYPE_WAIT_FOR_UTC_WEEK = 19;
    public static final int REST_TYPE_WEEKLY_REST = 20;
    /**
     * Integer division: 2700 / 60 = 45 and 1440 / 60 = 24, both exact.
     */
    public static final int NORMAL_WEEKLY_REST_DURATION_IN_HOURS = NORMAL_WEEKLY_REST_DURATION/60;
    public static final int REDUCED_WEEKLY_REST_DURATION_IN_HOURS = REDUCED_WEEKLY_REST_DURATION/60;

    /**
     * 660 / 60 = 11 and 540 / 60 = 9.
     */
    public static final int NORMAL_DAILY_REST_DURATION_IN_HOURS = NORMAL_DAILY_REST_DURATION/60;
    public static final int REDUCED_DAILY_REST_DURATION_IN_HOURS = REDUCED_DAILY_REST_DURATION/60;
    /**
     * 1440 - 660 = 780 minutes, which the next line turns into 13 hours.
     */
    public static final int NORMAL_DAILY_WORK_DURATION_IN_MINUTES= MINUTES_IN_DAY - NORMAL_DAILY_REST_DURATION;
    public static final int NORMAL_DAILY_WORK_DURATION_IN_HOURS = NORMAL_DAILY_WORK_DURATION_IN_MINUTES /60;
    /**
     * The deprecated Date constructor takes the year as an offset from 1900 and a zero-based
     * month. It reads the fields in the default time zone, so this millisecond value depends on
     * the device's zone.
     */
    public static final long VIRTUAL_TIME_START = new Date(112,3,24,9,0,0).getTime();

    /**
     * Activity: rest
     */
    public static final int ACTIVITY_REST = 0;
    /**
     * Activity: available
     */
    public static final int ACTIVITY_AVAILABLE = 1;

    /**
     * Activity codes run from 0 to 5, with ACTIVITY_UNKNOWN last.
     */
    public static final int ACTIVITY_WORK = 2;
    public static final int ACTIVITY_DRIVE = 3;
    public static final int ACTIVITY_WAIT_FOR_UTC = 4;
    public static final int ACTIVITY_UNKNOWN = 5;

    public static final String PREF_KEY_IS_OFFLINE_MODE_ENABLED = "IS_OFFLINE_MODE_ENABLED";



    public static final int DEFAULT_BUFFER_SIZE = 4096;

}
