/*
 * Shows the weekly work duration, only when the data is valid and reports tachograph version 7.5;
 * otherwise it shows the empty state.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class WeeklyWorkOverviewFragment extends DurationOverviewFragment {

	public static DurationOverviewFragment create() {
		
		return DdsOverviewFragment.fillArguments(new WeeklyWorkOverviewFragment(), R.string.weekly_work, R.drawable.ic_work_week);
		
	}
	
	@Override
	public void onDdsDataUpdated(final WearableDdsData data) {

		if (WearableDdsData.NULL == data || !data.isValid() || !data.isTachographVersion75()) {
			this.setEmpty();
			
		} else {
			this.setDuration(data.getWorkWeekly());

		}
		
		// Runs for every update, empty or not, so the version flag always follows the latest data.
		this.setVersion_7_5(data.isTachographVersion75());
		
	}
	
}
