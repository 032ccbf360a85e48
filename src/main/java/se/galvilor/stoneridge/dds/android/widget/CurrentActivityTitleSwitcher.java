/*
 * Switches between two title views for the current activity, a countdown title shown by default
 * and an until title. Each activity type update goes to every view the base class holds, so both
 * titles carry the same type whichever one is shown.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.IView;

public final class CurrentActivityTitleSwitcher extends ViewSwitcherBase implements IDDSActivityTypeView {

    public CurrentActivityTitleSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentActivityTitleSwitcher(final Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_current_activity_title_switcher;
    }

    @Override
    protected int getDefaultViewID() {
        return R.id.dds_title_countdown;
    }

    @Override
    protected int getAnotherViewID() {
        return R.id.dds_title_until;
    }

    @Override
    public void update(final DDSActivityType activityType) {

        final List<IView> views = getViews();
        for (final IView view : views) {

            // Every view returned by getViews must implement IDDSActivityTypeView; any other view
            // in the layout makes this cast throw ClassCastException.
            IDDSActivityTypeView viewAsActivityTypeView = (IDDSActivityTypeView) view;
            viewAsActivityTypeView.update(activityType);
        }
    }
}
