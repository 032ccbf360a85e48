/*
 * A Robolectric test that runs one overview download end to end: it connects a Caller to a
 * StandInTachograph, has the caller's client download an overview batch with an identity map, then
 * extracts OverviewData from stream 1 of the same Caller and checks the VIN against the map. The
 * extraction has to come after the download on the same Caller.
 */
package se.galvilor.stoneridge.start;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.galvilor.stoneridge.protocols.BatchCommand;
import se.galvilor.stoneridge.protocols.Caller;
import se.galvilor.stoneridge.protocols.KwpClient;
import se.galvilor.stoneridge.protocols.data.OverviewData;
import se.galvilor.stoneridge.protocols.data.VuDataExtractor;
import se.galvilor.stoneridge.standin.StandInTachograph;

/** Downloads the overview from the stand-in tachograph with KwpClient and prints what VuDataExtractor reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VuDownloadStart {

	@Test
	public void downloadOverview() throws Exception {
		final StandInTachograph tachograph = new StandInTachograph();
		final Caller caller = new Caller().connect(tachograph);
		final Map<Integer, String> identity = new HashMap<Integer, String>();
		// The map holds one key, the vehicle identification number identifier, with a null value;
		// the assertion below compares whatever value that key holds after downloadBatch with the
		// VIN read from the overview.
		identity.put(KwpClient.RDI_VEHICLE_IDENTIFICATION_NUMBER, null);
		caller.client().downloadBatch(Arrays.asList(new BatchCommand(BatchCommand.DOWNLOAD_TYPE_OVERVIEW)), identity);

		final OverviewData overview = VuDataExtractor.extractOverviewData(caller, caller.stream(1), caller);
		// Every getter in these chains must return non-null and the workshop name is trimmed, so a
		// missing part throws NullPointerException and fails the test before the assertion runs.
		System.out.println("VIN " + overview.getVehicleIdentificationNumber()
				+ ", registration " + overview.getVehicleRegistrationIdentification().getVehicleRegistrationNumber()
				+ ", VU time " + overview.getCurrentDateTime()
				+ ", downloadable " + overview.getVuDownloadablePeriod()
				+ ", driver slot " + overview.getCardSlotsStatus().getDriverStatus()
				+ ", last download by " + overview.getVuDownloadActivityData().getCompanyOrWorkshopName().trim());
		assertEquals(identity.get(KwpClient.RDI_VEHICLE_IDENTIFICATION_NUMBER), overview.getVehicleIdentificationNumber());
	}
}
