/*
 * Takes over the context's service calls so that the app's own services go through their lifecycle
 * in a Robolectric test. startService creates a service once per class and runs onStartCommand on
 * every call, and stopService destroys it. bindService and unbindService track which connection
 * watches which component. The static maps are shared by every context and are read by tests
 * through get. Connection callbacks are posted to the main looper, so clients hear of changes only
 * when a test lets it run.
 */
package se.galvilor.stoneridge.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part in running the app's own services under Robolectric, which only records
 * startService: a started service is created and started, and its binder is what bindService
 * hands on; a stopped one is destroyed, and its bound clients are told, then connected again when
 * it starts anew.
 */
@Implements(className = "android.app.ContextImpl")
public class ServiceHost extends ShadowContextImpl {

	/**
	 * Controllers of the services now running, keyed by class name; an entry lives from a
	 * service's first start until it is stopped or reset.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Maps each connection to the component it last bound. Entries stay when that service stops,
	 * which is what lets a later start connect them again.
	 */
	private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
	/**
	 * Counts across all services, so the first start after reset gets id 1 and the next gets 2,
	 * whichever service it is.
	 */
	private static int startId;

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		final ComponentName name = super.startService(intent);
		// A service that is already running is not created again; it only gets another
		// onStartCommand below.
		ServiceController<? extends Service> service = running.get(name.getClassName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass(name), intent).create();
			running.put(name.getClassName(), service);
			// onBind runs once per creation, and its binder is given to the shadow application,
			// which hands it to every later bindService for this component.
			final IBinder binder = service.get().onBind(intent);
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, binder);
			// Bindings made without BIND_AUTO_CREATE connect when the service starts again.
			for (final Map.Entry<ServiceConnection, ComponentName> binding : bindings.entrySet()) {
				if (binding.getValue().equals(name)) {
					// Posted, not called, so the client hears of the connection when the main
					// looper next runs rather than inside the caller's startService.
					new Handler(Looper.getMainLooper()).post(() -> binding.getKey().onServiceConnected(name, binder));
				}
			}
		}
		service.withIntent(intent).startCommand(0, ++startId);
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(final Intent intent) {
		// The intent must name its component, since the running service is found by that
		// component's class name.
		final ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
		if (service != null) {
			service.destroy();
			for (final Map.Entry<ServiceConnection, ComponentName> binding : bindings.entrySet()) {
				if (binding.getValue().equals(intent.getComponent())) {
					new Handler(Looper.getMainLooper()).post(() -> binding.getKey().onServiceDisconnected(intent.getComponent()));
				}
			}
		}
		// Reaches the Robolectric base even when no service was running, so the stop is still
		// recorded there.
		return super.stopService(intent);
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
		// Recorded whatever the flags are, and a second bind of the same connection replaces its
		// component.
		bindings.put(connection, intent.getComponent());
		return super.bindService(intent, connection, flags);
	}

	@Implementation
	@Override
	protected void unbindService(final ServiceConnection connection) {
		bindings.remove(connection);
		super.unbindService(connection);
	}

	/** The running instance of a service, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(final Class<T> type) {
		// Matches the class name under which startService stored the controller; a service never
		// started, or already stopped, gives null.
		final ServiceController<? extends Service> service = running.get(type.getName());
		return service == null ? null : (T) service.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(final ComponentName name) {
		try {
			return (Class<? extends Service>) Class.forName(name.getClassName());
		} catch (final ClassNotFoundException e) {
			// A component naming a class that cannot be loaded ends the start with an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/** The process ends: no client hears of its services any more. */
	public static void forgetBindings() {
		// Running services and their registered binders are left alone; only the connection
		// callbacks stop.
		bindings.clear();
	}

	@Resetter
	public static void reset() {
		// A service left running would keep its static "running" flag into the next test.
		for (final ServiceController<? extends Service> service : running.values()) {
			// Each leftover service is destroyed before the map is cleared, so its onDestroy runs
			// within the test that started it.
			service.destroy();
		}
		running.clear();
		bindings.clear();
		startId = 0;
	}
}
