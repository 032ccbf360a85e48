/*
 * Sends one activity type update to every registered activity type view, so a group of views can
 * be driven as one.
 */
package se.galvilor.stoneridge.dds.android.view;

import se.galvilor.stoneridge.dds.android.model.DDSActivityType;

public class CompositeDDSActivityTypeView extends CompositeView<IDDSActivityTypeView> implements IDDSActivityTypeView {

    @Override
    public void update(DDSActivityType activityType) {
        for (IDDSActivityTypeView view : getViews()) {
            view.update(activityType);
        }
    }

}
