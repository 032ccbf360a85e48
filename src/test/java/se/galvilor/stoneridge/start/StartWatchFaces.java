package se.galvilor.stoneridge.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.wearable.DataLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalIconDrivenWatchFaceService;
import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalImageDrivenWatchFaceService;
import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalLogoDrivenWatchFaceService;
import se.galvilor.stoneridge.dds.android.watchface.DdsDigitalWatchFaceService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each watch face as the system binds it, fed with the phone's state and without it, and
 * saves what it draws on a 320 px face under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWatchFaces {
    private static final int SIZE = 320;
    private static final int BREAK_REMAIN = 0xFF2196F3;
    private static final int UNKNOWN_REMAIN = 0xFF9E9E9E;

    @After
    public void tearDown() {
        // Nothing of this test stays in the data layer for the next one.
        DataLayer.reset();
    }

    @Before
    public void setUp() {
        DataLayer.reset();
    }

    @Test
    public void eachFaceDrawsTheStatusAndCountdownOfThePhone() throws Exception {
        WearPhone phone = new WearPhone();
        // Ten rows in, the driver is 15 min into the break.
        phone.play(10);

        Bitmap icon = draw(DdsDigitalIconDrivenWatchFaceService.class, "watch_face_icon");
        assertEquals(BREAK_REMAIN, icon.getPixel(SIZE / 2, SIZE / 3 + 27));
        Bitmap logo = draw(DdsDigitalLogoDrivenWatchFaceService.class, "watch_face_logo");
        assertEquals(Color.WHITE, logo.getPixel(SIZE / 2, SIZE / 3 + 39));
        Bitmap image = draw(DdsDigitalImageDrivenWatchFaceService.class, "watch_face_image");
        for (Bitmap face : new Bitmap[] {icon, logo, image}) {
            assertEquals(BREAK_REMAIN, face.getPixel(SIZE * 3 / 4 - 2, (int) (SIZE * 0.8f) + 2));
        }
        phone.stop();
    }

    @Test
    public void eachFaceDrawsTheEmptyStateWithoutData() throws Exception {
        Bitmap icon = draw(DdsDigitalIconDrivenWatchFaceService.class, "watch_face_icon_empty");
        Bitmap logo = draw(DdsDigitalLogoDrivenWatchFaceService.class, "watch_face_logo_empty");
        Bitmap image = draw(DdsDigitalImageDrivenWatchFaceService.class, "watch_face_image_empty");
        assertEquals(Color.BLACK, icon.getPixel(SIZE / 2, SIZE / 3 + 27));
        assertEquals(Color.BLACK, logo.getPixel(SIZE / 2, SIZE / 3 + 39));
        for (Bitmap face : new Bitmap[] {icon, logo, image}) {
            assertEquals(UNKNOWN_REMAIN, face.getPixel(SIZE * 3 / 4 - 2, (int) (SIZE * 0.8f) + 2));
        }
    }

    private static Bitmap draw(Class<? extends DdsDigitalWatchFaceService> faceClass, String name) throws Exception {
        DdsDigitalWatchFaceService face = Robolectric.buildService(faceClass).create().get();
        DdsDigitalWatchFaceService.Engine engine = face.onCreateEngine();
        engine.onCreate(null);
        shadowOf(getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, SIZE, SIZE));
        engine.onDestroy();
        return WearScreens.save(bitmap, name);
    }
}
