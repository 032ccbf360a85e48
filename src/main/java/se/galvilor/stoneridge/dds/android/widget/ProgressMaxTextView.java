/*
 * Shows only the max value, formatted as a duration by UiUtility, and ignores progress updates.
 * The constructor shows the empty-time placeholder until the first setMax.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.util.UiUtility;
import se.galvilor.stoneridge.dds.android.view.IProgressView;

/**
 * Implementation of {@link IProgressView} showing the max value as a
 * duration string. Progress updates are ignored.
 */
public final class ProgressMaxTextView extends TextView implements IProgressView {
	
	/**
	 * Scratch buffer handed to the formatter on each setMax call.
	 */
	private final StringBuilder stringBuilder = new StringBuilder(5);
	private int mMaxValue = 0;
	
	public ProgressMaxTextView(Context context) {
		this(context, null);
	}
	
	public ProgressMaxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		clear();
	}
	
	@Override
	public void setMax(int value) {
		// Stored but used only for the formatting on the next line.
		mMaxValue = value;
		
		setText(UiUtility.formatAsDurationString(stringBuilder, mMaxValue));
	}

	@Override
	public void setProgress(int value) {
		// Intentionally not supported
	}
	
	@Override
	public void clear() {
		setText(R.string.constant_empty_time);
	}
}
