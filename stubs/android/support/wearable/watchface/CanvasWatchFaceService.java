// Stand-in for the Android Wear support library (not served by any registry here): a watch face
// is a wallpaper whose engine draws on a canvas of its surface; the time tick and time zone
// broadcasts reach onTimeTick.
package android.support.wearable.watchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder mHolder;

        private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimeTick();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Every time tick reaches onTimeTick here, while the library calls it only in ambient
            // mode.
            registerReceiver(mTimeReceiver, filter);
        }

        @Override
        public void onDestroy() {
            unregisterReceiver(mTimeReceiver);
            super.onDestroy();
        }

        public void onTimeTick() {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Draws the face on its surface now. */
        public void invalidate() {
            // The library only schedules this draw.
            Canvas canvas = mHolder == null ? null : mHolder.lockCanvas();
            if (canvas != null) {
                onDraw(canvas, mHolder.getSurfaceFrame());
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
