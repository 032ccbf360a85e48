/*
 * Shows the daily drive total from each DDS update as one duration, or the unknown value when the
 * update is NULL or invalid.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class DailyDriveOverviewFragment extends DurationOverviewFragment {

	public static DurationOverviewFragment create() {
		return fillArguments(new DailyDriveOverviewFragment(), R.string.daily_drive, R.drawable.ic_drive_day);
	}

	/*
	 * ===========================================================================================
	 * Public methods
	 * ===========================================================================================
	 */

	@Override
	public void onDdsDataUpdated(WearableDdsData data) {
		if (data != WearableDdsData.NULL && data.isValid()) {
			setDuration(data.getDriveDaily());
		} else {
			// setEmpty keeps the last duration but marks it empty, so unknown is shown until valid
			// data arrives.
			setEmpty();
		}
	}
}
