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
    final int status = isKnown(ddsData) ? ddsData.getCurrentActivityStatus() : 0;
    final int name;

    switch (status) {
      case 1:
      case 2:
      case 5:
        name = R.string.cart_drive_countdown;
        break;
      case 3:
        name = R.string.cart_break_countdown;
        break;
      case 4:
      case 7:
      case 9:
        name = R.string.cart_rest_countdown;
        break;
      case 6:
      case 8:
        name = R.string.card_ferry_work_drive_countdown;
        break;
      default:
        name = R.string.unknown_countdown;
        break;
    }

    mStatusPaint.setAntiAlias(true);
    mStatusPaint.setColor(Color.LTGRAY);
    mStatusPaint.setTextAlign(Paint.Align.CENTER);
    mStatusPaint.setTextSize(bounds.height() / 14f);
    canvas.drawText(getResources().getString(name), bounds.width() / 2f, bounds.height() * 0.58f, mStatusPaint);

    super.onDraw(canvas, bounds);
  }
}
