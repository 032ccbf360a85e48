/*
 * Binds the daily overview layout to a DailyOverviewController. The base class creates the
 * controller and inflates the layout; this subclass then hands the controller the count, switcher,
 * title and schedule views it finds by ID, and sets each of them back to null when the view is
 * torn down.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.DailyOverviewController;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityScheduleView;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.INumberView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;

public final class DailyOverviewFragment extends FragmentBase<DailyOverviewController> {

	@Override
    protected int getLayoutResourceID() {
	    return R.layout.dds_fragment_daily_overview;
    }

	@Override
    protected DailyOverviewController onCreateController(ControllerParameters controllerParameters) {
	    return new DailyOverviewController(controllerParameters);
    }

	@Override
    protected void onAttachController(View rootView) {
		final DailyOverviewController controller = getController();
		// Each findViewById result is cast to one of the controller's view interfaces, so the
		// widget in the layout must implement that interface or a ClassCastException is thrown.
		controller.setExtendedDriveDaysConsumedCountView((INumberView) rootView.findViewById(R.id.dds_extended_days_count));
		controller.setReducedRestsConsumedCountView((INumberView) rootView.findViewById(R.id.dds_reduced_rests_count));
		controller.setCurrentActivityTimeDurationSwitcherView((IViewSwitcher) rootView.findViewById(R.id.dds_time_duration_switcher));
		controller.setNextActivityTitleView((IDDSActivityTypeView) rootView.findViewById(R.id.dds_next_activity_title));
		// The same ID feeds both the title view and the title switcher, so that one widget has to
		// implement both IDDSActivityTypeView and IViewSwitcher.
		controller.setNextActivityTitleSwitcher((IViewSwitcher) rootView.findViewById(R.id.dds_next_activity_title));
		controller.setScheduleView((IDDSActivityScheduleView) rootView.findViewById(R.id.dds_schedule_view));
	}

	@Override
	protected void onDetachController() {
		final DailyOverviewController controller = getController();
		// Passing null for each of the six views set in onAttachController drops the controller's
		// references to the destroyed layout; any view added there needs a matching null here.
		controller.setCurrentActivityTimeDurationSwitcherView(null);
		controller.setExtendedDriveDaysConsumedCountView(null);
		controller.setNextActivityTitleSwitcher(null);
		controller.setNextActivityTitleView(null);
		controller.setReducedRestsConsumedCountView(null);
		controller.setScheduleView(null);
	}

}
