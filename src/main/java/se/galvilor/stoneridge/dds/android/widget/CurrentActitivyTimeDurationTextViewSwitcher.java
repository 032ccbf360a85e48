/*
 * Time-duration text switcher for the current activity that only names its layout resource; the
 * views it switches and how it fills them come from TimeDurationTextViewSwitcherBase.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import se.galvilor.stoneridge.dds.android.R;

public class CurrentActitivyTimeDurationTextViewSwitcher extends TimeDurationTextViewSwitcherBase {

    public CurrentActitivyTimeDurationTextViewSwitcher(final Context context) {
        super(context);
    }

    public CurrentActitivyTimeDurationTextViewSwitcher(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_current_activity_time_duration_text_view_switcher;
    }
}
