/*
 * Shows a duration together with a second line holding a target clock time or date, and can switch
 * to a mode where only a large countdown is visible. Subclasses call setTime and setMode. Each
 * call stores its state and posts a message code through sendUpdateUiMessage to the handler that
 * createUiHandler supplies, and that handler writes text and visibility. The time and countdown
 * views exist only after the WatchViewStub inflates its layout, so the handler null-checks every
 * view, and the inflation listener posts a time update once the views are found.
 */
package se.galvilor.stoneridge.dds.android.app.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;

public abstract class TimeAndDurationOverviewFragment extends DurationOverviewFragment {

	public static final int MODE_TIME_AND_DURATION = 0;
	public static final int MODE_LARGE_DURATION = 1;

	/**
	 * "kk" is the 1–24 hour field, so midnight prints as 24:00 rather than 00:00.
	 */
	private static final String TIME_FORMAT = "kk:mm";
	/**
	 * Locale-dependent weekday abbreviation followed by day and month, used when the target is a
	 * day or more away.
	 */
	private static final String DATE_FORMAT = "E dd/MM";
	
	/**
	 * Codes this subclass handles itself; any other code is passed to the base handler.
	 */
	private static final int MESSAGE_UPDATE_TIME = 2033;
	private static final int MESSAGE_UPDATE_MODE = 2044;

	/**
	 * Both formatters are used only inside the UI handler, so their unsynchronised state is
	 * touched from one thread.
	 */
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat(TIME_FORMAT);
	
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat(DATE_FORMAT);
	
	/**
	 * Reused for every format call and cleared first, so no new buffer is built per update.
	 */
	private final StringBuffer mStringBuffer = new StringBuffer(10);
	
	/**
	 * Long.MIN_VALUE means no time has been received yet, and the handler then shows the
	 * unknown-time text; volatile because setTime writes it and the handler reads it.
	 */
	private volatile long mLastTime = Long.MIN_VALUE;
	private volatile long mLastDdsTime = Long.MIN_VALUE;
	
	private TextView mTime;
	private TextView mCountdownLarge;
	private int mCurrentMode;
	
	/**
	 * Any value other than MODE_LARGE_DURATION, for example 5, falls back to
	 * MODE_TIME_AND_DURATION.
	 */
	public void setMode(final int mode) {
		this.mCurrentMode = (MODE_LARGE_DURATION == mode ? MODE_LARGE_DURATION : MODE_TIME_AND_DURATION);
		this.sendUpdateUiMessage(MESSAGE_UPDATE_MODE);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_two_line_overview, container, false);

		final WatchViewStub watchViewStub = view.findViewById(R.id.watch_view_stub);
		watchViewStub.setOnLayoutInflatedListener(this.createOnLayoutInflatedListener());
		
		return view;
	
	}
	
	/**
	 * Clears the empty flag so the handler formats the time instead of showing the unknown text;
	 * currentDdsTime is only the reference for choosing date or time.
	 */
	protected void setTime(final long time, final long currentDdsTime) {
		
		this.mIsEmpty = false;
		this.mLastTime = time;
		this.mLastDdsTime = currentDdsTime;
		
		this.sendUpdateUiMessage(MESSAGE_UPDATE_TIME);
		
	}
	
	@Override
	protected DurationFragmentOnLayoutInflatedListener createOnLayoutInflatedListener() {

		return new TimeAndDurationFragmentOnLayoutInflatedListener();
	
	}
	
	@Override
	protected UIHandler createUiHandler() {

		return new UIHandlerWithTime();
	
	}
	
	/**
	 * Mirrors the countdown text onto the large view as well, which is still null before the stub
	 * inflates.
	 */
	@Override
	protected void onCountdownTextChanged(final String value) {
		
		super.onCountdownTextChanged(value);

		if (null != this.mCountdownLarge) {
			this.mCountdownLarge.setText(value);
		}
		
	}
	
	protected class TimeAndDurationFragmentOnLayoutInflatedListener extends DurationFragmentOnLayoutInflatedListener {

		protected TimeAndDurationFragmentOnLayoutInflatedListener() {
		}

		@Override
		public void onLayoutInflated(final WatchViewStub stub) {
			
			super.onLayoutInflated(stub);
			
			// These lookups run only after the stub's real layout exists; before that, both fields
			// stay null.
			TimeAndDurationOverviewFragment.this.mCountdownLarge = stub.findViewById(R.id.countdown_large);
			
			TimeAndDurationOverviewFragment.this.mTime = stub.findViewById(R.id.time);
			TimeAndDurationOverviewFragment.this.sendUpdateUiMessage(MESSAGE_UPDATE_TIME);

		}
		
	}
	
	private class UIHandlerWithTime extends UIHandler {
		
		private UIHandlerWithTime() {
		}
		
		@Override
		public void handleMessage(final Message msg) {
			
			if (msg.what == MESSAGE_UPDATE_TIME) {
				
				if (null != TimeAndDurationOverviewFragment.this.mTime) {
					
					if (TimeAndDurationOverviewFragment.this.mIsEmpty || Long.MIN_VALUE == TimeAndDurationOverviewFragment.this.mLastTime) {
						
						TimeAndDurationOverviewFragment.this.mTime.setText(R.string.unknown_time);
						
					} else {
						
						// Example: target 30 h after the reference gives diff ≥ one day, so the
						// date shows; 3 h ahead, or a target already past (negative diff), shows
						// the clock time.
						final long diff = TimeAndDurationOverviewFragment.this.mLastTime - TimeAndDurationOverviewFragment.this.mLastDdsTime;
						final SimpleDateFormat dateFormat;
						
						// Show the date instead of the time when it is at least one day away
						if (diff >= Constants.MILLS_IN_ONE_DAY) {
							
							dateFormat = TimeAndDurationOverviewFragment.this.mDateFormat;
							
						} else {
							
							dateFormat = TimeAndDurationOverviewFragment.this.mTimeFormat;
							
						}
						
						final StringBuffer stringBuffer = TimeAndDurationOverviewFragment.this.mStringBuffer;
						stringBuffer.setLength(0);
						
						// The FieldPosition argument is required by this format overload; its
						// result is not read.
						dateFormat.format(new Date(TimeAndDurationOverviewFragment.this.mLastTime), stringBuffer, new FieldPosition(0));
						
						TimeAndDurationOverviewFragment.this.mTime.setText(stringBuffer.toString());
						
					}
					
				}
				
			} else if (msg.what == MESSAGE_UPDATE_MODE) {
				
				// Large mode hides the time line and small countdown and shows the large
				// countdown; every other mode does the reverse; views not yet inflated are
				// skipped.
				switch (TimeAndDurationOverviewFragment.this.mCurrentMode) {
					
					case MODE_LARGE_DURATION:
						if (null != TimeAndDurationOverviewFragment.this.mTime) {
							TimeAndDurationOverviewFragment.this.mTime.setVisibility(View.INVISIBLE);
						}
						
						if (null != TimeAndDurationOverviewFragment.this.mCountdownLarge) {
							TimeAndDurationOverviewFragment.this.mCountdownLarge.setVisibility(View.VISIBLE);
						}
						
						if (null != TimeAndDurationOverviewFragment.this.mCountdown) {
							TimeAndDurationOverviewFragment.this.mCountdown.setVisibility(View.INVISIBLE);
						}
						
						break;
					default:
						if (null != TimeAndDurationOverviewFragment.this.mTime) {
							TimeAndDurationOverviewFragment.this.mTime.setVisibility(View.VISIBLE);
						}
						
						if (null != TimeAndDurationOverviewFragment.this.mCountdownLarge) {
							TimeAndDurationOverviewFragment.this.mCountdownLarge.setVisibility(View.INVISIBLE);
						}
						
						if (null != TimeAndDurationOverviewFragment.this.mCountdown) {
							TimeAndDurationOverviewFragment.this.mCountdown.setVisibility(View.VISIBLE);
						}
						
						break;
					
				}
			
			} else {

				super.handleMessage(msg);
			
			}
		
		}
	
	}
	
}
