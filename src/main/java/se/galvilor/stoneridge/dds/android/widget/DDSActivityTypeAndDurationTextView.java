/*
 * A duration text view that also shows a small icon for an activity type on its left side, chosen
 * by a fixed mapping from activity type to drawable. clear resets both the inherited duration text
 * and the icon.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;

public class DDSActivityTypeAndDurationTextView extends DurationTextView implements IDDSActivityTypeView {

    public DDSActivityTypeAndDurationTextView(final Context context) {
        this(context, null);
    }

    public DDSActivityTypeAndDurationTextView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        // AVAILABLE_OTHER_WORK has no case in getIconResourceID, so a new view starts with the
        // stub icon.
        update(DDSActivityType.AVAILABLE_OTHER_WORK);
    }

    @Override
    public void update(final DDSActivityType activityType) {

        // activityType must not be null, since switching on a null enum throws
        // NullPointerException.
        final Drawable icon = getResources().getDrawable(getIconResourceID(activityType));
        this.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * AVAILABLE_BREAK and BREAK share the break icon; every type without a case, the ferry types
     * included, falls back to the medium stub drawable.
     */
    private int getIconResourceID(final DDSActivityType activityType) {
        int result;
        switch (activityType) {
            case DRIVE:
                result = R.drawable.ic_drive_small;
                break;
            case AVAILABLE_BREAK:
            case BREAK:
                result = R.drawable.ic_break_small;
                break;
            case DAILY_REST:
                result = R.drawable.ic_daily_rest_small;
                break;
            case WEEKLY_REST:
                result = R.drawable.ic_weekly_rest_small;
                break;
            case OTHER_WORK:
                result = R.drawable.ic_work_small;
                break;
            default:
                result = R.drawable.ic_stub_medium;
                break;
        }

        return result;
    }

    @Override
    public void clear() {

        super.clear();

        // using current resources, while it might be possible that they have changed while we were loading; cannot
        // see that this should bother us, though
        final Drawable icon = getResources().getDrawable(R.drawable.ic_stub_medium);
        // This is the same stub drawable as the default icon, so a cleared view looks like one
        // showing an unmapped type.
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }
}
