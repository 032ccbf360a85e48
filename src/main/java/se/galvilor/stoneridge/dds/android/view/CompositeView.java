/*
 * Keeps an ordered list of child views and clears them together. Subclasses pass their own calls
 * on through the read-only list that getViews returns.
 */
package se.galvilor.stoneridge.dds.android.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompositeView<T extends IView> implements IView {

    private final List<T> mViews = new ArrayList<T>();
    /**
     * This read-only wrapper is live, so subclasses see later additions and removals but cannot
     * change the list.
     */
    private final List<T> mReadonlyViews = Collections.unmodifiableList(mViews);


    @Override
    public void clear() {
        for (T view : getViews()) {
            view.clear();
        }
    }

    public final void addView(T view) {
        // Null views and views already present are skipped, so each view gets a call only once.
        if (view != null && !mViews.contains(view)) {
            mViews.add(view);
        }
    }

    public final void removeView(T view) {
        mViews.remove(view);
    }

    public final void removeAllViews() {
        mViews.clear();
    }

    protected final List<T> getViews() {
        return mReadonlyViews;
    }

}
