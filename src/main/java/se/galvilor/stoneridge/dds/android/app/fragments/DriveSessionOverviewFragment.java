/*
 * Shows the drive session length from each DDS update in the one-line duration layout of the base
 * class, with the drive_overview title and drive icon.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class DriveSessionOverviewFragment extends DurationOverviewFragment {

    /*
     * ===========================================================================================
     * Public static
     * ===========================================================================================
     */

    public static DurationOverviewFragment create() {
        // The new fragment holds no duration and shows unknown until onDdsDataUpdated supplies
        // valid data.
        return fillArguments(new DriveSessionOverviewFragment(), R.string.drive_overview, R.drawable.ic_drive);
    }

    /*
     * ===========================================================================================
     * Public methods
     * ===========================================================================================
     */

    @Override
    public void onDdsDataUpdated(WearableDdsData data) {
        // Any data that is NULL or invalid shows unknown instead of the last session length.
        if (data != WearableDdsData.NULL && data.isValid()) {
            setDuration(data.getDriveSession());
        } else {
            setEmpty();
        }
    }
}
