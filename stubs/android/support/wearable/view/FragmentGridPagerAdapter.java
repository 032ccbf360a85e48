// Stand-in for the Android Wear support library (not served by any registry here): the pages of a
// GridViewPager as fragments, added to the pager through the FragmentManager.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    Fragment instantiateItem(GridViewPager pager, int row, int column) {
        Fragment fragment = getFragment(row, column);
        mFragmentManager.beginTransaction().add(pager.getId(), fragment, "page:" + row + ":" + column).commit();
        return fragment;
    }
}
