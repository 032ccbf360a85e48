/*
 * Holds several views, shows one at a time on request and tells a listener which view became
 * active.
 */
package se.galvilor.stoneridge.dds.android.view;

import java.util.List;

public interface IViewSwitcher {

    List<IView> getViews();

    void setOnViewSwitchedListener(OnViewSwitchedListener l);

    void switchView(IView v);

    IView getSwitchedView();

    interface OnViewSwitchedListener {
        void onViewSwitched(IView activeView);
    }

}
