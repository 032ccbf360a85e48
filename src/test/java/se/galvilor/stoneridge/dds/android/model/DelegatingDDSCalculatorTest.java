/*
 * Feeds RDIValues readings into DelegatingDDSCalculator and checks what it writes into
 * DDSDomainModel: the remaining times, the rest type chosen, the break and rest durations offered,
 * and the planned schedule of activities. The calculator is given the model, a handler on the main
 * looper and the application context. calculate sets the model's current time before each reading,
 * because schedule start and end times are counted from it. Choices made on the model followed by
 * notifyObservers lead to a recalculation that the main looper runs, and the last test calls both
 * sides from two threads at once.
 */
package se.galvilor.stoneridge.dds.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegatingDDSCalculatorTest {

	/**
	 * Fixed instants at 09:00 UTC on a Tuesday and the Wednesday after it, and the midnight UTC
	 * that starts the next week.
	 */
	private static final long TUESDAY = Instant.parse("2012-04-24T09:00:00Z").toEpochMilli();
	private static final long WEDNESDAY = Instant.parse("2012-04-25T09:00:00Z").toEpochMilli();
	private static final long NEXT_MONDAY = Instant.parse("2012-04-30T00:00:00Z").toEpochMilli();

	/**
	 * Model and calculator are created anew for each test, so no choice carries over between
	 * tests.
	 */
	private final DDSDomainModel model = new DDSDomainModel();
	private final DelegatingDDSCalculator calculator = new DelegatingDDSCalculator(model, new Handler(Looper.getMainLooper()),
			RuntimeEnvironment.getApplication());

	/** A reading with 11 h daily rest, 45 h weekly rest, 9 h daily driving, where all work is driving. */
	private static RDIValues reading(boolean tacho75, int d1ws, int codt, int cuddt, int cuwdt, int cu2wdt, int cubt, int cort,
			int tlsndr, int tlsnwr) {
		// The arguments are minutes except tacho75 and d1ws; the limits (11 h daily rest, 45 h
		// weekly rest, 9 h daily driving, 30 min minimum break) are fixed here and tests change
		// them on the returned object.
		final RDIValues v = new RDIValues();
		v.setTacho75(tacho75);
		v.setWTDEnabled(true);
		v.setD1WSType(d1ws);
		v.setCODTMinutes(codt);
		v.setCUDDTMinutes(cuddt);
		v.setCUWDTMinutes(cuwdt);
		v.setCU2WDTMinutes(cu2wdt);
		v.setCUBTMinutes(cubt);
		v.setCORTMinutes(cort);
		v.setTLSNDRMinutes(tlsndr);
		v.setTLSNWRMinutes(tlsnwr);
		v.setMINDRHours(11);
		v.setMINWRHours(45);
		v.setMDDTHours(9);
		// WTCOWT is zero when d1ws is 0 and copies codt otherwise.
		v.setWTCOWTminutes(d1ws == 0 ? 0 : codt);
		v.setWTCUDWTminutes(cuddt);
		v.setWTCUWWTminutes(cuwdt);
		v.setWTMINBTminutes(30);
		v.setFerryTrainStatus(2);
		return v;
	}

	/**
	 * Sets the model's current time first, because the schedule is counted from it.
	 */
	private void calculate(long time, RDIValues values) {
		model.setCurrentDDSTime(new Date(time));
		calculator.calculate(values);
	}

	/**
	 * Turns a schedule into "TYPE minutes" strings, such as "DRIVE 60", so it can be compared as a
	 * list.
	 */
	private static List<String> plan(List<DDSActivity> activities) {
		final List<String> plan = new ArrayList<>();
		for (DDSActivity activity : activities) {
			plan.add(activity.getDDSActivityType() + " " + activity.getDuration());
		}
		return plan;
	}

	@Test
	public void sameReadingGivesEachVersionsResults() {
		// Wednesday with 55 h driven this week: one hour of weekly driving is left under either
		// version, then the driver waits for the new UTC week.
		for (boolean tacho75 : new boolean[] { false, true }) {
			// Weekly driving is 3300 minutes; the 60 minutes left end at 10:00, and the wait to
			// the next week lasts 4 × 1440 + 15 × 60 − 60 = 6600 minutes, up to Monday midnight.
			calculate(WEDNESDAY, reading(tacho75, 3, 0, 0, 3300, 3300, 0, 0, 780, 6000));

			assertEquals(tacho75, model.isTachographVersion75());
			assertEquals(tacho75, model.isWtdEnabled());
			assertEquals(tacho75, !model.getWTDActivitySchedule().isEmpty());
			// Only under 7.5 is working time counted: 3300 minutes worked leave 3600 − 3300 = 300.
			assertEquals(tacho75 ? 300 : 0, model.getWeeklyWorkTimeRemaining());
			assertEquals(60, model.getWeeklyDriveTimeRemaining());
			assertEquals(DDSActivityType.WAIT_FOR_UTC_WEEK, model.getRestTypeSelected());
			final List<DDSActivity> schedule = model.getDDSActivitySchedule();
			assertEquals(Arrays.asList("DRIVE 60", "WAIT_FOR_UTC_WEEK " + (4 * 1440 + 15 * 60 - 60), "WAIT_FOR_UTC_WEEK 43200"),
					plan(schedule));
			assertEquals(NEXT_MONDAY, schedule.get(1).getEndTime().getTime());
		}
	}

	@Test
	public void scheduleRunsFromNowForAtLeastADayWithCurrentAndNextActivity() {
		// Under 7.5, at Tuesday 09:00, with nothing driven today and 900 minutes this week.
		calculate(TUESDAY, reading(true, 3, 0, 0, 900, 3000, 0, 0, 780, 5000));

		final List<DDSActivity> schedule = model.getDDSActivitySchedule();
		// The durations add up to 270 + 45 + 270 + 195 + 660 = 1440 minutes, exactly one day from
		// now.
		assertEquals(Arrays.asList("DRIVE 270", "BREAK 45", "DRIVE 270", "OTHER_WORK 195", "DAILY_REST 660"), plan(schedule));
		long time = TUESDAY;
		// Each activity starts where the one before it ends, with no gaps, beginning at the
		// current time.
		for (DDSActivity activity : schedule) {
			assertEquals(time, activity.getStartTime().getTime());
			time = activity.getEndTime().getTime();
		}
		assertEquals(TUESDAY + 1440 * 60000L, time);
		assertEquals(270, model.getSessionDriveTimeRemaining());
		// 540 minutes are the two 270-minute drives of the schedule, the 9 h daily driving limit.
		assertEquals(540, model.getDailyDriveTimeRemaining());
		assertEquals(2400, model.getWeeklyDriveTimeRemaining());
		// The current and next activities are the first two entries of the schedule.
		assertEquals(schedule.get(0).toString(), model.getCurrentDDSActivity().toString());
		assertEquals(schedule.get(1).toString(), model.getNextDDSActivity().toString());
	}

	@Test
	public void breakAndRestOptionsFollowTheBindingLimit() {
		// Resting 5 min after 15 min of break: the break binds and only 30 min remain to take.
		calculate(TUESDAY, reading(false, 0, 200, 200, 900, 3000, 20, 5, 580, 5000));
		assertEquals(DDSActivityType.BREAK, model.getRestTypeSelected());
		assertTrue(model.isBreakAvailable());
		// The break has 20 minutes counted, and 30 minutes remain; the schedule shows 25 because 5
		// minutes of rest have already passed.
		assertArrayEquals(new int[] { 30 }, model.getBreakDurations());
		assertEquals("BREAK 25", plan(model.getDDSActivitySchedule()).get(0));

		// Driving with the daily rest due in 100 min: it binds, no break is offered, and a
		// reducible daily rest offers 9 or 11 h.
		final RDIValues dailyRestDue = reading(false, 3, 60, 60, 900, 3000, 0, 0, 100, 5000);
		// With a 9 h minimum daily rest, the offered durations are 540 and 660 minutes, and the
		// schedule uses the shorter one.
		dailyRestDue.setMINDRHours(9);
		calculate(TUESDAY, dailyRestDue);
		assertEquals(DDSActivityType.DAILY_REST, model.getRestTypeSelected());
		assertFalse(model.isBreakAvailable());
		assertArrayEquals(new int[] { 540, 660 }, model.getDailyRestDurations());
		assertEquals(Arrays.asList("DRIVE 100", "DAILY_REST 540"), plan(model.getDDSActivitySchedule()).subList(0, 2));

		// Resting with the weekly rest due now: only a weekly rest, reducible to 24 h.
		final RDIValues weeklyRestDue = reading(false, 0, 0, 0, 2000, 4000, 0, 0, 300, 0);
		// With a 24 h minimum weekly rest, the offered durations are 1440 and 2700 minutes, and
		// the schedule starts with the shorter one.
		weeklyRestDue.setMINWRHours(24);
		calculate(TUESDAY, weeklyRestDue);
		assertEquals(DDSActivityType.WEEKLY_REST, model.getRestTypeSelected());
		assertFalse(model.isDailyRestAvailable());
		assertTrue(model.isWeeklyRestAvailable());
		assertArrayEquals(new int[] { 1440, 2700 }, model.getWeeklyRestDurations());
		assertEquals("WEEKLY_REST 1440", plan(model.getDDSActivitySchedule()).get(0));
	}

	@Test
	public void workingTimeLimitBindsOnlyUnder75() {
		// 59 h 10 min worked this week leaves 50 min under the 60 h working-time limit.
		final RDIValues v = reading(true, 3, 0, 0, 900, 3000, 0, 0, 780, 5000);
		// 3550 minutes leave 3600 − 3550 = 50 minutes of working time this week.
		v.setWTCUWWTminutes(3550);
		calculate(TUESDAY, v);
		assertEquals(DDSActivityType.WAIT_FOR_UTC_WEEK, model.getRestTypeSelected());
		assertFalse(model.isBreakAvailable());
		assertEquals(50, model.getWeeklyWorkTimeRemaining());

		// The same reading under 7.4 with d1ws 2 ignores the working-time limit and offers a 15 or
		// 45 minute break instead.
		v.setTacho75(false);
		v.setD1WSType(2);
		calculate(TUESDAY, v);
		assertEquals(DDSActivityType.BREAK, model.getRestTypeSelected());
		assertArrayEquals(new int[] { 15, 45 }, model.getBreakDurations());
	}

	@Test
	public void choosingARestTypeAndDurationRecalculates() {
		// Resting 15 minutes into a break, with 15 minutes already counted, leaves a 30-minute
		// break before driving can go on.
		final RDIValues resting = reading(true, 0, 270, 270, 1170, 3270, 15, 15, 495, 4715);
		resting.setMINDRHours(9);
		calculate(TUESDAY, resting);
		assertEquals(Arrays.asList("BREAK 30", "DRIVE 270"), plan(model.getDDSActivitySchedule()).subList(0, 2));

		// Choosing a 660-minute daily rest and notifying posts a recalculation that idle then runs
		// on the main looper.
		model.setRestTypeSelected(DDSActivityType.DAILY_REST);
		model.setDailyRestDurationSelected(660);
		model.notifyObservers();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(DDSActivityType.DAILY_REST, model.getCurrentDDSActivity().getDDSActivityType());
		// 645 is the chosen 660 minutes less the 15 already rested, so the rest ends 645 minutes
		// from now.
		assertEquals(645, model.getCurrentDDSActivity().getDuration());
		assertEquals(TUESDAY + 645 * 60000L, model.getNearestDailyRestActivity().getEndTime().getTime());
		assertEquals(DDSActivityType.DAILY_REST, model.getRestTypeSelected());

		// Under 7.4, 5 min into a break with its 15 min first part chosen: it began 5 min ago.
		calculate(WEDNESDAY, reading(false, 0, 200, 200, 900, 3000, 5, 5, 580, 5000));
		model.setBreakDurationSelected(15);
		model.notifyObservers();
		shadowOf(Looper.getMainLooper()).idle();
		// A 15-minute break that began 5 minutes ago ends 10 minutes from now.
		assertEquals(WEDNESDAY + 10 * 60000L, model.getNearestBreakActivity().getEndTime().getTime());
		assertEquals(WEDNESDAY - 5 * 60000L, model.getNearestBreakActivity().getStartTime().getTime());
	}

	@Test
	public void choosingARestTypeWhileTheServiceCalculatesDoesNotHang() throws InterruptedException {
		// The service thread calculates while the UI side notifies a rest type choice.
		final RDIValues driving = reading(true, 3, 0, 0, 900, 3000, 0, 0, 780, 5000);
		model.setCurrentDDSTime(new Date(TUESDAY));
		// The service thread calculates 500 times while the ui thread flips the rest type and
		// notifies 5000 times, exercising both paths at once.
		final Thread service = new Thread(() -> {
			for (int i = 0; i < 500; i++) {
				calculator.calculate(driving);
			}
		});
		final Thread ui = new Thread(() -> {
			for (int i = 0; i < 5000; i++) {
				model.setRestTypeSelected(i % 2 == 0 ? DDSActivityType.BREAK : DDSActivityType.DAILY_REST);
				model.notifyObservers();
			}
		});
		// Daemon threads cannot keep the JVM alive if they hang, and the timed joins bound the
		// wait to 30 seconds each.
		service.setDaemon(true);
		ui.setDaemon(true);
		service.start();
		ui.start();
		service.join(30000);
		ui.join(30000);
		// Either thread still running after its timeout fails the test.
		assertFalse(service.isAlive() || ui.isAlive());
	}
}
