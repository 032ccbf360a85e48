/*
 * Watch face variant that shows a large icon for the current activity status above a countdown
 * drawn by WatchFaceDdsCountdown. onCreate decodes the six icon bitmaps. onCreateEngine prepares
 * the countdown with the service's resources and theme before creating the engine.
 * onDdsDataUpdated stores the current activity status and forwards the same data to the countdown,
 * and drawStatus paints the icon and then the countdown. The stored status is the only state
 * shared between updating and drawing.
 */
package se.galvilor.stoneridge.dds.android.watchface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

public class DdsDigitalIconDrivenWatchFaceService extends DdsDigitalWatchFaceService {

  private final WatchFaceDdsCountdown mWatchFaceDdsCountdown = new WatchFaceDdsCountdown();

  private Bitmap mBreakIcon;
  private Bitmap mDriveIcon;
  private Bitmap mWorkIcon;
  private Bitmap mRestIcon;
  private Bitmap mFerryDriveIcon;
  private Bitmap mFerryRestIcon;
  private int mIconDim;

  private Paint mStatusPaint;

  private int currentActivity;

  @Override public DdsDigitalWatchFaceService.Engine onCreateEngine() {
    mWatchFaceDdsCountdown.onCreate(getResources(), getTheme());
    return super.onCreateEngine();
  }

  @Override public void onCreate() {
    super.onCreate();

    Resources resources = DdsDigitalIconDrivenWatchFaceService.this.getResources();
    Resources.Theme theme = DdsDigitalIconDrivenWatchFaceService.this.getTheme();

    mBreakIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_break_face_big, theme)).getBitmap();
    mDriveIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_drive_face_big, theme)).getBitmap();
    mWorkIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_work_face_big, theme)).getBitmap();
    mFerryDriveIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_ferry_drive_face_big, theme)).getBitmap();
    mFerryRestIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_ferry_rest_face_big, theme)).getBitmap();
    mRestIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_rest_face_big, theme)).getBitmap();

    // The break icon's width is used to centre every icon, so all six bitmaps are expected to
    // share that width.
    mIconDim = mBreakIcon.getWidth();

    mStatusPaint = new Paint();
    mStatusPaint.setAntiAlias(true);
    mStatusPaint.setStrokeWidth(1.0f);
  }

  @Override
  public void onDdsDataUpdated(WearableDdsData ddsData) {
    // Null data and an unknown status both end up as STATUS_UNKNOWN, for which no icon is drawn.
    // The countdown still receives the raw data, null included.
    if (ddsData == null || ddsData.getCurrentActivityStatus() == WearableDdsData.STATUS_UNKNOWN)
      currentActivity = WearableDdsData.STATUS_UNKNOWN;
    else
      currentActivity = ddsData.getCurrentActivityStatus();

    mWatchFaceDdsCountdown.onDdsDataUpdated(ddsData);
  }

  @Override
  protected void drawStatus(Canvas canvas, Rect bounds) {
    final int w = bounds.width();
    final int h = bounds.height();

    // Integer division places the icon's top edge a third of the way down, less 5 px. For example,
    // 320x320 bounds give cx 160 and cy 101, so a 64 px icon starts at x 128.
    float cx = w / 2;
    float cy = h / 3 - 5;

    canvas.save();
    canvas.translate(cx - mIconDim / 2, cy);

    drawCurrentStatusIcon(canvas, currentActivity);

    canvas.restore();

    // The countdown is drawn after restore, so it uses the untranslated canvas and the full
    // bounds.
    mWatchFaceDdsCountdown.onDraw(canvas, bounds);
  }

  private void drawCurrentStatusIcon(Canvas canvas, int currentStatus) {
    // Several statuses share an image: break and available use the break icon, and ferry drive,
    // ferry available and ferry work use the ferry drive icon. Any status value not listed throws,
    // so a new status code must be added here.
    final Bitmap statusImage;

    // 0 means no current activity, so nothing is drawn
    switch (currentStatus) {
      case WearableDdsData.STATUS_UNKNOWN:
        return;
      case WearableDdsData.STATUS_WORK:
        statusImage = mWorkIcon;
        break;
      case WearableDdsData.STATUS_DRIVE:
        statusImage = mDriveIcon;
        break;
      case WearableDdsData.STATUS_BREAK:
      case WearableDdsData.STATUS_AVAILABLE:
        statusImage = mBreakIcon;
        break;
      case WearableDdsData.STATUS_REST:
        statusImage = mRestIcon;
        break;
      case WearableDdsData.STATUS_FERRY_DRIVE:
      case WearableDdsData.STATUS_FERRY_AVAILABLE:
      case WearableDdsData.STATUS_FERRY_WORK:
        statusImage = mFerryDriveIcon;
        break;
      case WearableDdsData.STATUS_FERRY_REST:
        statusImage = mFerryRestIcon;
        break;
      default:
        throw new UnsupportedOperationException("Unknown current status " + currentStatus);
    }

    canvas.drawBitmap(statusImage, 0, 0, mStatusPaint);
  }

}
