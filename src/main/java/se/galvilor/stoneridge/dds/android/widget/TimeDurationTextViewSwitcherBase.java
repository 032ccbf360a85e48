/*
 * A two-view switcher whose default is the duration view and whose other view is the time view; a
 * click on either child toggles to the other. Subclasses supply only the layout. The
 * ViewSwitcherBase constructor has already inflated that layout before this constructor runs.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

/**
 * Switcher between a duration view and a time view.
 * Clicking either child switches to the other one.
 */
public abstract class TimeDurationTextViewSwitcherBase extends ViewSwitcherBase implements View.OnClickListener, IViewable {
	
	private final IView mTimeView;
	private final IView mDurationView;
	
	public TimeDurationTextViewSwitcherBase(Context context) {
		this(context, null);
	}

	public TimeDurationTextViewSwitcherBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Assumes the inflated layout has at least two direct children.
		getChildAt(0).setOnClickListener(this);
		getChildAt(1).setOnClickListener(this);
		
		// If these views implement IView, they are the same objects the base class stored, so the
		// identity check in onClick matches what getSwitchedView returns. If not, the cast throws
		// here.
		mDurationView = (IView)findViewById(R.id.dds_duration_value);
		mTimeView = (IView)findViewById(R.id.dds_time_value);
	}
	
	@Override
	public void onClick(View v) {
		// Compared by identity with the IView instances looked up in the constructor.
		if (getSwitchedView() == mTimeView) {
			switchView(mDurationView);
		}
		else {
			switchView(mTimeView);
		}
	}

	@Override
	protected int getDefaultViewID() {
		return R.id.dds_duration_value;
	}
	
	@Override
	protected int getAnotherViewID() {
		return R.id.dds_time_value;
	}

	@Override
	protected abstract int getLayoutResourceID();

	@Override
	public void setVisible(boolean isVisible) {
		// INVISIBLE keeps the switcher's space in the layout, unlike TimeTextView, which uses
		// GONE.
		super.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
}
