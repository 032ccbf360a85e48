/*
 * Supplies the shared switcher base with a layout resource and the ids of two of its child views:
 * the static break overview as the default view and the interactive break overview as the other
 * one. All switching behaviour lives in ViewSwitcherBase.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import se.galvilor.stoneridge.dds.android.R;

public final class BreakOverviewStaticInteractiveSwitcher extends ViewSwitcherBase {

    public BreakOverviewStaticInteractiveSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BreakOverviewStaticInteractiveSwitcher(final Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_break_overview_static_interactive_switcher;
    }

    @Override
    protected int getDefaultViewID() {
        return R.id.dds_break_overview_static_view;
    }

    @Override
    protected int getAnotherViewID() {
        return R.id.dds_break_overview_interactive_view;
    }
}
