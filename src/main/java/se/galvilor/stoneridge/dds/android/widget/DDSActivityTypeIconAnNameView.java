/*
 * A text view that shows an activity type as an optional left icon and a localized label, whose
 * wording depends on a label type read from XML attributes or set in code. update and clear only
 * store the current activity type and call updateInternal. updateInternal picks the icon, then
 * dispatches on the label type to one of the per-type string lookups and sets the text. With no
 * activity type, the view shows the stub icon (or no icon) and the NO_TEXT placeholder. The label
 * type and icon flag are read once in the constructor; only the label type can be changed later.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;

public class DDSActivityTypeIconAnNameView extends TextView implements IDDSActivityTypeView {

    /**
     * Label types are plain ints read from the dds_labelType attribute, so these values have to
     * match the integers used for that attribute in XML; 0 to 4 is the range setLabelType accepts.
     */
    private static final int LABEL_TYPE_NONE = 0;
    private static final int LABEL_TYPE_COUNTDOWN = 1;
    private static final int LABEL_TYPE_UNTIL = 2;
    private static final int LABEL_TYPE_AT = 3;
    private static final int LABEL_TYPE_TIME_UNTIL = 4;

    private static final int LABEL_TYPE_DEFAULT = LABEL_TYPE_NONE;
    private static final boolean SHOW_ICON_DEFAULT = true;
    /**
     * Placeholder label used when no activity type is set, for label type NONE, and for activity
     * types a lookup has no string for.
     */
    private static final String NO_TEXT = "---";

    private int mLabelType;
    private boolean mShowIcon;
    /**
     * Null means cleared; the label lookups switch on this field and are only reached when it is
     * non-null.
     */
    private DDSActivityType mCurrentActivityType;

    public DDSActivityTypeIconAnNameView(final Context context) {
        this(context, null);
    }

    public DDSActivityTypeIconAnNameView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.dds_activity_type_text_view);
            // Unlike setLabelType, the attribute value is not range-checked here; an unknown value
            // reaches the default branch in updateInternal and behaves like NONE.
            this.mLabelType = typedArray.getInt(R.styleable.dds_activity_type_text_view_dds_labelType, LABEL_TYPE_DEFAULT);
            this.mShowIcon = typedArray.getBoolean(R.styleable.dds_activity_type_text_view_dds_showIcon, SHOW_ICON_DEFAULT);
            // The TypedArray is recycled as soon as both values are read, since it is a pooled
            // resource.
            typedArray.recycle();
        } else {
            this.mLabelType = LABEL_TYPE_DEFAULT;
            this.mShowIcon = SHOW_ICON_DEFAULT;
        }

        // Called last so updateInternal sees the final mShowIcon value; a fresh view shows the
        // stub icon (if icons are on) and "---".
        clear();
    }

    public int getLabelType() {
        return mLabelType;
    }

    public void setLabelType(int labelType) {
        // NONE, COUNTDOWN, UNTIL, AT and TIME_UNTIL are accepted. Any other value becomes NONE.
        if (labelType >= LABEL_TYPE_NONE && labelType <= LABEL_TYPE_TIME_UNTIL) {
            this.mLabelType = labelType;
        } else {
            this.mLabelType = LABEL_TYPE_DEFAULT;
        }
        // Redraws immediately, so the new label wording applies to the activity type already
        // shown.
        updateInternal();
    }

    @Override
    public void clear() {
        // Keeps the label type and icon setting; only the activity type is forgotten.
        mCurrentActivityType = null;
        updateInternal();
    }

    @Override
    public void update(final DDSActivityType activityType) {
        mCurrentActivityType = activityType;
        updateInternal();
    }

    private void updateInternal() {
        final String labelString;
        // In the cleared state no lookups run, because each of them switches on
        // mCurrentActivityType and would throw on null.
        if (null == mCurrentActivityType) {

            if (this.mShowIcon) {
                // using current resources, while it might be possible that they have changed while we were loading; cannot
                // see that this should bother us, though
                final Drawable icon = getResources().getDrawable(R.drawable.ic_stub_medium);
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            labelString = NO_TEXT;

        } else {

            // set icon or stub
            if (this.mShowIcon) {
                int iconID;
                // AVAILABLE_OTHER_WORK uses the drive icon here; any type without a case, such as
                // WAIT_FOR_UTC_WEEK, gets the medium stub.
                switch (mCurrentActivityType) {
                    case DRIVE:
                    case AVAILABLE_OTHER_WORK:
                        iconID = R.drawable.ic_drive_small;
                        break;
                    case AVAILABLE_BREAK:
                    case BREAK:
                        iconID = R.drawable.ic_break_small;
                        break;
                    case DAILY_REST:
                        iconID = R.drawable.ic_daily_rest_small;
                        break;
                    case WEEKLY_REST:
                        iconID = R.drawable.ic_weekly_rest_small;
                        break;
                    case OTHER_WORK:
                        iconID = R.drawable.ic_work_small;
                        break;
                    case FERRY_DRIVE:
                    case FERRY_WORK:
                        iconID = R.drawable.ic_ferry_interruption_small;
                        break;
                    case FERRY_AVAILABLE:
                    case FERRY_REST:
                        iconID = R.drawable.ic_ferry_rest_small;
                        break;
                    default:
                        iconID = R.drawable.ic_stub_medium;
                        break;
                }

                // Drawables are fetched from the current resources on every update, not cached.
                setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconID), null, null, null);

            } else {
                // With icons off, all four compound drawables are removed rather than left over
                // from an earlier state.
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // For example, with label type UNTIL and activity BREAK the text becomes the
            // current_activity_break_until string.
            switch (this.mLabelType) {
                case LABEL_TYPE_COUNTDOWN:
                    labelString = getLabelStringForTypeCountdown();
                    break;
                case LABEL_TYPE_UNTIL:
                    labelString = getLabelStringForTypeUntil();
                    break;
                case LABEL_TYPE_AT:
                    labelString = getLabelStringForTypeAt();
                    break;
                case LABEL_TYPE_TIME_UNTIL:
                    labelString = getLabelStringForTypeTimeUntil();
                    break;
                // NONE shows "---" even when an activity type is set, so only the icon carries
                // information.
                case LABEL_TYPE_NONE:
                default:
                    labelString = getLabelStringForTypeNone();
                    break;
            }
        }
        setText(labelString);
    }

    private String getLabelStringForTypeNone() {
        return NO_TEXT;
    }

    /**
     * Available-other-work and drive share the drive wording, both break types share the break
     * wording, and ferry rest and ferry available reuse the ordinary rest string.
     */
    private String getLabelStringForTypeCountdown() {
        final String result;
        switch (mCurrentActivityType) {
            case DRIVE:
            case AVAILABLE_OTHER_WORK:
                result = getResources().getString(R.string.current_activity_drive_countdown);
                break;
            case BREAK:
            case AVAILABLE_BREAK:
                result = getResources().getString(R.string.current_activity_break_countdown);
                break;
            case DAILY_REST:
            case WEEKLY_REST:
                result = getResources().getString(R.string.current_activity_rest_countdown);
                break;
            case OTHER_WORK:
                result = getResources().getString(R.string.current_activity_work_countdown);
                break;
            case FERRY_DRIVE:
            case FERRY_WORK:
                result = getResources().getString(R.string.current_activity_ferry_interruption);
                break;
            case FERRY_REST:
            case FERRY_AVAILABLE:
                result = getResources().getString(R.string.current_activity_rest_countdown);
                break;
            case WAIT_FOR_UTC_WEEK:
                result = getResources().getString(R.string.current_activity_wait_for_utc);
                break;
            default:
                result = NO_TEXT;
                break;
        }

        return result;
    }

    /**
     * Same grouping as the countdown lookup but with the until strings; WAIT_FOR_UTC_WEEK has no
     * until variant and reuses the wait-for-UTC string.
     */
    private String getLabelStringForTypeUntil() {
        final String result;
        switch (mCurrentActivityType) {
            case DRIVE:
            case AVAILABLE_OTHER_WORK:
                result = getResources().getString(R.string.current_activity_drive_until);
                break;
            case BREAK:
            case AVAILABLE_BREAK:
                result = getResources().getString(R.string.current_activity_break_until);
                break;
            case DAILY_REST:
            case WEEKLY_REST:
                result = getResources().getString(R.string.current_activity_rest_until);
                break;
            case OTHER_WORK:
                result = getResources().getString(R.string.current_activity_work_until);
                break;
            case FERRY_DRIVE:
            case FERRY_WORK:
                result = getResources().getString(R.string.current_activity_ferry_interruption_until);
                break;
            case FERRY_REST:
            case FERRY_AVAILABLE:
                result = getResources().getString(R.string.current_activity_rest_until);
                break;
            case WAIT_FOR_UTC_WEEK:
                result = getResources().getString(R.string.current_activity_wait_for_utc);
                break;
            default:
                result = NO_TEXT;
                break;
        }

        return result;
    }

    /**
     * Builds a phrase from a template and an activity word rather than using a fixed string.
     * FERRY_AVAILABLE is grouped with drive here, unlike in the countdown and until lookups, where
     * it counts as rest.
     */
    private String getLabelStringForTypeTimeUntil() {
        final String activityTypeStr;
        switch (mCurrentActivityType) {
            case DRIVE:
            case AVAILABLE_OTHER_WORK:
            case FERRY_DRIVE:
            case FERRY_AVAILABLE:
                activityTypeStr = getResources().getString(R.string.activity_drive);
                break;
            case BREAK:
            case AVAILABLE_BREAK:
                activityTypeStr = getResources().getString(R.string.activity_break);
                break;
            case DAILY_REST:
            case WEEKLY_REST:
                activityTypeStr = getResources().getString(R.string.activity_rest);
                break;
            case OTHER_WORK:
            case FERRY_WORK:
                activityTypeStr = getResources().getString(R.string.activity_work);
                break;
            case FERRY_REST:
                activityTypeStr = getResources().getString(R.string.activity_rest);
                break;
            case WAIT_FOR_UTC_WEEK:
                activityTypeStr = getResources().getString(R.string.wait_for_utc_week);
                break;
            default:
                activityTypeStr = NO_TEXT;
                break;
        }

        final String timeUntilTpl = getResources().getString(R.string.label_time_until_tpl);

        // String.format uses the default locale; an unmapped type is still passed through the
        // template, with "---" as its argument.
        return String.format(timeUntilTpl, activityTypeStr);
    }

    /**
     * The grouping differs from the other lookups: FERRY_DRIVE and FERRY_AVAILABLE use the drive
     * wording, FERRY_WORK the work wording and FERRY_REST the rest wording. WAIT_FOR_UTC_WEEK has
     * its own at string.
     */
    private String getLabelStringForTypeAt() {
        final String result;
        switch (mCurrentActivityType) {
            case DRIVE:
            case AVAILABLE_OTHER_WORK:
            case FERRY_DRIVE:
            case FERRY_AVAILABLE:
                result = getResources().getString(R.string.current_activity_drive_at);
                break;
            case BREAK:
            case AVAILABLE_BREAK:
                result = getResources().getString(R.string.current_activity_break_at);
                break;
            case DAILY_REST:
            case WEEKLY_REST:
                result = getResources().getString(R.string.current_activity_rest_at);
                break;
            case OTHER_WORK:
                result = getResources().getString(R.string.current_activity_work_at);
                break;
            case FERRY_WORK:
                result = getResources().getString(R.string.current_activity_work_at);
                break;
            case FERRY_REST:
                result = getResources().getString(R.string.current_activity_rest_at);
                break;
            case WAIT_FOR_UTC_WEEK:
                result = getResources().getString(R.string.current_activity_wait_for_utc_at);
                break;
            default:
                result = NO_TEXT;
                break;
        }
        return result;
    }
}
