/*
 * Draws an HH:MM clock with a blinking colon, using either the device clock or a virtual time
 * supplied through setVirtualDdsTime, drawn in a darker colour when virtual. While the view is
 * visible, a handler callback invalidates it every half second aligned to the clock, and a
 * receiver listens for time-zone changes. Both are started in onVisibilityChanged and stopped on
 * hide or detach. The measured size is fixed from the bounds of a two-digit sample and a colon, so
 * the layout does not shift as the digits change.
 */
package se.galvilor.stoneridge.dds.android.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.TimeZone;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;

public class CurrentTimeView extends View {

	private static final String LOG_TAG = "CurrentTimeView";
	
	private static final int REAL_TIME_COLOR = Color.WHITE;
	private static final int DEMO_TIME_COLOR = Color.DKGRAY;

	
	private static final int DEF_TEXT_COLOR = Color.WHITE;

	private static final float DEF_TEXT_SIZE = 30F;

	/**
	 * Measured once in the constructor into mDigitsBounds; its width is the slot given to each
	 * two-digit group.
	 */
	private static final String WIDEST_VALUE = "88";

	private static final String COLON = ":";
	
	private static final Typeface TYPEFACE_NORMAL = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);

	/**
	 * Half a second matches the colon blink in onDraw, which toggles every 500 ms.
	 */
	private static final long NORMAL_UPDATE_RATE_MS = 500;

	/**
	 * Update rate in milliseconds for interactive mode. Defaults to half a second.
	 */
	long mInteractiveUpdateRateMs = CurrentTimeView.NORMAL_UPDATE_RATE_MS;
	
	/**
	 * String builder used to format two-digit numbers.
	 */
	private final StringBuilder mStringBuilder = new StringBuilder(2);

	/**
	 * Cached hour used to see if the current time has changed since the last paint.
	 */
	private int mCachedHour = Integer.MIN_VALUE;
	
	/**
	 * Cached minute used to see if the current time has changed since the last paint.
	 */
	private int mCachedMinute = Integer.MIN_VALUE;
	
	/**
	 * Cached strings are rebuilt only when the hour or minute value changes, not on every
	 * half-second redraw.
	 */
	private String mCachedHourStr;
	
	private String mCachedMinuteStr;
	
	/**
	 * When true, onDraw overwrites the hour and minute of mTime with values derived from
	 * mVirtualDdsTime.
	 */
	private boolean mUseVirtualDdsTime = false;
	
	private long mVirtualDdsTime = 0;

	/** Handler to update the time periodically. */
	private final Handler mUpdateTimeHandler = new Handler();
	private final Runnable mUpdateTimeCallback = new Runnable() {
		@Override
		public void run() {
			CurrentTimeView.this.invalidate();

			final long timeMs = System.currentTimeMillis();
			// Aligns ticks to rate boundaries: at a clock time ending in 1234 ms, 1234 % 500 =
			// 234, so the delay is 266 and the next tick lands on the 1500 ms boundary.
			final long delayMs = CurrentTimeView.this.mInteractiveUpdateRateMs - (timeMs % CurrentTimeView.this.mInteractiveUpdateRateMs);
			
			CurrentTimeView.this.mUpdateTimeHandler.postDelayed(this, delayMs);
			
			if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.VERBOSE)) {
				Log.v(CurrentTimeView.LOG_TAG, "mUpdateTimeCallback");
			}
		
		}
		
	};

	/** Receiver to update the time zone. */
	boolean mRegisteredTimeZoneReceiver = false;
	final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Resets the Time object to the broadcast zone and then re-reads the current time in
			// it.
			CurrentTimeView.this.mTime.clear(intent.getStringExtra("time-zone"));
			CurrentTimeView.this.mTime.setToNow();
		}
	};

	private final Time mTime;
	
	private final Rect mDigitsBounds;
	
	private final Paint mTextPaint;
	
	/**
	 * Used both for the measured width and to offset the minutes past the colon.
	 */
	private final float mColonWidth;
	
	public CurrentTimeView(final Context context) {
		this(context, null);
	}

	public CurrentTimeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		mTime = new Time();
		mDigitsBounds = new Rect();
		mTextPaint = new Paint();
		
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(CurrentTimeView.TYPEFACE_NORMAL);
		mTextPaint.setColor(CurrentTimeView.DEF_TEXT_COLOR);
		mTextPaint.setTextAlign(Paint.Align.LEFT);

		if (null != attrs) {
			final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.dds_current_time_view);

			mTextPaint.setTextSize(attributes.getDimension(R.styleable.dds_current_time_view_textSize, CurrentTimeView.DEF_TEXT_SIZE));
			mTextPaint.setColor(attributes.getColor(R.styleable.dds_current_time_view_textColour, CurrentTimeView.DEF_TEXT_COLOR));

			attributes.recycle();

		} else {
			mTextPaint.setTextSize(CurrentTimeView.DEF_TEXT_SIZE);
			mTextPaint.setColor(CurrentTimeView.DEF_TEXT_COLOR);

		}
		
		mTextPaint.getTextBounds(CurrentTimeView.WIDEST_VALUE, 0, CurrentTimeView.WIDEST_VALUE.length(), mDigitsBounds);
		
		mColonWidth = mTextPaint.measureText(CurrentTimeView.COLON);
		
	}

	public void useVirtualDdsTime(final boolean flag) {
		
		this.mUseVirtualDdsTime = flag;
		// The text colour marks whether virtual or real time is being shown.
		this.mTextPaint.setColor(flag ? DEMO_TIME_COLOR : REAL_TIME_COLOR);
		
	}
	
	public void setVirtualDdsTime(final long time) {
		
		this.mVirtualDdsTime = time;
		// postInvalidate can be called from a non-UI thread, unlike invalidate.
		this.postInvalidate();
		
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// Room for two digit groups plus a colon, e.g. a sample 36 px wide, a colon 8 px wide and
		// padding 4 on each side give 36·2+8+8 = 88; the measure specs are ignored.
		final int desiredWidth = (2 * mDigitsBounds.width()) + (int) mColonWidth + getPaddingLeft() + getPaddingRight();
		final int desiredHeight = mDigitsBounds.height() + getPaddingTop() + getPaddingBottom();
		
		this.setMeasuredDimension(desiredWidth, desiredHeight);
	
	}

	@Override
	protected void onDraw(final Canvas canvas) {
	
		super.onDraw(canvas);
		
		// Refreshes all fields first; virtual mode then replaces only the hour and minute.
		this.mTime.setToNow();
		
		if (this.mUseVirtualDdsTime) {
			
			// Local hour and minute of the day from the virtual time in milliseconds
			long virtualDdsTime = (this.mVirtualDdsTime + TimeZone.getDefault().getOffset(this.mVirtualDdsTime)) % Constants.MILLS_IN_ONE_DAY;
			// Example: virtual time 3,723,000 ms with zero offset gives hour 1, leaves a remainder
			// of 123,000 ms, and gives minute 2.
			this.mTime.hour = (int) (virtualDdsTime / Constants.MILLS_IN_ONE_HOUR);
			
			virtualDdsTime %= Constants.MILLS_IN_ONE_HOUR;
			
			this.mTime.minute = (int) (virtualDdsTime / Constants.MILLS_IN_ONE_MINUTE);
			
		}
		
		final int minute = mTime.minute;
		final int hour = mTime.hour;

		// The Integer.MIN_VALUE initial caches never match a real value, so the first draw always
		// formats both strings.
		if (minute != this.mCachedMinute) {
			this.mCachedMinuteStr = this.formatTwoDigitNumber(minute);
			this.mCachedMinute = minute;
		}
		
		if (hour != this.mCachedHour) {
			this.mCachedHourStr = this.formatTwoDigitNumber(hour);
			this.mCachedHour = hour;
		}
		
		// Draw hour and minute
		canvas.drawText(this.mCachedHourStr, getPaddingLeft(), mDigitsBounds.height() + getPaddingTop(), mTextPaint);
		
		// The colon is drawn only during the first half of each second, so it blinks once per
		// second.
		if ((System.currentTimeMillis() % 1000) < 500) {
			canvas.drawText(COLON, getPaddingLeft() + mDigitsBounds.width(), mDigitsBounds.height() + getPaddingTop(), mTextPaint);
		}
		
		canvas.drawText(this.mCachedMinuteStr, getPaddingLeft() + mColonWidth + mDigitsBounds.width(), mDigitsBounds.height() + getPaddingTop(), mTextPaint);
		
	}

	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		
		super.onVisibilityChanged(changedView, visibility);

		// Only VISIBLE counts as visible; INVISIBLE and GONE both stop the receiver and timer.
		final boolean visible = (View.VISIBLE == visibility);
		
		if (visible) {
			
			if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
				Log.d(CurrentTimeView.LOG_TAG, "onVisibilityChanged, visible=true");
			}
			
			this.registerReceiver();
			this.updateTimer();
			
		} else {
			
			if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
				Log.d(CurrentTimeView.LOG_TAG, "onVisibilityChanged, visible=false");
			}

			this.unregisterReceiver();

			// While hidden, the receiver hears no zone changes, so the time is reset to the
			// current default zone.
			this.mTime.clear(TimeZone.getDefault().getID());
			this.mTime.setToNow();
			
			this.stopTimer();
			
		}
	
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		
		if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
			
			Log.d(CurrentTimeView.LOG_TAG, "onAttachedToWindow");
		
		}
	
	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		
		if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
			
			Log.d(CurrentTimeView.LOG_TAG, "onDetachedFromWindow");
		
		}
		
		// Detaching while still visible would otherwise leave the receiver registered and the
		// callback posting.
		this.unregisterReceiver();
		this.stopTimer();
		
	}

	private void registerReceiver() {
		
		if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
			Log.d(CurrentTimeView.LOG_TAG, "registerReceiver");
		}
		
		// The flag keeps the receiver from being registered twice, and keeps unregisterReceiver
		// from unregistering one that is not registered, which Android rejects with an exception.
		if (this.mRegisteredTimeZoneReceiver) {
			return;
		}
		
		this.mRegisteredTimeZoneReceiver = true;
		
		final IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
		this.getContext().registerReceiver(this.mTimeZoneReceiver, filter);

	}

	private void unregisterReceiver() {

		if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
			Log.d(CurrentTimeView.LOG_TAG, "unregisterReceiver");
		}
		
		if (!this.mRegisteredTimeZoneReceiver) {
			return;
		}
		
		this.mRegisteredTimeZoneReceiver = false;
		this.getContext().unregisterReceiver(this.mTimeZoneReceiver);

		
	}

	/**
	 * Restarts the {@link #mUpdateTimeHandler} timer.
	 */
	private void updateTimer() {
		
		if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
			Log.d(CurrentTimeView.LOG_TAG, "updateTimer");
		}
		
		// Removing first ensures only one callback chain runs, even if this is called while a tick
		// is already pending.
		this.mUpdateTimeHandler.removeCallbacks(this.mUpdateTimeCallback);
		this.mUpdateTimeHandler.post(this.mUpdateTimeCallback);
	
	}

	private void stopTimer() {
		
		if (Log.isLoggable(CurrentTimeView.LOG_TAG, Log.DEBUG)) {
			Log.d(CurrentTimeView.LOG_TAG, "stopTimer");
		}
		
		this.mUpdateTimeHandler.removeCallbacks(this.mUpdateTimeCallback);
	}
	
	private String formatTwoDigitNumber(final int number) {
		
		mStringBuilder.setLength(0);

		// Pads single digits, e.g. 7 becomes "07" while 12 stays "12"; the builder is reused and a
		// new String is returned.
		if (number < 10) {
			mStringBuilder.append(0);
		}
		
		mStringBuilder.append(number);
		
		return mStringBuilder.toString();
	
	}

}
