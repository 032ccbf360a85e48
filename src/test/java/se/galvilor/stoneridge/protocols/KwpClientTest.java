/*
 * Runs KwpClient downloads against a StandInTachograph over the pipes that Caller creates, then
 * checks what Caller recorded and parses the collected bytes. Each test sends a batch of download
 * types, lets downloadBatch run to its end, then inspects the "type:status" strings, the per-type
 * buffers and the progress triples. Other tests set the unit to stall, go silent or refuse a
 * request, and check that the client waits, times out, cancels or throws. Each test gets its own
 * tachograph through the instance field.
 */
package se.galvilor.stoneridge.protocols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.galvilor.stoneridge.protocols.data.Datef;
import se.galvilor.stoneridge.protocols.data.DriverCardData;
import se.galvilor.stoneridge.protocols.data.OverviewData;
import se.galvilor.stoneridge.protocols.data.VuDataExtractor;
import se.galvilor.stoneridge.standin.StandInTachograph;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KwpClientTest {

	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private final StandInTachograph tachograph = new StandInTachograph();

	/**
	 * Only type 2 gets a period, the last day up to now; every other type gets a plain
	 * BatchCommand.
	 */
	private static List<BatchCommand> batch(int... types) {
		final Date now = new Date();
		final BatchCommand[] commands = new BatchCommand[types.length];
		for (int i = 0; i < types.length; i++) {
			commands[i] = types[i] == 2 ? new BatchCommand(2, new Date(now.getTime() - DAY), now) : new BatchCommand(types[i]);
		}
		return Arrays.asList(commands);
	}

	private Caller download(Caller caller, int... types) throws Exception {
		caller.connect(tachograph).client().downloadBatch(batch(types), new HashMap<Integer, String>());
		return caller;
	}

	@Test
	public void downloadsEachTypeWithProgressAndDataNotifications() throws Exception {
		// Type 21 is included to check the status it reports when the unit holds nothing; it is
		// checked apart from the loop.
		final Caller caller = download(new Caller(), 1, 2, 3, 4, 5, 6, 21);

		for (int type : new int[] { 1, 2, 3, 4, 5, 6 }) {
			// Each type must reach status 3 and collect more than 128 bytes.
			assertTrue(caller.statuses.contains(type + ":3"));
			assertTrue(caller.data.get(type).size() > 128);
		}
		assertTrue("no internal diagnostics held", caller.statuses.contains("21:2"));
		final byte[] overview = caller.data.get(1).toByteArray();
		assertArrayEquals(new byte[] { 0x76, 0x01 }, Arrays.copyOf(overview, 2));
		// The overview is its two leading bytes plus 621 more; the cancel test relies on 621 as
		// the full size.
		assertEquals(2 + 621, overview.length);
		final byte[] card = caller.data.get(6).toByteArray();
		assertArrayEquals(new byte[] { 0x00, 0x02, 0x00 }, Arrays.copyOf(card, 3));
		// No step index may exceed its total.
		for (int[] progress : caller.progress) {
			assertTrue(Arrays.toString(progress), progress[1] <= progress[2]);
		}
		// The last progress must be the done step, with the index equal to the total.
		final int[] last = caller.progress.get(caller.progress.size() - 1);
		assertEquals(ProgressNotification.PROGRESS_STEP_DONE, last[0]);
		assertEquals(last[2], last[1]);
	}

	@Test
	public void parsesTheOverviewAndTheDriverCard() throws Exception {
		// The name, card number and birth date set here are what the parsed card must give back
		// below.
		tachograph.setDriverCard("Berg", "Lars Erik", "S000009876543210", 0x19720229, (byte) 44);
		final Caller caller = download(new Caller(), 1, 6);

		// Caller serves as both string provider and charset resolver for each parser.
		final OverviewData overview = VuDataExtractor.extractOverviewData(caller, caller.stream(1), caller);
		assertEquals("YS2R4X20005399401", overview.getVehicleIdentificationNumber());
		assertEquals("ABC123", overview.getVehicleRegistrationIdentification().getVehicleRegistrationNumber().trim());
		assertEquals("S", overview.getVehicleRegistrationIdentification().getVehicleRegistrationNation().getAlphaCode());
		assertEquals("driver card", overview.getCardSlotsStatus().getDriverStatus());
		assertEquals("no card", overview.getCardSlotsStatus().getCoDriverStatus());
		// The downloadable period must start before the unit's own current time.
		assertTrue(overview.getVuDownloadablePeriod().getDownloadablePeriodMin().before(overview.getCurrentDateTime()));

		final DriverCardData card = DriverCardData.deserialize(caller, caller.stream(6), caller);
		assertEquals("S000009876543210", card.getCardIdentification().getCardNumber().toString());
		// Name fields come padded, so runs of spaces are collapsed before comparing; first names
		// come before the surname.
		assertEquals("Lars Erik Berg", card.getDriverCardHolderIdentification().getCardHolderName().toString().replaceAll(" +", " ").trim());
		final Datef birth = card.getDriverCardHolderIdentification().getCardHolderBirthDate();
		assertEquals(1972, birth.getYear());
		assertEquals(2, birth.getMonth());
		assertEquals(29, birth.getDay());
		assertTrue(card.getCardIdentification().getCardExpiryDate().after(new Date()));
	}

	@Test
	public void findsTheOverviewBehindTheOtherRecords() throws Exception {
		final Caller caller = new Caller();
		final Date now = new Date();
		// The type 2 download covers an empty period and precedes the overview, so its records
		// come before the overview in the joined stream.
		caller.connect(tachograph).client().downloadBatch(Arrays.asList(new BatchCommand(2, now, now), new BatchCommand(1)),
				new HashMap<Integer, String>());
		final java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		// First a technical data record with 128 calibrations, whose bytes look like overview
		// headers: its count byte is read unsigned, so they are all skipped.
		all.write(new byte[] { 0x76, 0x05 });
		all.write(new byte[136]);
		all.write(128);
		// 128 blocks of 167 bytes that alternate the two header bytes, so every even position
		// looks like an overview start.
		for (int i = 0; i < 128 * 167; i++) {
			all.write(i % 2 == 0 ? 0x76 : 0x01);
		}
		all.write(new byte[128]);
		// The real records follow in download order: type 2 first, then the overview.
		for (int type : new int[] { 2, 1 }) {
			caller.data.get(type).writeTo(all);
		}
		final OverviewData overview = VuDataExtractor.extractOverviewData(caller, new java.io.ByteArrayInputStream(all.toByteArray()), caller);
		// Only a parser that skipped all the look-alike bytes finds the known VIN.
		assertEquals("YS2R4X20005399401", overview.getVehicleIdentificationNumber());
	}

	@Test
	public void runsASecondBatchOnTheSameClient() throws Exception {
		final Caller caller = new Caller().connect(tachograph);
		final KwpClient client = caller.client();
		client.downloadBatch(batch(5), new HashMap<Integer, String>());
		// Clearing data keeps the first batch's bytes out; more than 600 bytes shows that a full
		// overview came through the reused client.
		caller.data.clear();
		client.downloadBatch(batch(1), new HashMap<Integer, String>());
		assertTrue(caller.data.get(1).size() > 600);
	}

	@Test
	public void waitsOutPendingRepliesDuringSessionSetUp() throws Exception {
		// The unit sends two pending replies before it answers; the download must still finish and
		// show a data-pending progress step.
		tachograph.setPendingReplies(2);
		final Caller caller = download(new Caller(), 5);
		assertTrue(caller.statuses.contains("5:3"));
		boolean pendingShown = false;
		for (int[] progress : caller.progress) {
			pendingShown |= progress[0] == ProgressNotification.PROGRESS_STEP_DATA_PENDING;
		}
		assertTrue(pendingShown);
	}

	@Test
	public void cancelStopsTheBatchAndClosesTheSession() throws Exception {
		final Caller caller = new Caller() {
			@Override
			public synchronized void onDataNotification(KwpClient client, DownloadNotification n) {
				super.onDataNotification(client, n);
				// Cancels at the first notification that carries more than two bytes, inside the
				// overview's data.
				if (n.getLength() > 2) {
					client.cancel();
				}
			}
		};
		download(caller, 1, 5);
		// Both types end with status 4 and type 5 never reached status 1, so the cancel skipped
		// it; the overview stays short of 621 bytes and progress still ends with done.
		assertTrue(caller.statuses.contains("1:4"));
		assertTrue(caller.statuses.contains("5:4"));
		assertFalse(caller.statuses.contains("5:1"));
		assertTrue(caller.data.get(1).size() < 621);
		assertEquals(ProgressNotification.PROGRESS_STEP_DONE, caller.progress.get(caller.progress.size() - 1)[0]);
	}

	@Test
	public void reportsATimeoutWhenTheUnitStopsAnswering() throws Exception {
		// A silent unit never answers, so the client's response timeout must fire.
		tachograph.setSilent(true);
		final Caller caller = new Caller() {
			@Override
			public void onResponseTimeout() {
				super.onResponseTimeout();
				try {
					// Disconnecting inside the timeout callback breaks the link, so the download
					// ends with KwpMessagingException.
					tachograph.disconnect();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		try {
			download(caller, 1);
			fail();
		} catch (KwpMessagingException e) {
			assertTrue(caller.timedOut);
		}
	}

	@Test
	public void rejectedRequestsEndTheBatch() throws Exception {
		// Each service id is refused once with code 0x22 in its own download; both must end the
		// batch with the negative-response exception and this text.
		for (int sid : new int[] { 0x35, 0x83 }) {
			tachograph.failNext(sid, 0x22);
			try {
				download(new Caller(), 1);
				fail();
			} catch (KwpNegativeResponseException e) {
				assertEquals("Conditions not correct or request sequence error", e.getMessage());
			}
		}
	}
}
