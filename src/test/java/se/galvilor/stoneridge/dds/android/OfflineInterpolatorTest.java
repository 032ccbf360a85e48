/*
 * Feeds the last values read before a disconnect to OfflineInterpolator, whose interpolated values
 * go through the listener into RdiValuesProcessor. The test then checks that the processor's model
 * shows the ferry rest and the remaining drive time as if the tachograph were still connected. The
 * disconnect lies 90 minutes before now, and both the interpolator's start time and the
 * processor's update time are derived from the same now.
 */
package se.galvilor.stoneridge.dds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DDSDomainModel;
import se.galvilor.stoneridge.dds.android.model.RDIValues;

@RunWith(RobolectricTestRunner.class)
public class OfflineInterpolatorTest {

	@Test
	public void interpolatedFerryRestIsCalculatedAsIfTheTachographWereConnected() {
		final Handler handler = new Handler(Looper.getMainLooper());
		// The processor owns the model that is checked at the end.
		final RdiValuesProcessor processor = new RdiValuesProcessor(RuntimeEnvironment.getApplication(), handler);
		final DDSDomainModel model = processor.getSourceDomainModel();

		// Disconnected 90 min ago, 20 min into the rest on a ferry after a full session.
		final RDIValues last = new RDIValues();
		last.setTacho75(true);
		last.setD1WSType(0);
		last.setCODTMinutes(270);
		last.setCUDDTMinutes(300);
		last.setCUWDTMinutes(1440);
		last.setCU2WDTMinutes(3540);
		last.setCUBTMinutes(20);
		last.setCORTMinutes(20);
		last.setTLSNDRMinutes(200);
		last.setTLSNWRMinutes(4000);
		last.setMINDRHours(11);
		last.setMINWRHours(45);
		last.setMDDTHours(9);
		// Marks the vehicle as being on a ferry, which makes the model show a ferry rest.
		last.setFerryTrainStatus(3);
		last.setD1FTREMITminutes(60);
		last.setD1REMDRminutes(640);
		final long now = System.currentTimeMillis();
		final OfflineInterpolator interpolator = OfflineInterpolator.createNew(last, handler,
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), now - 90 * 60000L);

		interpolator.setListener(new OfflineInterpolator.OfflineInterpolatorClientListener() {
			@Override
			public void onOfflineDDSInterpolated(RDIValues values) {
				// Each interpolated set is handed to the processor as of now, the same instant the
				// 90 minutes are counted to.
				processor.onTachographDataUpdate(values, now);
			}
		});
		// No looper is idled between start and the assertions, so the listener's update must
		// already have reached the model when stop returns.
		interpolator.start();
		interpolator.stop();

		assertTrue(model.inFerryMode());
		// 550 is the 640 minutes set by setD1REMDRminutes less the 90 minutes since the
		// disconnect.
		assertEquals(550, model.getFerryRestRemaining());
		assertEquals(DDSActivityType.FERRY_REST, model.getCurrentDDSActivity().getDDSActivityType());
		assertEquals(550, model.getCurrentDDSActivity().getDuration());
		// The daily rest must start 90 min sooner than at the disconnect.
		assertEquals(110, model.getSessionDriveTimeRemaining());
	}
}
