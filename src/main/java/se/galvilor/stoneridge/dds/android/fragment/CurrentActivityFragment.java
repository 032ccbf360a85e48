/*
 * Connects the current-activity layout to a CurrentActivityController by finding widgets by id and
 * passing them to the controller's setters. Some widgets fill several roles: dds_progress is both
 * a progress view and an activity-type view, dds_title is both an activity-type view and a title
 * switcher, and dds_next_activity_duration is both a duration and a type view. Composite views
 * group several widgets behind the single view slot the controller holds. onDetachController sets
 * every slot filled during attach back to null.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.CurrentActivityController;
import se.galvilor.stoneridge.dds.android.view.CompositeDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.CompositeProgressView;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.IProgressView;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;
import se.galvilor.stoneridge.dds.android.widget.ViewableWrapper;

public final class CurrentActivityFragment extends FragmentBase<CurrentActivityController>  {

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_fragment_current_activity;
    }

    @Override
    protected CurrentActivityController onCreateController(
            ControllerParameters controllerParameters) {
        return new CurrentActivityController(controllerParameters);
    }

    @Override
    protected void onAttachController(View view) {
        CurrentActivityController controller = getController();

        controller.setNextActivityDurationView(
                (IDurationView) view.findViewById(R.id.dds_next_activity_duration));
        controller.setNextActivityTypeView(
                (IDDSActivityTypeView) view.findViewById(R.id.dds_next_activity_duration));
        controller.setCurrentActivityTimeDurationSwitcherView(
                (IViewSwitcher) view.findViewById(R.id.dds_time_duration_switcher));
        // Both progress widgets go into one composite, which is the only progress view the
        // controller receives.
        CompositeProgressView compositeProgressView = new CompositeProgressView();
        compositeProgressView.addView((IProgressView) view.findViewById(R.id.dds_progress));
        compositeProgressView.addView((IProgressView) view.findViewById(R.id.dds_progress_max));
        controller.setCurrentActivityProgressView(compositeProgressView);
        // The activity type reaches the progress widget and the title through one composite.
        CompositeDDSActivityTypeView compositeDDSActivityTypeView = new CompositeDDSActivityTypeView();
        compositeDDSActivityTypeView
                .addView((IDDSActivityTypeView) view.findViewById(R.id.dds_progress));
        compositeDDSActivityTypeView
                .addView((IDDSActivityTypeView) view.findViewById(R.id.dds_title));
        controller.setCurrentActivityTypeView(compositeDDSActivityTypeView);
        controller.setCurrentActivityTitleSwitcher(
                (IViewSwitcher) view.findViewById(R.id.dds_title));
        controller.setCurrentActivityWarningView(
                (ITextView) view.findViewById(R.id.dds_current_activity_warning));
        controller.setNextActivityWrapper(
                new ViewableWrapper(view.findViewById(R.id.dds_next_activity_wrapper)));
        controller.setFerryModeExtraWrapper(
                new ViewableWrapper(view.findViewById(R.id.dds_ferry_mode_extra_wrapper)));
        // The ferry extra title and duration come from ids named for train mode.
        controller.setFerryExtraTitle(
                (ITextView) view.findViewById(R.id.dds_train_mode_extra_header));
        controller.setFerryExtraDurationView(
                (IDurationView) view.findViewById(R.id.dds_train_mode_extra_duration));
    }

    @Override
    protected void onDetachController() {
        // Clearing every slot means the controller holds no widget of the detached view.
        CurrentActivityController controller = getController();
        controller.setNextActivityWrapper(null);
        controller.setFerryModeExtraWrapper(null);
        controller.setCurrentActivityProgressView(null);
        controller.setCurrentActivityTimeDurationSwitcherView(null);
        controller.setCurrentActivityTitleSwitcher(null);
        controller.setCurrentActivityTypeView(null);
        controller.setNextActivityDurationView(null);
        controller.setNextActivityTypeView(null);
        controller.setNextActivityWrapper(null);
        controller.setFerryModeExtraWrapper(null);
        controller.setFerryExtraTitle(null);
        controller.setFerryExtraDurationView(null);
    }

}
