/*
 * Keeps a fixed list of at least two views and tracks the active one, starting with the first.
 * switchView checks the request, lets the subclass change the display, then records the new active
 * view and notifies the listener.
 */
package se.galvilor.stoneridge.dds.android.widget;

import java.util.Collections;
import java.util.List;

import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;

public abstract class ViewSwitcherAdapteeBase implements IViewSwitcher {
	
	private final List<IView> mViews;
	
	private IView mActiveView;
	
	private OnViewSwitchedListener mOnViewSwitchedListener;
	
	public ViewSwitcherAdapteeBase(List<IView> views) {
		if (views == null) {
			throw new IllegalArgumentException("views cannot be null.");
		}
		
		// Fewer than two views is reported as IllegalStateException, while a null list is reported
		// as IllegalArgumentException.
		if (views.size() < 2) {
			throw new IllegalStateException("views list must contain at least 2 child views.");
		}
		
		// unmodifiableList is a read-only view, so changes the caller makes to the original list
		// still show through.
		mViews = Collections.unmodifiableList(views);
		mActiveView = mViews.get(0);
	}

	@Override
	public void setOnViewSwitchedListener(OnViewSwitchedListener listener) {
		mOnViewSwitchedListener = listener;
	}

	@Override
	public List<IView> getViews() {
		return mViews;
	}

	@Override
	public IView getSwitchedView() {
		return mActiveView;
	}

	@Override
	public void switchView(IView view) {
		if (view == null) {
			throw new IllegalArgumentException("view cannot be null.");
		}
		
		// contains compares with equals, so only views from the constructor's list are accepted.
		if (!mViews.contains(view)) {
			throw new IllegalArgumentException("The view does not belong to the switcher.");
		}
		
		// The subclass runs before mActiveView is updated, so during switchViewInternal
		// getSwitchedView still returns the old view. Switching to the view that is already active
		// still calls this and fires the listener.
		switchViewInternal(view);
		
		mActiveView = view;
		
		if (mOnViewSwitchedListener != null) {
			mOnViewSwitchedListener.onViewSwitched(view);
		}
	}
	
	protected abstract void switchViewInternal(IView view);
}
