/*
 * A showable button that reports clicks to a listener and passes itself as the source, so that
 * buttons can be told apart.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IActionButton extends IViewable {

    interface OnActionButtonClickListener {
        void onActionButtonClick(IActionButton source);
    }

    void setOnActionButtonClickListener(OnActionButtonClickListener onActionButtonClickListeneer);

}
