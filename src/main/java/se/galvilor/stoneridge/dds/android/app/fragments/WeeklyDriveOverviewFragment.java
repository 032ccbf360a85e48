/*
 * Shows the weekly driving duration from wearable DDS data, switching to the empty state when the
 * data is the NULL instance or invalid; create builds the fragment with its title and icon through
 * fillArguments.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class WeeklyDriveOverviewFragment extends DurationOverviewFragment {

	public static DurationOverviewFragment create() {
		
		return DdsOverviewFragment.fillArguments(new WeeklyDriveOverviewFragment(), R.string.weekly_drive, R.drawable.ic_drive_week);
		
	}
	
	@Override
	public void onDdsDataUpdated(final WearableDdsData data) {

		if (WearableDdsData.NULL == data || !data.isValid()) {
			this.setEmpty();
			
		} else {
			this.setDuration(data.getDriveWeekly());

		}
		
	}
	
}
