/*
 * Shows the current work session duration, only when the data is valid and reports tachograph
 * version 7.5; otherwise it shows the empty state.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class WorkSessionOverviewFragment extends DurationOverviewFragment {

	public static DurationOverviewFragment create() {
		
		return DdsOverviewFragment.fillArguments(new WorkSessionOverviewFragment(), R.string.work_overview, R.drawable.ic_work);
		
	}
	
	@Override
	public void onDdsDataUpdated(final WearableDdsData data) {

		if (WearableDdsData.NULL == data || !data.isValid() || !data.isTachographVersion75()) {
			this.setEmpty();
			
		} else {
			this.setDuration(data.getWorkSession());

		}
		
		// Runs on both branches so the version flag tracks each update, including ones that set
		// the empty state.
		this.setVersion_7_5(data.isTachographVersion75());
		
	}
	
}
