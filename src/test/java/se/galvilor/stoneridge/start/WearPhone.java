package se.galvilor.stoneridge.start;

import org.robolectric.RuntimeEnvironment;

import se.galvilor.stoneridge.dds.android.WearableSyncBridge;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DDSDomainModel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side in the watch start commands: its domain model, set up by hand, mirrored to
 * the watch by its own WearableSyncBridge (which also sends the keep-alive every 5 s).
 */
final class WearPhone {
    static final long MINUTE = 60000L;

    final DDSDomainModel model = new DDSDomainModel();
    final WearableSyncBridge bridge = new WearableSyncBridge(RuntimeEnvironment.getApplication(), model);

    /** Connects the bridge and syncs a demo state: driving, 1:35 of 4:30 left, break next. */
    WearPhone() {
        long now = System.currentTimeMillis();
        model.setDemoMode(true);
        model.setTachographVersion75(false);
        model.setCurrentDDSTime(new java.util.Date(now));
        set(model.getCurrentDDSActivity(), DDSActivityType.DRIVE, now - 175 * MINUTE, now + 95 * MINUTE);
        set(model.getNextDDSActivity(), DDSActivityType.BREAK, now + 95 * MINUTE, now + 140 * MINUTE);
        set(model.getNearestBreakActivity(), DDSActivityType.BREAK, now + 95 * MINUTE, now + 140 * MINUTE);
        set(model.getNearestDailyRestActivity(), DDSActivityType.DAILY_REST, now + 8 * 60 * MINUTE, now + 19 * 60 * MINUTE);
        set(model.getNearestWeeklyRestActivity(), DDSActivityType.WEEKLY_REST, now + 72 * 60 * MINUTE, now + 117 * 60 * MINUTE);
        model.setBreakAvailable(true);
        model.setDailyRestAvailable(true);
        model.setWeeklyRestAvailable(true);
        model.setSessionDriveTimeRemaining(175);
        model.setDailyDriveTimeRemaining(300);
        model.setWeeklyDriveTimeRemaining(2000);
        model.setSessionWorkTimeRemaining(200);
        model.setWeeklyWorkTimeRemaining(1900);
        bridge.connect();
        idle();
        sync();
    }

    /** Mirrors the model to the watch, as the phone does on each tachograph update. */
    void sync() {
        bridge.sync();
        idle();
    }

    static void set(DDSActivity activity, DDSActivityType type, long start, long end) {
        activity.setDDSActivityType(type);
        activity.setTime(start, end);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
