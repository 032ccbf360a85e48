/*
 * Drives BluetoothConnectionDaemon on its own HandlerThread against Robolectric's Bluetooth
 * shadows, with DongleLink.RangeShadow making socket connects fail whenever the dongle is marked
 * out of range. startDaemon bonds the device, builds the daemon on the thread's looper and then
 * starts it. A listener counts the daemon's callbacks into volatile fields, and await polls them
 * from the test thread. Private fields of the daemon and of the socket shadows are read through
 * reflection to follow which socket is current and whether it has been closed.
 */
package se.galvilor.stoneridge.dds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The daemon on a thread of its own, as the dongle service runs it, with a listener that records its calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DongleLink.RangeShadow.class)
public class BluetoothConnectionDaemonTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DongleLink dongle = new DongleLink();
	private final HandlerThread thread = new HandlerThread("daemon");
	/**
	 * Returned from onBeforeConnect; when false, the daemon is refused before it connects.
	 */
	private volatile boolean canConnect = true;
	/**
	 * Each counter is written by the listener on the daemon's thread and polled by the test
	 * thread, so they are volatile to make the updates visible.
	 */
	private volatile int asked;
	private volatile int connected;
	private volatile int timeouts;
	private BluetoothConnectionDaemon daemon;

	private final BluetoothConnectionDaemon.Listener listener = new BluetoothConnectionDaemon.Listener() {
		public boolean onBeforeEnable() { return false; }
		public boolean onBeforeConnect() { asked++; return canConnect; }
		public void onConnected(InputStream inputStream, OutputStream outputStream) { connected++; }
		public void onBeforeDisconnect() { }
		public void onDisconnected() { }
		public void onConnectionTimeout() { timeouts++; }
	};

	/**
	 * The daemon is stopped before the thread's looper quits, so stop is not left to a thread that
	 * has already ended.
	 */
	@After
	public void close() throws Exception {
		if (daemon != null) {
			daemon.stop();
		}
		thread.quit();
	}

	/**
	 * The device is bonded before the daemon exists, so the daemon can find it once it starts.
	 */
	private BluetoothDevice startDaemon() throws InterruptedException {
		final BluetoothDevice device = dongle.pair();
		thread.start();
		final CountDownLatch created = new CountDownLatch(1);
		// The daemon is built on the HandlerThread's looper rather than on the test thread, and
		// the latch keeps start from running before the field has been set.
		new Handler(thread.getLooper()).post(() -> {
			daemon = new BluetoothConnectionDaemon(context, BluetoothAdapter.getDefaultAdapter(), listener, DongleLink.ADDRESS);
			created.countDown();
		});
		created.await();
		daemon.start();
		return device;
	}

	/**
	 * The daemon's current socket, read from its private field; it changes with every connection
	 * attempt.
	 */
	private BluetoothSocket socket() {
		return ReflectionHelpers.getField(daemon, "mBluetoothSocket");
	}

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper on each round so that sendBroadcast
	 * deliveries and other main-looper work actually run.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The shadow keeps its state in a private field. The Object cast makes the call resolve to
	 * valueOf(Object), which turns any value, null included, into text.
	 */
	private static String state(BluetoothSocket socket) {
		return String.valueOf((Object) ReflectionHelpers.getField(shadowOf(socket), "state"));
	}

	@Test
	public void closesDroppedSocketsAndTimesOutWhenTheDongleCannotBeReachedAgain() throws Exception {
		final BluetoothDevice device = startDaemon();
		await(() -> connected == 1);
		final BluetoothSocket lost = socket();

		// The dongle goes out of range and the link drops.
		DongleLink.RangeShadow.inRange = false;
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		await(() -> "CLOSED".equals(state(lost)));

		// Each attempt that fails to connect leaves its socket closed.
		final BluetoothSocket[] failed = new BluetoothSocket[1];
		// The first wait sees the daemon move to a new socket after the lost one; the second waits
		// until it has moved on again, so that attempt is over.
		await(() -> (failed[0] = socket()) != null && failed[0] != lost);
		await(() -> socket() != failed[0]);
		assertEquals("CLOSED", state(failed[0]));

		// A minute later the listener hears that no connection could be made.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(64));
		await(() -> timeouts == 1);
	}

	@Test
	public void stopReleasesTheReceiverAfterARefusedConnect() throws Exception {
		canConnect = false;
		startDaemon();
		final Intent disconnect = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Right after start, exactly one receiver is registered for link drops.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(disconnect).size());
		await(() -> asked == 1);
		// Gives the daemon's thread time to act on the refusal before stop is called.
		Thread.sleep(100);
		daemon.stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(disconnect).isEmpty());
	}

	@Test
	public void aMalformedAddressIsRefusedAndTheDaemonKeepsItsOwn() throws Exception {
		startDaemon();
		await(() -> connected == 1);
		try {
			// The 'z' is not a hex digit, so the address is rejected.
			daemon.restart("00:11:22:33:44:5z");
			fail("a malformed address was taken");
		} catch (IllegalArgumentException expected) {
			// the constructor's rule
		}
		// After the rejection the daemon still holds its old address, and a plain restart
		// reconnects with it, which the second onConnected and the new socket object show.
		assertEquals(DongleLink.ADDRESS, daemon.getCurrentBluetoothAddress());
		final BluetoothSocket first = socket();
		daemon.restart();
		await(() -> connected == 2);
		assertNotSame(first, socket());
	}
}
