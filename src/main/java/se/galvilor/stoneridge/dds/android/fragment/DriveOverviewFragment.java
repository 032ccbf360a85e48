/*
 * Connects the drive overview layout to a DriveOverviewController. When the controller is
 * attached, it receives the session, daily and weekly duration views found by ID. When the view is
 * destroyed, all three are set back to null so the controller keeps no reference to the old
 * layout.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.DriveOverviewController;
import se.galvilor.stoneridge.dds.android.view.IDurationView;

public final class DriveOverviewFragment extends FragmentBase<DriveOverviewController> {

	@Override
    protected int getLayoutResourceID() {
	    return R.layout.dds_fragment_drive_overview;
    }

	@Override
    protected DriveOverviewController onCreateController(ControllerParameters controllerParameters) {
	    return new DriveOverviewController(controllerParameters);
    }

	@Override
    protected void onAttachController(View rootView) {
		final DriveOverviewController controller = getController();
		// Each widget must implement IDurationView for this cast to succeed.
		controller.setSessionDriveTimeView((IDurationView) rootView.findViewById(R.id.dds_session_drive_time));
		controller.setDailyDriveTimeView((IDurationView) rootView.findViewById(R.id.dds_daily_drive_time));
		controller.setWeeklyDriveTimeView((IDurationView) rootView.findViewById(R.id.dds_weekly_drive_time));
	}

	@Override
    protected void onDetachController() {
		final DriveOverviewController controller = getController();
		controller.setSessionDriveTimeView(null);
		controller.setDailyDriveTimeView(null);
		controller.setWeeklyDriveTimeView(null);
	}

}
