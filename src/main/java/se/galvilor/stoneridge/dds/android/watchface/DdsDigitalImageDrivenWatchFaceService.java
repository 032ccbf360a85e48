/*
 * Watch face variant that draws one fixed image in place of an activity icon and passes all
 * activity data to WatchFaceDdsStatusCountdown. The helper is prepared with the service's
 * resources and theme in onCreateEngine and receives every data update unchanged. drawStatus draws
 * it after the image.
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

public class DdsDigitalImageDrivenWatchFaceService extends DdsDigitalWatchFaceService {

  private final WatchFaceDdsStatusCountdown mWatchFaceDdsStatusCountdown = new WatchFaceDdsStatusCountdown();

  private Bitmap mLogoImage;

  private Paint mStatusPaint;

  @Override public void onCreate() {
    super.onCreate();

    Resources resources = DdsDigitalImageDrivenWatchFaceService.this.getResources();
    Resources.Theme theme = DdsDigitalImageDrivenWatchFaceService.this.getTheme();

    mLogoImage = ((BitmapDrawable) resources.getDrawable(R.drawable.bg_face_image, theme)).getBitmap();

    mStatusPaint = new Paint();
    mStatusPaint.setAntiAlias(true);
    mStatusPaint.setStrokeWidth(1.0f);
  }

  @Override public DdsDigitalWatchFaceService.Engine onCreateEngine() {
    mWatchFaceDdsStatusCountdown.onCreate(getResources(), getTheme());
    return super.onCreateEngine();
  }

  @Override public void onDdsDataUpdated(WearableDdsData ddsData) {
    mWatchFaceDdsStatusCountdown.onDdsDataUpdated(ddsData);
  }

  @Override protected void drawStatus(Canvas canvas, Rect bounds) {
    final int w = bounds.width();
    final int h = bounds.height();
    final int iw = mLogoImage.getWidth();

    // Uses the same placement as the icon-driven face: centred horizontally on the image width,
    // with the top edge a third of the way down less 5 px, for example y 101 on 320 px bounds.
    float cx = w / 2;
    float cy = h / 3 - 5;

    canvas.save();
    canvas.translate(cx - iw / 2, cy);
    canvas.drawBitmap(mLogoImage, 0, 0, mStatusPaint);
    canvas.restore();

    // Drawn after restore, so the countdown works on the untranslated canvas regardless of the
    // image offset.
    mWatchFaceDdsStatusCountdown.onDraw(canvas, bounds);
  }
}
