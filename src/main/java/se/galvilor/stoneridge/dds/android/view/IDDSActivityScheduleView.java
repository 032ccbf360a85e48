/*
 * Shows a schedule built from activity lists, the current activity type and the current time. A
 * flag turns the wtd list on or off, and clear can keep or drop the schedule.
 */
package se.galvilor.stoneridge.dds.android.view;

import java.util.Date;
import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;

public interface IDDSActivityScheduleView extends IView {

    void update(List<DDSActivity> activities, List<DDSActivity> wtdActivities, DDSActivityType currentActivityType, Date currentTime);
    void setWtdEnabled(boolean wtdEnabled);
    void clear(boolean clearSchedule);

}
