// Stand-in for the Android Wear support library (not served by any registry here): pages in rows
// and columns, each page the size of the pager, scrolled to the current one.
package android.support.wearable.view;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private Fragment[][] mPages = new Fragment[0][];
    private OnPageChangeListener mListener;
    private int mRow;
    private int mColumn;
    private int mRowMargin;
    private int mColumnMargin;

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageMargins(int rowMargin, int columnMargin) {
        mRowMargin = rowMargin;
        mColumnMargin = columnMargin;
        requestLayout();
    }

    /**
     * This stub creates every page at once, while the library's pager keeps only the pages near
     * the current one.
     */
    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mPages = new Fragment[adapter.getRowCount()][];
        for (int row = 0; row < mPages.length; row++) {
            mPages[row] = new Fragment[adapter.getColumnCount(row)];
            for (int column = 0; column < mPages[row].length; column++) {
                mPages[row][column] = adapter.instantiateItem(this, row, column);
            }
        }
        mRow = 0;
        mColumn = 0;
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setCurrentItem(int row, int column) {
        mRow = row;
        mColumn = column;
        requestLayout();
        if (mListener != null) {
            mListener.onPageSelected(row, column);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left + mColumnMargin;
        int height = bottom - top + mRowMargin;
        for (int row = 0; row < mPages.length; row++) {
            for (int column = 0; column < mPages[row].length; column++) {
                View page = mPages[row][column].getView();
                if (page != null && page.getParent() == this) {
                    page.layout(column * width, row * height, column * width + right - left, row * height + bottom - top);
                }
            }
        }
        scrollTo(mColumn * width, mRow * height);
    }

    /**
     * This stub never calls onPageScrolled or onPageScrollStateChanged, unlike the library, which
     * reports them while pages move.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }
}
