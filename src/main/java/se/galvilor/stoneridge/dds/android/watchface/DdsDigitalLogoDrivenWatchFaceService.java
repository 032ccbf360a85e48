/*
 * Watch face variant that draws a logo wheel with an icon for the current activity status centred
 * inside it, above a countdown drawn by WatchFaceDdsCountdown. onCreate decodes the logo and nine
 * status icons. onCreateEngine prepares the countdown before creating the engine. onDdsDataUpdated
 * stores the status and forwards the data, and drawStatus draws the logo, the icon and the
 * countdown in that order. Unlike the icon-driven face, each status has its own bitmap.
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

public class DdsDigitalLogoDrivenWatchFaceService extends DdsDigitalWatchFaceService {

  private final WatchFaceDdsCountdown mWatchFaceDdsCountdown = new WatchFaceDdsCountdown();

  private Bitmap mLogoIcon;

  private Bitmap mBreakIcon;
  private Bitmap mDriveIcon;
  private Bitmap mAvailableIcon;
  private Bitmap mWorkIcon;
  private Bitmap mRestIcon;

  private Bitmap mFerryDriveIcon;
  private Bitmap mFerryRestIcon;
  private Bitmap mFerryAvailableIcon;
  private Bitmap mFerryWorkIcon;

  /**
   * Taken from the break icon's width and used for both horizontal and vertical centring, so every
   * status icon is treated as square and of that size.
   */
  private int mIconDim;

  private Paint mStatusPaint;

  private int currentActivity;

  @Override public DdsDigitalWatchFaceService.Engine onCreateEngine() {
    mWatchFaceDdsCountdown.onCreate(getResources(), getTheme());
    return super.onCreateEngine();
  }

  @Override public void onCreate() {
    super.onCreate();

    Resources resources = DdsDigitalLogoDrivenWatchFaceService.this.getResources();
    Resources.Theme theme = DdsDigitalLogoDrivenWatchFaceService.this.getTheme();

    mLogoIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_bg_logo_wheel, theme)).getBitmap();

    mBreakIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_break_face_white, theme)).getBitmap();
    mDriveIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_drive_face_white, theme)).getBitmap();
    mWorkIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_work_face_white, theme)).getBitmap();
    mAvailableIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_available_face_white, theme)).getBitmap();
    mRestIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_rest_face_white, theme)).getBitmap();

    mFerryDriveIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_ferry_drive_face_white, theme)).getBitmap();
    mFerryWorkIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_ferry_work_face_white, theme)).getBitmap();
    mFerryAvailableIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_ferry_available_face_white, theme)).getBitmap();
    mFerryRestIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_ferry_rest_face_white, theme)).getBitmap();

    mIconDim = mBreakIcon.getWidth();

    mStatusPaint = new Paint();
    mStatusPaint.setAntiAlias(true);
    mStatusPaint.setStrokeWidth(1.0f);
  }

  @Override
  public void onDdsDataUpdated(WearableDdsData ddsData) {
    // Null data is stored as STATUS_UNKNOWN, which hides both the logo and the icon. The countdown
    // still receives the data as given.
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
    final int iw = mLogoIcon.getWidth();

    float cx = w / 2;
    float cy = h / 3 - 5;

    // The logo is only drawn behind a known status, so with STATUS_UNKNOWN only the countdown
    // appears.
    if (currentActivity != WearableDdsData.STATUS_UNKNOWN) {
      canvas.save();
      canvas.translate(cx - iw / 2, cy);
      canvas.drawBitmap(mLogoIcon, 0, 0, mStatusPaint);
      canvas.restore();
    }

    // Center the status icon inside the logo
    cy += mLogoIcon.getHeight() / 2 - mIconDim / 2;

    // With a 120 px tall logo and a 48 px icon, cy has moved down by 60 - 24 = 36, so the icon's
    // centre lines up with the logo's. Horizontally both are centred on cx.
    canvas.save();
    canvas.translate(cx - mIconDim / 2, cy);

    drawCurrentStatusIcon(canvas, currentActivity);

    canvas.restore();

    // The countdown is drawn last, on the untranslated canvas, whether or not a status is known.
    mWatchFaceDdsCountdown.onDraw(canvas, bounds);
  }

  private void drawCurrentStatusIcon(Canvas canvas, int currentStatus) {
    // Each listed status maps to its own bitmap. Any other value throws
    // UnsupportedOperationException, so a new status code needs a case here and an icon loaded in
    // onCreate.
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
        statusImage = mBreakIcon;
        break;
      case WearableDdsData.STATUS_REST:
        statusImage = mRestIcon;
        break;
      case WearableDdsData.STATUS_AVAILABLE:
        statusImage = mAvailableIcon;
        break;
      case WearableDdsData.STATUS_FERRY_DRIVE:
        statusImage = mFerryDriveIcon;
        break;
      case WearableDdsData.STATUS_FERRY_AVAILABLE:
        statusImage = mFerryAvailableIcon;
        break;
      case WearableDdsData.STATUS_FERRY_WORK:
        statusImage = mFerryWorkIcon;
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
