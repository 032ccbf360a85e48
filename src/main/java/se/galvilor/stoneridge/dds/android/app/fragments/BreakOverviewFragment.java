/*
 * Shows the break as a duration plus a time, and changes the title and layout depending on whether
 * the break is happening now or comes next. NULL or invalid data clears the values to unknown and
 * returns to the next-break layout.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class BreakOverviewFragment extends TimeAndDurationOverviewFragment {

	public static DurationOverviewFragment create() {
		return fillArguments(new BreakOverviewFragment(), R.string.break_next, R.drawable.ic_break);
	}

	/*
	 * ===========================================================================================
	 * Public methods
	 * ===========================================================================================
	 */

	@Override
	public void onDdsDataUpdated(WearableDdsData data) {
		// NULL is compared by identity, so only that shared instance counts as absent; any other
		// object must still pass isValid.
		if (data != WearableDdsData.NULL && data.isValid()) {
			setDuration(data.getBreakDuration());
			setTime(data.getBreakTime(), data.getCurrentDdsTime());
			switch (data.getCurrentActivityStatus()) {
				// Break, rest and available all count as being on break now.
				case WearableDdsData.STATUS_BREAK:
				case WearableDdsData.STATUS_REST:
				case WearableDdsData.STATUS_AVAILABLE:
					// Mode 1: the break is the current activity
					setMode(MODE_LARGE_DURATION);
					setTitle(getString(R.string.break_current));
					break;
				default:
					// Mode 0: the break is the next activity
					setMode(MODE_TIME_AND_DURATION);
					setTitle(getString(R.string.break_next));
					break;
			}
		} else {
			setEmpty();
			setMode(MODE_TIME_AND_DURATION);
			setTitle(getString(R.string.break_next));
		}
	}
}
