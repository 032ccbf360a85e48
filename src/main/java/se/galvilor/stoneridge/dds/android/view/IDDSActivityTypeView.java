/*
 * A clearable view that displays an activity type.
 */
package se.galvilor.stoneridge.dds.android.view;

import se.galvilor.stoneridge.dds.android.model.DDSActivityType;

public interface IDDSActivityTypeView extends IView {

    @Override
    void clear();

    void update(DDSActivityType activityType);

}
