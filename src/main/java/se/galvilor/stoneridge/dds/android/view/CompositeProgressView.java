/*
 * Forwards each max and progress value to every registered progress view in the order they were
 * added, so callers can treat the group as one progress view.
 */
package se.galvilor.stoneridge.dds.android.view;

public class CompositeProgressView extends CompositeView<IProgressView> implements IProgressView {

    @Override
    public void setMax(int max) {
        for (IProgressView view : getViews()) {
            view.setMax(max);
        }
    }

    @Override
    public void setProgress(int progress) {
        for (IProgressView view : getViews()) {
            view.setProgress(progress);
        }
    }

}
