/*
 * Runs DorisDataService against the StandInTachograph linked through DongleLink and checks what
 * the model and the background notification show as the unit's values change. start bonds and
 * selects the dongle, creates the service and takes the model from its binder. Each wait goes
 * through dongle.await, which keeps linking the tachograph to the daemon's newest socket. @After
 * destroys any service that is left and closes PhoneHost.
 */
package se.galvilor.stoneridge.dds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.DomainModel.TachograpgStatus;
import se.galvilor.stoneridge.protocols.DorisClient;
import se.galvilor.stoneridge.start.PhoneHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DongleLink.RangeShadow.class)
public class DorisDataServiceTest {

	/**
	 * Not final, because the status test replaces it for each case so every case gets a fresh
	 * tachograph with the range flag reset.
	 */
	private DongleLink dongle = new DongleLink();
	private ServiceController<DorisDataService> controller;
	private DorisDataService service;
	private DomainModel model;

	@After
	public void close() {
		if (controller != null) {
			controller.destroy();
		}
		PhoneHost.close();
	}

	private void start() {
		final Context context = RuntimeEnvironment.getApplication();
		dongle.pair();
		dongle.choose(context);
		controller = Robolectric.buildService(DorisDataService.class).create();
		service = controller.get();
		final DataServiceBase.ServiceBinder binder = (DataServiceBase.ServiceBinder) service.onBind(new Intent());
		binder.increaseCounter();
		model = binder.getSourceDomainModel();
	}

	/**
	 * The current activity is checked only once data is available and the activity is non-null.
	 */
	private boolean showing(DDSActivityType type) {
		return model.isDataAvailable() && model.getCurrentDDSActivity() != null
				&& model.getCurrentDDSActivity().getDDSActivityType() == type;
	}

	@Test
	public void theStatusTellsWhyTheUnitGivesNoValues() throws Exception {
		// Each row gives a register, the value the unit reports for it, and the status that value
		// must produce; String values go through setString and numbers through setValue.
		final Object[][] cases = {
				{ DorisClient.RDI_SYSTEM_SUPPLIER_IDENTIFIER, "Acme Tachographs", TachograpgStatus.DDS_NOT_SUPPORTED },
				{ DorisClient.RDI_SYSTEM_SUPPLIER_ECU_HARDWARE_NUMBER, "2000R7.3", TachograpgStatus.DDS_NOT_SUPPORTED },
				{ DorisClient.RDI_DDS_STATUS, 0, TachograpgStatus.DDS_DISABLED },
				{ DorisClient.RDI_MINDR, 255, TachograpgStatus.NOT_AUTHENTICATED } };
		for (Object[] unit : cases) {
			dongle = new DongleLink();
			if (unit[1] instanceof String) {
				dongle.tachograph.setString((Integer) unit[0], (String) unit[1]);
			} else {
				dongle.tachograph.setValue((Integer) unit[0], (Integer) unit[1]);
			}
			if (unit[2] == TachograpgStatus.NOT_AUTHENTICATED) {
				// For the not-authenticated case the other three limit registers are set to 255
				// along with MINDR.
				for (int limit : new int[] { DorisClient.RDI_MINWR, DorisClient.RDI_MDDT, DorisClient.RDI_MDP }) {
					dongle.tachograph.setValue(limit, 255);
				}
			}
			start();
			dongle.await(service, () -> model.getTachographStatus() == unit[2]);
			// The wait holds for four more seconds to show the status is not passing, and no data
			// may become available in that time.
			Thread.sleep(4000);
			assertEquals(unit[2], model.getTachographStatus());
			assertFalse(model.isDataAvailable());
			// Nulling the controller keeps @After from destroying the same service again.
			controller.destroy();
			controller = null;
		}
	}

	@Test
	public void keepsTheLastGoodValuesOfflineWhenTheUnitStopsGivingThemDuringARest() throws Exception {
		// With D1WS at 0 the unit reports a break, which is waited for before the values are
		// withdrawn.
		dongle.tachograph.setValue(DorisClient.RDI_D1WS, 0);
		start();
		dongle.await(service, () -> showing(DDSActivityType.BREAK));

		// All four limits go to 255 and COAT changes, after which the model must switch to offline
		// mode while still having data to show.
		for (int limit : new int[] { DorisClient.RDI_MINDR, DorisClient.RDI_MINWR, DorisClient.RDI_MDDT, DorisClient.RDI_MDP }) {
			dongle.tachograph.setValue(limit, 255);
		}
		dongle.tachograph.setValue(DorisClient.RDI_COAT, 61);
		dongle.await(service, () -> model.inOfflineMode());
		assertTrue(model.isDataAvailable());
	}

	@Test
	public void theBackgroundNotificationShowsTheConnectionStatus() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// With this preference on, the service posts a notification whose text follows the
		// connection status.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.PREF_DATA_SOURCE_BACKGROUND, true).commit();
		final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		start();
		dongle.await(service, () -> model.isDataAvailable());
		dongle.await(service, () -> context.getString(R.string.notification_tachograph_connected).equals(text(notifications)));

		// An empty card slot replaces the connected text.
		dongle.tachograph.setValue(DorisClient.RDI_CARD1_STATE, 0);
		dongle.await(service, () -> context.getString(R.string.status_card_slot_empty).equals(text(notifications)));

		// Going out of range detaches the tachograph and makes reconnects fail, so the text turns
		// to connecting.
		dongle.setInRange(false);
		dongle.await(service, () -> context.getString(R.string.status_connecting).equals(text(notifications)));
	}

	private static String text(NotificationManager notifications) {
		// Reads notification 576's text, which is null while it is not posted; a posted
		// notification without text yields "null" through String.valueOf.
		final android.app.Notification notification = shadowOf(notifications).getNotification(576);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
	}
}
