/*
 * A clearable view that shows an int value given to update.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface INumberView extends IView {

    void update(int value);
    @Override
    void clear();

}
