/*
 * Shows the daily rest as a duration plus a time, titled as current when the status is break, rest
 * or available, and as next otherwise.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class DailyRestOverviewFragment extends TimeAndDurationOverviewFragment {

	public static DurationOverviewFragment create() {
		return fillArguments(new DailyRestOverviewFragment(), R.string.daily_rest_next, R.drawable.ic_daily_rest);
	}

	/*
	 * ===========================================================================================
	 * Public methods
	 * ===========================================================================================
	 */

	@Override
	public void onDdsDataUpdated(WearableDdsData data) {
		if (data != WearableDdsData.NULL && data.isValid()) {
			setDuration(data.getDailyRestDuration());
			setTime(data.getDailyRestTime(), data.getCurrentDdsTime());
			// Example: STATUS_REST selects large-duration mode with the daily_rest_current title;
			// any unlisted status, such as drive, selects time and duration with the next title.
			switch (data.getCurrentActivityStatus()) {
				case WearableDdsData.STATUS_BREAK:
				case WearableDdsData.STATUS_REST:
				case WearableDdsData.STATUS_AVAILABLE:
					// Mode 1: the daily rest is the current activity
					setMode(MODE_LARGE_DURATION);
					setTitle(getString(R.string.daily_rest_current));
					break;
				default:
					// Mode 0: the daily rest is the next activity
					setMode(MODE_TIME_AND_DURATION);
					setTitle(getString(R.string.daily_rest_next));
					break;
			}
		} else {
			// Mode and title are reset as well, so a current-rest layout from earlier data does
			// not stay on screen.
			setEmpty();
			setMode(MODE_TIME_AND_DURATION);
			setTitle(getString(R.string.daily_rest_next));
		}
	}
}
