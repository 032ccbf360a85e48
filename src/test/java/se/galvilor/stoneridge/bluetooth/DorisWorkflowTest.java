/*
 * Builds DorisWorkflow chains and hands each one to a BluetoothService subclass through a static
 * field. Each chain then runs under Robolectric against a StandInTachograph joined to a shadow
 * socket's streams. Results come back through two channels: the service's static error list and
 * the RDI values the recorder collects. After that the tachograph's own state is checked. Each
 * test relies on @Before clearing the errors and connecting the tachograph first.
 */
package se.galvilor.stoneridge.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.protocols.workflow.DorisCommand;
import se.galvilor.stoneridge.protocols.workflow.DorisWorkflow;
import se.galvilor.stoneridge.protocols.workflow.DorisWorkflowBluetoothOperation;
import se.galvilor.stoneridge.protocols.workflow.ReadRdiValue;
import se.galvilor.stoneridge.protocols.workflow.RequestSecurityAccessSeed;
import se.galvilor.stoneridge.protocols.workflow.SendSecurityAccessKey;
import se.galvilor.stoneridge.protocols.workflow.StartECUProgrammingSession;
import se.galvilor.stoneridge.protocols.workflow.StartKlineControl;
import se.galvilor.stoneridge.protocols.workflow.StopKlineControl;
import se.galvilor.stoneridge.protocols.workflow.StopRS232Control;
import se.galvilor.stoneridge.protocols.workflow.WriteRdiValue;
import se.galvilor.stoneridge.protocols.workflow.WriteRdiValues;
import se.galvilor.stoneridge.standin.StandInTachograph;

/** DorisWorkflow chains run by a caller's BluetoothService against the stand-in tachograph. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DorisWorkflowTest {

	private static final String DONGLE = "00:11:22:33:44:55";

	/** The caller's service: runs the chain it is handed on the dongle it names. */
	public static class DongleService extends BluetoothService implements DorisWorkflow.DorisWorkflowListener {
		/**
		 * Robolectric builds the service itself, so the chain goes in and the errors come out
		 * through static fields shared by all tests.
		 */
		static DorisCommand chain;
		static final List<Object> errors = new ArrayList<Object>();

		@Override
		protected BluetoothOperation getOperation(Intent intent) {
			// A new operation for each intent wraps the chain set by run and reports workflow
			// errors back to this service.
			final DorisWorkflowBluetoothOperation operation = new DorisWorkflowBluetoothOperation(chain);
			operation.setListener(this);
			return operation;
		}

		@Override
		protected String getDongleAddress() {
			return DONGLE;
		}

		@Override
		public void onWorkflowError(Exception e) {
			errors.add(e);
		}

		/**
		 * Each failure path records its own string, so a failed assertion on errors names the path
		 * taken.
		 */
		@Override protected void onBluetoothAdapterNotAvailable() { errors.add("no adapter"); }
		@Override protected void onBluetoothIsDisabled() { errors.add("disabled"); }
		@Override protected void onDongleNotSelected() { errors.add("no dongle"); }
		@Override protected void onCannotConnectDongle() { errors.add("cannot connect"); }
		@Override protected void onCommunicationError() { errors.add("communication"); }

		/**
		 * Calls onHandleIntent directly with an empty intent rather than going through
		 * startService.
		 */
		void run() {
			onHandleIntent(new Intent());
		}
	}

	private final StandInTachograph tachograph = new StandInTachograph();
	/**
	 * An instance field, so JUnit's fresh instance for each test starts every test with an empty
	 * list.
	 */
	private final List<String> values = new ArrayList<String>();

	@Before
	public void pairTheStandIn() throws Exception {
		// The error list is static, so it has to be cleared before each test.
		DongleService.errors.clear();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothSocket socket = adapter.getRemoteDevice(DONGLE)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The tachograph reads what is written to the socket's output and feeds its replies into
		// the socket's input.
		tachograph.connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
	}

	private void run(DorisCommand... commands) {
		final DorisWorkflow.Builder builder = new DorisWorkflow.Builder();
		for (DorisCommand command : commands) {
			builder.chainCommand(command);
		}
		// Set before the service is built, since getOperation reads it when the intent is handled.
		DongleService.chain = builder.build();
		Robolectric.buildService(DongleService.class).create().get().run();
	}

	private final ReadRdiValue.RequestRdiValueListener recorder = new ReadRdiValue.RequestRdiValueListener() {
		@Override
		public void onRdiValueResponse(int rdi, int value) {
			// The RDI is logged in lower-case hex, which is the form the assertions compare.
			values.add(Integer.toHexString(rdi) + "=" + value);
		}

		@Override
		public void onRdiValueResponse(int rdi, String value) {
			values.add(Integer.toHexString(rdi) + "=" + value);
		}
	};

	@Test
	public void readsWritesAndLogsIn() {
		// Created ahead of the chain, so the seed listener can set the seed on this same key
		// object before the key command runs.
		final SendSecurityAccessKey key = new SendSecurityAccessKey();
		// Order matters: the seed request must come before the key, because its listener sets the
		// key's seed.
		run(new StopRS232Control(), new StopKlineControl(), new StartKlineControl(),
				new ReadRdiValue(DorisClient.RDI_SYSTEM_SUPPLIER_IDENTIFIER, recorder),
				new WriteRdiValue(DorisClient.RDI_CARD1_STATE, (byte) 0),
				new WriteRdiValues(DorisClient.RDI_SPEED_MEAN_FILTER_PARAMETERS, "F2S4".getBytes()),
				new WriteRdiValues(DorisClient.RDI_C_CAN_DIAG_VARIANT, new byte[] { 1, 2 }),
				new ReadRdiValue(DorisClient.RDI_SPEED_MEAN_FILTER_PARAMETERS, recorder),
				new StartECUProgrammingSession(),
				new RequestSecurityAccessSeed(new RequestSecurityAccessSeed.SeedListener() {
					@Override
					public void onSeedReceived(byte high, byte low) {
						key.setSeed(high, low);
					}
				}), key);

		assertEquals("[]", DongleService.errors.toString());
		// The second read returns the text written earlier by WriteRdiValues.
		assertEquals("[f18a=Stoneridge Electronics AB, fd90=F2S4]", values.toString());
		assertEquals(0, tachograph.getValue(DorisClient.RDI_CARD1_STATE));
		// Bytes 1 and 2 read back as 0x0102, high byte first.
		assertEquals(0x0102, tachograph.getValue(DorisClient.RDI_C_CAN_DIAG_VARIANT));
		assertTrue(tachograph.isLoggedIn());
	}

	@Test
	public void aFailedCommandEndsTheChain() {
		// The first read fails, and since values stays empty the second read never ran.
		run(new ReadRdiValue(0x1234, recorder), new ReadRdiValue(DorisClient.RDI_SYSTEM_SUPPLIER_IDENTIFIER, recorder));
		assertEquals("[se.galvilor.stoneridge.protocols.workflow.RDIReadException]", DongleService.errors.toString());
		assertEquals("[]", values.toString());
	}

	@Test
	public void aWrongKeyIsRefused() {
		// The seed listener ignores the seed, so the key is sent without one and the login is
		// refused.
		run(new StartECUProgrammingSession(), new RequestSecurityAccessSeed(new RequestSecurityAccessSeed.SeedListener() {
			@Override
			public void onSeedReceived(byte high, byte low) {
			}
		}), new SendSecurityAccessKey());
		assertEquals("[se.galvilor.stoneridge.protocols.workflow.LoginException]", DongleService.errors.toString());
		assertFalse(tachograph.isLoggedIn());
	}
}
