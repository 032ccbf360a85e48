package se.galvilor.stoneridge.start;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import se.galvilor.stoneridge.dds.android.DataServiceBase;
import se.galvilor.stoneridge.dds.android.DemoDataService;
import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.model.DomainModel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side in the watch start commands: its demo data service plays the standard day,
 * one row a second, and its WearableSyncBridge mirrors the model to the watch.
 */
final class WearPhone {
    final ServiceController<DemoDataService> service;
    final DomainModel model;
    private final Looper looper;
    private boolean stopped;

    WearPhone() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Preferences.PREF_DATA_SOURCE, Preferences.DATA_SOURCE_DEMO).commit();
        service = Robolectric.buildService(DemoDataService.class).create();
        model = ((DataServiceBase.ServiceBinder) service.get().onBind(null)).getSourceDomainModel();
        looper = service.get().getServiceHandler().getLooper();
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the demo play for the given number of rows (seconds). */
    void play(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(looper).idleFor(Duration.ofSeconds(1));
            shadowOf(getMainLooper()).idle();
        }
    }

    void stop() {
        if (!stopped) {
            stopped = true;
            service.destroy();
        }
        shadowOf(getMainLooper()).idle();
    }
}
