/*
 * Draws a centred line of white dots, one per page, with the selected dot at full size and the
 * rest at 70% of it. The dots run down the view's width or across its height, depending on
 * orientation. Selecting a page redraws the view. Unless the view is set always visible, it then
 * runs a 200 ms fade-in chained to a 400 ms fade-out that starts after 900 ms and leaves the view
 * invisible. The flags mFadingIn, mFadingOut and mIsAnimating are shared by fadeIn, fadeOut and
 * the animation listener callbacks, which read them to decide whether to show the view, hide it or
 * chain the next animation.
 */
package se.galvilor.stoneridge.dds.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import se.galvilor.stoneridge.dds.android.R;

public class DotsPageIndicator extends View implements Animation.AnimationListener {

  public static final int ORIENTATION_HORIZONTAL = 1;
  public static final int ORIENTATION_VERTICAL = 0;

  /**
   * When true, setSelectedItem only redraws and never starts the fade cycle, so the dots stay as
   * the layout shows them.
   */
  private boolean mAlwaysVisible = false;
  private int mItemsCount = 4;
  private int mSelectedItem = 0;
  private int mOrientation = ORIENTATION_VERTICAL;

  private final Paint mPaint;

  /**
   * mFadingOut marks the hiding stage and mFadingIn tells onAnimationStart to make the view
   * visible. mIsAnimating stays true from the first fade-in until a fade-out finishes.
   */
  private boolean mFadingIn = false;
  private boolean mFadingOut = false;
  private boolean mIsAnimating = false;

  public DotsPageIndicator(Context context) {
    this(context, null);
  }

  public DotsPageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dds_dots_indicator);

      // Index 1 of the dds_dots_indicator styleable holds the orientation
      int orientation = a.getInteger(R.styleable.dds_dots_indicator_orientation, ORIENTATION_VERTICAL);
      setOrientation(orientation);

      // Index 0 of the dds_dots_indicator styleable holds the always-visible flag
      boolean alwaysVisible = a.getBoolean(R.styleable.dds_dots_indicator_alwaysVisible, false);
      setAlwaysVisible(alwaysVisible);

      a.recycle();
    }

    mPaint = new Paint();
    mPaint.setColor(Color.WHITE);
    mPaint.setAntiAlias(true);
  }

  public void setAlwaysVisible(boolean alwaysVisible) {
    mAlwaysVisible = alwaysVisible;
  }

  public void setOrientation(int orientation) {
    // Any value other than ORIENTATION_HORIZONTAL, including an unrecognised integer from XML,
    // falls back to vertical.
    mOrientation = (orientation == ORIENTATION_HORIZONTAL ? ORIENTATION_HORIZONTAL : ORIENTATION_VERTICAL);
  }

  public void setItemsCount(int itemsCount) {
    mItemsCount = itemsCount;
    invalidate();
  }

  /**
   * An index outside 0 to count-1 matches no dot in the draw loops, so every dot is drawn small.
   */
  public void setSelectedItem(int itemIndex) {
    mSelectedItem = itemIndex;
    invalidate();

    if (!mAlwaysVisible)
      fadeIn();
  }

  @Override protected void onDraw(Canvas canvas) {
    if (mOrientation == ORIENTATION_VERTICAL)
      drawVerticalDots(canvas);
    else
      drawHorizontalDots(canvas);
  }

  private void drawVerticalDots(Canvas canvas) {
    int count = mItemsCount;
    // The view's width is the full dot diameter and the gap between dots is half of it. For
    // example, width 20, height 200 and 4 items give radius 10, small radius 7 and a total span of
    // 4*20 + 3*10 = 110, so the first centre is at 100 - 55 + 10 = 55 and the others at 85, 115
    // and 145.
    float mainDotSize = getWidth();
    float mainDotRadius = mainDotSize / 2.0f;
    float dotRadius = mainDotRadius *0.7f;
    float margin = mainDotSize / 2;
    int cv = getHeight() / 2;

    float cy = cv - (count * mainDotSize + (count - 1) * margin) / 2;

    for (int i = 0; i < count; i++) {
      float radius = (i == mSelectedItem ? mainDotRadius : dotRadius);

      canvas.drawCircle(mainDotRadius, cy + mainDotRadius, radius, mPaint);

      cy += mainDotSize + margin;
    }
  }

  private void drawHorizontalDots(Canvas canvas) {
    int count = mItemsCount;
    // Mirrors drawVerticalDots, with the height as the diameter, the span centred on half the
    // width and every dot centred vertically at half the height.
    float mainDotSize = getHeight();
    float mainDotRadius = mainDotSize / 2.0f;
    float dotRadius = mainDotRadius *0.7f;
    float margin = mainDotSize / 2;
    int ch = getWidth() / 2;

    float cx = ch - (count * mainDotSize + (count - 1) * margin) / 2;

    for (int i = 0; i < count; i++) {
      float radius = (i == mSelectedItem ? mainDotRadius : dotRadius);

      canvas.drawCircle(cx + mainDotRadius, mainDotRadius, radius, mPaint);

      cx += mainDotSize + margin;
    }
  }

  private void fadeIn() {
    clearAnimation();

    // A selection during a running cycle skips the fade-in and restarts the delayed fade-out, so
    // repeated page changes keep the dots shown until 900 ms plus the fade after the last change.
    if (mIsAnimating) {
      mFadingIn = false;

      setVisibility(VISIBLE);
      fadeOut();

      return;
    }

    mFadingIn = true;
    mFadingOut = false;
    mIsAnimating = true;

    Animation animation = new AlphaAnimation(0, 1);
    animation.setFillBefore(true);
    animation.setDuration(200);
    animation.setAnimationListener(this);

    startAnimation(animation);
  }

  private void fadeOut() {
    clearAnimation();

    // mFadingIn is also set so that onAnimationStart keeps the view visible while the 900 ms start
    // offset runs.
    mFadingIn = true;
    mFadingOut = true;
    mIsAnimating = true;

    Animation animation = new AlphaAnimation(1, 0);
    // Fill-after holds alpha at 0 once the fade ends, until onAnimationEnd sets the view
    // INVISIBLE.
    animation.setFillAfter(true);
    animation.setDuration(400);
    animation.setStartOffset(900);
    animation.setAnimationListener(this);

    startAnimation(animation);
  }

  @Override public void onAnimationStart(Animation animation) {
    if (mFadingIn)
      setVisibility(VISIBLE);
  }

  @Override public void onAnimationEnd(Animation animation) {
    // A finished fade-out clears all flags and hides the view. A finished fade-in chains the
    // fade-out and leaves mIsAnimating true, so a selection made meanwhile takes the restart path
    // in fadeIn.
    if (mFadingOut) {
      mFadingIn = false;
      mFadingOut = false;
      mIsAnimating = false;

      setVisibility(INVISIBLE);
    } else if (mFadingIn) {
      mFadingIn = false;
      mFadingOut = false;

      fadeOut();
    }
  }

  @Override public void onAnimationRepeat(Animation animation) {
  }
}
