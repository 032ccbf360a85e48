/*
 * Adapts any View to IViewable; hiding maps to GONE.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.view.View;

import se.galvilor.stoneridge.dds.android.view.IViewable;

public class ViewableWrapper implements IViewable {
	
	private final View view;
	
	public ViewableWrapper(View view) {
		this.view = view;
	}
	
	@Override
	public void setVisible(boolean isVisible) {
		view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
}
