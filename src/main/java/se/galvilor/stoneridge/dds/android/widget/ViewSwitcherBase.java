/*
 * A ViewSwitcher that inflates a layout supplied by a subclass and looks up two child views by IDs
 * the subclass provides. A child that does not implement IView is replaced by a no-op adapter. The
 * IViewSwitcher bookkeeping is handed to an inner adaptee, which turns switch requests into
 * showNext or showPrevious calls.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;

/**
 * Base implementation of a view switcher, intended to be used as a
 * unit to switch between two different views.
 */
public abstract class ViewSwitcherBase extends ViewSwitcher implements IViewSwitcher, IView {
	
	private final IView mViewDefault;
	private final IView mViewAnother;
	
	private final ViewSwitcherAdaptee mViewSwitcherAdaptee;

	public ViewSwitcherBase(Context context) {
		this(context, null);
	}

	public ViewSwitcherBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The abstract ID methods are called from the constructor before subclass fields are set,
		// so implementations should return constants only.
		LayoutInflater.from(context).inflate(getLayoutResourceID(), this);
		
		final View defaultView = findViewById(getDefaultViewID());
		// The fallback adapter keeps both list entries non-null; its clear does nothing.
		mViewDefault = defaultView instanceof IView ? (IView) defaultView : new ViewAdapter();
		
		final View anotherView = findViewById(getAnotherViewID());
		mViewAnother = anotherView instanceof IView ? (IView) anotherView : new ViewAdapter();
		
		final List<IView> views = new ArrayList<IView>();
		views.add(mViewDefault);
		views.add(mViewAnother);
		
		// The default view is added first, so the adaptee starts with the default as the active
		// view.
		mViewSwitcherAdaptee = new ViewSwitcherAdaptee(views);
	}

	@Override
	public void clear() {
		final List<IView> views = mViewSwitcherAdaptee.getViews();
		
		// Clears both views, whichever one is currently shown.
		for (IView view : views) {
			view.clear();
		}
	}

	@Override
	public void setOnViewSwitchedListener(OnViewSwitchedListener listener) {
		mViewSwitcherAdaptee.setOnViewSwitchedListener(listener);
	}

	@Override
	public List<IView> getViews() {
		return mViewSwitcherAdaptee.getViews();
	}

	@Override
	public IView getSwitchedView() {
		return mViewSwitcherAdaptee.getSwitchedView();
	}

	@Override
	public void switchView(IView view) {
		mViewSwitcherAdaptee.switchView(view);
	}
	
	protected abstract int getLayoutResourceID();

	protected abstract int getDefaultViewID();
	
	protected abstract int getAnotherViewID();
	
	private class ViewSwitcherAdaptee extends ViewSwitcherAdapteeBase {

		public ViewSwitcherAdaptee(List<IView> views) {
			super(views);
		}

		@Override
		protected void switchViewInternal(IView view) {
			// Compares by identity and assumes the default view is child 0 and the other view
			// child 1; with two children, either showNext or showPrevious moves to the other one.
			if (view == mViewDefault) {
				if (getDisplayedChild() != 0) {
					showNext();
				}
			}
			else {
				if (getDisplayedChild() != 1) {
					showPrevious();
				}
			}
		}
	}
	
	private static class ViewAdapter implements IView {
		@Override
		public void clear() {
			// Not supported
		}
	}
}
