/*
 * Draws a status label and then lets the base class draw the countdown text and bar beneath it,
 * both from the same data read through getDdsData.
 */
package se.galvilor.stoneridge.dds.android.watchface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * The countdown for a face without a status icon: it names the current countdown above it.
 */
public class WatchFaceDdsStatusCountdown extends WatchFaceDdsCountdown {

  private final Paint mStatusPaint = new Paint();

  @Override public void onDraw(Canvas canvas, Rect bounds) {
    final WearableDdsData ddsData = getDdsData();
    final int status = isKnown(ddsData) ? ddsData.getCurrentActivityStatus() : WearableDdsData.STATUS_UNKNOWN;
    final int name;

    // Unlike the base class's colour choice, STATUS_AVAILABLE gets the drive label here, and ferry
    // drive and ferry work get a label of their own.
    switch (status) {
      case WearableDdsData.STATUS_WORK:
      case WearableDdsData.STATUS_DRIVE:
      case WearableDdsData.STATUS_AVAILABLE:
        name = R.string.cart_drive_countdown;
        break;
      case WearableDdsData.STATUS_BREAK:
        name = R.string.cart_break_countdown;
        break;
      case WearableDdsData.STATUS_REST:
      case WearableDdsData.STATUS_FERRY_AVAILABLE:
      case WearableDdsData.STATUS_FERRY_REST:
        name = R.string.cart_rest_countdown;
        break;
      case WearableDdsData.STATUS_FERRY_DRIVE:
      case WearableDdsData.STATUS_FERRY_WORK:
        name = R.string.card_ferry_work_drive_countdown;
        break;
      default:
        name = R.string.unknown_countdown;
        break;
    }

    // The paint is set up again on every draw, since this class does not override onCreate.
    mStatusPaint.setAntiAlias(true);
    mStatusPaint.setColor(Color.LTGRAY);
    mStatusPaint.setTextAlign(Paint.Align.CENTER);
    mStatusPaint.setTextSize(bounds.height() / 14f);
    // Placed at 0.58 of the height, above the countdown text at 0.75.
    canvas.drawText(getResources().getString(name), bounds.width() / 2f, bounds.height() * 0.58f, mStatusPaint);

    // Called last, so the base class's text and bar are drawn after the label.
    super.onDraw(canvas, bounds);
  }
}
