/*
 * Shows one of four stacked progress bars, chosen by activity type: empty, drive, break or rest.
 * The last max and progress are kept in fields whatever bar is visible, and a swap copies them
 * onto the newly shown bar. Callers can therefore set values and change activity type in either
 * order. The empty bar only stands for no activity and never receives values.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.IProgressView;

public class DDSActivityTypeProgressBar extends ViewAnimator implements IProgressView, IDDSActivityTypeView {

    /**
     * Child indexes for setDisplayedChild; they have to follow the order of the progress bars in
     * the inflated layout, not the order of the fields below.
     */
    private static final int PROGRESS_BAR_INDEX_EMPTY = 0;
    private static final int PROGRESS_BAR_INDEX_DRIVE = 1;
    private static final int PROGRESS_BAR_INDEX_BREAK = 2;
    private static final int PROGRESS_BAR_INDEX_REST = 3;

    private ProgressBar mEmptyProgressBar;
    private ProgressBar mBreakProgressBar;
    private ProgressBar mDriveProgressBar;
    private ProgressBar mRestProgressBar;

    private ProgressBar mCurrentProgressBar;

    /**
     * The last max and progress set, for the bar that the next activity type brings.
     */
    private int mMax = 100;
    private int mProgress;

    public DDSActivityTypeProgressBar(final Context context) {
        this(context, null);
    }

    public DDSActivityTypeProgressBar(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with this view as the root attaches the four bars as children of the animator,
        // which is why findViewById on this view finds them.
        inflater.inflate(R.layout.dds_activity_type_progress_bar, this);

        this.mEmptyProgressBar = this.findViewById(R.id.dds_clear_view);

        this.mBreakProgressBar = this.findViewById(R.id.dds_break_view);

        this.mDriveProgressBar = this.findViewById(R.id.dds_drive_view);

        this.mRestProgressBar = this.findViewById(R.id.dds_rest_view);

        // Matches index 0, the child a ViewAnimator displays first.
        this.mCurrentProgressBar = this.mEmptyProgressBar;
    }

    @Override
    public void setMax(final int max) {
        // While the empty bar is shown, max and progress are only kept. The next swap applies
        // them.
        this.mMax = max;
        if (this.mCurrentProgressBar != this.mEmptyProgressBar) {
            this.mCurrentProgressBar.setMax(max);
        }
    }

    @Override
    public void setProgress(final int value) {
        this.mProgress = value;
        if (this.mCurrentProgressBar != this.mEmptyProgressBar) {
            this.mCurrentProgressBar.setProgress(value);
        }
    }

    @Override
    public void update(final DDSActivityType newActivityType) {

        // newActivityType must not be null, since switching on a null enum throws
        // NullPointerException. Work and ferry work share the drive bar, and any type without a
        // case, such as WAIT_FOR_UTC_WEEK, shows the empty bar.
        switch (newActivityType) {
            case DRIVE:
            case AVAILABLE_OTHER_WORK:
            case OTHER_WORK:
            case FERRY_WORK:
            case FERRY_DRIVE:
                this.swapProgressBars(this.mDriveProgressBar);
                break;
            case AVAILABLE_BREAK:
            case BREAK:
                this.swapProgressBars(this.mBreakProgressBar);
                break;
            case DAILY_REST:
            case WEEKLY_REST:
            case FERRY_REST:
            case FERRY_AVAILABLE:
                this.swapProgressBars(this.mRestProgressBar);
                break;
            default:
                this.swapProgressBars(this.mEmptyProgressBar);
                break;
        }
    }

    @Override
    public void clear() {
        // mMax and mProgress are kept, so the next update with a mapped activity type shows the
        // last values again.
        this.swapProgressBars(this.mEmptyProgressBar);
    }

    private void swapProgressBars(final ProgressBar newCurrentProgressBar) {
        // Swapping to the bar already shown is a no-op, so repeated updates with one type do not
        // reset the display.
        if (this.mCurrentProgressBar != newCurrentProgressBar) {

            int index;
            if (newCurrentProgressBar == this.mDriveProgressBar) {
                index = PROGRESS_BAR_INDEX_DRIVE;
            } else if (newCurrentProgressBar == this.mBreakProgressBar) {
                index = PROGRESS_BAR_INDEX_BREAK;
            } else if (newCurrentProgressBar == this.mRestProgressBar) {
                index = PROGRESS_BAR_INDEX_REST;
            } else {
                index = PROGRESS_BAR_INDEX_EMPTY;
            }

            // The last max and progress go to the new bar, max first so that the progress is not
            // clamped to the bar's old max. The empty bar never takes values.
            if (newCurrentProgressBar != this.mEmptyProgressBar) {
                // Example: setMax(60) and setProgress(30) while the empty bar is shown only store
                // the values; update(BREAK) then sets max 60 and progress 30 on the break bar and
                // displays child 2.
                newCurrentProgressBar.setMax(mMax);
                newCurrentProgressBar.setProgress(mProgress);
            }

            // Set before setDisplayedChild, so later setMax and setProgress calls go to the bar
            // now shown.
            this.mCurrentProgressBar = newCurrentProgressBar;

            this.setDisplayedChild(index);
        }
    }
}
