/*
 * Shows a Date as 24-hour "HH:mm" text, reusing one StringBuffer for each update. A null date
 * falls back to the empty-time placeholder.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

/**
 * Implementation of {@link ITimeView} showing a time of day.
 */
public class TimeTextView extends TextView implements ITimeView, IViewable {
	
	/**
	 * A StringBuffer, because it is the type that the appending SimpleDateFormat.format overload
	 * takes.
	 */
	private final StringBuffer stringBuffer = new StringBuffer(5);
	/**
	 * "HH" gives hours 0 to 23, so half past midnight is shown as "00:30".
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);
	
	/**
	 * A compile-time constant, so the instance field above can use it even though it is declared
	 * later.
	 */
	private static final String FORMAT = "HH:mm";

	public TimeTextView(Context context) {
		super(context);
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void update(Date date) {
		if (date == null) {
			clear();
		}
		else {
			// The buffer is emptied first because format appends to it.
			stringBuffer.setLength(0);
			// The formatter uses the default locale and time zone that were in place when it was
			// created.
			simpleDateFormat.format(date, stringBuffer, new FieldPosition(0));
			
			setText(stringBuffer.toString());
		}
	}

	@Override
	public void clear() {
		setText(R.string.constant_empty_time);
	}
	
	@Override
	public void setVisible(boolean isVisible) {
		// GONE removes the view from the layout entirely while it is hidden.
		setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
