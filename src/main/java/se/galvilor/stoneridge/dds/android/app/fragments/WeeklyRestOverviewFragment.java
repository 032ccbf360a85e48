/*
 * Shows weekly rest as a duration plus its time; while the current activity status is break, rest
 * or available, it uses the large-duration mode with a "current" title, otherwise
 * time-and-duration with a "next" title.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class WeeklyRestOverviewFragment extends TimeAndDurationOverviewFragment {

	public static DurationOverviewFragment create() {
		
		return DdsOverviewFragment.fillArguments(new WeeklyRestOverviewFragment(), R.string.weekly_rest_next, R.drawable.ic_weekly_rest);
		
	}
	
	@Override
	public void onDdsDataUpdated(final WearableDdsData data) {

		// Missing data also resets mode and title, so a large-duration layout from earlier data
		// does not stay on screen.
		if (WearableDdsData.NULL == data || !data.isValid()) {
			this.setEmpty();
			this.setMode(MODE_TIME_AND_DURATION);
			this.setTitle(this.getString(R.string.weekly_rest_next));
			
		} else {
			this.setDuration(data.getWeeklyRestDuration());
			this.setTime(data.getWeeklyRestTime(), data.getCurrentDdsTime());
			switch (data.getCurrentActivityStatus()) {
				
				case WearableDdsData.STATUS_BREAK:
				case WearableDdsData.STATUS_REST:
				case WearableDdsData.STATUS_AVAILABLE:
					
					this.setMode(MODE_LARGE_DURATION);
					this.setTitle(this.getString(R.string.weekly_rest_current));
					break;
				default:
					this.setMode(MODE_TIME_AND_DURATION);
					this.setTitle(this.getString(R.string.weekly_rest_next));
					break;
				
			}
		
		}
		
	}
	
}
