/*
 * Connects the StandInTachograph to the app's Bluetooth daemon under Robolectric. pair and choose
 * make the device bonded and selected before the service starts. await then polls a condition
 * while link reaches through reflection to the daemon's current socket and attaches the tachograph
 * to its shadow streams. RangeShadow's static flag is shared by every socket: setInRange turns it
 * off to make connects fail and to detach the tachograph.
 */
package se.galvilor.stoneridge.dds.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import se.galvilor.stoneridge.standin.StandInTachograph;

/**
 * Test glue: the stand-in tachograph as a bonded dongle under Robolectric's Bluetooth shadows,
 * linked to each socket the service's daemon connects while it is in range.
 */
public final class DongleLink {

	public static final String ADDRESS = "00:11:22:33:44:55";

	/** Sockets fail to connect while no dongle is in range. */
	@Implements(BluetoothSocket.class)
	public static class RangeShadow extends ShadowBluetoothSocket {
		/**
		 * Static and volatile because it is set on the test thread and read in connect on the
		 * daemon's thread, and it is shared by every socket in the run.
		 */
		static volatile boolean inRange = true;

		@Implementation
		@Override
		protected void connect() throws IOException {
			if (!inRange) {
				throw new IOException("no dongle in range");
			}
			super.connect();
		}
	}

	public final StandInTachograph tachograph = new StandInTachograph();
	private BluetoothSocket linked;

	public DongleLink() {
		// Resetting the shared flag makes each new instance start in range, whatever an earlier
		// test left behind.
		RangeShadow.inRange = true;
	}

	/** Turns Bluetooth on and bonds the stand-in. */
	public BluetoothDevice pair() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("DORIS stand-in");
		// The bonded set holds only this device.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Chooses the stand-in in the Bluetooth preferences. */
	public void choose(Context context) {
		// commit is synchronous, so a service created next reads the address.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(Preferences.PREF_DONGLE_BLUETOOTH_CONNECTION, ADDRESS).commit();
	}

	/** The link drops (out of range) or comes back. */
	public void setInRange(boolean inRange) throws IOException {
		RangeShadow.inRange = inRange;
		// The tachograph is detached only if it was linked; dropping linked lets link attach it to
		// the next connected socket.
		if (!inRange && linked != null) {
			tachograph.disconnect();
			linked = null;
		}
	}

	/** Links the stand-in to the daemon's socket once it is connected. */
	public void link(DorisDataService service) {
		try {
			final Object daemon = field(service, "mBluetoothDaemon");
			// Either object may not exist yet, in which case nothing is linked this round.
			final BluetoothSocket socket = daemon == null ? null : (BluetoothSocket) field(daemon, "mBluetoothSocket");
			// Links only a new socket that has connected while in range, so a socket already
			// linked is not linked twice.
			if (RangeShadow.inRange && socket != null && socket != linked && socket.isConnected()) {
				linked = socket;
				// What the app writes to the socket goes to the tachograph through the output
				// sink, and the tachograph's replies reach the app through the input feeder.
				tachograph.connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not on a superclass.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Waits (up to 30 s) until the condition holds, linking the stand-in and running the main looper meanwhile. */
	public void await(DorisDataService service, BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (service != null) {
				link(service);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle once the condition holds runs main-looper work queued by the last change
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
