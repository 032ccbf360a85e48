/*
 * Lists the kinds of activity a schedule can hold and converts each one to a status code for the
 * wearable data.
 */
package se.galvilor.stoneridge.dds.android.model;

import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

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
     * Several types share a code: BREAK, WTD_BREAK and AVAILABLE_BREAK all give STATUS_BREAK, and
     * DAILY_REST, WEEKLY_REST, WTD_REST and WAIT_FOR_UTC_WEEK all give STATUS_REST, so the
     * wearable cannot tell them apart.
     */
    public int toWearableDdsDataStatusCode()
    {
        final int lStatusCode;
        switch(this)
        {
            case DRIVE:
                lStatusCode = WearableDdsData.STATUS_DRIVE;
                break;

            case BREAK:
            case WTD_BREAK:
                lStatusCode = WearableDdsData.STATUS_BREAK;
                break;

            case DAILY_REST:
            case WEEKLY_REST:
            case WTD_REST:
            case WAIT_FOR_UTC_WEEK:
                lStatusCode = WearableDdsData.STATUS_REST;
                break;

            case OTHER_WORK:
            case WTD_WORK:
                lStatusCode = WearableDdsData.STATUS_WORK;
                break;

            // Available time counts as work here, so AVAILABLE_OTHER_WORK gives the same code as
            // OTHER_WORK.
            case AVAILABLE_OTHER_WORK:
                lStatusCode = WearableDdsData.STATUS_WORK;
                break;

            case AVAILABLE_BREAK:
                lStatusCode = WearableDdsData.STATUS_BREAK;
                break;

            case FERRY_DRIVE:
                lStatusCode = WearableDdsData.STATUS_FERRY_DRIVE;
                break;

            case FERRY_AVAILABLE:
                lStatusCode = WearableDdsData.STATUS_FERRY_AVAILABLE;
                break;

            case FERRY_WORK:
                lStatusCode = WearableDdsData.STATUS_FERRY_WORK;
                break;

            case FERRY_REST:
                lStatusCode = WearableDdsData.STATUS_FERRY_REST;
                break;

            default:
                // Every current constant has its own case, so this is reached only by a constant
                // added later without one, which then reports STATUS_UNKNOWN.
                lStatusCode = WearableDdsData.STATUS_UNKNOWN;
                break;
        }

        return lStatusCode;
    }
}
