/*
 * Builds each widget view on Robolectric's application and reads back its rendered text.
 * TimeTextView and DurationTextView take a value through update, and the two switchers take a
 * DDSActivityType and fill the label views that the test finds by id. The expected strings
 * therefore come from the app's resources as Robolectric loads them.
 */
package se.galvilor.stoneridge.dds.android.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;

/** How the overview widgets put times, durations and activity labels into words. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Robolectric's application, which supplies the resources that the views load their strings
	 * from.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void clockTimesCountHoursFromZeroAndAnUnknownTimeShowsDashes() {
		final TimeTextView time = new TimeTextView(context);
		// 00:30 checks that midnight shows as hour 00, not as 12 or 24.
		time.update(new GregorianCalendar(2012, Calendar.APRIL, 25, 0, 30).getTime());
		assertEquals("00:30", time.getText().toString());
		time.update(new GregorianCalendar(2012, Calendar.APRIL, 25, 23, 5).getTime());
		assertEquals("23:05", time.getText().toString());
		// A null time shows dashes instead of throwing.
		time.update(null);
		assertEquals("--:--", time.getText().toString());
	}

	@Test
	public void durationsOfAHundredHoursOrMoreStartWithTheDays() {
		final DurationTextView duration = new DurationTextView(context);
		// 359 minutes is 5 h 59 min, with both fields padded to two digits.
		duration.update(359);
		assertEquals("05:59", duration.getText().toString());
		// 6000 minutes is 100 hours, so the days form applies: four days take 5760 minutes, and
		// the remaining 240 show as 04:00.
		duration.update(6000);
		assertEquals("4 days 04:00", duration.getText().toString());
	}

	@Test
	public void theNextActivityLabelsFollowTheirLayoutsLabelType() {
		final DailyOverviewNextActivityLabelSwitcher labels = new DailyOverviewNextActivityLabelSwitcher(context);
		labels.update(DDSActivityType.BREAK);
		assertEquals("Time until Break", ((TextView) labels.findViewById(R.id.dds_next_activity_label_time_until)).getText().toString());
		// A weekly rest fills the "at" label while a break fills "time until"; each is read from
		// its own view.
		labels.update(DDSActivityType.WEEKLY_REST);
		assertEquals("Rest at", ((TextView) labels.findViewById(R.id.dds_next_activity_label_at)).getText().toString());
		final CurrentActivityTitleSwitcher title = new CurrentActivityTitleSwitcher(context);
		// Other work fills both the countdown title and the until title.
		title.update(DDSActivityType.OTHER_WORK);
		assertEquals("Work time left", ((TextView) title.findViewById(R.id.dds_title_countdown)).getText().toString());
		assertEquals("Work until", ((TextView) title.findViewById(R.id.dds_title_until)).getText().toString());
	}
}
