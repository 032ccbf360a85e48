/*
 * Binds the work overview layout to a WorkOverviewController. onAttachController looks up the
 * session work time, break time today and weekly work time duration views, a wrapper around the
 * overview container and the not-available message, and hands each one to the controller.
 * onDetachController clears the three duration views.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.WorkOverviewController;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.widget.ViewableWrapper;

public final class WorkOverviewFragment extends FragmentBase<WorkOverviewController>
{
    @Override
    protected int getLayoutResourceID()
    {
        return R.layout.dds_fragment_work_overview;
    }

    @Override
    protected WorkOverviewController onCreateController(final ControllerParameters pControllerParameters)
    {
        return new WorkOverviewController(pControllerParameters);
    }

    @Override
    protected void onAttachController(final View pView)
    {
        final WorkOverviewController lController = getController();

        // Each cast requires the view with that ID to implement the named interface; otherwise a
        // ClassCastException is thrown here.
        lController.setSessionWorkTimeView((IDurationView) pView.findViewById(R.id.dds_session_work_time));
        lController.setBreakTimeTodayView((IDurationView) pView.findViewById(R.id.dds_break_time_today));
        lController.setWeeklyWorkTimeView((IDurationView) pView.findViewById(R.id.dds_weekly_work_time));
        // The container is wrapped in a ViewableWrapper rather than cast, so it can be any kind of
        // view.
        lController.setWorkOverviewWrapper(new ViewableWrapper(pView.findViewById(R.id.dds_work_overview_wrapper)));
        lController.setWorkOverviewNotAvailableMessage((ITextView) pView.findViewById(R.id.dds_work_overview_not_available_message));
    }

    @Override
    protected void onDetachController()
    {
        final WorkOverviewController lController = getController();

        lController.setSessionWorkTimeView(null);
        lController.setBreakTimeTodayView(null);
        lController.setWeeklyWorkTimeView(null);
    }
}
