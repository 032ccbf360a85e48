package se.galvilor.stoneridge.dds.android.app.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.util.UiUtility;

/**
 * Base for the one-line overview fragments. Setters only store state and post a message, and all
 * view changes happen in UIHandler. This lets setters run before the views exist.
 */
public abstract class DurationOverviewFragment extends DdsOverviewFragment {

	/*
	 * ===========================================================================================
	 * Constants
	 * ===========================================================================================
	 */

	/**
	 * Message for updating the title text and size.
	 */
	private static final int MESSAGE_UPDATE_TITLE = 1011;

	/**
	 * Message for updating the time.
	 */
	private static final int MESSAGE_UPDATE_DURATION = 1022;

	/*
	 * ===========================================================================================
	 * Members
	 * ===========================================================================================
	 */

	private UIHandler mUiHandler;

	/**
	 * The title views of the rectangular and the round layout.
	 */
	private TextView mRectTitle;
	private TextView mRoundTitle;

	/**
	 * The text view which presents the countdown.
	 */
	protected TextView mCountdown;

	/**
	 * The text view which presents a version warning text if the version is not 7.5.
	 */
	private TextView mVersionWarning;
	
	/**
	 * Buffer used for formatting the duration.
	 */
	protected final StringBuilder mStringBuilder = new StringBuilder(5); // 5 - assume format "hh:mm", "h:mm" or "-h:mm"

	/**
	 * True if current data is invalid and displaying stuff is unknown countdown.
	 */
	protected boolean mIsEmpty = true;

	/**
	 * The last received duration in minutes, Integer.MIN_VALUE if none was received.
	 */
	private volatile int mLastDurationMinutes = Integer.MIN_VALUE;

	/**
	 * Volatile like mLastDurationMinutes, because it is written by a setter and read on the
	 * handler thread.
	 */
	private volatile boolean mVersion_7_5 = true;

	/*
	 * ===========================================================================================
	 * Life cycle
	 * ===========================================================================================
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Until this runs, mUiHandler is null and sendUpdateUiMessage drops every update. The
		// no-argument Handler binds to the looper of the thread running onCreate.
		mUiHandler = createUiHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout
		View view = inflater.inflate(R.layout.fragment_one_line_overview, container, false);

		// A watch view stub is used, so we need to set an inflated listener before the view stub is inflated
		WatchViewStub stub = view.findViewById(R.id.watch_view_stub);
		// Subclasses can supply their own listener through createOnLayoutInflatedListener.
		stub.setOnLayoutInflatedListener(createOnLayoutInflatedListener());

		return view;
	}

	/*
	 * ===========================================================================================
	 * Protected methods
	 * ===========================================================================================
	 */

	/**
	 * Set the title with default (large) size.
	 * 
	 * @param title
	 *            The title as String.
	 */
	protected void setTitle(String title) {
		// Read with getDimensionPixelSize because the handler applies the size as
		// TypedValue.COMPLEX_UNIT_PX.
		setTitle(title, getResources().getDimensionPixelSize(R.dimen.title_large));
	}

	/**
	 * Set the title with particular size.
	 * 
	 * @param title
	 *            The title as String.
	 * @param size
	 *            The size in pixel.
	 */
	protected void setTitle(String title, int size) {
		// The size travels in arg1 and the title in obj. The handler reads them back from those
		// same fields.
		sendUpdateUiMessage(MESSAGE_UPDATE_TITLE, size, title);
	}

	/**
	 * Set the data to unknown.
	 */
	protected void setEmpty() {
		mIsEmpty = true;
		sendUpdateUiMessage(MESSAGE_UPDATE_DURATION);
	}

	/**
	 * Sets the duration to display.
	 * 
	 * @param durationMinutes
	 *            The duration in minutes.
	 */
	protected void setDuration(int durationMinutes) {
		mIsEmpty = false;
		// The value is stored before the message is posted, so the handler sees it when it runs.
		mLastDurationMinutes = durationMinutes;
		sendUpdateUiMessage(MESSAGE_UPDATE_DURATION);
	}
	
	/**
	 * Sets the version_7_5 field.
	 * 
	 * @param version_7_5
	 *            .
	 */
	protected void setVersion_7_5(boolean version_7_5) {
		// Sends no message. The change shows on the next MESSAGE_UPDATE_DURATION.
		mVersion_7_5 = version_7_5;
	}

	/**
	 * Sends an empty message to the UI handler, if it exists.
	 * 
	 * @param what
	 *            The UI action.
	 */
	protected void sendUpdateUiMessage(int what) {
		// The handler is null before onCreate. Updates sent then are dropped, but the layout
		// listener posts a duration update once the views exist.
		if (mUiHandler != null) {
			mUiHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Sends a message with arguments to the UI handler, if it exists.
	 * 
	 * @param what
	 *            The UI action.
	 * @param arg1
	 *            An integer arg.
	 * @param obj
	 *            An Object arg.
	 */
	protected void sendUpdateUiMessage(int what, int arg1, Object obj) {
		if (mUiHandler != null) {
			mUiHandler.sendMessage(mUiHandler.obtainMessage(what, arg1, 0, obj));
		}
	}

	/**
	 * Creates the layout inflated listener.
	 * 
	 * @return The layout inflated listener.
	 */
	protected DurationFragmentOnLayoutInflatedListener createOnLayoutInflatedListener() {
		return new DurationFragmentOnLayoutInflatedListener();
	}

	/**
	 * Creates the UI handler.
	 * 
	 * @return The UI handler.
	 */
	protected UIHandler createUiHandler() {
		return new UIHandler();
	}

	/**
	 * Called after the countdown text field was updated.
	 * 
	 * @param newValue
	 *            The new countdown text value.
	 */
	protected void onCountdownTextChanged(final String newValue) {
		// No default implementation here
	}

	/*
	 * ===========================================================================================
	 * Inner classes
	 * ===========================================================================================
	 */

	protected class DurationFragmentOnLayoutInflatedListener implements WatchViewStub.OnLayoutInflatedListener {
		@Override
		public void onLayoutInflated(WatchViewStub stub) {
			Bundle args = getArguments();
			if (args != null) {
				// These keys must match the ones under which the title and icon ids were stored in
				// the arguments.
				final int titleResId = args.getInt("title_res");
				final int iconResId = args.getInt("icon_res");
				final Drawable iconDrawable = getResources().getDrawable(iconResId);

				mRoundTitle = stub.findViewById(R.id.round_title);
				if (mRoundTitle != null) {
					mRoundTitle.setText(titleResId);
					mRoundTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, iconDrawable, null, null);
				}
				mRectTitle = stub.findViewById(R.id.rect_title);
				if (mRectTitle != null) {
					mRectTitle.setText(titleResId);
					mRectTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(iconDrawable, null, null, null);
				}
			}

			// And the data to the fields which has been built during creating the view.
			mCountdown = stub.findViewById(R.id.countdown);
			mVersionWarning = stub.findViewById(R.id.version_7_4);
			
			// Draws whatever was stored before inflation, since earlier messages found mCountdown
			// null and drew nothing.
			sendUpdateUiMessage(MESSAGE_UPDATE_DURATION);
		}
	}

	protected class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_UPDATE_DURATION) {
				if (mCountdown != null) {
					// Either condition shows the unknown text. A duration of Integer.MIN_VALUE
					// counts as none received.
					if (mIsEmpty || Integer.MIN_VALUE == mLastDurationMinutes) {
						mCountdown.setText(R.string.unknown_time);
						// Subclasses are told the same text that is shown, including the unknown
						// placeholder.
						onCountdownTextChanged(getString(R.string.unknown_time));
					} else {
						final String durationString = UiUtility.formatAsDurationString(mStringBuilder, mLastDurationMinutes);
						mCountdown.setText(durationString);
						onCountdownTextChanged(durationString);
					}
					
					// The warning is only refreshed together with the duration, so a version
					// change appears with the next duration update.
					if (mVersionWarning != null) {
						if (mVersion_7_5) {
							mVersionWarning.setVisibility(View.GONE);
						} else {
							mVersionWarning.setVisibility(View.VISIBLE);
						}
					}
				}

			} else if (msg.what == MESSAGE_UPDATE_TITLE) {
				final String title = (String) msg.obj;
				final int size = msg.arg1;

				// As in the layout listener, only one of the two title views exists for a given
				// screen shape.
				if (mRectTitle != null) {
					mRectTitle.setText(title);
					mRectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
				if (mRoundTitle != null) {
					mRoundTitle.setText(title);
					mRoundTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
