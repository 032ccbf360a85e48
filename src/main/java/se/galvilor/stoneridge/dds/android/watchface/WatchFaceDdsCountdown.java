/*
 * Keeps the latest WearableDdsData and renders it on demand. The owning face calls onCreate once
 * with its resources and theme, forwards data through onDdsDataUpdated and calls onDraw on each
 * frame. onDraw takes the colours from the status group and sizes the bar from the remaining time
 * over the total duration.
 */
package se.galvilor.stoneridge.dds.android.watchface;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.util.UiUtility;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * Draws the remaining time of the current activity below the status area of a face, with a bar of
 * the spent and remaining time in the colours of the status. Without valid data it draws the
 * unknown time.
 */
public class WatchFaceDdsCountdown {

  /**
   * Handed to UiUtility.formatAsDurationString on every draw instead of a new builder each time.
   */
  private final StringBuilder mStringBuilder = new StringBuilder();

  private final Paint mTextPaint = new Paint();
  private final Paint mSpentPaint = new Paint();
  private final Paint mRemainPaint = new Paint();

  private Resources mResources;
  private Resources.Theme mTheme;

  /**
   * volatile, so a draw reads the reference last stored by onDdsDataUpdated; it starts as NULL, so
   * a draw before any data shows the unknown state.
   */
  private volatile WearableDdsData mDdsData = WearableDdsData.NULL;

  /**
   * Must run before the first onDraw, which reads mResources and mTheme.
   */
  public void onCreate(Resources resources, Resources.Theme theme) {
    mResources = resources;
    mTheme = theme;

    mTextPaint.setAntiAlias(true);
    mTextPaint.setColor(Color.WHITE);
    mTextPaint.setTextAlign(Paint.Align.CENTER);
  }

  public void onDdsDataUpdated(WearableDdsData ddsData) {
    mDdsData = (ddsData == null ? WearableDdsData.NULL : ddsData);
  }

  public void onDraw(Canvas canvas, Rect bounds) {
    // Read once, so a single frame uses one data set even if an update arrives during the draw.
    final WearableDdsData ddsData = mDdsData;
    final int w = bounds.width();
    final int h = bounds.height();
    final boolean known = isKnown(ddsData);
    // Unknown data forces STATUS_UNKNOWN, which picks the unknown colours below.
    final int status = known ? ddsData.getCurrentActivityStatus() : WearableDdsData.STATUS_UNKNOWN;

    mTextPaint.setTextSize(h / 7f);
    canvas.drawText(known ? UiUtility.formatAsDurationString(mStringBuilder, ddsData.getCurrentActivityRemainingTime())
        : mResources.getString(R.string.unknown_time), w / 2f, h * 0.75f, mTextPaint);

    final int spentColour;
    final int remainColour;
    // Statuses not listed here, STATUS_AVAILABLE among them, take the unknown colours.
    switch (status) {
      case WearableDdsData.STATUS_WORK:
      case WearableDdsData.STATUS_DRIVE:
      case WearableDdsData.STATUS_FERRY_DRIVE:
      case WearableDdsData.STATUS_FERRY_WORK:
        spentColour = R.color.count_down_drive_spent;
        remainColour = R.color.count_down_drive_remain;
        break;
      case WearableDdsData.STATUS_BREAK:
        spentColour = R.color.count_down_break_spent;
        remainColour = R.color.count_down_break_remain;
        break;
      case WearableDdsData.STATUS_REST:
      case WearableDdsData.STATUS_FERRY_AVAILABLE:
      case WearableDdsData.STATUS_FERRY_REST:
        spentColour = R.color.count_down_rest_spent;
        remainColour = R.color.count_down_rest_remain;
        break;
      default:
        spentColour = R.color.count_down_unknown_spent;
        remainColour = R.color.count_down_unknown_remain;
        break;
    }
    mSpentPaint.setColor(mResources.getColor(spentColour, mTheme));
    mRemainPaint.setColor(mResources.getColor(remainColour, mTheme));

    // The bar spans half the width: spent time from the left, remaining time to the right.
    final float left = w / 4f;
    final float right = w * 3 / 4f;
    final float top = h * 0.8f;
    final float bottom = top + h / 50f;
    // Unknown data or a duration of 0 or less leaves split at left, so the whole bar takes the
    // remaining colour.
    float split = left;
    if (known && ddsData.getCurrentActivityDuration() > 0) {
      // Clamped to 0..duration, so the split never leaves the bar.
      final int remaining = Math.max(0, Math.min(ddsData.getCurrentActivityRemainingTime(), ddsData.getCurrentActivityDuration()));
      // Example: width 320 gives left 80 and right 240; a duration of 60 with 15 remaining gives
      // split 240 - 160 * 15 / 60 = 200, so 80..200 is spent and 200..240 remains.
      split = right - (right - left) * remaining / ddsData.getCurrentActivityDuration();
    }
    canvas.drawRect(left, top, split, bottom, mSpentPaint);
    canvas.drawRect(split, top, right, bottom, mRemainPaint);
  }

  /**
   * NULL and data older than the validity period are unknown.
   */
  protected static boolean isKnown(WearableDdsData ddsData) {
    return ddsData != WearableDdsData.NULL && ddsData.isValid();
  }

  protected WearableDdsData getDdsData() {
    return mDdsData;
  }

  protected Resources getResources() {
    return mResources;
  }
}
