/*
 * A duration view that works as a button, with click and long-click callbacks, selected and
 * enabled states, and a label for the duration type.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IRestDurationButton extends IDurationView {

    public interface ClickListener {
        public void onClick(IRestDurationButton view);
        public void onLongClick(IRestDurationButton view);
    }

    void setClickListener(ClickListener clickListener);

    void setSelected(boolean selected);
    void setEnabled(boolean enabled);

    void setSelectedDurationTypeLabel(String label);

}
