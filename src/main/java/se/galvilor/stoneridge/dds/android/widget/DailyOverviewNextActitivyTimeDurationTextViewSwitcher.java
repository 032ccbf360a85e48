/*
 * Time-duration text switcher for the next activity in the daily overview; it only names its
 * layout resource, and the switching and filling come from TimeDurationTextViewSwitcherBase.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import se.galvilor.stoneridge.dds.android.R;

public class DailyOverviewNextActitivyTimeDurationTextViewSwitcher extends TimeDurationTextViewSwitcherBase {

    public DailyOverviewNextActitivyTimeDurationTextViewSwitcher(final Context context) {
        super(context);
    }

    public DailyOverviewNextActitivyTimeDurationTextViewSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_daily_overview_time_duration_text_view_switcher;
    }
}
