/*
 * Checks how PriorityTable picks its binding limit: the entry with the least remaining drive time
 * wins, a tie goes to the larger priority number, and updating or clearing entries moves that
 * choice to the next candidate.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry.Alias.MAX_DAILY_DRIVE_TIME;
import static se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry.Alias.START_OF_DAILY_REST;
import static se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry.Alias.START_OF_WEEKLY_REST;
import static se.galvilor.stoneridge.dds.android.model.calculations.PriorityTableEntry.Alias.TIME_FOR_BREAK;

import org.junit.Test;

public class PriorityTableTest {

	/**
	 * Builds an entry with only alias, priority and remaining drive time set, and adds it to the
	 * table.
	 */
	private static void add(PriorityTable table, PriorityTableEntry.Alias alias, int priority, int driveTime) {
		table.addEntry(PriorityTableEntry.builder().setAlias(alias).setPriority(priority).setDriveTimeRemaining(driveTime).build());
	}

	@Test
	public void bindingLimitHasTheLeastDriveTimeAndTiesGoToTheLargerPriority() {
		final PriorityTable table = new PriorityTable();
		// An empty table reports priority 0, and clearing an empty table must not throw.
		assertEquals(0, table.getMaximalPriorityForMinimalDriveTime());
		table.clearEntryWithMinimalDriveTimeAndMaximalPriority();

		// After a session and a break, the break and the daily limit are both 270 min away: the
		// daily rest (priority 2) binds, not another break.
		add(table, TIME_FOR_BREAK, 1, 270);
		add(table, MAX_DAILY_DRIVE_TIME, 2, 270);
		add(table, START_OF_DAILY_REST, 5, 500);
		assertEquals(270, table.getMinimalDriveTime());
		assertEquals(2, table.getMaximalPriorityForMinimalDriveTime());

		// At 100 minutes the break is the only minimum, so its priority 1 now wins over priority
		// 2, which is still at 270.
		table.updateEntry(TIME_FOR_BREAK, 100);
		assertEquals(1, table.getMaximalPriorityForMinimalDriveTime());

		// This removes the break, the entry now binding, so the daily limit at 270 binds again.
		table.clearEntryWithMinimalDriveTimeAndMaximalPriority();
		assertFalse(table.containsEntry(TIME_FOR_BREAK));
		assertEquals(2, table.getMaximalPriorityForMinimalDriveTime());
		// Only the listed aliases count: weekly rest has no entry, so the result is daily rest's
		// 500 and not the 270 of the daily limit outside the list.
		assertEquals(500, table.getMinimalDriveTimeAmongAliases(new PriorityTableEntry.Alias[] { START_OF_DAILY_REST, START_OF_WEEKLY_REST }));
	}
}
