/*
 * Formats a minute count as zero-padded hours and minutes, adds a days prefix once the hour count
 * passes 99, and shrinks the text when the result is longer than five characters. The normal size
 * is taken from the current text size on the first update, and the smaller size is derived from
 * it. One StringBuilder is reused for every formatting call.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.IDurationView;

/**
 * Implementation of {@link IDurationView} showing a minute value as a duration.
 */
public class DurationTextView extends TextView implements IDurationView {

	private final StringBuilder stringBuilder = new StringBuilder(5);
	/**
	 * -1 means the size has not been captured yet; prepareSizes checks this value.
	 */
	private float mNormalSize = -1;
	private float mSmallerSize = -1;
	private float mCurrentSize = -1;
	
	public DurationTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DurationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DurationTextView(Context context) {
		super(context);
	}

	@Override
	public void update(int value) {
		String formatted = formatAsDurationString(stringBuilder, value);
		
		// Must run before the size choice below. The baseline is captured only once, so later
		// setTextSize calls here do not shift it.
		prepareSizes();
		
		// Anything longer than the five characters of "HH:MM", such as a string with a days
		// prefix, uses the smaller size.
		if (formatted != null && formatted.length() > 5) {
			mCurrentSize = mSmallerSize;
		}
		else {
			mCurrentSize = mNormalSize;
		}
		
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentSize);
		
		setText(formatted);
	}

	@Override
	public void clear() {
		setText(R.string.constant_empty_time);
	}
	
	private void prepareSizes() {
		// Runs only on the first call. For example, a 40 px text size gives a smaller size of 22
		// px.
		if (mNormalSize == -1) {
			mNormalSize = getTextSize();
			mSmallerSize = getTextSize() * 0.55f;
		}
	}
	
	/**
	 * Formats a minute value into a duration string, e.g. "06:00"
	 */
	private String formatAsDurationString(final StringBuilder sb, final int value) {
		int durationInMinutes = value;
		sb.setLength(0);
		
		// Only when the whole count is more than 99 hours are full days split off, and the
		// remainder then goes through the same hour and minute formatting.
		if (durationInMinutes / Constants.MINUTES_IN_HOUR > 99) {
			int days = durationInMinutes / Constants.MINUTES_IN_DAY;
			
			sb.append(getContext().getString(R.string.days_duration, days)).append(" ");
			
			durationInMinutes = durationInMinutes % Constants.MINUTES_IN_DAY;
		}
		
		final int hours = (durationInMinutes / Constants.MINUTES_IN_HOUR);
		// The remainder after whole hours. With 60 minutes per hour, 125 gives hours 2 and minutes
		// 5, so the output is "02:05".
		final int minutes = (durationInMinutes - (hours * Constants.MINUTES_IN_HOUR));
		
		// Pads each part to two digits; values of 10 or more are printed as they are.
		sb.append(hours < 10 ? "0" : "").append(hours);
		sb.append(":");
		sb.append(minutes < 10 ? "0" : "").append(minutes);

		return sb.toString();
	}
}
