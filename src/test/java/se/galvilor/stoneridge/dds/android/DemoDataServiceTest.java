/*
 * Plays the demo data source into its domain model under Robolectric and checks the model at set
 * points of the script. The data-source preference is written before the service is created, the
 * model is taken from the service's binder, and the service's own looper is advanced in virtual
 * time to play rows. Switching the demo scenario in preferences while the service runs restarts
 * playback with the new script.
 */
package se.galvilor.stoneridge.dds.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;

@RunWith(RobolectricTestRunner.class)
public class DemoDataServiceTest {

	@Test
	public void demoPlaysTheStandardDayIntoTheModel() {
		// commit writes synchronously, so the preference is in place when the service is created
		// on the next line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.PREF_DATA_SOURCE, Preferences.DATA_SOURCE_DEMO).commit();
		final ServiceController<DemoDataService> controller = Robolectric.buildService(DemoDataService.class).create();
		final DemoDataService service = controller.get();
		final DomainModel model = ((DataServiceBase.ServiceBinder) service.onBind(null)).getSourceDomainModel();
		final Looper serviceLooper = service.getServiceHandler().getLooper();

		// One row a second: the tenth is 15 min into the rest after a full 4.5 h session.
		shadowOf(serviceLooper).idleFor(Duration.ofSeconds(10));

		assertTrue(model.inDemoMode());
		assertTrue(model.isDataAvailable());
		assertTrue(model.isTachographVersion75());
		// 285 minutes is the 270-minute session plus 15 minutes of rest.
		assertEquals(Constants.VIRTUAL_TIME_START + 285 * 60000L, model.getCurrentDDSTime().getTime());
		assertEquals(0, model.getSessionDriveTimeRemaining());
		assertEquals(270, model.getDailyDriveTimeRemaining());
		assertEquals(2130, model.getWeeklyDriveTimeRemaining());
		assertEquals(DDSActivityType.BREAK, model.getRestTypeSelected());
		// With a single break option of 45 minutes, 15 of which have passed, 30 remain, as the
		// next assertion on the current activity checks.
		assertArrayEquals(new int[] { 45 }, model.getBreakDurations());
		assertEquals(DDSActivityType.BREAK, model.getCurrentDDSActivity().getDDSActivityType());
		assertEquals(30, model.getCurrentDDSActivity().getTimeRemainingUntilEnd());
		assertEquals(DDSActivityType.DRIVE, model.getNextDDSActivity().getDDSActivityType());
		int total = 0;
		for (DDSActivity activity : model.getDDSActivitySchedule()) {
			total += activity.getDuration();
		}
		// The activities in the schedule add up to at least 1440 minutes, a full day.
		assertTrue(total >= 1440);
		assertEquals(DDSActivityType.WTD_BREAK, model.getWTDActivitySchedule().get(0).getDDSActivityType());

		// The fifth row later, the driver is back at the wheel and the daily rest is next.
		shadowOf(serviceLooper).idleFor(Duration.ofSeconds(5));
		// 405 minutes is 120 minutes later than the 285 minutes reached at the tenth row.
		assertEquals(Constants.VIRTUAL_TIME_START + 405 * 60000L, model.getCurrentDDSTime().getTime());
		assertEquals(180, model.getSessionDriveTimeRemaining());
		assertEquals(DDSActivityType.DAILY_REST, model.getRestTypeSelected());

		// Picking the ferry scenario restarts playback with it: the seventh row rests on board.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.PREF_DEMO_SCENARIO, DemoScriptUtils.DEMO_SCRIPT_FERRY_MODE).commit();
		// Playback restarts with the ferry script, so seven more seconds reach that script's
		// seventh row rather than the earlier script's.
		shadowOf(serviceLooper).idleFor(Duration.ofSeconds(7));
		assertTrue(model.inFerryMode());
		assertEquals(600, model.getFerryRestRemaining());
		assertEquals(DDSActivityType.FERRY_REST, model.getCurrentDDSActivity().getDDSActivityType());
		// The ferry rest's length equals the ferry rest remaining.
		assertEquals(600, model.getCurrentDDSActivity().getDuration());
		// Destroying the controller stops playback on the service's looper.
		controller.destroy();
	}
}
