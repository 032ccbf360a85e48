/*
 * Each engine owns a DdsWearableClient whose listener passes data to the service's
 * onDdsDataUpdated and then invalidates; onTimeTick also invalidates. onDraw clears to black,
 * draws the time and hands the canvas to the subclass's drawStatus. Subclasses keep the data they
 * receive and paint it in drawStatus.
 */
package se.galvilor.stoneridge.dds.android.watchface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.app.DdsWearableClient;
import se.galvilor.stoneridge.dds.android.wearable.WearableDdsData;

/**
 * Base of the digital faces: the engine receives the DDS data, draws the time in the top third
 * and leaves the area below to drawStatus.
 */
public abstract class DdsDigitalWatchFaceService extends CanvasWatchFaceService
    implements DdsWearableClient.DdsWearableClientListener {

  @Override public Engine onCreateEngine() {
    return new Engine();
  }

  /**
   * Called through the engine's client listener, just before the redraw that the update triggers.
   */
  @Override public abstract void onDdsDataUpdated(WearableDdsData ddsData);

  /**
   * Draws the status from a third of the height down.
   */
  protected abstract void drawStatus(Canvas canvas, Rect bounds);

  public class Engine extends CanvasWatchFaceService.Engine {

    /**
     * One client per engine, started in onCreate and torn down in onDestroy.
     */
    private final DdsWearableClient mDdsWearableClient = new DdsWearableClient();

    private final Paint mTimePaint = new Paint();

    @Override public void onCreate(SurfaceHolder holder) {
      super.onCreate(holder);

      mTimePaint.setAntiAlias(true);
      mTimePaint.setColor(Color.WHITE);
      mTimePaint.setTextAlign(Paint.Align.CENTER);

      mDdsWearableClient.onCreate(DdsDigitalWatchFaceService.this);
      mDdsWearableClient.setListener(new DdsWearableClient.DdsWearableClientListener() {
        @Override public void onDdsDataUpdated(WearableDdsData wearableDdsData) {
          DdsDigitalWatchFaceService.this.onDdsDataUpdated(wearableDdsData);
          invalidate();
        }
      });
    }

    @Override public void onDestroy() {
      // The listener is cleared before the client is destroyed, so the client no longer holds this
      // engine's listener.
      mDdsWearableClient.setListener(null);
      mDdsWearableClient.onDestroy();
      super.onDestroy();
    }

    @Override public void onTimeTick() {
      super.onTimeTick();
      invalidate();
    }

    @Override public void onDraw(Canvas canvas, Rect bounds) {
      canvas.drawColor(Color.BLACK);

      mTimePaint.setTextSize(bounds.height() / 6f);
      // Example: on a 320 px face the time is about 53.3 px tall, centred at x 160 with its
      // baseline at y 80.
      canvas.drawText(DateFormat.format("HH:mm", new Date()).toString(), bounds.width() / 2f, bounds.height() / 4f, mTimePaint);

      // Drawn last, over the black fill and the time.
      drawStatus(canvas, bounds);
    }
  }
}
