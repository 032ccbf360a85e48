/*
 * Places a PopupWindow against the top right of the hosting activity's content view, raised by a
 * caller's offset, and holds the show back until that view is attached to a window.
 * showLikeQuickAction either posts a retry to the content view or, once attached, runs onCreate
 * once and shows. dismiss and isVisible read the same pending Runnable, so a queued show counts as
 * visible and can be cancelled. The context must be an Activity, because every path casts it.
 */
package se.galvilor.stoneridge.dds.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window shown like a quick action bubble: at the top right of its activity's content,
 * overlapping the lower part of the action bar. Subclasses build their content in onCreate, which
 * runs once, just before the first show.
 */
public class EnhancedPopupWindow extends PopupWindow {

	protected final Context context;

	/**
	 * Set before onCreate runs, so a show after a dismiss reuses the content built the first time.
	 */
	private boolean mCreated;
	private Runnable mPendingShow;

	public EnhancedPopupWindow(final Context context) {
		super(context);
		this.context = context;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}

	/**
	 * Builds the content, calling setContentView. Runs once, before the first show.
	 */
	protected void onCreate() {
	}

	/**
	 * Shows the popup below the top of the activity's content by less the given offset; does
	 * nothing while it shows. Until the activity's window is attached, the show waits for it.
	 */
	public void showLikeQuickAction(final int yOffset) {
		if (isShowing() || mPendingShow != null) {
			return;
		}
		final View content = ((Activity) context).findViewById(android.R.id.content);
		// A null token means the content view is not yet attached to a window, so the show is
		// retried from a Runnable posted to that view.
		if (content.getWindowToken() == null) {
			mPendingShow = new Runnable() {
				@Override
				public void run() {
					// Cleared before the retry, or the guard at the top would see a pending show
					// and return at once.
					mPendingShow = null;
					if (!((Activity) context).isFinishing()) {
						showLikeQuickAction(yOffset);
					}
				}
			};
			content.post(mPendingShow);
			return;
		}
		if (!mCreated) {
			mCreated = true;
			onCreate();
		}
		// Example: content top at 150 px on screen with yOffset 40 gives y 110, so the popup
		// covers the 40 px above the content; x 0 with RIGHT keeps it flush to the right edge.
		final int[] location = new int[2];
		content.getLocationOnScreen(location);
		showAtLocation(content, Gravity.TOP | Gravity.RIGHT, 0, location[1] - yOffset);
	}

	@Override
	public void dismiss() {
		// Removing the queued Runnable stops a show from appearing after the caller has dismissed
		// the popup.
		if (mPendingShow != null) {
			((Activity) context).findViewById(android.R.id.content).removeCallbacks(mPendingShow);
			mPendingShow = null;
		}
		super.dismiss();
	}

	public boolean isVisible() {
		return isShowing() || mPendingShow != null;
	}
}
