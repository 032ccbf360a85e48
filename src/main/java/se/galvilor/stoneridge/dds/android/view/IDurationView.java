/*
 * A number view whose int value is shown as a duration.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IDurationView extends INumberView {

    @Override
    public void clear();
    @Override
    public void update(int value);

}
