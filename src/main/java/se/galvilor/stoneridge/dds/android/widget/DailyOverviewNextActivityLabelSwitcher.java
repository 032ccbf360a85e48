/*
 * Switches between two labels for the next activity in the daily overview, a time-until label by
 * default and an at label. Each activity type update is passed on to all the views the base class
 * holds, so both labels carry the same type.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.IView;

public final class DailyOverviewNextActivityLabelSwitcher extends ViewSwitcherBase implements IDDSActivityTypeView {

    public DailyOverviewNextActivityLabelSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyOverviewNextActivityLabelSwitcher(final Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_daily_overview_next_label_switcher;
    }

    @Override
    protected int getDefaultViewID() {
        return R.id.dds_next_activity_label_time_until;
    }

    @Override
    protected int getAnotherViewID() {
        return R.id.dds_next_activity_label_at;
    }

    @Override
    public void update(final DDSActivityType activityType) {

        final List<IView> viewList = this.getViews();
        for (final IView view : viewList) {

            // Each view in getViews must implement IDDSActivityTypeView, or this cast throws
            // ClassCastException.
            IDDSActivityTypeView viewAsActivityIdentificator = (IDDSActivityTypeView)view;
            viewAsActivityIdentificator.update(activityType);
        }
    }
}
