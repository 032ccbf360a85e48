/*
 * Checks the status code that each DDSActivityType constant sends to the watch.
 */
package se.galvilor.stoneridge.dds.android.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DDSActivityTypeTest {

    @Test
    public void eachActivityReachesTheWatchAsTheStatusItDraws() {
        // 1 work, 2 drive, 3 break, 4 rest, 6 ferry drive, 7 ferry available, 8 ferry work, 9 ferry rest
        int[] statuses = {3, 1, 1, 2, 3, 4, 4, 4, 1, 3, 4, 6, 7, 8, 9};
        // Statuses are matched to constants by declaration order, and the length check makes a new
        // constant fail until its status is listed.
        DDSActivityType[] types = DDSActivityType.values();
        assertEquals(statuses.length, types.length);
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i].name(), statuses[i], types[i].toWearableDdsDataStatusCode());
        }
    }
}
