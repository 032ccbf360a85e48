/*
 * A clearable view that displays a given point in time.
 */
package se.galvilor.stoneridge.dds.android.view;

import java.util.Date;

public interface ITimeView extends IView {

    void update(Date time);
    @Override
    void clear();

}
