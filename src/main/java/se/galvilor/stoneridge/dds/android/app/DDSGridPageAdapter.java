/*
 * Serves a fixed grid of watch fragments: row 0 holds one page, rows 1 and 2 three each, and row 3
 * two.
 */
package se.galvilor.stoneridge.dds.android.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import se.galvilor.stoneridge.dds.android.app.fragments.BreakOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.CurrentActivityFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.DailyDriveOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.DailyRestOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.DriveSessionOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.WeeklyDriveOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.WeeklyRestOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.WeeklyWorkOverviewFragment;
import se.galvilor.stoneridge.dds.android.app.fragments.WorkSessionOverviewFragment;

/**
 * The watch pages: the current activity, then a row each for drive, break and rest, and work.
 */
public class DDSGridPageAdapter extends FragmentGridPagerAdapter {

    /**
     * Built once per adapter, so the pager always gets the same fragment instances. The rows
     * differ in length, which is why getColumnCount reads each row's own array.
     */
    private final Fragment[][] mPages = {
            { CurrentActivityFragment.create() },
            { DriveSessionOverviewFragment.create(), DailyDriveOverviewFragment.create(), WeeklyDriveOverviewFragment.create() },
            { BreakOverviewFragment.create(), DailyRestOverviewFragment.create(), WeeklyRestOverviewFragment.create() },
            { WorkSessionOverviewFragment.create(), WeeklyWorkOverviewFragment.create() }
    };

    public DDSGridPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getFragment(int row, int column) {
        // Indices outside the grid throw ArrayIndexOutOfBoundsException; valid ranges are given by
        // getRowCount and getColumnCount.
        return mPages[row][column];
    }

    @Override
    public int getRowCount() {
        return mPages.length;
    }

    @Override
    public int getColumnCount(int row) {
        return mPages[row].length;
    }
}
