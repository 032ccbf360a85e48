/*
 * Ties a watch page to its MainActivity's listener list for exactly the resumed span, so
 * subclasses only implement onDdsDataUpdated.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import android.app.Fragment;
import android.os.Bundle;

import se.galvilor.stoneridge.dds.android.app.DdsWearableClient;
import se.galvilor.stoneridge.dds.android.app.MainActivity;

/**
 * Base of the watch pages. While resumed, a page receives the DDS data of its MainActivity, and
 * the latest data at once when it resumes.
 */
public abstract class DdsOverviewFragment extends Fragment implements DdsWearableClient.DdsWearableClientListener {

	/**
	 * Stores the title and icon under the keys that DurationOverviewFragment reads.
	 */
	public static <T extends DdsOverviewFragment> T fillArguments(T fragment, int titleResId, int iconResId) {
		// Replaces any arguments set earlier; the generic return lets create methods chain the
		// call.
		Bundle args = new Bundle();
		args.putInt("title_res", titleResId);
		args.putInt("icon_res", iconResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.addDdsWearableClientListener(this);
		// The page is registered first and then fed the latest data, so it renders current data at
		// once instead of waiting for the next update.
		onDdsDataUpdated(activity.getLatestDdsData());
	}

	/**
	 * Unregistering here mirrors onResume, so a paused page gets no updates.
	 */
	@Override
	public void onPause() {
		((MainActivity) getActivity()).removeDdsWearableClientListener(this);
		super.onPause();
	}
}
