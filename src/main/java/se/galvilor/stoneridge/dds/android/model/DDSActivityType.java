package se.galvilor.stoneridge.dds.android.model;

/**
 * Types of DDS activities.
 */
public enum DDSActivityType
{
    AVAILABLE_BREAK,
    AVAILABLE_OTHER_WORK,
    OTHER_WORK,
    DRIVE,
    BREAK,
    DAILY_REST,
    WEEKLY_REST,
    WAIT_FOR_UTC_WEEK,

    WTD_WORK,
    WTD_BREAK,
    WTD_REST,

    FERRY_DRIVE,
    FERRY_AVAILABLE,
    FERRY_WORK,
    FERRY_REST;

    /**
     * Maps each activity type to the status code placed in wearable data. Several types share a
     * code, e.g. BREAK, WTD_BREAK and AVAILABLE_BREAK.
     */
    public int toWearableDdsDataStatusCode()
    {
        final int lStatusCode;
        switch(this)
        {
            case DRIVE:
                lStatusCode = 2;
                break;

            case BREAK:
            case WTD_BREAK:
                lStatusCode = 3;
                break;

            case DAILY_REST:
            case WEEKLY_REST:
            case WTD_REST:
            case WAIT_FOR_UTC_WEEK:
                lStatusCode = 4;
                break;

            case OTHER_WORK:
            case WTD_WORK:
                lStatusCode = 1;
                break;

            case AVAILABLE_OTHER_WORK:
                lStatusCode = 1;
                break;

            case AVAILABLE_BREAK:
                lStatusCode = 3;
                break;

            case FERRY_DRIVE:
                lStatusCode = 6;
                break;

            case FERRY_AVAILABLE:
                lStatusCode = 7;
                break;

            case FERRY_WORK:
                lStatusCode = 8;
                break;

            case FERRY_REST:
                lStatusCode = 9;
                break;

            // Any constant not listed above maps to 0, so a new constant needs its own case here.
            default:
                lStatusCode = 0;
                break;
        }

        return lStatusCode;
    }
}
