// Stand-in for the Android Wear support library (not served by any registry here): inflates its
// rect layout, or its round one on a round screen, once it is attached, then tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.galvilor.stoneridge.dds.android.R;

public class WatchViewStub extends FrameLayout {
    private final int mRectLayout;
    private final int mRoundLayout;
    private OnLayoutInflatedListener mListener;
    private boolean mInflated;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub);
        mRectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
        mRoundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mInflated) {
            mInflated = true;
            // Roundness comes from the configuration here; the library's WatchViewStub reads it
            // from the window insets it is given.
            boolean round = getResources().getConfiguration().isScreenRound();
            LayoutInflater.from(getContext()).inflate(round ? mRoundLayout : mRectLayout, this, true);
            if (mListener != null) {
                mListener.onLayoutInflated(this);
            }
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
